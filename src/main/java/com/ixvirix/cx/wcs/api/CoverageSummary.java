/*
 * Holds what a WCS publishes about one coverage: identifier, title, abstract, keywords, formats,
 * CRS names and a WGS84 bounding box. The lists have no setters; callers add to the lists the
 * getters return, which start empty.
 */
package com.ixvirix.cx.wcs.api;

import com.vividsolutions.jts.geom.Envelope;

import java.util.ArrayList;
import java.util.List;

/**
 * A coverage: a WCS 1.0 CoverageOfferingBrief or a WCS 1.1 CoverageSummary.
 */
public class CoverageSummary {

	private String identifier;
	private String title;
	private String abstrct;
	private List<String> keywords = new ArrayList<String>();
	private List<String> supportedFormats = new ArrayList<String>();
	private List<String> supportedCRS = new ArrayList<String>();
	/**
	 * When null, DescribeCoverageResponseFormatter leaves out the Domain element in 1.1 and the
	 * lonLatEnvelope element in 1.0.
	 */
	private Envelope wgs84BoundingBox;

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAbstract() {
		return abstrct;
	}

	public void setAbstract(String abstrct) {
		this.abstrct = abstrct;
	}

	public List<String> getKeywords() {
		return keywords;
	}

	public List<String> getSupportedFormats() {
		return supportedFormats;
	}

	public List<String> getSupportedCRS() {
		return supportedCRS;
	}

	public Envelope getWgs84BoundingBox() {
		return wgs84BoundingBox;
	}

	public void setWgs84BoundingBox(Envelope wgs84BoundingBox) {
		this.wgs84BoundingBox = wgs84BoundingBox;
	}

}
