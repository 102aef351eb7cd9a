/*
 * Persistent viewpoint pairing a map extent with a camera view, each kept across several columns
 * by its own user type; its id is generated and has no setter.
 */
package com.ixvirix.cx.hbm.model;

import com.ixvirix.pub.kml.LookAt;
import com.vividsolutions.jts.geom.Envelope;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import org.hibernate.annotations.Columns;
import org.hibernate.annotations.Type;

@Entity
public class Viewpoint {
	@Id
	@GeneratedValue
	private Integer id;
	@Type(type = "com.ixvirix.cx.hbm.types.EnvelopeUserType")
	@Columns(columns = { @Column(name = "minx"), @Column(name = "maxx"), @Column(name = "miny"), @Column(name = "maxy") })
	private Envelope extent;
	/**
	 * LookAtUserType reads and writes seven columns, listed here as lon, lat, alt, range, heading,
	 * tilt and altitudeMode, the order in which Hibernate passes them to the type.
	 */
	@Type(type = "com.ixvirix.cx.hbm.types.LookAtUserType")
	@Columns(columns = { @Column(name = "lon"), @Column(name = "lat"), @Column(name = "alt"), @Column(name = "range"),
			@Column(name = "heading"), @Column(name = "tilt"), @Column(name = "altitudeMode") })
	private LookAt lookAt;

	public Integer getId() {
		return id;
	}

	public Envelope getExtent() {
		return extent;
	}

	public void setExtent(Envelope extent) {
		this.extent = extent;
	}

	public LookAt getLookAt() {
		return lookAt;
	}

	public void setLookAt(LookAt lookAt) {
		this.lookAt = lookAt;
	}
}
