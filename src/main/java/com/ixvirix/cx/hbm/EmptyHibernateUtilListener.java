/*
 * Pass-through HibernateUtilListener whose hooks each return their argument unchanged, so
 * subclasses override only the hooks they need.
 */
package com.ixvirix.cx.hbm;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.hibernate.ejb.Ejb3Configuration;

public class EmptyHibernateUtilListener implements HibernateUtilListener
{
	public Ejb3Configuration onCreateConfiguration(Ejb3Configuration configuration)
	{
		return configuration;
	}

	public EntityManager onCreateEntityManager(EntityManager entityManager)
	{
		return entityManager;
	}

	public EntityManagerFactory onCreateEntityManagerFactory(EntityManagerFactory factory)
	{
		return factory;
	}
}
