/*
 * Hooks that each receive an Ejb3Configuration, EntityManagerFactory or EntityManager and return
 * one of the same type, so an implementation can adjust or replace it.
 */
package com.ixvirix.cx.hbm;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.hibernate.ejb.Ejb3Configuration;

public interface HibernateUtilListener {

	Ejb3Configuration onCreateConfiguration(Ejb3Configuration configuration);
	EntityManagerFactory onCreateEntityManagerFactory(EntityManagerFactory factory);
	EntityManager onCreateEntityManager(EntityManager entityManager);
}
