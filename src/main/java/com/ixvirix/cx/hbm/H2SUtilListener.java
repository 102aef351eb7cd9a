/*
 * When an entity manager factory is created, opens one Hibernate session on it and passes that
 * session's JDBC connection to WKTGeometryFunctions.initialize, then closes the session. The
 * factory is returned unchanged, and any failure becomes a RuntimeException that aborts the
 * factory's setup.
 */
package com.ixvirix.cx.hbm;

import com.ixvirix.cx.h2s.WKTGeometryFunctions;

import java.sql.Connection;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.hibernate.Session;

public class H2SUtilListener extends EmptyHibernateUtilListener
{
	public EntityManagerFactory onCreateEntityManagerFactory(EntityManagerFactory factory)
	{
		try
		{
			EntityManager mgr = factory.createEntityManager();
			Session session = (Session)mgr.getDelegate();
			Connection cx = session.connection();
			WKTGeometryFunctions.initialize(cx);
			session.close();
		}
		catch(Exception e)
		{
			throw new RuntimeException("Unable to initialize H2 Spatial",e);
		}
		return factory;
	}
}
