package com.ixvirix.cx.wfs.api;

import com.ixvirix.functor.Expression;
import com.ixvirix.util.QNamedValue;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * An Update: the new property values of the features of a type that pass the
 * filter.
 */
public class UpdateTransaction {

	private QName typeName;
	/**
	 * One entry per Property element: Name as a QName and Value as a node.
	 */
	private List<QNamedValue> properties = new ArrayList<QNamedValue>();
	private Expression constraint;

	public QName getTypeName() {
		return typeName;
	}

	public void setTypeName(QName typeName) {
		this.typeName = typeName;
	}

	public List<QNamedValue> getProperties() {
		return properties;
	}

	public Expression getConstraint() {
		return constraint;
	}

	public void setConstraint(Expression constraint) {
		this.constraint = constraint;
	}

}
