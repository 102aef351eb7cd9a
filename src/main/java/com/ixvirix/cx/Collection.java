package com.ixvirix.cx;

import com.ixvirix.cx.search.Searchable;
import com.ixvirix.functor.FunctorContext;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * A set of entities of one type.
 */
public interface Collection extends Connector, Searchable<Entity> {

	public Entity createEntityInstance();

	/**
	 * The given object becomes the backing delegate of the new entity; the no-argument form leaves
	 * creating the delegate to the implementation.
	 */
	public Entity createEntityInstance(Object delegate);

	/**
	 * @return the number of entities deleted
	 */
	public int delete(Entity entity);

	/**
	 * @return one entity per id, {@code null} where not found
	 */
	public List<Entity> getById(String... ids);

	/**
	 * Returns null when no entity has this id.
	 */
	public Entity getById(String id);

	public EntityType getEntityType();

	public QName getName();

	/**
	 * @return the new id
	 */
	public Object insert(Entity entity);

	public Object update(String id, Entity entity);

	/**
	 * Binds the functions that evaluate a filter on the entities of this
	 * collection in memory.
	 */
	public default void registerFunctions(FunctorContext context) {
	}

}
