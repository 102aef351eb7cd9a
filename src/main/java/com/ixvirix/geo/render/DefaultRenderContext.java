/*
 * Holds the graphics, window size, SRS and camera given to its constructor and returns them
 * unchanged. Any rendering hints passed in are applied to the graphics once, at construction.
 */
package com.ixvirix.geo.render;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Dimension2D;

public class DefaultRenderContext implements RenderContext {

	private final Graphics2D graphics;
	private final Dimension2D window;
	/**
	 * Stored separately from the camera's own SRS; each getter returns what was passed in.
	 */
	private final String srs;
	private final Camera camera;

	/**
	 * @param hints rendering hints set on the graphics, if any
	 */
	public DefaultRenderContext(Graphics2D graphics, Dimension2D window, RenderingHints hints, String srs, Camera camera) {
		this.graphics = graphics;
		this.window = window;
		this.srs = srs;
		this.camera = camera;
		// setRenderingHints replaces all of the graphics' existing hints; null leaves them as they
		// are.
		if (hints != null)
			graphics.setRenderingHints(hints);
	}

	public Graphics2D getGraphics() {
		return graphics;
	}

	public Dimension2D getWindow() {
		return window;
	}

	public String getSrs() {
		return srs;
	}

	public Camera getCamera() {
		return camera;
	}

}
