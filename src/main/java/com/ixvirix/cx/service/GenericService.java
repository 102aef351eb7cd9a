package com.ixvirix.cx.service;

import com.ixvirix.cx.search.Query;
import com.ixvirix.cx.search.Results;

/**
 * Base services interface
 * 
 * @param <T>
 */
public interface GenericService<T> {

	/**
	 * Get the representation of a resource.
	 * 
	 * @param id
	 *            The resource id.
	 * @return The entity if found, {@code null} otherwise
	 */
	public T getResource(String id);

	/**
	 * Search and retrieve list of entities matching the specified query.
	 * 
	 * @param query
	 *            The query to run.
	 * @return The resulting enitylist containing the results, and search
	 *         metadata.
	 */
	public Results<T> search(Query query);

	/**
	 * Count the number of objects that match the specified query.
	 * 
	 * @param query
	 *            The query to count
	 * @return The number of entities found.
	 */
	public int count(Query query);

	/**
	 * Delete the resource associated with the specified id.
	 * 
	 * @param id
	 *            The id to delete
	 * @return the resource that was deleted, {@code null} if the resource was
	 *         not found.
	 */
	public T deleteResource(String id);

	/**
	 * Update a resource represenation in persistent storage.
	 * 
	 * @param id
	 *            The id of the object.
	 * @param resource
	 *            The new representation
	 * @return The resulting resource
	 */
	public T putResource(String id, Object resource);

	/**
	 * Create a new entity instance of the given type
	 * 
	 * @param entity
	 *            The new entity to insert
	 * @return the new resource
	 */
	public T postResource(Object entity);

}
