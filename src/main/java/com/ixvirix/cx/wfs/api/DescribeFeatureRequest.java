/*
 * A WFS request naming the feature types to describe; callers add them to the list that
 * getTypeNames returns.
 */
package com.ixvirix.cx.wfs.api;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class DescribeFeatureRequest extends WfsRequest {

	private List<QName> typeNames = new ArrayList<QName>();

	public List<QName> getTypeNames() {
		return typeNames;
	}

}
