/*
 * Persistent road with a name, a kind, a lane count and a JTS geometry, linked many-to-one to a
 * town and to a project. The project link is marked @WorkspaceAttribute, tying each road to a
 * @Workspace entity. Its id is generated on insert, so a road built through setters starts with a
 * null id.
 */
package com.ixvirix.cx.hbm.model;

import com.ixvirix.cx.hbm.annoations.WorkspaceAttribute;
import com.ixvirix.xmf2.annotations.QualifiedName;
import com.vividsolutions.jts.geom.Geometry;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.Type;

@Entity
@QualifiedName(namespaceURI = "urn:test", localPart = "Road")
public class Road {
	@Id
	@GeneratedValue
	private Integer id;
	private String name;
	private String kind;
	private Integer lanes;
	/**
	 * Stored through the Hibernate Spatial geometry user type named here rather than as a plain
	 * column.
	 */
	@Type(type = "org.hibernatespatial.GeometryUserType")
	private Geometry geom;
	@ManyToOne
	private Town town;
	@ManyToOne
	@WorkspaceAttribute
	private Project project;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getKind() {
		return kind;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	public Integer getLanes() {
		return lanes;
	}

	public void setLanes(Integer lanes) {
		this.lanes = lanes;
	}

	public Geometry getGeom() {
		return geom;
	}

	public void setGeom(Geometry geom) {
		this.geom = geom;
	}

	public Town getTown() {
		return town;
	}

	public void setTown(Town town) {
		this.town = town;
	}

	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}
}
