/*
 * End-to-end tests of the Hibernate connector over a small model of two projects, two towns and
 * three roads. Before each test, seed registers the factory with a service, collects factory
 * events, inserts the model through HibernateCollection in one session, then closes it and opens a
 * fresh session for the test; after each test the session is closed and the factory destroyed. The
 * helpers build connection specs, single-function filter queries and name lists. Several of them
 * are package-visible or static so HqlSearchTest can run the same seed and compare its rows with
 * these.
 */
package com.ixvirix.cx.hbm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixvirix.cx.ConnectionSpec;
import com.ixvirix.cx.ConnectorService;
import com.ixvirix.cx.ConnectorSession;
import com.ixvirix.cx.Entity;
import com.ixvirix.cx.event.Event;
import com.ixvirix.cx.hbm.model.Project;
import com.ixvirix.cx.hbm.model.Road;
import com.ixvirix.cx.hbm.model.Town;
import com.ixvirix.cx.hbm.search.ExprConstants;
import com.ixvirix.cx.search.FacetCount;
import com.ixvirix.cx.search.FacetField;
import com.ixvirix.cx.search.Query;
import com.ixvirix.cx.search.Results;
import com.ixvirix.cx.search.SortField;
import com.ixvirix.cx.shp.SHPCollection;
import com.ixvirix.functor.filter.FilterConstants;
import com.ixvirix.functor.filter.FilterExpressionBuilder;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.io.WKTReader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.xml.namespace.QName;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.core.io.ClassPathResource;

public class HibernateConnectorTest {

	/**
	 * Every spec in this class points at the same configuration, so all connectors share one
	 * factory setup.
	 */
	private static final String URL = "classpath:hbm/hibernate.cfg.xml";
	private static final QName NAME = new QName("name");

	private HibernateConnectorFactory factory = new HibernateConnectorFactory();
	private ConnectorService service = new ConnectorService();
	private ConnectorSession session;
	/**
	 * The id that insert returned for the "north" project; package-visible because HqlSearchTest
	 * opens north's virtual workspace with it.
	 */
	String north;
	/**
	 * Receives every event the factory delivers. Seed's seven inserts land here too, which
	 * deliversChangeEventsOnCommit asserts before clearing the list.
	 */
	private List<Event> events = new ArrayList<Event>();

	@Before
	public void seed() throws Exception {
		factory.setListener(new H2SUtilListener());
		service.getFactories().add(factory);
		// Registered before any insert, so the seeded rows produce events as well.
		factory.addEventListener(event -> events.add(event));
		session = new ConnectorSession(service);
		HibernateCollection projects = collection("Project", null);
		Project p1 = project("north");
		Project p2 = project("south");
		// Only north's id is kept; p1 is then reused as the project of Alpha, Main and Oak, so
		// north's virtual workspace sees exactly those rows.
		north = (String) projects.insert(projects.createEntityInstance(p1));
		projects.insert(projects.createEntityInstance(p2));
		HibernateCollection towns = collection("Town", null);
		Town alpha = town("Alpha", new Envelope(0, 10, 0, 10), p1);
		Town beta = town("Beta", new Envelope(20, 30, 20, 30), p2);
		towns.insert(towns.createEntityInstance(alpha));
		towns.insert(towns.createEntityInstance(beta));
		HibernateCollection roads = collection("Road", null);
		// The rows the searches rely on: Main is a 2-lane street from (1 1) to (5 5) in Alpha,
		// Ring a 4-lane highway in Beta, and Oak a street at the point (8 2) with null lanes.
		roads.insert(roads.createEntityInstance(road("Main", "street", 2, "LINESTRING (1 1, 5 5)", alpha, p1)));
		roads.insert(roads.createEntityInstance(road("Ring", "highway", 4, "LINESTRING (21 21, 25 25)", beta, p2)));
		roads.insert(roads.createEntityInstance(road("Oak", "street", null, "POINT (8 2)", alpha, p1)));
		// Closing this session and opening another means each test reads the seeded rows through a
		// session of its own.
		session.close();
		session = new ConnectorSession(service);
	}

	@After
	public void close() {
		session.close();
		factory.destroy();
	}

	/**
	 * With a null workspaceId this opens the plain workspace; with a project id the workspace is
	 * virtual and scoped to that project.
	 */
	HibernateCollection collection(String type, String workspaceId) {
		return (HibernateCollection) factory.getConnector(session, spec("collection", type, workspaceId));
	}

	private static ConnectionSpec spec(String componentType, String type, String workspaceId) {
		ConnectionSpec spec = new ConnectionSpec("hbm", componentType, URL);
		// The type name uses the {namespace}local form, so "{urn:test}Road" becomes the QName
		// ("urn:test", "Road") that the first test asserts.
		spec.getParameters().put("typeName", "{urn:test}" + type);
		spec.getParameters().put("workspaceId", workspaceId);
		return spec;
	}

	private static Project project(String name) {
		Project project = new Project();
		project.setName(name);
		return project;
	}

	private static Town town(String name, Envelope bounds, Project project) {
		Town town = new Town();
		town.setName(name);
		town.setBounds(bounds);
		town.setProject(project);
		return town;
	}

	private static Road road(String name, String kind, Integer lanes, String wkt, Town town, Project project)
			throws Exception {
		Road road = new Road();
		road.setName(name);
		road.setKind(kind);
		road.setLanes(lanes);
		road.setGeom(new WKTReader().read(wkt));
		road.setTown(town);
		road.setProject(project);
		return road;
	}

	/**
	 * The value may be null, a string, an array for between, a list for in, or a geometry or
	 * envelope for the spatial functions.
	 */
	static Query query(QName function, String property, Object value) {
		FilterExpressionBuilder builder = new FilterExpressionBuilder();
		builder.function(function, property, null, value);
		Query query = new Query();
		query.setFilter(builder.getExpression());
		return query;
	}

	/**
	 * Collects each entity's name in result order and renders the list with toString, giving
	 * strings such as "[Main, Oak]".
	 */
	static String names(Results<Entity> results) {
		List<Object> names = new ArrayList<Object>();
		for (Entity entity : results) {
			names.add(entity.getValue(NAME));
		}
		return names.toString();
	}

	/**
	 * Opens a new Road collection in the current session for each query.
	 */
	private String roads(Query query) {
		return names(collection("Road", null).search(query));
	}

	@Test
	public void opensWorkspaceCollectionAndEntityFromSpec() {
		HibernateWorkspace workspace = (HibernateWorkspace) factory.getConnector(session, spec("workspace", "Road", null));
		// One collection for each seeded type: Project, Town and Road.
		assertEquals(3, workspace.getCollections().size());
		HibernateCollection roads = collection("Road", null);
		assertEquals(new QName("urn:test", "Road"), roads.getName());
		assertEquals(new QName("geom"), roads.getEntityType().getGeometryAttribute());
		ConnectionSpec entitySpec = spec("entity", "Project", null);
		// An entity spec needs the id parameter on top of typeName.
		entitySpec.getParameters().put("id", north);
		HibernateEntity entity = (HibernateEntity) factory.getConnector(session, entitySpec);
		assertEquals("north", entity.getValue(NAME));
	}

	@Test
	public void handsNewEntityManagerToTheListenerAndClosesItWithTheSession() {
		final List<EntityManager> created = new ArrayList<EntityManager>();
		// This listener replaces seed's listener before the next connector opens. A count of one
		// after the search shows the session's manager is created on its first use and then
		// reused.
		factory.setListener(new EmptyHibernateUtilListener() {
			@Override
			public EntityManager onCreateEntityManager(EntityManager entityManager) {
				created.add(entityManager);
				return entityManager;
			}
		});
		// the name of a project is declared in its superclass
		assertEquals("[south]", names(collection("Project", null).search(query(FilterConstants.PROPERTY_IS_EQUAL_TO,
				"name", "south"))));
		assertEquals(1, created.size());
		// The test rolls the manager's transaction back itself, then checks that closing the
		// session closed the manager.
		created.get(0).getTransaction().rollback();
		session.close();
		assertFalse(created.get(0).isOpen());
		// Reopened so that close in @After has a live session to close.
		session = new ConnectorSession(service);
	}

	@Test
	public void insertsReadsUpdatesAndDeletes() throws Exception {
		HibernateCollection roads = collection("Road", null);
		// Feature "1" of the shapefile carries the name "High Street" and 4 lanes, as the later
		// reads assert.
		SHPCollection shp = new SHPCollection(new File(getClass().getResource("/shp/roads.shp").toURI()));
		String high = (String) roads.insert(shp.getById("1"));
		shp.close();
		// Each step ends its session, so the next step reads through a new session what the
		// previous one stored.
		session.close();

		session = new ConnectorSession(service);
		roads = collection("Road", null);
		HibernateEntity entity = roads.getById(high);
		assertEquals("High Street", entity.getValue(NAME));
		assertEquals(4, entity.getValue(new QName("lanes")));
		entity.setValue(NAME, "Low Street");
		roads.update(high, entity);
		session.close();

		session = new ConnectorSession(service);
		roads = collection("Road", null);
		assertEquals("Low Street", roads.getById(high).getValue(NAME));
		// delete returns the number of rows removed.
		assertEquals(1, roads.delete(roads.getById(high)));
		session.close();

		session = new ConnectorSession(service);
		roads = collection("Road", null);
		assertNull(roads.getById(high));
		// After the delete, the three seeded roads remain; they are counted through the DAO rather
		// than through a search.
		assertEquals(3, roads.getDao(Road.class, Integer.class).countByCriteria());
	}

	@Test
	public void searchesCollectionWithCriteria() {
		assertEquals("[Main]", roads(query(FilterConstants.PROPERTY_IS_EQUAL_TO, "name", "Main")));
		// Equality with a null value matches the null lanes of Oak, giving the same rows as the
		// is-null case.
		assertEquals("[Oak]", roads(query(FilterConstants.PROPERTY_IS_EQUAL_TO, "lanes", null)));
		// "*A*" matches Main and Oak, which contain only a lowercase a, and excludes Ring, so the
		// match ignores case and * stands for any run of characters.
		assertEquals("[Main, Oak]", roads(query(FilterConstants.PROPERTY_IS_LIKE, "name", "*A*")));
		// The string "2" is compared as a number of lanes. Oak's null lanes fails every
		// comparison, so only Ring's 4 qualifies.
		assertEquals("[Ring]", roads(query(FilterConstants.PROPERTY_IS_GREATER_THAN, "lanes", "2")));
		assertEquals("[Main, Ring]", roads(query(FilterConstants.PROPERTY_IS_GREATER_THAN_OR_EQUAL_TO, "lanes", "2")));
		assertEquals("[Main]", roads(query(FilterConstants.PROPERTY_IS_LESS_THAN, "lanes", "4")));
		assertEquals("[Main, Ring]", roads(query(FilterConstants.PROPERTY_IS_LESS_THAN_OR_EQUAL_TO, "lanes", "4")));
		// Only Main's 2 falls between 1 and 3.
		assertEquals("[Main]", roads(query(FilterConstants.PROPERTY_IS_BETWEEN, "lanes", new Object[] { "1", "3" })));
		assertEquals("[Oak]", roads(query(FilterConstants.PROPERTY_IS_NULL, "lanes", null)));
		assertEquals("[Main, Oak]", roads(query(ExprConstants.HQL_IN, "name", Arrays.asList("Main", "Oak"))));
		// A slash path follows the town association, so the road in Beta, Ring, is matched.
		assertEquals("[Ring]", roads(query(FilterConstants.PROPERTY_IS_EQUAL_TO, "town/name", "Beta")));

		HibernateCollection roads = collection("Road", null);
		assertEquals("[Ring]", names(roads.findByProperty(NAME, "Ring")));
		Query query = query(FilterConstants.PROPERTY_IS_LIKE, "name", "*");
		// The true flag reverses the order, so the names sort descending.
		query.getSort().getFields().add(new SortField(NAME, true));
		assertEquals("[Ring, Oak, Main]", roads(query));
		// Skipping one row and taking one leaves Oak, while the result size and the facet counts
		// still cover all three matches: one highway and two streets.
		query.setFirstResult(1);
		query.setMaxResults(1);
		query.getFacets().getFields().add(new FacetField("kind", new QName("kind"), FacetField.Sort.Lexical));
		Results<Entity> results = roads.search(query);
		assertEquals("[Oak]", names(results));
		assertEquals(3, results.getResultSize());
		assertEquals("[kind highway 1, kind street 2]", facets(results));
		query.setMaxResults(5);
		// The result size does not depend on the page size.
		assertEquals(3, roads.search(query).getResultSize());
	}

	/**
	 * Each count renders as the facet's field local part, its value and its count, such as "kind
	 * street 2".
	 */
	static String facets(Results<Entity> results) {
		List<String> counts = new ArrayList<String>();
		for (FacetCount count : results.getFacetCounts()) {
			counts.add(count.getField().getField().getLocalPart() + " " + count.getValue() + " " + count.getCount());
		}
		return counts.toString();
	}

	@Test
	public void searchesWorkspaceWithTypeFacet() {
		HibernateWorkspace workspace = (HibernateWorkspace) factory.getConnector(session, spec("workspace", "Road", null));
		// A workspace search spans every collection. "*a*" matches two towns and two roads; the
		// project names north and south contain no a, yet the type facet still lists Project with
		// 0.
		Results<Entity> results = workspace.search(query(FilterConstants.PROPERTY_IS_LIKE, "name", "*a*"));
		assertEquals("[Alpha, Beta, Main, Oak]", names(results));
		assertEquals(4, results.getResultSize());
		assertEquals("[type {urn:test}Project 0, type {urn:test}Road 2, type {urn:test}Town 2]", facets(results));
		Query query = query(FilterConstants.PROPERTY_IS_LIKE, "name", "*a*");
		query.setFirstResult(1);
		assertEquals("[Beta, Main, Oak]", names(workspace.search(query)));
		query.setMaxResults(2);
		assertEquals("[Beta, Main]", names(workspace.search(query)));
		// Passing a type name limits the search to that collection.
		assertEquals("[Alpha, Beta]", names(workspace.search(new Query(), new QName("urn:test", "Town"))));
	}

	@Test
	public void virtualWorkspaceSeesAndStampsItsOwnEntities() throws Exception {
		HibernateCollection roads = collection("Road", north);
		assertTrue(roads.getWorkspace().isVirtual());
		assertEquals("[Main, Oak]", names(roads.search(new Query())));
		assertEquals("[Alpha]", names(collection("Town", north).search(new Query())));
		// Elm is inserted with no town or project; after commit its project reads back as north,
		// so the virtual workspace fills in its own project on insert.
		String elm = (String) roads.insert(roads.createEntityInstance(road("Elm", "lane", 1, "POINT (3 3)", null, null)));
		session.close();

		session = new ConnectorSession(service);
		HibernateWorkspace workspace = (HibernateWorkspace) factory.getConnector(session, spec("workspace", "Road", north));
		assertEquals("north", workspace.getWorkspaceEntity().getValue(NAME));
		assertEquals("north", ((Road) collection("Road", null).getById(elm).getDelegate()).getProject().getName());
		// The new road shows up after Main and Oak.
		assertEquals("[Main, Oak, Elm]", names(collection("Road", north).search(new Query())));
	}

	@Test
	public void deliversChangeEventsOnCommit() {
		assertEquals(7, events.size());
		events.clear();
		HibernateCollection roads = collection("Road", null);
		// The value is set on the found entity without calling update, yet closing the session
		// still yields an Update event carrying the new name. The Update and Delete events are
		// delivered in the order the changes were made.
		roads.findByProperty(NAME, "Main").list().get(0).setValue(NAME, "High");
		roads.delete(roads.findByProperty(NAME, "Oak").list().get(0));
		session.close();
		List<String> changes = new ArrayList<String>();
		for (Event event : events) {
			changes.add(event.getType() + " " + event.getEntity().getValue(NAME));
		}
		assertEquals("[Update High, Delete Oak]", changes.toString());
	}

	@Test
	public void emfFactoryOpensWorkspaceOverHandedInEntityManager() {
		// The EntityManagerFactory is built from the same configuration file through the connector
		// factory's own helpers.
		EntityManagerFactory emf = factory.getEntityManagerFactory(factory.getConfiguration(new ClassPathResource(
				"hbm/hibernate.cfg.xml")));
		EmfHibernateConnectorFactory emfFactory = new EmfHibernateConnectorFactory("urn:roads");
		emfFactory.setEntityManager(emf.createEntityManager());
		HibernateWorkspace workspace = (HibernateWorkspace) emfFactory.getConnector(session, new ConnectionSpec("hbm",
				"workspace", "urn:roads"));
		// A second identical spec in the same session returns the same workspace instance.
		assertSame(workspace, emfFactory.getConnector(session, new ConnectionSpec("hbm", "workspace", "urn:roads")));
		HibernateCollection roads = workspace.getCollection(new QName("urn:test", "Road"));
		assertEquals("[Ring]", names(roads.search(query(FilterConstants.PROPERTY_IS_GREATER_THAN, "lanes", "2"))));
		assertEquals("Main", roads.getById(roads.findByProperty(NAME, "Main").list().get(0).getId()).getValue(NAME));
	}

	@Test
	public void filtersSpatially() throws Exception {
		WKTReader wkt = new WKTReader();
		// The line x + y = 5 crosses Main at (2.5 2.5); Oak at (8 2) lies on x + y = 10, so it is
		// not hit.
		assertEquals("[Main]", roads(query(FilterConstants.INTERSECTS, "geom", wkt.read("LINESTRING (0 5, 5 0)"))));
		// Oak is exactly the point (8 2), so it is the only road excluded.
		assertEquals("[Main, Ring]", roads(query(FilterConstants.DISJOINT, "geom", wkt.read("POINT (8 2)"))));
		// The line shares the segment from (3 3) to (5 5) with Main.
		assertEquals("[Main]", roads(query(FilterConstants.OVERLAPS, "geom", wkt.read("LINESTRING (3 3, 9 9)"))));
		// Main's line runs through (2 2).
		assertEquals("[Main]", roads(query(FilterConstants.CONTAINS, "geom", wkt.read("POINT (2 2)"))));
		// The box from 0 to 9 holds Main and Oak's point (8 2); Ring begins at 21.
		assertEquals("[Main, Oak]", roads(query(FilterConstants.BOUNDING_BOX, "geom", new Envelope(0, 9, 0, 9))));
		// Alpha's bounds, 0 to 10, overlap the box from 5 to 15; Beta's bounds, 20 to 30, do not.
		assertEquals("[Alpha]", names(collection("Town", null).search(query(FilterConstants.BOUNDING_BOX, "bounds",
				new Envelope(5, 15, 5, 15)))));
	}

}
