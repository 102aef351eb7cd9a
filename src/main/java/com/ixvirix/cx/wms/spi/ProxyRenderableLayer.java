package com.ixvirix.cx.wms.spi;

import com.ixvirix.cx.wms.api.Server;
import com.ixvirix.geo.render.RenderContext;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Point;

import java.awt.geom.Dimension2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Node;

/**
 * A layer that a remote WMS serves: it draws the image that the server's GetMap
 * returns for the window. Proxied layers of the same server that follow it in a
 * request are merged into its GetMap.
 */
public class ProxyRenderableLayer implements RenderableLayer {

	private final Server server;
	/** its own layer name, then those merged into it for the current request */
	private final List<String> layerNames = new ArrayList<String>();

	public ProxyRenderableLayer(Server server, String layerName) {
		this.server = server;
		this.layerNames.add(layerName);
	}

	/**
	 * Merge a following layer of the same server into this layer's next
	 * rendering.
	 * 
	 * @return true if merged
	 */
	public boolean tryAddLayer(ProxyRenderableLayer other) {
		// Servers match on URI alone. Version and title are not compared.
		if (!server.getUri().equals(other.server.getUri()))
			return false;
		// Only the other layer's own name is taken, so names already merged into it are not
		// carried along.
		layerNames.add(other.layerNames.get(0));
		return true;
	}

	public void render(RenderContext context) throws IOException {
		try {
			Envelope bbox = context.getCamera().getBoundingBox();
			String uri = server.getUri().toString();
			// Appends ? to a URI without a query and & to one that has one, so the parameters join
			// any existing query.
			if (!uri.endsWith("?") && !uri.endsWith("&"))
				uri += uri.indexOf('?') < 0 ? "?" : "&";
			// Names are comma-joined before encoding, so the separators are sent as %2C.
			String layers = URLEncoder.encode(StringUtils.join(layerNames, ","), "UTF-8");
			uri += "SERVICE=WMS&VERSION=" + server.getVersion() + "&REQUEST=GetMap&LAYERS=" + layers + "&STYLES=&SRS="
					+ URLEncoder.encode(context.getSrs(), "UTF-8") + "&BBOX=" + bbox.getMinX() + "," + bbox.getMinY() + ","
					+ bbox.getMaxX() + "," + bbox.getMaxY() + "&WIDTH=" + (int) context.getWindow().getWidth() + "&HEIGHT="
					+ (int) context.getWindow().getHeight() + "&FORMAT=image/png&TRANSPARENT=TRUE";
			// ImageIO.read returns null when no reader understands the response.
			BufferedImage image = ImageIO.read(new URL(uri));
			if (image == null)
				throw new IOException("No image from " + uri);
			// Drawn unscaled at the origin. The request asks for exactly the window's size, so the
			// image covers it.
			context.getGraphics().drawImage(image, 0, 0, null);
		} finally {
			// Runs even when the fetch fails. It drops the merged names and keeps the own name at
			// index 0, so the next request starts unmerged.
			layerNames.subList(1, layerNames.size()).clear();
		}
	}

	/**
	 * Proxied layers report no features and draw no legend.
	 */
	public Collection<Node> describe(Dimension2D window, Envelope bbox, Point point, HttpServletRequest request) {
		return null;
	}

	public void renderLegend(Dimension2D window, BufferedImage image, HttpServletRequest request) {
	}

}
