/*
 * Serves test layers from an insertion-ordered map keyed by layer id. The box method adds a layer
 * that paints a colored rectangle, answers feature queries with a box element and fills its
 * legend. Tests may also put proxied layers straight into the map. findLayer and getMetadata both
 * read that map, so a layer resolves and appears in capabilities only after it has been added. The
 * static helpers build GET requests from query strings and decode image responses.
 */
package com.ixvirix.cx.wms.spi;

import com.ixvirix.cx.wms.api.Layer;
import com.ixvirix.geo.render.RenderContext;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Point;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A resolver of the layers put in it: proxied ones, and boxes that fill their
 * bounding box with a color.
 */
class BoxLayers implements LayerResolver {

	/**
	 * LinkedHashMap keeps insertion order, so getMetadata lists layers in the order they were
	 * added. Putting an existing id again replaces that layer but keeps its first position.
	 */
	final Map<String, RenderableLayer> layers = new LinkedHashMap<String, RenderableLayer>();

	BoxLayers box(final String id, final Color color, final Envelope bbox) {
		layers.put(id, new RenderableLayer() {
			public void render(RenderContext context) {
				context.getGraphics().setColor(color);
				// The bbox is in world coordinates, and the camera transform for the current
				// window maps it to pixels. The tests rely on the box x 0..5, y 5..10 landing in
				// the left half and upper half of a 100x50 image of 0..10 by 0..10.
				context.getGraphics().fill(context.getCamera().getTransform(context.getWindow()).createTransformedShape(
						new Rectangle2D.Double(bbox.getMinX(), bbox.getMinY(), bbox.getWidth(), bbox.getHeight())));
			}

			public Collection<Node> describe(Dimension2D window, Envelope env, Point point, HttpServletRequest request) {
				List<Node> result = new ArrayList<Node>();
				// Only a point inside the box yields an element; otherwise the list stays empty,
				// which the servlet writes as an empty response.
				if (bbox.contains(point.getCoordinate())) {
					try {
						// Each call builds a fresh DOM document just to own the element. Parser
						// setup errors are rethrown unchecked because this method declares no
						// checked exceptions.
						Element box = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
								.createElement("box");
						box.setAttribute("name", id);
						result.add(box);
					} catch (Exception e) {
						throw new IllegalStateException(e);
					}
				}
				return result;
			}

			public void renderLegend(Dimension2D window, BufferedImage image, HttpServletRequest request) {
				Graphics2D graphics = image.createGraphics();
				graphics.setColor(color);
				graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
			}
		});
		return this;
	}

	public RenderableLayer findLayer(HttpServletRequest request, Layer layer) {
		return layers.get(layer.getId());
	}

	public List<Layer> getMetadata(HttpServletRequest request) {
		List<Layer> result = new ArrayList<Layer>();
		for (String id : layers.keySet()) {
			Layer layer = new Layer(null, id, id.toUpperCase());
			layer.setSrs("EPSG:4326");
			// Every layer advertises the same SRS and the 0..10 extent, whatever its own box
			// covers, matching the BBOX the tests request.
			layer.setBoundingBox(new Envelope(0, 10, 0, 10));
			result.add(layer);
		}
		return result;
	}

	/** A GET request with the parameters of a query string */
	static MockHttpServletRequest request(String query) {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/wms");
		// Each pair is split at its first '=', so a value may itself contain '=' or commas, as in
		// BBOX=0,0,10,10. A pair without '=' makes substring throw. Names and values keep their
		// case.
		for (String param : query.split("&"))
			request.addParameter(param.substring(0, param.indexOf('=')), param.substring(param.indexOf('=') + 1));
		return request;
	}

	static BufferedImage image(MockHttpServletResponse response) throws IOException {
		// ImageIO.read returns null when no installed reader recognizes the bytes, for example
		// when the body is an XML exception report.
		return ImageIO.read(new ByteArrayInputStream(response.getContentAsByteArray()));
	}

}
