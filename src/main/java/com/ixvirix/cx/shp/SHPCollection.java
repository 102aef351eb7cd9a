/*
 * Exposes a shape file as a readable collection of entities. The constructor opens the SHP, names
 * the collection after the file's root name and builds an SHPEntityType from the SHP's headers and
 * properties. Iteration, id lookup and search all read rows from that one SHP instance, and close
 * releases it. Insert, update and delete throw UnsupportedOperationException. Search hands the
 * collection to SimpleQueryProcessor, and registerFunctions binds the comparison, property and geo
 * functions that filter expressions can call.
 */
package com.ixvirix.cx.shp;

import com.ixvirix.cx.Collection;
import com.ixvirix.cx.Entity;
import com.ixvirix.cx.EntityType;
import com.ixvirix.cx.search.Query;
import com.ixvirix.cx.search.Results;
import com.ixvirix.cx.search.SimpleQueryProcessor;
import com.ixvirix.functor.FunctorContext;
import com.ixvirix.functor.core.BinaryEquals;
import com.ixvirix.functor.core.BinaryGreaterThan;
import com.ixvirix.functor.core.BinaryGreaterThanEquals;
import com.ixvirix.functor.core.BinaryLessThan;
import com.ixvirix.functor.core.BinaryLessThanEquals;
import com.ixvirix.functor.core.BinaryLike;
import com.ixvirix.functor.core.ValueProviderFunction;
import com.ixvirix.functor.expr.ExprFunctionResolver;
import com.ixvirix.functor.filter.FilterConstants;
import com.ixvirix.geo.GeoFunctions;
import com.ixvirix.geo.shape.SHP;
import com.ixvirix.geo.stream.GeometryBuilder;
import com.ixvirix.util.Coerce;
import com.ixvirix.util.FileUtils;
import com.vividsolutions.jts.geom.Geometry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SHPCollection implements Collection, Iterable<Entity> {

	private SHPEntityType entityType;
	private Logger logger = LoggerFactory.getLogger(SHPCollection.class);
	private QName name;
	private SHP shp;

	public SHPCollection(File file) throws IOException {
		name = new QName(FileUtils.getRootName(file));
		shp = new SHP(file);
		entityType = new SHPEntityType(shp);
	}

	public SHPCollection(File file, GeometryBuilder<Geometry> builder) throws IOException {
		this(file);
		setGeometryBuilder(builder);
	}

	@Override
	public void close() {
		// Errors on close are logged and not thrown, so the caller gets no signal of failure.
		try {
			shp.close();
		} catch (IOException ioe) {
			logger.error("Error closing shape file", ioe);
		}

	}

	@Override
	public SHPEntity createEntityInstance() {
		String id = null;
		// A new entity gets no id and an empty array sized for every attribute, DBF columns plus
		// geometry; for example, 5 DBF fields give a 6-slot array.
		Object[] values = new Object[entityType.getAttributeCount()];
		SHPEntity result = new SHPEntity(id, entityType, values);
		return result;
	}

	@Override
	public Entity createEntityInstance(Object delegate) {
		Entity result = null;
		if (delegate instanceof Object[]) {
			String id = null;
			Object[] values = (Object[]) delegate;
			// The length check matters because attribute types index the array by column, and a
			// shorter array would fail later on access.
			if (values.length != entityType.getAttributeCount()) {
				throw new IllegalArgumentException("Delegage must be an instance of Object[] with length = "
						+ entityType.getAttributeCount());
			}
			result = new SHPEntity(id, entityType, values);
		} else {
			throw new IllegalArgumentException("Delegate must be an instance of Object[]");
		}
		return result;
	}

	@Override
	public int delete(Entity entry) {
		throw new UnsupportedOperationException("Delete not supported for DBF files");
	}

	@Override
	public List<Entity> getById(String... ids) {
		List<Entity> results = new ArrayList<Entity>();
		// The result keeps the order and count of the ids; any lookup that yields null adds a null
		// entry.
		for (String id : ids) {
			Entity e = getById(id);
			results.add(e);
		}
		return results;
	}

	@Override
	public Entity getById(String id) {
		Entity result = null;
		// With an id attribute, the whole file is scanned and the first entity whose id matches is
		// kept, though the loop runs to the end. The id must not be null, or equals throws.
		if (entityType.getIdAttribute() != null) {
			for (Entity entity : this) {
				if (result == null && id.equals(entity.getId())) {
					result = entity;
				}
			}
			return result;
		}
		try {
			// Without an id attribute, the id is read as a record number, as SHPEntityIterator
			// assigns; id "3" loads row 3. An IOException is logged and null is returned.
			int recordNumber = Coerce.toInteger(id);
			Object[] values = shp.getRow(recordNumber);
			result = new SHPEntity(id, entityType, values);
		} catch (IOException e) {
			logger.error("Error loading shape entry", e);
		}
		return result;
	}

	@Override
	public EntityType getEntityType() {
		return entityType;
	}

	@Override
	public QName getName() {
		return name;
	}

	@Override
	public Object insert(Entity representation) {
		throw new UnsupportedOperationException("Insert not supported for SHP files");
	}
	
	@Override
	public Iterator<Entity> iterator() {
		// Each call builds a new iterator that starts again at row 0 of the same SHP.
		return new SHPEntityIterator(shp, entityType);
	}
	
	public void registerFunctions(FunctorContext context) {
		ExprFunctionResolver fr = context.getFunctionResolver();
		
		fr.bindFunction(FilterConstants.PROPERTY_IS_EQUAL_TO, new BinaryEquals());
		fr.bindFunction(FilterConstants.PROPERTY_IS_LIKE, new BinaryLike());
		fr.bindFunction(FilterConstants.FEATURE_ID, null);
		fr.bindFunction(FilterConstants.PROPERTY_IS_LESS_THAN, new BinaryLessThan());
		fr.bindFunction(FilterConstants.PROPERTY_IS_LESS_THAN_OR_EQUAL_TO, new BinaryLessThanEquals());
		fr.bindFunction(FilterConstants.PROPERTY_IS_GREATER_THAN, new BinaryGreaterThan());
		fr.bindFunction(FilterConstants.PROPERTY_IS_GREATER_THAN_OR_EQUAL_TO, new BinaryGreaterThanEquals());
		// Property names resolve through EntityValueProvider, so filters read values by way of
		// Entity.getValue.
		fr.bindFunction(FilterConstants.PROPERTY_NAME, new ValueProviderFunction(new EntityValueProvider()));
		
		// Spatial functions are added to the same resolver after the comparison bindings.
		GeoFunctions.bindAll(fr);
	}
	
	@Override
	public Results<Entity> search(Query query) {
		// Each search builds a new SimpleQueryProcessor and passes this collection to it as the
		// source.
		Results<Entity> results = new SimpleQueryProcessor().search(this, query);
		return results;
	}

	public void setGeometryBuilder(GeometryBuilder<Geometry> builder) {
		shp.setBuilder(builder);
	}
	
	@Override
	public Object update(String id, Entity representation) {
		throw new UnsupportedOperationException("Update not supported for SHP files");
	}
	
	public Properties getProperties() {
		// These are the same SHP properties that SHPEntityType reads for its name, id and geometry
		// settings.
		return shp.getProperties();
	}

}
