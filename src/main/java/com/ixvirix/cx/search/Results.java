package com.ixvirix.cx.search;

import java.util.List;

public interface Results<T> extends Iterable<T> {

	/**
	 * @return the current page
	 */
	public List<T> list();

	/**
	 * @return the number of matches, independent of paging
	 */
	public int getResultSize();

	/**
	 * SimpleResults gives an empty list unless counts are passed in.
	 */
	public List<FacetCount> getFacetCounts();

}
