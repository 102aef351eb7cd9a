/*
 * Tests that SHPCollection exposes a shapefile from the test classpath as a typed entity
 * collection: its schema, iteration, lookup by id, filtered search, paging and polygon assembly.
 * Each opened collection is recorded, so the @After method closes it even when an assertion fails.
 * Queries are built with FilterExpressionBuilder from a filter function, a property name and a
 * literal. Results are compared as lists of name values.
 */
package com.ixvirix.cx.shp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixvirix.cx.Entity;
import com.ixvirix.cx.EntityType;
import com.ixvirix.cx.search.Query;
import com.ixvirix.cx.search.Results;
import com.ixvirix.cx.search.SimpleQueryProcessor;
import com.ixvirix.functor.filter.FilterConstants;
import com.ixvirix.functor.filter.FilterExpressionBuilder;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Polygon;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.junit.After;
import org.junit.Test;

public class SHPCollectionTest {

	/**
	 * JUnit creates a new test instance for each method, so this list only holds that test's
	 * collections.
	 */
	private List<SHPCollection> opened = new ArrayList<SHPCollection>();

	private SHPCollection open(String name) throws Exception {
		SHPCollection collection = new SHPCollection(new File(getClass().getResource("/shp/" + name).toURI()));
		opened.add(collection);
		return collection;
	}

	@After
	public void close() {
		for (SHPCollection collection : opened) {
			collection.close();
		}
	}

	private static List<String> names(Results<Entity> results) {
		List<String> names = new ArrayList<String>();
		for (Entity entity : results) {
			names.add((String) entity.getValue(new QName("name")));
		}
		return names;
	}

	/**
	 * Builds a filter of one function with null as its third argument and wraps it in an otherwise
	 * default Query.
	 */
	private static Query query(QName function, String property, Object value) {
		FilterExpressionBuilder builder = new FilterExpressionBuilder();
		builder.function(function, property, null, value);
		Query query = new Query();
		query.setFilter(builder.getExpression());
		return query;
	}

	@Test
	public void opensShapefileAsCollection() throws Exception {
		SHPCollection roads = open("roads.shp");
		EntityType type = roads.getEntityType();
		assertEquals(new QName("roads"), type.getName());
		assertEquals(3, type.getShapeType());
		assertEquals(6, type.getAttributeCount());
		assertEquals(new QName("where"), type.getAttributeTypes()[5].getName());
		assertEquals(Integer.class, type.getAttributeType(new QName("lanes")).getValueClass());

		List<String> rows = new ArrayList<String>();
		for (Entity entity : roads) {
			rows.add(entity.getId() + " " + entity.getValue(new QName("name")) + " "
					+ ((Geometry) entity.getValue(new QName("where"))).getGeometryType());
		}
		// For roads, ids are the zero-based row numbers as strings, which is why getById("1")
		// below returns the second row.
		assertEquals("[0 Main LineString, 1 High Street MultiLineString, 2 Mill Lane LineString]", rows.toString());

		Entity high = roads.getById("1");
		assertEquals("High Street", high.getValue(new QName("name")));
		assertEquals(12.25, high.getValue(new QName("length")));
		assertEquals(false, high.getValue(new QName("toll")));
	}

	@Test
	public void searchesWithFilters() throws Exception {
		SHPCollection roads = open("roads.shp");
		// Literals for lanes are given both as strings and as integers, and each compares against
		// the Integer attribute by value: lanes > "2" keeps only High Street, while lanes >= 2
		// also keeps Main.
		assertEquals("[Main]", names(roads.search(query(FilterConstants.PROPERTY_IS_EQUAL_TO, "name", "Main"))).toString());
		assertEquals("[High Street, Mill Lane]",
				names(roads.search(query(FilterConstants.PROPERTY_IS_LIKE, "name", "*_E*"))).toString());
		assertEquals("[High Street]",
				names(roads.search(query(FilterConstants.PROPERTY_IS_GREATER_THAN, "lanes", "2"))).toString());
		assertEquals("[Main, High Street]",
				names(roads.search(query(FilterConstants.PROPERTY_IS_GREATER_THAN_OR_EQUAL_TO, "lanes", 2))).toString());
		assertEquals("[Mill Lane]",
				names(roads.search(query(FilterConstants.PROPERTY_IS_LESS_THAN, "lanes", "2"))).toString());
		assertEquals("[Main, Mill Lane]",
				names(roads.search(query(FilterConstants.PROPERTY_IS_LESS_THAN_OR_EQUAL_TO, "lanes", 2))).toString());
		assertEquals("[High Street]", names(roads.search(query(FilterConstants.PROPERTY_IS_LESS_THAN, "opened",
				"2000-01-01"))).toString());
		// The envelope spans x from -1 to 7 and y from -1 to 6 and catches the first two roads;
		// the next two filters show that geometry literals may also be WKT strings.
		assertEquals("[Main, High Street]",
				names(roads.search(query(FilterConstants.BOUNDING_BOX, "where", new Envelope(-1, 7, -1, 6)))).toString());
		assertEquals("[Mill Lane]", names(roads.search(query(FilterConstants.INTERSECTS, "where",
				"LINESTRING (20 30, 30 20)"))).toString());
		assertEquals("[Main, High Street]", names(roads.search(query(FilterConstants.DISJOINT, "where",
				"POINT (25 25)"))).toString());
		// Given a blank query and an empty source, SimpleQueryProcessor returns null rather than
		// an empty result.
		assertNull(new SimpleQueryProcessor().search(() -> { }, new Query()));
	}

	@Test
	public void pagesResults() throws Exception {
		SHPCollection roads = open("roads.shp");
		Query query = new Query();
		// Skips one row and takes one, so only High Street comes back, while getResultSize still
		// reports all three matches rather than the page size.
		query.setFirstResult(1);
		query.setMaxResults(1);
		Results<Entity> results = roads.search(query);
		assertEquals("[High Street]", names(results).toString());
		assertEquals(3, results.getResultSize());

		// A negative maximum removes the limit, a start past the last row gives an empty list, and
		// a negative start counts from the first row.
		query.setMaxResults(-1);
		assertEquals("[High Street, Mill Lane]", names(roads.search(query)).toString());
		query.setFirstResult(5);
		assertEquals("[]", names(roads.search(query)).toString());
		query.setFirstResult(-2);
		query.setMaxResults(2);
		assertEquals("[Main, High Street]", names(roads.search(query)).toString());
	}

	@Test
	public void assemblesPolygonsAndReadsProperties() throws Exception {
		SHPCollection parcels = open("parcels.shp");
		EntityType type = parcels.getEntityType();
		// This shapefile's type has a namespaced name and names pid as its id attribute and area
		// as its geometry, so ids come from pid values: the first row's id is 7.
		assertEquals(QName.valueOf("{urn:test}Parcel"), type.getName());
		assertEquals(new QName("pid"), type.getIdAttribute());
		assertEquals(new QName("area"), type.getGeometryAttribute());

		List<Entity> rows = new ArrayList<Entity>();
		for (Entity entity : parcels) {
			rows.add(entity);
		}
		assertEquals("7", rows.get(0).getId());
		assertEquals("Smith", parcels.getById("7").getValue(QName.valueOf("{urn:test}owner")));
		assertEquals("Smith", rows.get(0).getValue(QName.valueOf("{urn:test}owner")));
		Polygon withHole = (Polygon) rows.get(0).getValue(new QName("area"));
		assertEquals(1, withHole.getNumInteriorRing());
		// The 10 by 10 shell minus its 2 by 2 hole gives 100 - 4 = 96.
		assertEquals(96.0, withHole.getArea(), 0);
		MultiPolygon twoShells = (MultiPolygon) rows.get(1).getValue(new QName("area"));
		assertEquals(2, twoShells.getNumGeometries());
		// The third row has no shape, so its geometry value is null.
		assertNull(rows.get(2).getValue(new QName("area")));
	}

}
