/*
 * Gives typed find, count, save and delete operations for one persistent class over a JPA
 * EntityManager whose delegate is a Hibernate Session. The finders funnel into the widest
 * findByCriteria. That method builds a Criteria through createCriteria (aliases first, then the
 * non-null criteria), applies paging and ordering, and lists the rows. The counts reuse
 * createCriteria with a row count projection.
 */
package com.ixvirix.cx.hbm.dao.impl;

import com.ixvirix.cx.hbm.dao.GenericDao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.hibernate.Criteria;
import org.hibernate.EntityMode;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Example;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.metadata.ClassMetadata;

/**
 * A {@link GenericDao} over the Hibernate session of an {@link EntityManager}.
 */
public class GenericHibernateDao<T, ID extends Serializable> implements GenericDao<T, ID> {

	private Class<T> persistentClass;
	private EntityManager entityManager;

	public GenericHibernateDao(Class<T> persistentClass, EntityManager entityManager) {
		this.persistentClass = persistentClass;
		this.entityManager = entityManager;
	}

	public EntityManager getEntityManager() {
		return entityManager;
	}

	protected Session getSession() {
		// Casts the EntityManager's delegate, so the manager must be backed by Hibernate or this
		// throws ClassCastException.
		return (Session) entityManager.getDelegate();
	}

	public boolean exists(ID id) {
		// Loads the whole instance only to test whether it is there, and a null from find means
		// absent.
		return findById(id) != null;
	}

	public Collection<T> findAll() {
		// No criteria are passed, so the Criteria matches every row of the class.
		return findByCriteria();
	}

	public T findById(ID id) {
		return entityManager.find(persistentClass, id);
	}

	public List<T> findByExample(T exampleInstance, String... excludeProperty) {
		Example example = Example.create(exampleInstance);
		// Excluded properties are left out of the query-by-example match.
		for (String property : excludeProperty) {
			example.excludeProperty(property);
		}
		return findByCriteria(example);
	}

	public T makePersistent(T entity) {
		// Uses Hibernate saveOrUpdate rather than JPA persist or merge, so a new instance is saved
		// and a detached one is reattached, and the same instance is returned.
		getSession().saveOrUpdate(entity);
		return entity;
	}

	public void makeTransient(T entity) {
		entityManager.remove(entity);
	}

	public Class<T> getPersistentClass() {
		return persistentClass;
	}

	public Criteria createCriteria(Criterion... criterion) {
		return createCriteria(new HashMap<String, String>(), criterion);
	}

	protected Criteria createCriteria(Map<String, String> aliases, Criterion... criterion) {
		Criteria crit = getSession().createCriteria(persistentClass);
		// Each map entry is alias to association path, e.g. {"a": "address"} lets criteria refer
		// to a.city.
		for (String alias : aliases.keySet()) {
			crit.createAlias(aliases.get(alias), alias);
		}
		for (Criterion c : criterion) {
			// Null entries are skipped, so callers can pass optional criteria without checking
			// them first.
			if (c != null) {
				crit.add(c);
			}
		}
		return crit;
	}

	public List<T> findByCriteria(Criterion... criterion) {
		return findByCriteria(new HashMap<String, String>(), criterion);
	}

	public List<T> findByCriteria(Map<String, String> aliases, Criterion... criterion) {
		// A maxResults of -1 means no limit, as the check in the widest overload shows.
		return findByCriteria(0, -1, aliases, criterion);
	}

	public List<T> findByCriteria(int firstResult, int maxResults, Map<String, String> aliases, Criterion... criterion) {
		return findByCriteria(firstResult, maxResults, new ArrayList<Order>(), aliases, criterion);
	}

	@SuppressWarnings("unchecked")
	public List<T> findByCriteria(int firstResult, int maxResults, List<Order> sort, Map<String, String> aliases,
			Criterion... criterion) {
		Criteria crit = createCriteria(aliases, criterion);
		crit.setFirstResult(firstResult);
		// A negative maxResults leaves the result unbounded, while 0 would set a limit of zero
		// rows.
		if (maxResults >= 0) {
			crit.setMaxResults(maxResults);
		}
		for (Order order : sort) {
			crit.addOrder(order);
		}
		return crit.list();
	}

	public T findFirst(Criterion criteria) {
		List<T> results = findByCriteria(0, 1, new HashMap<String, String>(), criteria);
		// Asks for at most one row and adds no ordering, so which row comes back is up to the
		// database.
		return results.isEmpty() ? null : results.get(0);
	}

	public int countByCriteria(Criterion... criterion) {
		return countByCriteria(new HashMap<String, String>(), criterion);
	}

	public int countByCriteria(Map<String, String> aliases, Criterion... criterion) {
		Criteria crit = createCriteria(aliases, criterion);
		// Replaces the row list with a single row count, and uniqueResult yields a Number that is
		// narrowed to int here.
		crit.setProjection(Projections.rowCount());
		return ((Number) crit.uniqueResult()).intValue();
	}

	/**
	 * @return whether a stored instance has the values of the entity's given
	 *         properties
	 */
	public boolean exists(T entity, String[] propertyNames) {
		ClassMetadata metadata = getSession().getSessionFactory().getClassMetadata(persistentClass);
		Criterion[] criterion = new Criterion[propertyNames.length];
		for (int i = 0; i < propertyNames.length; i++) {
			// Reads each property off the entity through Hibernate's class metadata for the
			// persistent class.
			Object value = metadata.getPropertyValue(entity, propertyNames[i], EntityMode.POJO);
			// A null value needs isNull because eq cannot match SQL NULL, e.g. {name: "A", code:
			// null} counts rows with name = 'A' and code IS NULL.
			criterion[i] = value == null ? Restrictions.isNull(propertyNames[i])
					: Restrictions.eq(propertyNames[i], value);
		}
		// With no property names the count covers all rows, so the result is true whenever any
		// instance is stored.
		return countByCriteria(criterion) > 0;
	}

}
