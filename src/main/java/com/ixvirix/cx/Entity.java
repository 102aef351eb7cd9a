package com.ixvirix.cx;

import javax.xml.namespace.QName;

/**
 * A record of a collection, with its values reached by attribute name.
 */
public interface Entity extends Connector {

	public String getId();

	public EntityType getEntityType();

	/**
	 * @return the value, {@code null} when the attribute is unknown
	 */
	public Object getValue(QName property);

	public void setValue(QName property, Object value);

	/**
	 * @return the backing object
	 */
	public Object getDelegate();

}
