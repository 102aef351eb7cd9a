/*
 * Tests Lucene-backed search over four seeded Place rows, the sortable number string codecs, and
 * two GenericService implementations that share one DAO. TYPE_SYSTEM tells
 * HibernateSearchQueryProcessor the index field and value type for each property. Seed inserts the
 * places in one session and opens a fresh one; search opens a new collection and processor per
 * query and reports the names together with the total hit count.
 */
package com.ixvirix.cx.hbm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixvirix.cx.ConnectionSpec;
import com.ixvirix.cx.ConnectorService;
import com.ixvirix.cx.ConnectorSession;
import com.ixvirix.cx.Entity;
import com.ixvirix.cx.hbm.dao.impl.GenericHibernateDao;
import com.ixvirix.cx.hbm.model.Place;
import com.ixvirix.cx.hbm.search.HibernateSearchQueryProcessor;
import com.ixvirix.cx.hbm.search.lucene.NumberUtils;
import com.ixvirix.cx.hbm.search.lucene.TypeSystem;
import com.ixvirix.cx.hbm.search.lucene.TypeSystem.Type;
import com.ixvirix.cx.hbm.service.GenericHibernateSearchService;
import com.ixvirix.cx.hbm.service.GenericHibernateService;
import com.ixvirix.cx.search.FacetCount;
import com.ixvirix.cx.search.FacetField;
import com.ixvirix.cx.search.Query;
import com.ixvirix.cx.search.Results;
import com.ixvirix.cx.search.SortField;
import com.ixvirix.cx.service.GenericService;
import com.ixvirix.functor.Expression;
import com.ixvirix.functor.expr.NotExpr;
import com.ixvirix.functor.expr.OrExpr;
import com.ixvirix.functor.filter.FilterConstants;
import com.ixvirix.functor.filter.FilterExpressionBuilder;
import com.ixvirix.functor.filter.PropertyName;
import com.ixvirix.util.Coerce;
import com.vividsolutions.jts.geom.Envelope;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.persistence.EntityManager;
import javax.xml.namespace.QName;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HibernateSearchTest {

	/**
	 * FIELDS and TYPES are parallel lists: the type of a field sits at the same index.
	 */
	private static final List<String> FIELDS = Arrays.asList("name", "kind", "population", "area", "founded");
	private static final List<Type> TYPES = Arrays.asList(Type.String, Type.String, Type.Int, Type.Double, Type.Date);
	private static final TypeSystem TYPE_SYSTEM = new TypeSystem() {
		public String getField(PropertyName property) {
			// Only the first step of the path counts, so "name" maps to the field "name".
			return property.getParsedPath().get(0).getLocalPart();
		}

		public Type getType(PropertyName property) {
			// A property whose field is not in FIELDS gives index -1, and TYPES.get then throws
			// IndexOutOfBoundsException.
			return TYPES.get(FIELDS.indexOf(getField(property)));
		}
	};

	private HibernateConnectorFactory factory = new HibernateConnectorFactory();
	private ConnectorService service = new ConnectorService();
	private ConnectorSession session;

	@Before
	public void seed() {
		service.getFactories().add(factory);
		session = new ConnectorSession(service);
		HibernateCollection places = collection();
		// Alpha is a town of 1200 with area 12.5, founded 1850, bounds 0 to 10. Beta is a city of
		// 52000 with area 80.25, founded 1720, bounds 20 to 30. Gamma is a town of 800 with area
		// 3.0, founded 1910, bounds 5 to 8. Delta is a village of 90 with area 0.5, founded 1990,
		// bounds 40 to 41.
		places.insert(places.createEntityInstance(place("Alpha", "town", 1200, 12.5, "1850-06-01", 0, 10)));
		places.insert(places.createEntityInstance(place("Beta", "city", 52000, 80.25, "1720-03-15", 20, 30)));
		places.insert(places.createEntityInstance(place("Gamma", "town", 800, 3.0, "1910-01-01", 5, 8)));
		places.insert(places.createEntityInstance(place("Delta", "village", 90, 0.5, "1990-05-05", 40, 41)));
		session.close();
		session = new ConnectorSession(service);
	}

	@After
	public void close() {
		session.close();
		factory.destroy();
	}

	private HibernateCollection collection() {
		ConnectionSpec spec = new ConnectionSpec("hbm", "collection", "classpath:hbm/search.cfg.xml");
		spec.getParameters().put("typeName", "{urn:test}Place");
		return (HibernateCollection) factory.getConnector(session, spec);
	}

	private static Place place(String name, String kind, int population, double area, String founded, int min, int max) {
		// The bounds are a square: min and max serve for both axes.
		return new Place(name, kind, population, area, Coerce.toDate(founded), new Envelope(min, max, min, max));
	}

	/**
	 * With a null function the builder gets no call; the tests use such queries to match every
	 * place, as "of 4" shows. A true reverse sorts descending.
	 */
	private static Query query(QName function, String property, Object value, String sort, boolean reverse) {
		FilterExpressionBuilder builder = new FilterExpressionBuilder();
		if (function != null) {
			builder.function(function, property, null, value);
		}
		Query query = new Query();
		query.setFilter(builder.getExpression());
		if (sort != null) {
			query.getSort().getFields().add(new SortField(new QName(sort), reverse));
		}
		return query;
	}

	private String search(QName function, String property, Object value) {
		return search(query(function, property, value, null, false));
	}

	private String search(Query query) {
		List<Object> names = new ArrayList<Object>();
		Results<Entity> results = new HibernateSearchQueryProcessor(TYPE_SYSTEM).search(collection(), query);
		for (Entity entity : results) {
			names.add(entity.getValue(new QName("name")));
		}
		// The total counts all hits, so a paged query can give "[Alpha, Gamma] of 4".
		return names + " of " + results.getResultSize();
	}

	@Test
	public void searchesIndexThroughLucene() {
		// Alpha and Delta contain an l; Beta and Gamma do not.
		assertEquals("[Alpha, Delta] of 2", search(FilterConstants.PROPERTY_IS_LIKE, "name", "*l*"));
		// "1000" is read as an Int for population, so 1200 and 52000 match.
		assertEquals("[Alpha, Beta] of 2", search(FilterConstants.PROPERTY_IS_GREATER_THAN, "population", "1000"));
		assertEquals("[Gamma, Delta] of 2", search(FilterConstants.PROPERTY_IS_LESS_THAN, "area", "10"));
		// The bound is strict: Alpha's population of exactly 1200 is excluded.
		assertEquals("[Beta] of 1", search(FilterConstants.PROPERTY_IS_GREATER_THAN, "population", "1200"));
		// The bound is strict: Gamma's area of exactly 3.0 is excluded.
		assertEquals("[Delta] of 1", search(FilterConstants.PROPERTY_IS_LESS_THAN, "area", "3"));
		assertEquals("[Alpha, Gamma] of 2", search(FilterConstants.PROPERTY_IS_BETWEEN, "population", new Object[] {
				"100", "2000" }));
		// Dates compare by time: 1910 and 1990 fall after 1900.
		assertEquals("[Gamma, Delta] of 2", search(FilterConstants.PROPERTY_IS_GREATER_THAN, "founded", "1900-01-01"));
		// The box 4 to 12 meets Alpha (0 to 10) and Gamma (5 to 8) but not Beta (20 to 30).
		assertEquals("[Alpha, Gamma] of 2", search(FilterConstants.BOUNDING_BOX, "bounds", new Envelope(4, 12, 4, 12)));
		// The box 9 to 21 reaches Alpha up to 10 and Beta from 20.
		assertEquals("[Alpha, Beta] of 2", search(FilterConstants.INTERSECTS, "bounds", new Envelope(9, 21, 9, 21)));
		Expression town = query(FilterConstants.PROPERTY_IS_EQUAL_TO, "kind", "town", null, false).getFilter();
		Query query = query(FilterConstants.PROPERTY_IS_EQUAL_TO, "name", "Beta", "name", false);
		// The two towns or Beta, sorted by name, give Alpha, Beta and Gamma.
		query.setFilter(new OrExpr(town, query.getFilter()));
		assertEquals("[Alpha, Beta, Gamma] of 3", search(query));
		// Not a town leaves the city Beta and the village Delta.
		query.setFilter(new NotExpr(town));
		assertEquals("[Beta, Delta] of 2", search(query));

		// Descending area gives Beta 80.25, Alpha 12.5, Gamma 3.0 and Delta 0.5. Skipping one and
		// taking two leaves Alpha and Gamma, and the total stays 4.
		query = query(null, null, null, "area", true);
		query.setFirstResult(1);
		query.setMaxResults(2);
		assertEquals("[Alpha, Gamma] of 4", search(query));

		query = query(FilterConstants.PROPERTY_IS_LESS_THAN, "area", "50", null, false);
		// Area under 50 drops Beta, leaving two towns and one village; the facets are counted over
		// a workspace search.
		query.getFacets().getFields().add(new FacetField("kind", new QName("kind"), FacetField.Sort.Lexical));
		List<String> counts = new ArrayList<String>();
		for (FacetCount count : new HibernateSearchQueryProcessor(TYPE_SYSTEM).search(collection().getWorkspace(), query)
				.getFacetCounts()) {
			counts.add(count.getValue() + " " + count.getCount());
		}
		assertEquals("[town 2, village 1]", counts.toString());
	}

	@Test
	public void sortableCodecsKeepNumericOrder() {
		// Both arrays are strictly ascending and of equal length, so the loop can check each
		// neighbouring pair of both.
		double[] doubles = { -1e300, -2.5, -0.25, 0, 1e-9, 3, 7.5e12 };
		int[] ints = { Integer.MIN_VALUE, -300, -2, 0, 7, 65536, Integer.MAX_VALUE };
		for (int i = 1; i < ints.length; i++) {
			// The loop starts at 1, so the first values are only checked as the lower side of a
			// pair; their round trip is not tested.
			double d = doubles[i];
			// The encoded strings must compare in the same order as the numbers, so a string range
			// over the index matches the numeric range.
			assertTrue(NumberUtils.double2sortableStr(doubles[i - 1]).compareTo(NumberUtils.double2sortableStr(d)) < 0);
			// Cast to float, -1e300 becomes negative infinity, which must still sort below -2.5.
			assertTrue(NumberUtils.float2sortableStr((float) doubles[i - 1]).compareTo(
					NumberUtils.float2sortableStr((float) d)) < 0);
			assertTrue(NumberUtils.int2sortableStr(ints[i - 1]).compareTo(NumberUtils.int2sortableStr(ints[i])) < 0);
			// A delta of 0 requires the double round trip to be exact.
			assertEquals(d, NumberUtils.SortableStr2double(NumberUtils.double2sortableStr(d)), 0);
		}
	}

	/**
	 * Only the name is copied, so a put through this service changes nothing but the name.
	 */
	static class PlaceService extends GenericHibernateService<Place, Integer> {
		protected Place adapt(Object value) {
			return (Place) value;
		}

		protected void copyValues(Object value, Place entity) {
			entity.setName(adapt(value).getName());
		}

		protected Integer parseId(String key) {
			return Integer.valueOf(key);
		}
	}

	@Test
	public void servicesPostSearchPutAndDelete() throws Exception {
		EntityManager em = collection().getWorkspace().getEntityManager();
		PlaceService criteria = new PlaceService();
		// as a container injects the @PersistenceContext
		Field field = GenericHibernateService.class.getDeclaredField("entityManager");
		field.setAccessible(true);
		field.set(criteria, em);
		// The DAO uses the same EntityManager as the collection, so it sees the seeded rows.
		criteria.setDAO(new GenericHibernateDao<Place, Integer>(Place.class, em));
		GenericHibernateSearchService<Place, Integer> lucene = new GenericHibernateSearchService<Place, Integer>(
				TYPE_SYSTEM) {
			protected Place adapt(Object value) {
				return (Place) value;
			}

			protected void copyValues(Object value, Place entity) {
				entity.setName(adapt(value).getName());
			}

			protected Integer parseId(String key) {
				return Integer.valueOf(key);
			}
		};
		// Both services share the one DAO, so they work on the same rows.
		lucene.setDAO(criteria.getDAO());
		// The same scenario runs against both services. Each round ends with four places again, so
		// the second round starts from the state the first one began with.
		for (GenericService<Place> places : Arrays.<GenericService<Place>> asList(criteria, lucene)) {
			// By ascending population the order is Delta 90, Gamma 800, Alpha 1200 and Beta 52000;
			// skipping one and taking one gives Gamma.
			Query query = query(null, null, null, "population", false);
			query.setFirstResult(1);
			query.setMaxResults(1);
			assertEquals("Gamma", places.search(query).list().get(0).getName());
			// Only Delta's 90 is below 800.
			assertEquals(1, places.count(query(FilterConstants.PROPERTY_IS_LESS_THAN, "population", "800", null, false)));
			String id = places.postResource(place("Epsilon", "town", 10, 1, "2000-01-01", 0, 1)).getId().toString();
			commit(em);
			assertEquals("Epsilon", places.getResource(id).getName());
			// The put copies only the name, so Epsilon becomes Zeta.
			places.putResource(id, place("Zeta", "town", 10, 1, "2000-01-01", 0, 1));
			commit(em);
			assertEquals(1, places.count(query(FilterConstants.PROPERTY_IS_EQUAL_TO, "name", "Zeta", null, false)));
			// A delete returns the removed entity, and deleting the same id again returns null.
			assertEquals("Zeta", places.deleteResource(id).getName());
			commit(em);
			assertNull(places.deleteResource(id));
			assertEquals(4, places.count(new Query()));
		}
	}

	/**
	 * JPA's commit requires an active transaction. Beginning a new one straight after commit
	 * leaves one open for the next step and for the closing of the session.
	 */
	private static void commit(EntityManager em) {
		em.getTransaction().commit();
		em.getTransaction().begin();
	}
}
