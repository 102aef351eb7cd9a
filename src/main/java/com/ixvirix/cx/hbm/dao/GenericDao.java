package com.ixvirix.cx.hbm.dao;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;

/**
 * @descritpion Interface for classes that implement a generic DAO
 */
public interface GenericDao<T, ID extends Serializable> {

	/**
	 * Checks if the past Id exists.
	 * 
	 * @param id the primary key
	 * @return true when the object exists, false otherwise
	 */
	boolean exists(ID id);

	/**
	 * Retrieves all the instances of the persistent class.
	 * 
	 * @return all the instances of the persistent class.
	 */
	Collection<T> findAll();

	/**
	 * Retrieves a certain instance of the persistent class, by its OID.
	 * 
	 * @param id the OID
	 * @return the instance with the given OID
	 */
	T findById(ID id);

	/**
	 * General method to perform find operations based on an example object. The
	 * example can be a non-initialized object with only a few fields set and using
	 * wildcards.
	 * 
	 * @param exampleInstance the example object to query for
	 * @param excludeProperty properties that must be excluded from this query
	 * @return a collection of matching instances
	 */
	List<T> findByExample(T exampleInstance, String... excludeProperty);

	/**
	 * Performs the need operation to make the parameter instance persistent.
	 * 
	 * @param entity the object to be made persistent
	 * @return the persistent instance
	 */
	T makePersistent(T entity);

	/**
	 * Performs the need operation to make the parameter instance transient.
	 * 
	 * @param entity the object to be made transient
	 */
	void makeTransient(T entity);

	/**
	 * Returns the mapped class of this Dao
	 * 
	 * @return the persistent class
	 */
	Class<T> getPersistentClass();

	/**
	 * Returns a Criteria, which Hibernate runs only when list or uniqueResult is called on it.
	 */
	Criteria createCriteria(Criterion... criterion);

	/**
	 * Varargs also accept no Criterion at all, which arrives as an empty array.
	 */
	List<T> findByCriteria(Criterion... criterion);

	List<T> findByCriteria(Map<String, String> aliases, Criterion... criterion);

	List<T> findByCriteria(int firstResult, int maxResults, Map<String, String> aliases, Criterion... criterion);

	List<T> findByCriteria(int firstResult, int maxResults, List<Order> sort, Map<String, String> aliases,
			Criterion... criterion);

	/**
	 * Takes a single Criterion, unlike the varargs finders; several can be joined with
	 * Restrictions.and first.
	 */
	T findFirst(Criterion criteria);

	/**
	 * The int return type limits any count to Integer.MAX_VALUE.
	 */
	int countByCriteria(Criterion... criterion);

	int countByCriteria(Map<String, String> aliases, Criterion... criterion);

	/**
	 * Overloads exists(ID); propertyNames is a plain array, not varargs, so callers must build the
	 * array themselves.
	 */
	boolean exists(T entity, String[] propertyNames);

}
