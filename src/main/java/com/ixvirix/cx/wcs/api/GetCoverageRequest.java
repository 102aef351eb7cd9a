/*
 * Holds the parameters of a GetCoverage request, which GetCoverageRequestFormatter reads to write
 * the XML of either version.
 */
package com.ixvirix.cx.wcs.api;

import com.vividsolutions.jts.geom.Envelope;

/**
 * A WCS GetCoverage request: a coverage cut to a bounding box, sampled on a
 * grid of width by height (by depth) cells and returned in a format and CRS.
 */
public class GetCoverageRequest {

	private String version;
	private String service;
	private String coverage;
	/**
	 * When null, the formatter writes no envelope in the domain subset.
	 */
	private Envelope boundingBox;
	/**
	 * The grid sizes are boxed so they can be unset. Without a width no grid is written, and
	 * height and depth each add a dimension only when set. Width 100 and height 50 give grid
	 * limits low "0 0" and high "100 50".
	 */
	private Integer width;
	private Integer height;
	private Integer depth;
	/**
	 * In the 1.1 form only the format is written, as an attribute of Output. requestCRS is written
	 * only in the 1.0 form, in the crs element.
	 */
	private String outputFormat;
	private String requestCRS;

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

	public String getCoverage() {
		return coverage;
	}

	public void setCoverage(String coverage) {
		this.coverage = coverage;
	}

	public Envelope getBoundingBox() {
		return boundingBox;
	}

	public void setBoundingBox(Envelope boundingBox) {
		this.boundingBox = boundingBox;
	}

	public Integer getWidth() {
		return width;
	}

	public void setWidth(Integer width) {
		this.width = width;
	}

	public Integer getHeight() {
		return height;
	}

	public void setHeight(Integer height) {
		this.height = height;
	}

	public Integer getDepth() {
		return depth;
	}

	public void setDepth(Integer depth) {
		this.depth = depth;
	}

	public String getOutputFormat() {
		return outputFormat;
	}

	public void setOutputFormat(String outputFormat) {
		this.outputFormat = outputFormat;
	}

	public String getRequestCRS() {
		return requestCRS;
	}

	public void setRequestCRS(String requestCRS) {
		this.requestCRS = requestCRS;
	}

}
