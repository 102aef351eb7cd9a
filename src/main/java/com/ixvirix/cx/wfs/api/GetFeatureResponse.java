package com.ixvirix.cx.wfs.api;

import com.vividsolutions.jts.geom.Envelope;

import java.util.ArrayList;
import java.util.List;

/**
 * A feature collection: the features (entities when they are written, DOM
 * elements when they are read), their bounds and the number of matches.
 */
public class GetFeatureResponse {

	/**
	 * Filled from either featuresMatched or numberOfFeatures, and always written back as
	 * featuresMatched.
	 */
	private Integer matched;
	private Envelope bounds;
	/**
	 * Each feature is written inside its own featureMember through the context, so entities and
	 * DOM nodes both work.
	 */
	private List<Object> features = new ArrayList<Object>();

	public Integer getMatched() {
		return matched;
	}

	public void setMatched(Integer matched) {
		this.matched = matched;
	}

	public Envelope getBounds() {
		return bounds;
	}

	public void setBounds(Envelope bounds) {
		this.bounds = bounds;
	}

	public List<Object> getFeatures() {
		return features;
	}

}
