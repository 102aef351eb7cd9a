package com.ixvirix.cx.ows.api;

/**
 * An error reported to a client of an OGC service, with its exception code
 * and the locator (such as the faulty parameter).
 */
public class OWSException extends Exception {

	private static final long serialVersionUID = 1L;

	private String code;
	private String locator;

	/**
	 * The code and locator become attributes of the exception report, and the message becomes its
	 * text.
	 */
	public OWSException(String code, String message, String locator) {
		super(message);
		this.code = code;
		this.locator = locator;
	}

	public String getCode() {
		return code;
	}

	public String getLocator() {
		return locator;
	}

}
