/*
 * Each test builds an H2 in-memory EntityManagerFactory that maps only Viewpoint and binds one
 * EntityManager for it to the thread through Spring's TransactionSynchronizationManager. The
 * factory is also registered as the entityManagerFactory bean of a static web context, which is
 * placed on a mock servlet context. One test checks the columns written for an Envelope and a
 * LookAt and how they load back. The other two drive JpaTransactionFilter and
 * JpaDualTransactionInterceptor, then use stored() to count the committed rows.
 */
package com.ixvirix.cx.hbm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ixvirix.cx.hbm.model.Viewpoint;
import com.ixvirix.cx.hbm.web.JpaDualTransactionInterceptor;
import com.ixvirix.cx.hbm.web.JpaTransactionFilter;
import com.ixvirix.pub.kml.LookAt;
import com.vividsolutions.jts.geom.Envelope;

import java.util.Arrays;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.servlet.ServletException;

import org.hibernate.ejb.Ejb3Configuration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.orm.jpa.EntityManagerHolder;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.StaticWebApplicationContext;

/** Composite user types and per-request transactions around a thread-bound H2 EntityManager. */
public class ViewpointJpaTest {

	private EntityManagerFactory emf;
	private EntityManager em;
	private MockServletContext servletContext = new MockServletContext();
	private StaticWebApplicationContext wac = new StaticWebApplicationContext();
	private MockHttpServletRequest request = new MockHttpServletRequest();
	private MockHttpServletResponse response = new MockHttpServletResponse();

	@Before
	public void open() {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive while its connections close, so the
		// managers opened by stored() see the same data. hbm2ddl "create" rebuilds the schema when
		// the factory is built.
		emf = new Ejb3Configuration().addAnnotatedClass(Viewpoint.class)
				.setProperty("hibernate.connection.driver_class", "org.h2.Driver")
				.setProperty("hibernate.connection.url", "jdbc:h2:mem:views;DB_CLOSE_DELAY=-1")
				.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
				.setProperty("hibernate.hbm2ddl.auto", "create").buildEntityManagerFactory();
		em = emf.createEntityManager();
		// The em field is the manager bound for this factory, so persists made through it in the
		// filter and interceptor tests use the thread's bound manager.
		TransactionSynchronizationManager.bindResource(emf, new EntityManagerHolder(em));
		wac.getBeanFactory().registerSingleton("entityManagerFactory", emf);
		servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, wac);
	}

	@After
	public void close() {
		// Unbinding is needed because Spring's bindResource throws when the key is already bound,
		// so a leftover binding would break the next setup.
		TransactionSynchronizationManager.unbindResource(emf);
		em.close();
		emf.close();
	}

	/**
	 * The count goes through a separate manager, so it reflects committed rows rather than em's
	 * pending changes.
	 */
	private long stored() {
		EntityManager other = emf.createEntityManager();
		Object count = other.createQuery("select count(v) from Viewpoint v").getSingleResult();
		other.close();
		return (Long) count;
	}

	@Test
	public void persistsEnvelopeAndLookAtInFourAndSevenColumns() {
		LookAt lookAt = new LookAt();
		lookAt.setLongitude(5.5);
		lookAt.setLatitude(52);
		lookAt.setAltitude(10);
		lookAt.setRange(1500);
		lookAt.setHeading(30);
		lookAt.setTilt(45);
		lookAt.setAltitudeMode(LookAt.AltitudeMode.absolute);
		Viewpoint viewpoint = new Viewpoint();
		viewpoint.setExtent(new Envelope(1, 2, 3, 4));
		viewpoint.setLookAt(lookAt);
		em.getTransaction().begin();
		em.persist(viewpoint);
		em.getTransaction().commit();

		EntityManager other = emf.createEntityManager();
		// The envelope takes four columns and the LookAt seven, with altitudeMode stored as the
		// name "absolute".
		assertEquals("[1.0, 2.0, 3.0, 4.0, 5.5, 52.0, 10.0, 1500.0, 30.0, 45.0, absolute]", Arrays.toString((Object[]) other
				.createNativeQuery("select minx, maxx, miny, maxy, lon, lat, alt, range, heading, tilt, altitudeMode"
						+ " from Viewpoint").getSingleResult()));
		Viewpoint loaded = other.find(Viewpoint.class, viewpoint.getId());
		other.close();
		// Envelope(1, 2, 3, 4) means minx 1, maxx 2, miny 3 and maxy 4, matching the first four
		// columns.
		assertEquals(new Envelope(1, 2, 3, 4), loaded.getExtent());
		LookAt l = loaded.getLookAt();
		assertEquals(Arrays.asList(5.5, 52.0, 10.0, 1500.0, 30.0, 45.0, LookAt.AltitudeMode.absolute), Arrays.asList(
				l.getLongitude(), l.getLatitude(), l.getAltitude(), l.getRange(), l.getHeading(), l.getTilt(),
				l.getAltitudeMode()));
		// a change made through the loaded LookAt's setters is saved
		em.clear();
		// Because em was cleared, this find loads the row again instead of returning the instance
		// persisted above.
		em.getTransaction().begin();
		em.find(Viewpoint.class, viewpoint.getId()).getLookAt().setRange(900);
		em.getTransaction().commit();
		other = emf.createEntityManager();
		assertEquals(900.0, other.find(Viewpoint.class, viewpoint.getId()).getLookAt().getRange(), 0);
		other.close();
		em.getTransaction().begin();
		// A Viewpoint with neither value set loads back with both as null.
		em.persist(viewpoint = new Viewpoint());
		em.getTransaction().commit();
		other = emf.createEntityManager();
		loaded = other.find(Viewpoint.class, viewpoint.getId());
		other.close();
		assertNull(loaded.getExtent());
		assertNull(loaded.getLookAt());
	}

	@Test
	public void filterCommitsRequestAndRollsBackFailure() throws Exception {
		JpaTransactionFilter filter = new JpaTransactionFilter();
		filter.init(new MockFilterConfig(servletContext));
		// The chain persists through the bound manager, and once it returns the row is committed:
		// one stored.
		filter.doFilter(request, response, (req, res) -> em.persist(new Viewpoint()));
		assertEquals(1, stored());
		try {
			// The flush sends the insert inside the request transaction before the failure. The
			// row is still not counted afterwards, so it was rolled back, and the error reaches
			// the caller as a ServletException.
			filter.doFilter(request, response, (req, res) -> {
				em.persist(new Viewpoint());
				em.flush();
				throw new IllegalStateException("request failed");
			});
			fail();
		} catch (ServletException e) {
			assertEquals(1, stored());
		}
	}

	@Test
	public void interceptorCommitsEachPhaseAndRollsBackFailure() throws Exception {
		JpaDualTransactionInterceptor interceptor = new JpaDualTransactionInterceptor();
		interceptor.setApplicationContext(wac);
		interceptor.preHandle(request, response, null);
		em.persist(new Viewpoint());
		// The handler phase's row is committed by postHandle. The flush that follows needs an
		// active transaction, so a second one is open for the view phase.
		interceptor.postHandle(request, response, null, null);
		assertEquals(1, stored());
		em.persist(new Viewpoint());
		em.flush();
		// An exception passed to afterCompletion rolls back the view phase's row, so the count
		// stays at 1.
		interceptor.afterCompletion(request, response, null, new IllegalStateException("view failed"));
		assertEquals(1, stored());
		// A new request ending without an exception commits its row, bringing the count to 2.
		interceptor.preHandle(request, response, null);
		em.persist(new Viewpoint());
		interceptor.afterCompletion(request, response, null, null);
		assertEquals(2, stored());
	}

}
