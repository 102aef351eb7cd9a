/*
 * Carries one entity change, pairing the entity with whether it was inserted, updated or deleted;
 * both are fixed at construction.
 */
package com.ixvirix.cx.event;

import com.ixvirix.cx.Entity;

/**
 * A change of an entity.
 */
public class Event {

	public enum Type {
		Insert, Update, Delete
	}

	private Entity entity;
	private Type type;

	public Event(Entity entity, Type type) {
		this.entity = entity;
		this.type = type;
	}

	public Entity getEntity() {
		return entity;
	}

	public Type getType() {
		return type;
	}

}
