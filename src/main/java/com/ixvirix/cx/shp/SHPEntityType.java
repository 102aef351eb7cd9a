/*
 * Builds the attribute schema of a shape file from its DBF header, its SHP header and its
 * properties. Each DBF field becomes a DBFAttributeType at its column index. One
 * GeometryAttributeType follows at an index equal to the field count, so attribute positions match
 * the slots of the Object[] rows. Properties may override the type name, the id attribute, the
 * geometry attribute name and the name of each column. Lookups by name scan the attribute array.
 */
package com.ixvirix.cx.shp;

import com.ixvirix.cx.AttributeType;
import com.ixvirix.cx.EntityType;
import com.ixvirix.geo.shape.DBF;
import com.ixvirix.geo.shape.DBFField;
import com.ixvirix.geo.shape.SHP;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.namespace.QName;

public class SHPEntityType implements EntityType {

	private String abstrct = "";
	private QName name;
	private AttributeType[] attributes;
	private QName idAttribute;
	private QName geometryAttribute;
	private int shapeType;

	public SHPEntityType(SHP shp) {
		Properties props = shp.getProperties();
		DBF.Header dbfHeader = shp.getDBF().getHeader();
		SHP.Header shpHeader = shp.getHeader();
		if (props.containsKey("qname")) {
			// QName.valueOf accepts the "{namespace}local" form, so the property can give the type
			// a namespace.
			name = QName.valueOf(props.getProperty("qname"));
		} else {
			name = new QName(shp.getName());
		}

		if (props.containsKey("idAttribute")) {
			// The id name is lower-cased to match the default column names, but a ".qname"
			// override for a column is not lower-cased.
			idAttribute = QName.valueOf(props.getProperty("idAttribute").toLowerCase());
		}

		if (props.containsKey("geometryAttribute")) {
			geometryAttribute = QName.valueOf(props.getProperty("geometryAttribute"));
		} else {
			// Without the property, the geometry attribute is named "where".
			geometryAttribute = new QName("where");
		}
		
		shapeType = shpHeader.getShapeType();

		List<AttributeType> attributes = new ArrayList<AttributeType>();

		int ncols = dbfHeader.getFieldCount();
		for (int i = 0; i < ncols; i++) {
			DBFField field = dbfHeader.getField(i);
			String columnName = field.getName();

			QName attName = new QName(field.getName().toLowerCase());

			// The override key is the lower-cased column name plus ".qname"; for example, column
			// "POP" looks up "pop.qname".
			if (props.containsKey(columnName.toLowerCase() + ".qname")) {
				attName = QName.valueOf(props.getProperty(columnName.toLowerCase() + ".qname"));
			}

			DBFAttributeType att = new DBFAttributeType(attName, field, i);
			attributes.add(att);
		}

		// geometry is stored after the DBF columns
		GeometryAttributeType att = new GeometryAttributeType(geometryAttribute, ncols);

		attributes.add(att);

		// The list holds ncols + 1 entries, so toArray allocates a new array of that length; for
		// example, 4 fields give 5 attributes.
		this.attributes = attributes.toArray(new AttributeType[ncols]);
	}

	@Override
	public int find(QName attributeName) {
		int result = -1;
		// The loop does not stop at a match, so if names repeat, the last index wins; -1 means the
		// name is absent.
		for (int i = 0; i < attributes.length; i++) {
			AttributeType type = attributes[i];
			if (type.getName().equals(attributeName)) {
				result = i;
			}
		}
		return result;
	}

	@Override
	public String getAbstract() {
		return abstrct;
	}

	@Override
	public int getAttributeCount() {
		return attributes.length;
	}

	@Override
	public AttributeType getAttributeType(int position) {
		// There is no bounds check, so a position outside 0 to count - 1 throws.
		return attributes[position];
	}

	@Override
	public AttributeType getAttributeType(QName name) {
		AttributeType result = null;
		int pos = find(name);
		if (pos >= 0) {
			result = attributes[pos];
		}
		return result;
	}

	@Override
	public AttributeType[] getAttributeTypes() {
		// The internal array itself is returned, so changes made by a caller alter this type.
		return attributes;
	}

	@Override
	public QName getGeometryAttribute() {
		return geometryAttribute;
	}
	
	@Override
	public QName getName() {
		return name;
	}

	/**
	 * Returns the shape type from the shape file header
	 * @return shape type
	 */
	@Override
	public int getShapeType() {
		return shapeType;
	}

	@Override
	public QName getIdAttribute() {
		return idAttribute;
	}
}
