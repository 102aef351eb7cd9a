/*
 * Function name for IN-list filters, which ExprToHbmQueryMarshaller maps to Operators.IN.
 */
package com.ixvirix.cx.hbm.search;

import javax.xml.namespace.QName;

/**
 * 
 * @descritpion ExprConstants
 */
public interface ExprConstants {

	public static final QName HQL_IN = new QName("http://www.ixvirix.com/hbm", "In", "hbm");

}
