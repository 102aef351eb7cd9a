/*
 * A plain bean for a map layer. It carries the offering server, the layer name and title, the SRS,
 * the bounding box, and the display flags. LayerParser fills it from capabilities or view context
 * documents, and LayerFormatter writes a subset of it back as a view context layer.
 */
package com.ixvirix.cx.wms.api;

import com.vividsolutions.jts.geom.Envelope;

/**
 * A map layer, as listed in capabilities and view contexts.
 */
public class Layer {

	/**
	 * This may still be null after the Server element is parsed. In that case LayerParser's endTag
	 * fills it from the "wms.server" context property.
	 */
	private Server server;
	/**
	 * Neither LayerParser nor LayerFormatter reads or writes this field.
	 */
	private String id;
	private String name;
	private String title;
	private String srs;
	/**
	 * LayerParser fills this from a LatLonBoundingBox element. LayerFormatter does not write it.
	 */
	private Envelope boundingBox;
	private boolean queryable;
	private boolean hidden;
	/**
	 * LayerParser reads this from the proxied attribute. LayerFormatter does not write it back.
	 */
	private boolean proxied;
	/**
	 * The default is 1 when there is no opacity attribute. LayerFormatter does not write it.
	 */
	private double opacity = 1;

	public Layer() {
	}

	/**
	 * Leaves the flags false and opacity at 1. The id, srs and bounding box stay null.
	 */
	public Layer(Server server, String name, String title) {
		this.server = server;
		this.name = name;
		this.title = title;
	}

	/**
	 * @return the server that offers the layer
	 */
	public Server getServer() {
		return server;
	}

	public void setServer(Server server) {
		this.server = server;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSrs() {
		return srs;
	}

	public void setSrs(String srs) {
		this.srs = srs;
	}

	public Envelope getBoundingBox() {
		return boundingBox;
	}

	public void setBoundingBox(Envelope boundingBox) {
		this.boundingBox = boundingBox;
	}

	public boolean isQueryable() {
		return queryable;
	}

	public void setQueryable(boolean queryable) {
		this.queryable = queryable;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isProxied() {
		return proxied;
	}

	public void setProxied(boolean proxied) {
		this.proxied = proxied;
	}

	public double getOpacity() {
		return opacity;
	}

	public void setOpacity(double opacity) {
		this.opacity = opacity;
	}

}
