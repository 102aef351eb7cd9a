package com.ixvirix.cx.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Sort {

	private List<SortField> fields;

	/**
	 * Copied into a growable list so fields can be added later; no arguments gives an empty sort.
	 */
	public Sort(SortField... fields) {
		this.fields = new ArrayList<SortField>(Arrays.asList(fields));
	}

	public List<SortField> getFields() {
		return fields;
	}

	/**
	 * @return the first field, {@code null} when there is none
	 */
	public SortField getFirstField() {
		return fields.isEmpty() ? null : fields.get(0);
	}

}
