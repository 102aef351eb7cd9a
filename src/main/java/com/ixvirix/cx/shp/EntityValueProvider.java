/*
 * Lets filter functions read entity properties by QName; the element passed in must be an Entity,
 * or the cast throws.
 */
package com.ixvirix.cx.shp;

import com.ixvirix.cx.Entity;
import com.ixvirix.util.viewers.ValueProvider;

import javax.xml.namespace.QName;

public class EntityValueProvider implements ValueProvider {

	@Override
	public Object getValue(Object element, QName property) {
		Entity entity = (Entity) element;
		return entity.getValue(property);
	}

}
