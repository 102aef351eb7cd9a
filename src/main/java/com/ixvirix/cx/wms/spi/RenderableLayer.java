package com.ixvirix.cx.wms.spi;

import com.ixvirix.cx.ows.api.OWSException;
import com.ixvirix.geo.render.RenderContext;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Point;

import java.awt.geom.Dimension2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Node;

/**
 * A map layer that draws itself, its legend, and describes its features at a
 * point.
 */
public interface RenderableLayer {

	/**
	 * @return the features at a point of the map, as DOM nodes; may be null
	 */
	Collection<Node> describe(Dimension2D window, Envelope bbox, Point point, HttpServletRequest request);

	/**
	 * Draws into the context's graphics, using its window, SRS and camera extent.
	 */
	void render(RenderContext context) throws IOException;

	/**
	 * Draws the legend into the caller's image, which is sized to the given window.
	 */
	void renderLegend(Dimension2D window, BufferedImage image, HttpServletRequest request) throws OWSException;

}
