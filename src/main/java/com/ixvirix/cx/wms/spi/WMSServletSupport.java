package com.ixvirix.cx.wms.spi;

import com.ixvirix.cx.ows.api.OWSException;
import com.ixvirix.cx.wms.api.GetFeatureInfoResponse;
import com.ixvirix.cx.wms.api.Layer;
import com.ixvirix.cx.wms.xml.WmsModule;
import com.ixvirix.geo.render.Camera;
import com.ixvirix.geo.render.DefaultRenderContext;
import com.ixvirix.geo.render.RenderContext;
import com.ixvirix.util.Coerce;
import com.ixvirix.util.StringUtils;
import com.ixvirix.xmf2.MarshalContext;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Dimension2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.jmge.gif.Gif89Encoder;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

/**
 * A {@link WMSServlet} that supports actual request handling. Layers are looked up
 * through registered {@link LayerResolver}s. When layer caching is enabled, resolved layers
 * are cached within a local {@link Map} keyed on layer identifier.
 */
public class WMSServletSupport extends WMSServlet {
	private static final long serialVersionUID = 1L;

	private final Logger log = LoggerFactory.getLogger(this.getClass());

	/** Previously initialized layers */
	protected Map<String, RenderableLayer> layers = Collections.synchronizedMap(new HashMap<String, RenderableLayer>());
	private static final Color BACKGROUND_COLOR = new Color(0.1f, 0.2f, 0.3f, 0);
	private final List<LayerResolver> resolvers = new ArrayList<LayerResolver>();
	/**
	 * Off by default, so every lookup goes through the resolvers.
	 */
	private boolean cacheLayers = false;

	@Override
	public void init() {
	}

	/**
	 * Return the capabilities document that describes the services layers supported by this servlet.
	 * The document is copied from a "Capabilities.xml" resource located in the same package
	 * as this class.
	 */
	@Override
	protected void doGetCapabilities(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		// TODO get vanilla copy
		InputStream in = WMSServletSupport.class.getResourceAsStream("Capabilities.xml");
		// getResourceAsStream returns null when the resource is absent, and the copy then fails.
		OutputStream out = response.getOutputStream();
		response.setContentType("application/vnd.ogc.wms_xml");
		IOUtils.copy(in, out);
		in.close();
	}

	/**
	 * Return information about the content at a certain (x, y) position in a map.
	 * 
	 * @param request The HttpServletRequest object
	 * @param response The HttpServletResponse object
	 * @throws ServletException In the event of an error servicing the request
	 * @throws IOException
	 */
	@Override
	protected void doGetFeatureInfo(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException, OWSException {
		// Each parameter is tried in upper case, then lower case, then given a default. Mixed case
		// such as "Width" is not matched, unlike getParams.
		String srs = Coerce.toString(request.getParameter("SRS"), Coerce.toString(request.getParameter("srs"), "EPSG:4326"));
		String format = Coerce.toString(request.getParameter("INFO_FORMAT"), Coerce.toString(request.getParameter("info_format"), "text/xml"));
		int count = Coerce.toInteger(request.getParameter("FEATURE_COUNT"), Coerce.toInteger(request.getParameter("feature_count"), 10));
		// -1 marks a missing or unparsable value so the checks below reject it.
		double width = Coerce.toDouble(request.getParameter("WIDTH"), Coerce.toDouble(request.getParameter("width"), -1d));
		double height = Coerce.toDouble(request.getParameter("HEIGHT"), Coerce.toDouble(request.getParameter("height"), -1d));
		double x = Coerce.toDouble(request.getParameter("X"), Coerce.toDouble(request.getParameter("x"), -1d));
		double y = Coerce.toDouble(request.getParameter("Y"), Coerce.toDouble(request.getParameter("y"), -1d));
		String[] bboxCoords = Coerce.toString(request.getParameter("BBOX"), Coerce.toString(request.getParameter("bbox"), "")).split(",");
		String exceptionFormat = Coerce.toString(request.getParameter("EXCEPTION_FORMAT"), Coerce.toString(request.getParameter("exception_format"),
				"text/xml"));
		String[] layerIds = Coerce.toString(request.getParameter("QUERY_LAYERS"), Coerce.toString(request.getParameter("query_layers"), "")).split(",");
		// These run before the try, so they reach the exception report in doGet. Zero width or
		// height passes them, and the division below then gives infinite or NaN coordinates.
		if (x < 0)
			throw new OWSException("InvalidParameterValue", "", "X");
		else if (y < 0)
			throw new OWSException("InvalidParameterValue", "", "Y");
		else if (width < 0)
			throw new OWSException("InvalidParameterValue", "", "WIDTH");
		else if (height < 0)
			throw new OWSException("InvalidParameterValue", "", "HEIGHT");
		else if (bboxCoords.length < 4)
			throw new OWSException("InvalidParameterValue", "", "BBOX");
		try {
			Point p;
			Envelope env;
			if (!"EPSG:4326".equals(srs)) {
			}
			Dimension2D window = new Dimension((int) width, (int) height);
			// Same reordering as readParams: coordinates 0 and 2 are x, 1 and 3 are y.
			env = new Envelope(Coerce.toDouble(bboxCoords[0]), Coerce.toDouble(bboxCoords[2]), Coerce.toDouble(bboxCoords[1]), Coerce.toDouble(bboxCoords[3]));
			// Pixel to world, with y flipped. For x=50, y=25 in a 200x100 window over bbox 0..10
			// by 0..10: dx 0.25, dy 0.75, point (2.5, 7.5).
			double dx = x / width;
			double dy = (height - y) / height; // pixel rows run down from the top
			double wsPx = (env.getMaxX() - env.getMinX()) * dx + env.getMinX();
			double wsPy = (env.getMaxY() - env.getMinY()) * dy + env.getMinY();
			// point in world coordinates scaled from the pixel position
			GeometryFactory factory = new GeometryFactory();
			p = factory.createPoint(new Coordinate(wsPx, wsPy));
			GetFeatureInfoResponse resp = new GetFeatureInfoResponse();
			List<Object> features = resp.getFeatures();
			for (String layerId : layerIds) {
				// Each id is looked up as a layer whose name and id are both the id.
				Layer requested = new Layer(null, layerId, "");
				requested.setId(layerId);
				RenderableLayer layer = getLayer(request, requested);
				// FEATURE_COUNT caps features across all layers together. Once it is reached,
				// later layers are not described.
				if (layer != null && features.size() < count) {
					Collection<Node> descs = layer.describe(window, env, p, request);
					if (descs != null) {
						Iterator<Node> itr = descs.iterator();
						while (itr.hasNext()) {
							Node feature = itr.next();
							if (feature != null && features.size() < count )
								features.add(feature);
						}
					}
				}
			}
			// Whatever INFO_FORMAT names, the body is what WmsModule marshals.
			response.setContentType(format);
			OutputStream out = response.getOutputStream();
			MarshalContext context = new MarshalContext(WmsModule.class);
			context.marshal(resp, out);
		} catch (Exception e) {
			response.setContentType(exceptionFormat);
			OutputStream out = response.getOutputStream();
			out.write(e.toString().getBytes());
		}
	}

	@Override
	protected void doGetMap(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, OWSException {
		Map<Object, Object> params = getParams(request);
		// The full FORMAT becomes the content type. The short name drops a leading "image/", and
		// other values are used as given.
		String contentType = (String) params.get("FORMAT");
		String format = (String) params.get("FORMAT");
		if (format.startsWith("image/"))
			format = format.substring("image/".length()).toLowerCase();
		int width = (Integer) params.get("WIDTH");
		int height = (Integer) params.get("HEIGHT");
		Dimension window = new Dimension(width, height);
		Envelope bbox = (Envelope) params.get("BBOX");
		boolean transparent = (Boolean) params.get("TRANSPARENT");
		BufferedImage image = createImage(format, width, height, transparent);
		String srs = Coerce.toString(request.getParameter("SRS"), Coerce.toString(request.getParameter("srs"), "EPSG:4326"));
		// Consecutive proxied layers of one server come back merged into a single entry.
		List<RenderableLayer> layers = getLayers(request, params);
		// postRender is skipped if a layer's render throws.
		preRender(layers);
		Camera camera = new Camera(srs, bbox);
		RenderContext context = new DefaultRenderContext((Graphics2D) image.getGraphics(), window, null, srs, camera);
		for (RenderableLayer layer : layers)
			layer.render(context);
		postRender(layers);
		image.flush();
		response.setContentType(contentType);
		// GIF goes through Gif89Encoder rather than ImageIO.
		if ("gif".equals(format))
			writeGIF(image, width, height, response.getOutputStream());
		else
			ImageIO.write(image, format, response.getOutputStream());
	}

	/**
	 * Creates a BufferedImage with set dimensions and transparency.
	 * 
	 * @param format Format for the image type. (gif, png, etc..)
	 * @param width Image width
	 * @param height Image height
	 * @param transparent True if the pixels on the image be should be marked transparent, otherwise
	 *            false.
	 * @return A buffered image.
	 */
	protected BufferedImage createImage(String format, int width, int height, boolean transparent) {
		// Alpha is kept only when transparent. Non-GIF images start with all-zero pixels, which
		// are black or fully transparent.
		int imageType = transparent ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
		BufferedImage image = new BufferedImage(width, height, imageType);
		// for GIF output, clear the entire image to the background color prior to rendering
		if ("gif".equals(format)) {
			Graphics2D graphics = (Graphics2D) image.getGraphics();
			graphics.setBackground(BACKGROUND_COLOR);
			graphics.clearRect(0, 0, width, height);
		}
		return image;
	}

	/**
	 * Writes a GIF file to a given OutputStream
	 * 
	 * @param image A BufferedImage.
	 * @param width Image width
	 * @param height Image height
	 * @param out Output Stream.
	 * @throws IOException In case of error encoding or writing the GIF
	 */
	protected void writeGIF(BufferedImage image, int width, int height, OutputStream out) throws IOException {
		Gif89Encoder encoder = new Gif89Encoder(image);
		encoder.addFrame(image);
		encoder.encode(out);
	}

	@Override
	protected void doGetLegendGraphic(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		Map<Object, Object> params = getParams(request);
		String contentType = (String) params.get("FORMAT");
		String format = (String) params.get("FORMAT");
		if (format.startsWith("image/"))
			format = format.substring("image/".length()).toLowerCase();
		int width = (Integer) params.get("WIDTH");
		int height = (Integer) params.get("HEIGHT");
		Dimension2D window = new Dimension(width, height);
		// Legend images are always created with alpha.
		BufferedImage image = createImage(format, width, height, true);
		String layerId = (String) params.get("LAYER");
		Layer requested = new Layer(null, layerId, "");
		requested.setId(layerId);
		// When no resolver finds the layer, the blank image is still written.
		RenderableLayer layer = getLayer(request, requested);
		if (layer != null) {
			try {
				layer.renderLegend(window, image, request);
			} catch (OWSException e) {
				// This method does not declare OWSException, so a legend failure reaches the
				// container instead of an exception report.
				throw new ServletException(e);
			}
		}
		image.flush();
		response.setContentType(contentType);
		if ("gif".equals(format))
			writeGIF(image, width, height, response.getOutputStream());
		else
			ImageIO.write(image, format, response.getOutputStream());
	}

	protected List<RenderableLayer> getLayers(HttpServletRequest request, Map<Object, Object> params) {
		String[] layerNames = (String[]) params.get("LAYERS");
		// Each name becomes a Layer whose id equals its name.
		Layer[] layers = new Layer[layerNames.length];
		for (int i = 0; i < layerNames.length; i++) {
			layers[i] = new Layer(null, layerNames[i], "");
			layers[i].setId(layerNames[i]);
		}
		return getLayers(request, layers);
	}

	protected List<RenderableLayer> getLayers(HttpServletRequest request, Layer[] layers) {
		List<RenderableLayer> rlayers = new ArrayList<RenderableLayer>();
		ProxyRenderableLayer prevProxy = null;
		// Only adjacent proxied layers of one server merge. Any other entry, including an
		// unresolved one, resets prevProxy, so drawing order is kept. A merged layer is left out
		// and drawn through the earlier layer's request.
		for (Layer layer : layers) {
			RenderableLayer rlayer = getLayer(request, layer);
			boolean merged = false;
			if (rlayer instanceof ProxyRenderableLayer) {
				if (prevProxy != null)
					merged = prevProxy.tryAddLayer((ProxyRenderableLayer) rlayer);
				// A proxy from a different server becomes the new layer to merge into.
				if (!merged)
					prevProxy = (ProxyRenderableLayer) rlayer;
			} else {
				prevProxy = null;
			}
			if (!merged && rlayer != null) {
				rlayers.add(rlayer);
			}
		}
		return rlayers;
	}

	protected RenderableLayer getLayer(HttpServletRequest request, Layer layer) {
		String layerId = layer.getId();
		// The map is checked whatever cacheLayers says, so entries a subclass puts in it are used.
		RenderableLayer rlayer = getLayer(layerId);
		if (rlayer == null) {
			// Resolvers are tried in registration order, and the first non-null result wins.
			for (LayerResolver resolver : this.resolvers) {
				rlayer = resolver.findLayer(request, layer);
				if (rlayer != null) {
					// Null or empty ids are never cached.
					if (this.cacheLayers && StringUtils.isNotEmpty(layerId))
						layers.put(layerId, rlayer);
					break;
				}
			}
		}
		return rlayer;
	}

	/**
	 * Map lookup only. Returns null when nothing is stored under the id.
	 */
	protected RenderableLayer getLayer(String layerId) {
		return this.layers.get(layerId);
	}

	/**
	 * Called prior to layer rendering, allowing for preprocessing, such as loading geometries in
	 * batches.
	 * 
	 * @param layers
	 */
	protected void preRender(List<RenderableLayer> layers) {
	}

	/**
	 * Called after layer rendering
	 * 
	 * @param layers
	 */
	protected void postRender(List<RenderableLayer> layers) {
	}

	public boolean isCacheLayers() {
		return cacheLayers;
	}

	/**
	 * Specify whether resolved layers should be cached
	 * 
	 * @param cacheLayers True to cache resolved layers by identifier. Defaults
	 *            to false, instructing the servlet to always enumerate through
	 *            {@link LayerResolver}s for each request.
	 */
	public void setCacheLayers(boolean cacheLayers) {
		this.cacheLayers = cacheLayers;
	}

	/**
	 * Add a list of layer resolver instances
	 * 
	 * @param resolvers A list of layer resolvers
	 */
	public void addLayerResolvers(Collection resolvers) {
		// The raw Collection is not type-checked. A non-resolver element fails with
		// ClassCastException only when layers are looked up.
		this.resolvers.addAll(resolvers);
	}
}
