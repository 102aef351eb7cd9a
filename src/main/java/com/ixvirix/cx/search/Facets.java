package com.ixvirix.cx.search;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields whose values are counted over the matches of a query.
 */
public class Facets {

	private List<FacetField> fields = new ArrayList<FacetField>();

	/**
	 * Returns the live list; fields are added to it directly.
	 */
	public List<FacetField> getFields() {
		return fields;
	}

}
