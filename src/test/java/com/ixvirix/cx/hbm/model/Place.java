/*
 * Persistent place entity whose fields are also put in a Hibernate Search index, each un-tokenized
 * so a whole value is one term. It declares a full-text filter named stringEquals, built by
 * StringEqualsFilterFactory. Population, area, founding date and bounds reach the index through
 * the field bridge named on each, and TypeBridge is told the value kind by its type parameter.
 * Only id and name have accessors, so the other fields are set just by the six-argument
 * constructor.
 */
package com.ixvirix.cx.hbm.model;

import com.ixvirix.cx.hbm.search.lucene.SortableDoubleBridge;
import com.ixvirix.cx.hbm.search.lucene.SpatialBridge;
import com.ixvirix.cx.hbm.search.lucene.StringEqualsFilterFactory;
import com.ixvirix.cx.hbm.search.lucene.TypeBridge;
import com.ixvirix.xmf2.annotations.QualifiedName;
import com.vividsolutions.jts.geom.Envelope;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import org.hibernate.annotations.Columns;
import org.hibernate.annotations.Type;
import org.hibernate.search.annotations.Field;
import org.hibernate.search.annotations.FieldBridge;
import org.hibernate.search.annotations.FullTextFilterDef;
import org.hibernate.search.annotations.Index;
import org.hibernate.search.annotations.Indexed;
import org.hibernate.search.annotations.Parameter;

@Entity
@Indexed
@FullTextFilterDef(name = "stringEquals", impl = StringEqualsFilterFactory.class)
@QualifiedName(namespaceURI = "urn:test", localPart = "Place")
public class Place {
	@Id
	@GeneratedValue
	private Integer id;
	@Field(index = Index.UN_TOKENIZED)
	private String name;
	@Field(index = Index.UN_TOKENIZED)
	private String kind;
	@Field(index = Index.UN_TOKENIZED)
	@FieldBridge(impl = TypeBridge.class, params = @Parameter(name = "type", value = "Int"))
	private Integer population;
	@Field(index = Index.UN_TOKENIZED)
	@FieldBridge(impl = SortableDoubleBridge.class)
	private Double area;
	@Field(index = Index.UN_TOKENIZED)
	@FieldBridge(impl = TypeBridge.class, params = @Parameter(name = "type", value = "Date"))
	private Date founded;
	/**
	 * Stored across four columns, minx, maxx, miny and maxy, by EnvelopeUserType, and indexed
	 * through SpatialBridge.
	 */
	@Type(type = "com.ixvirix.cx.hbm.types.EnvelopeUserType")
	@Columns(columns = { @Column(name = "minx"), @Column(name = "maxx"), @Column(name = "miny"), @Column(name = "maxy") })
	@Field(index = Index.UN_TOKENIZED)
	@FieldBridge(impl = SpatialBridge.class)
	private Envelope bounds;

	/**
	 * No-argument constructor, which the persistence provider needs to build instances when
	 * loading rows.
	 */
	public Place() {
	}

	public Place(String name, String kind, Integer population, Double area, Date founded, Envelope bounds) {
		this.name = name;
		this.kind = kind;
		this.population = population;
		this.area = area;
		this.founded = founded;
		this.bounds = bounds;
	}

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
