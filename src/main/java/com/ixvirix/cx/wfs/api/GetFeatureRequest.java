package com.ixvirix.cx.wfs.api;

import com.ixvirix.functor.Expression;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * A GetFeature request: the feature types of its query, the properties to
 * return and the filter ({@code constraint}) they must pass.
 */
public class GetFeatureRequest extends WfsRequest {

	/**
	 * Boxed so that an unset value stays null.
	 */
	private Integer startPosition;
	private Integer maxFeatures;
	/**
	 * Every name is joined into the single typeName attribute of one Query, separated by commas.
	 * The parser splits that attribute on commas again.
	 */
	private List<QName> typeNames = new ArrayList<QName>();
	private List<String> properties = new ArrayList<String>();
	/**
	 * Read from a Filter element inside the Query.
	 */
	private Expression constraint;

	public Integer getStartPosition() {
		return startPosition;
	}

	public void setStartPosition(Integer startPosition) {
		this.startPosition = startPosition;
	}

	public Integer getMaxFeatures() {
		return maxFeatures;
	}

	public void setMaxFeatures(Integer maxFeatures) {
		this.maxFeatures = maxFeatures;
	}

	public List<QName> getTypeNames() {
		return typeNames;
	}

	public List<String> getProperties() {
		return properties;
	}

	public Expression getConstraint() {
		return constraint;
	}

	public void setConstraint(Expression constraint) {
		this.constraint = constraint;
	}

}
