/*
 * Runs HbmQueryProcessor over the model seeded by HibernateConnectorTest. It drives that class's
 * seed and close on a held instance and imports its static query, names and facets helpers. The
 * hql helper asserts each processor result against the collection's own search before returning
 * it, so the expected strings match the connector tests. Further tests call HQLBuilder directly,
 * search a workspace and a virtual workspace, and apply the spatial filters.
 */
package com.ixvirix.cx.hbm;

import static com.ixvirix.cx.hbm.HibernateConnectorTest.facets;
import static com.ixvirix.cx.hbm.HibernateConnectorTest.names;
import static com.ixvirix.cx.hbm.HibernateConnectorTest.query;
import static org.junit.Assert.assertEquals;

import com.ixvirix.cx.Entity;
import com.ixvirix.cx.hbm.search.ExprConstants;
import com.ixvirix.cx.hbm.model.Road;
import com.ixvirix.cx.hbm.search.HQLBuilder;
import com.ixvirix.cx.hbm.search.HbmQueryProcessor;
import com.ixvirix.cx.search.FacetField;
import com.ixvirix.cx.search.Query;
import com.ixvirix.cx.search.Results;
import com.ixvirix.cx.search.SortField;
import com.ixvirix.functor.expr.OrExpr;
import com.ixvirix.functor.filter.FilterConstants;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.io.WKTReader;

import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;

import org.hibernate.Session;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** HQL search on the model of {@link HibernateConnectorTest}: the rows of the Criteria path for the same filter. */
public class HqlSearchTest {

	/**
	 * JUnit does not run this instance's tests; it only supplies the factory, session, north id
	 * and collection helper.
	 */
	private HibernateConnectorTest model = new HibernateConnectorTest();

	@Before
	public void seed() throws Exception {
		// After this, model.north holds the north project's id and a fresh session is open.
		model.seed();
	}

	@After
	public void close() {
		model.close();
	}

	private String hql(String type, QName function, String property, Object value) {
		HibernateCollection collection = model.collection(type, null);
		String rows = names(new HbmQueryProcessor().search(collection, query(function, property, value)));
		// If the two search paths disagree, the test fails here before any expected string is
		// checked.
		assertEquals(names(collection.search(query(function, property, value))), rows);
		return rows;
	}

	@Test
	public void searchesCollectionWithHql() {
		assertEquals("[Main]", hql("Road", FilterConstants.PROPERTY_IS_EQUAL_TO, "name", "Main"));
		assertEquals("[Oak]", hql("Road", FilterConstants.PROPERTY_IS_EQUAL_TO, "lanes", null));
		assertEquals("[Main, Oak]", hql("Road", FilterConstants.PROPERTY_IS_LIKE, "name", "*A*"));
		assertEquals("[Ring]", hql("Road", FilterConstants.PROPERTY_IS_GREATER_THAN, "lanes", "2"));
		assertEquals("[Main, Ring]", hql("Road", FilterConstants.PROPERTY_IS_GREATER_THAN_OR_EQUAL_TO, "lanes", "2"));
		assertEquals("[Main]", hql("Road", FilterConstants.PROPERTY_IS_LESS_THAN, "lanes", "4"));
		assertEquals("[Main, Ring]", hql("Road", FilterConstants.PROPERTY_IS_LESS_THAN_OR_EQUAL_TO, "lanes", "4"));
		assertEquals("[Main]", hql("Road", FilterConstants.PROPERTY_IS_BETWEEN, "lanes", new Object[] { "1", "3" }));
		assertEquals("[Oak]", hql("Road", FilterConstants.PROPERTY_IS_NULL, "lanes", null));
		assertEquals("[Main, Oak]", hql("Road", ExprConstants.HQL_IN, "name", Arrays.asList("Main", "Oak")));
		assertEquals("[Ring]", hql("Road", FilterConstants.PROPERTY_IS_EQUAL_TO, "town/name", "Beta"));

		HibernateCollection roads = model.collection("Road", null);
		Query query = query(FilterConstants.PROPERTY_IS_LIKE, "name", "*");
		// A true flag sorts the names descending.
		query.getSort().getFields().add(new SortField(new QName("name"), true));
		assertEquals("[Ring, Oak, Main]", names(new HbmQueryProcessor().search(roads, query)));
		query.setFirstResult(1);
		query.setMaxResults(1);
		query.getFacets().getFields().add(new FacetField("kind", new QName("kind"), FacetField.Sort.Lexical));
		Results<Entity> results = new HbmQueryProcessor().search(roads, query);
		assertEquals("[Oak]", names(results));
		assertEquals(3, results.getResultSize());
		// The processor returns the same page, total and facet counts as the criteria path.
		assertEquals("[kind highway 1, kind street 2]", facets(results));
		query.setMaxResults(5);
		assertEquals(3, new HbmQueryProcessor().search(roads, query).getResultSize());
	}

	@Test
	public void buildsEqualityOfTheEmptyOperatorOnAPath() {
		HibernateWorkspace workspace = model.collection("Road", null).getWorkspace();
		HQLBuilder builder = new HQLBuilder(workspace.getSessionFactory(), new HibernateMetadataPathMapper(workspace
				.getSessionFactory(), Road.class.getName()));
		// The path uses dots, and an empty operator string behaves as equality: only Ring, whose
		// town is Beta, comes back.
		builder.addCriterion("town.name", "", "Beta");
		// The query runs on the Hibernate Session that the EntityManager delegates to.
		List<?> roads = builder.getQuery((Session) workspace.getEntityManager().getDelegate()).list();
		assertEquals("Ring", ((Road) roads.get(0)).getName());
		assertEquals(1, roads.size());
	}

	@Test
	public void searchesWorkspaceAndVirtualWorkspaceWithHql() {
		HibernateWorkspace workspace = model.collection("Road", null).getWorkspace();
		Query query = query(FilterConstants.PROPERTY_IS_LIKE, "name", "*a*");
		query.setFirstResult(1);
		Results<Entity> results = new HbmQueryProcessor().search(workspace, query);
		assertEquals("[Beta, Main, Oak]", names(results));
		assertEquals("[type {urn:test}Project 0, type {urn:test}Road 2, type {urn:test}Town 2]", facets(results));
		// A first result of 10 lies beyond the four matches, so the page is empty.
		query.setFirstResult(10);
		assertEquals("[]", names(new HbmQueryProcessor().search(workspace, query)));

		// North's virtual workspace holds only Main and Oak, so of Ring or Oak only Oak is found;
		// Ring belongs to south.
		HibernateCollection roads = model.collection("Road", model.north);
		assertEquals("[Main, Oak]", names(new HbmQueryProcessor().search(roads, new Query())));
		query = new Query();
		query.setFilter(new OrExpr(query(FilterConstants.PROPERTY_IS_EQUAL_TO, "name", "Ring").getFilter(),
				query(FilterConstants.PROPERTY_IS_EQUAL_TO, "name", "Oak").getFilter()));
		assertEquals("[Oak]", names(new HbmQueryProcessor().search(roads, query)));
	}

	@Test
	public void filtersSpatiallyWithHql() throws Exception {
		WKTReader wkt = new WKTReader();
		assertEquals("[Main]", hql("Road", FilterConstants.INTERSECTS, "geom", wkt.read("LINESTRING (0 5, 5 0)")));
		assertEquals("[Main, Ring]", hql("Road", FilterConstants.DISJOINT, "geom", wkt.read("POINT (8 2)")));
		assertEquals("[Main]", hql("Road", FilterConstants.OVERLAPS, "geom", wkt.read("LINESTRING (3 3, 9 9)")));
		assertEquals("[Main]", hql("Road", FilterConstants.CONTAINS, "geom", wkt.read("POINT (2 2)")));
		assertEquals("[Main, Oak]", hql("Road", FilterConstants.BOUNDING_BOX, "geom", new Envelope(0, 9, 0, 9)));
		assertEquals("[Alpha]", hql("Town", FilterConstants.BOUNDING_BOX, "bounds", new Envelope(5, 15, 5, 15)));
	}

}
