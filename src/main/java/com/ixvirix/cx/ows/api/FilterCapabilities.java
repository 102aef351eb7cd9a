/*
 * Describes the filters a service supports: spatial and comparison operator names, geometry
 * operand names, and whether logical operators are allowed.
 */
package com.ixvirix.cx.ows.api;

import java.util.ArrayList;
import java.util.List;

public class FilterCapabilities {

	/**
	 * The lists start empty and have no setters, so they are filled in place through their
	 * getters.
	 */
	private List<String> spatialOperators = new ArrayList<String>();
	private List<String> comparisonOperators = new ArrayList<String>();
	private List<String> geometryOperands = new ArrayList<String>();
	private boolean supportsLogicalOperators;

	public List<String> getSpatialOperators() {
		return spatialOperators;
	}

	public List<String> getComparisonOperators() {
		return comparisonOperators;
	}

	public List<String> getGeometryOperands() {
		return geometryOperands;
	}

	public boolean getSupportsLogicalOperators() {
		return supportsLogicalOperators;
	}

	public void setSupportsLogicalOperators(boolean supportsLogicalOperators) {
		this.supportsLogicalOperators = supportsLogicalOperators;
	}

}
