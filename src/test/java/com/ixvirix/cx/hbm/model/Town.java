/*
 * Persistent town with a name, a bounding envelope and a many-to-one link to its project, marked
 * @WorkspaceAttribute in the same way as on Road; roads point at towns through their own
 * many-to-one link.
 */
package com.ixvirix.cx.hbm.model;

import com.ixvirix.cx.hbm.annoations.WorkspaceAttribute;
import com.ixvirix.xmf2.annotations.QualifiedName;
import com.vividsolutions.jts.geom.Envelope;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.Columns;
import org.hibernate.annotations.Type;

@Entity
@QualifiedName(namespaceURI = "urn:test", localPart = "Town")
public class Town {
	@Id
	@GeneratedValue
	private Integer id;
	private String name;
	/**
	 * EnvelopeUserType maps the envelope onto the four listed columns, and Hibernate hands them to
	 * the type in the listed order.
	 */
	@Type(type = "com.ixvirix.cx.hbm.types.EnvelopeUserType")
	@Columns(columns = { @Column(name = "minx"), @Column(name = "maxx"), @Column(name = "miny"), @Column(name = "maxy") })
	private Envelope bounds;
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

	public Envelope getBounds() {
		return bounds;
	}

	public void setBounds(Envelope bounds) {
		this.bounds = bounds;
	}

	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}
}
