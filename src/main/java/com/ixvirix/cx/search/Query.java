package com.ixvirix.cx.search;

import com.ixvirix.functor.Expression;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * A search: filter, sort, paging (0-based first result, a negative max
 * results is unlimited), facets and the collections to search.
 */
public class Query implements Cloneable {

	private Expression filter;
	private Sort sort = new Sort();
	private int firstResult = 0;
	/**
	 * Negative means no limit.
	 */
	private int maxResults = -1;
	private boolean countMax = true;
	private List<QName> collections = new ArrayList<QName>();
	private Facets facets = new Facets();
	private FacetDataBuilder facetBuilder;

	public Query() {
	}

	/**
	 * A null sort field leaves the sort empty.
	 */
	public Query(Expression filter, SortField sort, int firstResult, int maxResults) {
		this.filter = filter;
		if (sort != null) {
			this.sort.getFields().add(sort);
		}
		this.firstResult = firstResult;
		this.maxResults = maxResults;
	}

	/**
	 * A copy with its own sort and collections; the filter, facets and facet
	 * builder are shared.
	 */
	@Override
	public Query clone() {
		Query result;
		try {
			result = (Query) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
		// New list so changing the copy's sort fields leaves this query's alone; the SortField
		// objects are shared.
		result.sort = new Sort(sort.getFields().toArray(new SortField[0]));
		result.collections = new ArrayList<QName>(collections);
		// Calling the getter creates the builder on this query first if needed, so the original
		// and the copy always count facets into the same builder.
		result.facetBuilder = getFacetBuilder();
		return result;
	}

	public Expression getFilter() {
		return filter;
	}

	public void setFilter(Expression filter) {
		this.filter = filter;
	}

	public Sort getSort() {
		return sort;
	}

	public int getFirstResult() {
		return firstResult;
	}

	public void setFirstResult(int firstResult) {
		this.firstResult = firstResult;
	}

	public int getMaxResults() {
		return maxResults;
	}

	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}

	/**
	 * @return whether the total is counted when a page comes back full
	 */
	public boolean countMax() {
		return countMax;
	}

	public void setCountMax(boolean countMax) {
		this.countMax = countMax;
	}

	/**
	 * @return the names of the collections to search, all when empty
	 */
	public List<QName> getCollections() {
		return collections;
	}

	public Facets getFacets() {
		return facets;
	}

	public FacetDataBuilder getFacetBuilder() {
		if (facetBuilder == null) {
			facetBuilder = new FacetDataBuilder();
		}
		return facetBuilder;
	}

}
