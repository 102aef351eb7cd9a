/*
 * Carries the version and service strings of a DescribeCoverage request and the coverage
 * identifiers. Callers add the identifiers to the list that getCoverages returns.
 */
package com.ixvirix.cx.wcs.api;

import java.util.ArrayList;
import java.util.List;

/**
 * A WCS DescribeCoverage request: the identifiers of the coverages to
 * describe.
 */
public class DescribeCoverageRequest {

	private String version;
	private String service;
	private List<String> coverages = new ArrayList<String>();

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}

	public List<String> getCoverages() {
		return coverages;
	}

}
