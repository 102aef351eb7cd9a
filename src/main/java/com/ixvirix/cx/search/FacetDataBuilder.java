/*
 * Adds up counts per facet field and value, then flattens them into FacetCount objects. Fields
 * appear in the order of their first add, and values within a field in case-insensitive order.
 */
package com.ixvirix.cx.search;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Adds up the counts of facet values.
 */
public class FacetDataBuilder {

	private Map<FacetField, Map<String, FacetCount>> counts = new LinkedHashMap<FacetField, Map<String, FacetCount>>();

	public void addToCount(FacetField field, Object value, int count) {
		// A null value adds nothing to any count.
		if (value == null) {
			return;
		}
		Map<String, FacetCount> values = counts.get(field);
		if (values == null) {
			// Values are keyed by their toString in case-insensitive order, so "Paris" and "paris"
			// share one entry. Adding 2 and then 3 gives 5, stored with the value from the last
			// add.
			values = new TreeMap<String, FacetCount>(String.CASE_INSENSITIVE_ORDER);
			counts.put(field, values);
		}
		String key = value.toString();
		FacetCount old = values.get(key);
		// FacetCount has no setter, so a new object with the summed count replaces the old one.
		values.put(key, new FacetCount(field, value, count + (old == null ? 0 : old.getCount())));
	}

	/**
	 * @return the counts per field, values in lexical order
	 */
	public List<FacetCount> buildCounts() {
		List<FacetCount> result = new ArrayList<FacetCount>();
		for (Map<String, FacetCount> values : counts.values()) {
			result.addAll(values.values());
		}
		return result;
	}

}
