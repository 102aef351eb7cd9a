package com.ixvirix.geo.render;

import com.vividsolutions.jts.geom.Envelope;

import java.awt.geom.AffineTransform;
import java.awt.geom.Dimension2D;

/**
 * What a map shows: a bounding box in a spatial reference system.
 */
public class Camera {

	private final String srs;
	private final Envelope boundingBox;

	public Camera(String srs, Envelope boundingBox) {
		this.srs = srs;
		this.boundingBox = boundingBox;
	}

	public String getSrs() {
		return srs;
	}

	public Envelope getBoundingBox() {
		return boundingBox;
	}

	/**
	 * @return the transform from map coordinates to the pixels of a window,
	 *         whose y axis points down
	 */
	public AffineTransform getTransform(Dimension2D window) {
		// Applied to a point in reverse order: shift the minimum corner to the origin, scale to
		// the window with y flipped, then move down by the height. A box 0..100 by 0..50 in a
		// 200x100 window maps (0,0) to (0,100) and (100,50) to (200,0).
		AffineTransform transform = AffineTransform.getTranslateInstance(0, window.getHeight());
		transform.scale(window.getWidth() / boundingBox.getWidth(), -window.getHeight() / boundingBox.getHeight());
		transform.translate(-boundingBox.getMinX(), -boundingBox.getMinY());
		return transform;
	}

}
