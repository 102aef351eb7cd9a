/*
 * Walks shape records in order from row 0, reading one row ahead, so hasNext only checks whether
 * an entity has already been loaded. Iteration ends at the first row that comes back null or that
 * raises IndexOutOfBoundsException.
 */
package com.ixvirix.cx.shp;

import com.ixvirix.cx.Entity;
import com.ixvirix.geo.shape.SHP;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.xml.namespace.QName;

public class SHPEntityIterator implements Iterator<Entity> {

	private SHP shp;
	private int nextPosition;
	private Entity next;
	private SHPEntityType entityType;

	public SHPEntityIterator(SHP shp, SHPEntityType entityType) {
		this.shp = shp;
		this.entityType = entityType;
		// Row 0 is read at once, so an IOException for the first row surfaces when the iterator is
		// built.
		next = get(0);
		nextPosition = 1;
	}

	@Override
	public boolean hasNext() {
		return (next != null);
	}

	protected Entity get(int position) {
		Entity result = null;
		try {
			Object[] values = shp.getRow(position);
			if (values != null) {
				String id = null;
				QName idAttr = entityType.getIdAttribute();
				// The row position becomes the id only when there is no id attribute, which
				// matches the record-number lookup in SHPCollection.getById.
				if (idAttr == null) {
					id = position + "";
				}
				result = new SHPEntity(id, entityType, values);
			}
		} catch (IOException e) {
			// The IOException is wrapped because Iterator methods cannot throw checked exceptions.
			throw new UncheckedIOException(e);
		} catch (IndexOutOfBoundsException e) {
		}
		return result;
	}

	@Override
	public Entity next() {
		if (next == null) {
			throw new NoSuchElementException();
		}
		// The loaded entity is returned after the following row is read; nextPosition then points
		// one past the row just loaded.
		Entity result = next;
		next = get(nextPosition);
		nextPosition++;
		return result;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

}
