package com.ixvirix.cx;

import javax.xml.namespace.QName;

public interface EntityType {

	/**
	 * @return the position of the attribute, -1 when absent
	 */
	public int find(QName attributeName);

	public String getAbstract();

	public int getAttributeCount();

	/**
	 * Positions run from 0 to getAttributeCount() - 1, the same values find returns.
	 */
	public AttributeType getAttributeType(int position);

	public AttributeType getAttributeType(QName name);

	public AttributeType[] getAttributeTypes();

	/**
	 * Returns null when the type has no geometry attribute.
	 */
	public QName getGeometryAttribute();

	public QName getName();

	/**
	 * @return the ESRI shape type, 0 when none
	 */
	public int getShapeType();

	/**
	 * @return the attribute holding the id, {@code null} when ids are row
	 *         positions
	 */
	public QName getIdAttribute();

}
