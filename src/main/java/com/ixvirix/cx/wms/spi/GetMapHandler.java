/*
 * Answers a WMS GetMap request. It reads the parameters through WMSServlet.readParams and has the
 * controller create an image of the requested size. It builds a render context whose camera covers
 * the BBOX in the SRS, lets each resolved layer draw on that context in turn, and then streams the
 * image in the requested format.
 */
package com.ixvirix.cx.wms.spi;

import com.ixvirix.geo.render.Camera;
import com.ixvirix.geo.render.DefaultRenderContext;
import com.ixvirix.geo.render.RenderContext;
import com.ixvirix.util.Coerce;
import com.vividsolutions.jts.geom.Envelope;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.HttpRequestHandler;

/**
 * Renders the layers a GetMap request names, as a {@link WmsController}
 * resolves them, into an image of the requested format.
 */
public class GetMapHandler implements HttpRequestHandler {

	/**
	 * The alpha is 0, so this background is fully transparent. The color only shows when the
	 * controller does not use transparency.
	 */
	private static final Color BACKGROUND_COLOR = new Color(0.1f, 0.2f, 0.3f, 0);
	private final WmsController controller;

	public GetMapHandler(WmsController controller) {
		this.controller = controller;
	}

	public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		Map<Object, Object> params = WMSServlet.readParams(request);
		String contentType = (String) params.get("FORMAT");
		// The ImageIO format name is taken after the slash and lowercased. For example,
		// "image/PNG" gives "png". With no slash, indexOf returns -1, so the whole value is
		// lowercased: "PNG" becomes "png".
		String format = contentType.substring(contentType.indexOf('/') + 1).toLowerCase();
		// readParams has already turned WIDTH and HEIGHT into Integers, and they are unboxed here.
		Dimension window = new Dimension((Integer) params.get("WIDTH"), (Integer) params.get("HEIGHT"));
		BufferedImage image = controller.createImage(format, window, (Boolean) params.get("TRANSPARENT"),
				BACKGROUND_COLOR);
		// EPSG:4326 is used when the request has no SRS.
		String srs = Coerce.toString(params.get("SRS"), "EPSG:4326");
		RenderContext context = new DefaultRenderContext((Graphics2D) image.getGraphics(), window, null, srs, new Camera(
				srs, (Envelope) params.get("BBOX")));
		// All layers draw onto the same Graphics2D in the order the controller returns them, so a
		// later layer paints over an earlier one.
		for (RenderableLayer layer : controller.getLayers(request, Arrays.asList((String[]) params.get("LAYERS"))))
			layer.render(context);
		// The response's content type repeats the request's FORMAT value as it was given.
		response.setContentType(contentType);
		ImageIO.write(image, format, response.getOutputStream());
	}

}
