package com.ixvirix.geo.render;

import java.awt.Graphics2D;
import java.awt.geom.Dimension2D;

/**
 * Where a layer draws itself: the graphics of an image of a window's size, and
 * the camera that maps the map's coordinates onto it.
 */
public interface RenderContext {

	Graphics2D getGraphics();

	Dimension2D getWindow();

	String getSrs();

	/**
	 * Its getTransform(getWindow()) maps map coordinates onto this graphics.
	 */
	Camera getCamera();

}
