/*
 * Describes one delete in a WFS transaction: the qualified name of the feature type and the
 * constraint expression for the features.
 */
package com.ixvirix.cx.wfs.api;

import com.ixvirix.functor.Expression;

import javax.xml.namespace.QName;

public class DeleteTransaction {

	private QName typeName;
	private Expression constraint;

	public QName getTypeName() {
		return typeName;
	}

	public void setTypeName(QName typeName) {
		this.typeName = typeName;
	}

	public Expression getConstraint() {
		return constraint;
	}

	public void setConstraint(Expression constraint) {
		this.constraint = constraint;
	}

}
