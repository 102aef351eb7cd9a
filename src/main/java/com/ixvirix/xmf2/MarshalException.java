package com.ixvirix.xmf2;

/**
 * A failure to parse, format or transform an object.
 */
public class MarshalException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so it passes through callers that do not declare it.
	 */
	public MarshalException(String message) {
		super(message);
	}

	public MarshalException(String message, Throwable cause) {
		super(message, cause);
	}

}
