package com.ixvirix.xmf2;

/**
 * Chooses the marshaller for an input and output.
 */
public interface MarshallerFinder {

	public interface Test {
		/**
		 * DefaultFinder accepts an input only when every test returns true for it and the output.
		 */
		public boolean evaluate(MarshalContext ctx, Object input, Object output);
	}

	/**
	 * @return the marshaller, {@code null} when this finder has none for them
	 */
	public Marshaller find(MarshalContext ctx, Object input, Object output);

}
