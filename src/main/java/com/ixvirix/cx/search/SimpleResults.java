/*
 * Holds a page of hits, the total number of matches and the facet counts, and its getters return
 * the very lists it was given.
 */
package com.ixvirix.cx.search;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SimpleResults<T> implements Results<T> {

	private List<T> hits;
	private int size;
	private List<FacetCount> facetCounts;

	public SimpleResults(Query query, List<T> hits, int size) {
		// Without facet counts, a new empty list is supplied, so this constructor never leaves
		// getFacetCounts returning null.
		this(query, hits, size, new ArrayList<FacetCount>());
	}

	public SimpleResults(Query query, List<T> hits, int size, List<FacetCount> facetCounts) {
		this.hits = hits;
		this.size = size;
		this.facetCounts = facetCounts;
	}

	@Override
	public List<T> list() {
		return hits;
	}

	@Override
	public Iterator<T> iterator() {
		// Iteration covers only the current page, not all matches.
		return hits.iterator();
	}

	@Override
	public int getResultSize() {
		return size;
	}

	@Override
	public List<FacetCount> getFacetCounts() {
		return facetCounts;
	}

}
