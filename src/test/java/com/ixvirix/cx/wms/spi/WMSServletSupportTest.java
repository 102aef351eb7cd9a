/*
 * Drives WMSServletSupport through mock GET requests against a BoxLayers resolver with one red box
 * over the upper left quarter of a 0..10 world. The tests check capabilities, map pixels, feature
 * info, legends, service exceptions and GIF output. One test starts a local HTTP server to record
 * the requests the servlet sends upstream for proxied layers. Another calls getLayers directly to
 * see how consecutive proxied layers of one server are grouped. JUnit creates a new instance per
 * test, so layers put into the resolver do not leak between tests.
 */
package com.ixvirix.cx.wms.spi;

import static com.ixvirix.cx.wms.spi.BoxLayers.image;
import static com.ixvirix.cx.wms.spi.BoxLayers.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvirix.cx.wms.api.Server;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.vividsolutions.jts.geom.Envelope;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

public class WMSServletSupportTest {

	/**
	 * This is a 100x50 image of the square 0..10, so one pixel is 0.1 world units wide and 0.2
	 * high.
	 */
	private static final String MAP = "WIDTH=100&HEIGHT=50&BBOX=0,0,10,10&SRS=EPSG:4326";

	private final BoxLayers resolver = new BoxLayers().box("red", Color.RED, new Envelope(0, 5, 5, 10));
	private final WMSServletSupport servlet = new WMSServletSupport();

	@Before
	public void setUp() {
		servlet.addLayerResolvers(Arrays.asList(resolver));
		// Caching is on for these tests; one test turns it off to show that lookups still work on
		// every request.
		servlet.setCacheLayers(true);
	}

	private MockHttpServletResponse get(String query) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request(query), response);
		return response;
	}

	@Test
	public void servesCapabilitiesMapFeatureInfoAndLegend() throws Exception {
		MockHttpServletResponse response = get("REQUEST=GetCapabilities&SERVICE=WMS");
		assertEquals("application/vnd.ogc.wms_xml", response.getContentType());
		assertTrue(response.getContentAsString().contains("<WMT_MS_Capabilities version=\"1.1.1\""));

		// the red box covers the upper left quarter of the map
		response = get("request=GetMap&layers=red&format=image/png&transparent=true&" + MAP.toLowerCase());
		assertEquals("image/png", response.getContentType());
		BufferedImage image = image(response);
		// With transparent=true, the pixel (75,40) outside the box is 0, which is fully
		// transparent, while (25,10) inside it is opaque red.
		assertEquals("100x50 ffff0000 0", image.getWidth() + "x" + image.getHeight() + " "
				+ Integer.toHexString(image.getRGB(25, 10)) + " " + Integer.toHexString(image.getRGB(75, 40)));

		// Pixel (25,10) is world (2.5, 8), with y counted down from the top edge 10 in steps of
		// 0.2. That point lies inside the box x 0..5, y 5..10.
		response = get("REQUEST=GetFeatureInfo&QUERY_LAYERS=red&X=25&Y=10&INFO_FORMAT=text/xml&" + MAP);
		// The regex drops the XML declaration so only the body is compared.
		assertEquals("<GetFeatureInfoResponse><box name=\"red\"></box></GetFeatureInfoResponse>", response
				.getContentAsString().replaceFirst("<\\?xml[^>]*>", ""));
		// Pixel (25,40) is world y 10 - 40 x 0.2 = 2, below the box, so no features come back.
		// INFO_FORMAT is left out here.
		response = get("REQUEST=GetFeatureInfo&QUERY_LAYERS=red&X=25&Y=40&" + MAP);
		assertEquals("<GetFeatureInfoResponse></GetFeatureInfoResponse>", response.getContentAsString().replaceFirst(
				"<\\?xml[^>]*>", ""));

		// The legend fills the whole requested size, so its last pixel (19,9) is red.
		image = image(get("REQUEST=GetLegendGraphic&LAYER=red&WIDTH=20&HEIGHT=10&FORMAT=image/png"));
		assertEquals("20x10 ffff0000", image.getWidth() + "x" + image.getHeight() + " "
				+ Integer.toHexString(image.getRGB(19, 9)));
	}

	@Test
	public void resolvesLayersWithoutCachingAndSkipsUnknownOnes() throws Exception {
		// Without caching, the layer is resolved on each request. The unknown layer nowhere is
		// skipped rather than reported, in GetFeatureInfo and GetMap alike.
		servlet.setCacheLayers(false);
		assertEquals("<GetFeatureInfoResponse><box name=\"red\"></box></GetFeatureInfoResponse>", get(
				"REQUEST=GetFeatureInfo&QUERY_LAYERS=nowhere,red&X=25&Y=10&" + MAP).getContentAsString().replaceFirst(
				"<\\?xml[^>]*>", ""));
		assertEquals("ffff0000", Integer.toHexString(image(get("REQUEST=GetLegendGraphic&LAYER=red&WIDTH=20&HEIGHT=10"
				+ "&FORMAT=image/png")).getRGB(19, 9)));
		assertEquals("ffff0000", Integer.toHexString(image(get("REQUEST=GetMap&LAYERS=nowhere,red&FORMAT=image/png&"
				+ MAP)).getRGB(25, 10)));
	}

	@Test
	public void reportsParameterErrorsAndWritesGif() throws Exception {
		// X is left out, so the servlet answers with a service exception naming X as the locator
		// instead of returning feature info.
		MockHttpServletResponse response = get("REQUEST=GetFeatureInfo&QUERY_LAYERS=red&Y=10&" + MAP);
		assertEquals("application/vnd.ogc.se_xml", response.getContentType());
		assertEquals("<ServiceExceptionReport><ServiceException code=\"InvalidParameterValue\" locator=\"X\">"
				+ "</ServiceException></ServiceExceptionReport>", response.getContentAsString().replaceFirst(
				"<\\?xml[^>]*>", ""));
		// A misspelled operation gives OperationNotSupported, with the value echoed in the
		// message.
		assertTrue(get("REQUEST=GetMapp").getContentAsString().contains(
				"code=\"OperationNotSupported\" locator=\"REQUEST\">Unsupported request: GetMapp<"));

		response = get("REQUEST=GetMap&LAYERS=red&FORMAT=image/gif&" + MAP);
		assertEquals("image/gif", response.getContentType());
		BufferedImage image = image(response);
		assertEquals("100x50 ffff0000", image.getWidth() + "x" + image.getHeight() + " "
				+ Integer.toHexString(image.getRGB(25, 10)));
	}

	@Test
	public void mergesFollowingProxiedLayersOfAServerIntoOneRequest() throws Exception {
		final List<String> queries = new ArrayList<String>();
		// Port 0 lets the system pick a free port, which is read back through getAddress when
		// building the URI.
		HttpServer remote = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		remote.createContext("/wms", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// Records every upstream query so the test can check how many requests were sent
				// and what they carried.
				queries.add(exchange.getRequestURI().getQuery());
				BufferedImage image = new BufferedImage(100, 50, BufferedImage.TYPE_INT_ARGB);
				Graphics2D graphics = image.createGraphics();
				graphics.setColor(Color.BLUE);
				graphics.fillRect(0, 0, 100, 50);
				exchange.getResponseHeaders().set("Content-Type", "image/png");
				// A length of 0 tells the JDK server to send the body in chunks, since the PNG
				// size is not known beforehand.
				exchange.sendResponseHeaders(200, 0);
				ImageIO.write(image, "png", exchange.getResponseBody());
				exchange.close();
			}
		});
		remote.start();
		try {
			// The base URI already carries map=county&, which must stay in front of the parameters
			// the servlet appends.
			Server server = new Server(new URI("http://127.0.0.1:" + remote.getAddress().getPort() + "/wms?map=county&"),
					"OGC:WMS", "1.1.1", "County basemap");
			resolver.layers.put("roads", new ProxyRenderableLayer(server, "roads"));
			resolver.layers.put("rivers", new ProxyRenderableLayer(server, "rivers"));
			// Two rounds with caching on: each GetMap reaches the remote server exactly once,
			// giving two recorded queries.
			for (int i = 0; i < 2; i++) {
				BufferedImage image = image(get("REQUEST=GetMap&LAYERS=roads,rivers,red&FORMAT=image/png&" + MAP));
				// At (25,10) the red box is drawn last, over the blue proxied image; (75,40) shows
				// the remote blue.
				assertEquals("ffff0000 ff0000ff", Integer.toHexString(image.getRGB(25, 10)) + " "
						+ Integer.toHexString(image.getRGB(75, 40)));
			}
		} finally {
			remote.stop(0);
		}
		// roads and rivers go out in one request with a combined LAYERS value. BBOX is written as
		// doubles, and TRANSPARENT=TRUE is added although the client did not ask for it.
		String query = "map=county&SERVICE=WMS&VERSION=1.1.1&REQUEST=GetMap&LAYERS=roads,rivers&STYLES=&SRS=EPSG:4326"
				+ "&BBOX=0.0,0.0,10.0,10.0&WIDTH=100&HEIGHT=50&FORMAT=image/png&TRANSPARENT=TRUE";
		assertEquals(Arrays.asList(query, query), queries);
	}

	@Test
	public void keepsTheOrderOfProxiedLayersOfTwoServers() throws Exception {
		Server one = new Server(new URI("http://one.example.org/wms?"), "OGC:WMS", "1.1.1", "One");
		Server two = new Server(new URI("http://two.example.org/wms?"), "OGC:WMS", "1.1.1", "Two");
		for (String name : new String[] { "a1", "a2", "a3" })
			resolver.layers.put(name, new ProxyRenderableLayer(one, name));
		resolver.layers.put("b1", new ProxyRenderableLayer(two, "b1"));
		// Parameters are given as String arrays, the shape of a servlet parameter map, and null is
		// passed for the request.
		Map<Object, Object> params = new HashMap<Object, Object>();
		params.put("LAYERS", new String[] { "a1", "b1", "a2", "a3" });
		// a3 goes with a2, in one request drawn over b1
		assertEquals(Arrays.asList(resolver.layers.get("a1"), resolver.layers.get("b1"), resolver.layers.get("a2")),
				servlet.getLayers(null, params));
	}

}
