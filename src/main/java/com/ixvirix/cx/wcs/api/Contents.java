/*
 * Holds the coverage summaries a WCS offers, in a list that callers fill through the getter.
 */
package com.ixvirix.cx.wcs.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The coverages a WCS offers.
 */
public class Contents {

	private List<CoverageSummary> summaries = new ArrayList<CoverageSummary>();

	public List<CoverageSummary> getSummaries() {
		return summaries;
	}

}
