package com.ixvirix.cx.hbm.model;

import javax.persistence.MappedSuperclass;

/** A name, kept in the table of each entity that extends this class. */
@MappedSuperclass
public abstract class Named {
	/**
	 * Each extending entity, such as Project, stores this as a column of its own table.
	 */
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
