package com.ixvirix.cx.wcs.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to a DescribeCoverage request: the requested coverages, written
 * in the form of the version.
 */
public class DescribeCoverageResponse {

	private String version;
	/**
	 * Never null; written in list order, and an empty list gives a root element with no children.
	 */
	private List<CoverageSummary> coverages = new ArrayList<CoverageSummary>();

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public List<CoverageSummary> getCoverages() {
		return coverages;
	}

}
