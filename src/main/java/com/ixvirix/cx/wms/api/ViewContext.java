/*
 * A plain bean for a Web Map Context: its id, collection id, version, pixel window, extent,
 * descriptive text, keywords and layers. WmsModule registers ViewContextParser and
 * ViewContextFormatter for this type. The keyword and layer lists start empty and have no setters,
 * so parsers and callers add to the lists the getters return.
 */
package com.ixvirix.cx.wms.api;

import com.vividsolutions.jts.geom.Envelope;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * A Web Map Context: the window, extent and layers of a map view.
 */
public class ViewContext {

	private String id;
	private String collectionId;
	private String version;
	/**
	 * This is an AWT Rectangle, not a geographic value. The geographic extent is boundingBox.
	 */
	private Rectangle window;
	private Envelope boundingBox;
	private String title;
	private String abstrct;
	/**
	 * Callers fill this list in place through getKeywords. It never starts out null.
	 */
	private List<String> keywords = new ArrayList<String>();
	/**
	 * The layers are held in list order, and this list is filled in place just as keywords is.
	 */
	private List<Layer> layers = new ArrayList<Layer>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCollectionId() {
		return collectionId;
	}

	public void setCollectionId(String collectionId) {
		this.collectionId = collectionId;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public Rectangle getWindow() {
		return window;
	}

	public void setWindow(Rectangle window) {
		this.window = window;
	}

	public Envelope getBoundingBox() {
		return boundingBox;
	}

	public void setBoundingBox(Envelope boundingBox) {
		this.boundingBox = boundingBox;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAbstract() {
		return abstrct;
	}

	public void setAbstract(String abstrct) {
		this.abstrct = abstrct;
	}

	public List<String> getKeywords() {
		return keywords;
	}

	public List<Layer> getLayers() {
		return layers;
	}

}
