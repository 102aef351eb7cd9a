/*
 * Finder that routes Expression inputs to a given marshaller. It can be narrowed to FunctionExpr
 * inputs whose function name is in a registered set.
 */
package com.ixvirix.cx.hbm.search.lucene;

import com.ixvirix.functor.Expression;
import com.ixvirix.functor.expr.FunctionExpr;
import com.ixvirix.xmf2.DefaultFinder;
import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.Marshaller;
import com.ixvirix.xmf2.MarshallerFinder;

import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;

class ExpressionFinder extends DefaultFinder {

	private Set<QName> functionNames = new HashSet<QName>();

	public ExpressionFinder(Marshaller marshaller) {
		inputType(Expression.class);
		marshaller(marshaller);
	}

	public ExpressionFinder(Class<? extends Marshaller> marshaller) {
		inputType(Expression.class);
		marshaller(marshaller);
	}

	/**
	 * The name test is added once, on the first call that supplies names. Later calls only grow
	 * the set that the same test reads. For example, function(a) then function(b) installs one
	 * test that accepts both a and b. Calling with no names adds no test.
	 */
	public ExpressionFinder function(QName... functionNames) {
		if (this.functionNames.isEmpty() && functionNames.length > 0) {
			test(new FunctionNameTest());
		}
		for (QName name : functionNames) {
			this.functionNames.add(name);
		}
		return this;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ExpressionFinder : functions(");
		for (QName n : functionNames) {
			sb.append(n.toString()).append(",");
		}
		sb.append(")");
		return sb.toString();
	}

	/**
	 * Fails for any Expression that is not a FunctionExpr, and for function names never registered
	 * through function().
	 */
	class FunctionNameTest implements MarshallerFinder.Test {
		public boolean evaluate(MarshalContext ctx, Object input, Object output) {
			boolean result = false;
			if (input instanceof FunctionExpr) {
				QName name = ((FunctionExpr) input).getFunctionName();
				if (functionNames.contains(name)) {
					result = true;
				}
			}
			return result;
		}

	}

}
