/*
 * Base class for marshallers of FunctionExpr filters. It provides helpers that read the property
 * name and literal arguments, and one that fetches the TypeSystem stored in the marshal context.
 */
package com.ixvirix.cx.hbm.search.lucene;

import com.ixvirix.functor.expr.ConstantExpr;
import com.ixvirix.functor.expr.FunctionExpr;
import com.ixvirix.functor.filter.PropertyName;
import com.ixvirix.util.Coerce;
import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.MarshalException;
import com.ixvirix.xmf2.Marshaller;

public abstract class ExpressionMarshaller implements Marshaller
{
	public abstract Object marshal(MarshalContext context, Object input, Object output) throws MarshalException;

    /**
     * Expects the first term to be a FunctionExpr whose own first term is a ConstantExpr. Returns
     * null when that constant's value is not a PropertyName. Any other argument shape fails with
     * ClassCastException.
     */
    protected PropertyName getPropertyName(FunctionExpr expr)
    {
    	PropertyName result = null;
    	FunctionExpr propertyName = (FunctionExpr) expr.getTerms().get(0);
    	ConstantExpr cexpr = (ConstantExpr) propertyName.getTerms().get(0);
    	Object value = cexpr.getValue();
    	if (value instanceof PropertyName) {
    		result = (PropertyName) value;
    	}
    	return result;
    }
    
    
    /**
     * The literal is the second term of the function, for example "x" in a call shaped like
     * (property, "x").
     */
    protected static String getLiteral(FunctionExpr expr)
    {
    	return getLiteralAtIndex(expr, 1);
    }
    
    
    /**
     * Returns null when the term at index is null. A term that is not a ConstantExpr raises
     * ClassCastException.
     */
    protected static String getLiteralAtIndex(FunctionExpr expr, int index)
    {
    	String result = null;
    	ConstantExpr cexpr = (ConstantExpr) expr.getTerms().get(index);
    	if (cexpr != null) {
    		result = Coerce.toString(cexpr.getValue());
    	}
    	return result;    	
    }
    
    
	/**
	 * The property is set by HibernateSearchQueryProcessor's constructor under the TypeSystem
	 * class name.
	 */
	protected TypeSystem getTypeSystem(MarshalContext context)
	{
		TypeSystem result = (TypeSystem) context.getProperty(TypeSystem.class.getName());
		if (result == null) {
			throw new MarshalException("Missing TypeSystem");
		}
		return result;
	}
}
