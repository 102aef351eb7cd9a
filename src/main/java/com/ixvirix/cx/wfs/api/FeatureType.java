/*
 * Holds what a WFS publishes about one feature type: its qualified name, title, abstract, SRS
 * name, keywords and a lat/lon bounding box. Keywords have no setter; callers add to the list that
 * getKeywords returns, which starts empty.
 */
package com.ixvirix.cx.wfs.api;

import com.vividsolutions.jts.geom.Envelope;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * A feature type offered by a WFS, an item of the capabilities' contents.
 */
public class FeatureType {

	private QName name;
	private String title;
	private String abstrct;
	private String srs;
	private List<String> keywords = new ArrayList<String>();
	/**
	 * Kept as a JTS envelope, so the x and y ranges are read through getMinX, getMaxX, getMinY and
	 * getMaxY.
	 */
	private Envelope latLonBoundingBox;

	public QName getName() {
		return name;
	}

	public void setName(QName name) {
		this.name = name;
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

	public String getSRS() {
		return srs;
	}

	public void setSRS(String srs) {
		this.srs = srs;
	}

	public List<String> getKeywords() {
		return keywords;
	}

	public Envelope getLatLonBoundingBox() {
		return latLonBoundingBox;
	}

	public void setLatLonBoundingBox(Envelope latLonBoundingBox) {
		this.latLonBoundingBox = latLonBoundingBox;
	}

}
