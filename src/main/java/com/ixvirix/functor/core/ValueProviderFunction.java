package com.ixvirix.functor.core;

import com.ixvirix.functor.Functor;
import com.ixvirix.functor.FunctorContext;
import com.ixvirix.functor.filter.PropertyName;
import com.ixvirix.util.viewers.ValueProvider;

import javax.xml.namespace.QName;

/**
 * Reads the value at a property path (the first argument) from the context
 * object; {@code null} where a step has no value.
 */
public class ValueProviderFunction implements Functor {

	private ValueProvider provider;

	public ValueProviderFunction(ValueProvider provider) {
		this.provider = provider;
	}

	@Override
	public Object evaluate(FunctorContext context, Object... args) {
		Object value = context.getContextObject();
		// args[0] must be a PropertyName; an empty path returns the context object itself.
		for (QName step : ((PropertyName) args[0]).getParsedPath()) {
			// A missing step ends the walk, so later steps are never read from null.
			if (value == null) {
				break;
			}
			value = provider.getValue(value, step);
		}
		return value;
	}

}
