package com.ixvirix.cx.wms.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The features found at a map position, as DOM nodes.
 */
public class GetFeatureInfoResponse {

	/**
	 * Filled in place through getFeatures. The list starts empty and is never null.
	 */
	private List<Object> features = new ArrayList<Object>();

	public List<Object> getFeatures() {
		return features;
	}

}
