package com.ixvirix.functor.core;

import com.ixvirix.functor.Functor;
import com.ixvirix.functor.FunctorContext;
import com.ixvirix.util.Coerce;

import java.util.Date;

/**
 * Compares a property value (first argument) with a literal (second), the
 * literal converted to the value's type. A null on either side does not match.
 */
public abstract class BinaryComparison implements Functor {

	@Override
	public Object evaluate(FunctorContext context, Object... args) {
		Object value = args[0];
		Object literal = args[1];
		// A null on either side fails before compare, which calls toString on both.
		if (value == null || literal == null) {
			return false;
		}
		Integer comparison = compare(value, literal);
		// A literal that cannot be converted never matches, for any operator.
		return comparison != null && accept(comparison);
	}

	protected abstract boolean accept(int comparison);

	/**
	 * @return the comparison of both, {@code null} when the literal cannot be
	 *         converted
	 */
	protected static Integer compare(Object value, Object literal) {
		// The value's type picks the conversion: value 5 against literal "10" compares 5.0 with
		// 10.0, while as text "10" would sort first.
		if (value instanceof Number) {
			Double other = Coerce.toDouble(literal);
			return other == null ? null : Double.compare(((Number) value).doubleValue(), other);
		} else if (value instanceof Date) {
			Date other = Coerce.toDate(literal);
			return other == null ? null : ((Date) value).compareTo(other);
		} else if (value instanceof Boolean) {
			Boolean other = Coerce.toBoolean(literal);
			return other == null ? null : ((Boolean) value).compareTo(other);
		}
		// Any other type compares as text, case-sensitive.
		return value.toString().compareTo(literal.toString());
	}

}
