package com.ixvirix.functor.expr;

import com.ixvirix.functor.Functor;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

public class ExprFunctionResolver {

	/**
	 * One function per name, and binding again replaces it. Names match on namespace and local
	 * part; QName equality ignores the prefix.
	 */
	private Map<QName, Functor> functions = new HashMap<QName, Functor>();

	/**
	 * Binds a function to a name; {@code null} unbinds it.
	 */
	public void bindFunction(QName name, Functor function) {
		if (function == null) {
			functions.remove(name);
		} else {
			functions.put(name, function);
		}
	}

	/**
	 * @return the function, {@code null} when the name is unbound
	 */
	public Functor resolve(QName name) {
		return functions.get(name);
	}

}
