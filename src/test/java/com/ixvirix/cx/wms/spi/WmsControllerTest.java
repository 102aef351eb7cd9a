/*
 * Checks that WmsController, given a BoxLayers resolver with one red box and service metadata set
 * by hand, answers GetCapabilities with that title and layer and answers GetMap with a rendered
 * PNG.
 */
package com.ixvirix.cx.wms.spi;

import static com.ixvirix.cx.wms.spi.BoxLayers.image;
import static com.ixvirix.cx.wms.spi.BoxLayers.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vividsolutions.jts.geom.Envelope;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

public class WmsControllerTest {

	@Test
	public void servesCapabilitiesOfItsLayersAndMaps() throws Exception {
		WmsController controller = new WmsController();
		controller.getResolvers().add(new BoxLayers().box("red", Color.RED, new Envelope(0, 5, 5, 10)));
		// Version and title are set on the controller's own metadata objects and show up in the
		// capabilities XML.
		controller.getServiceMetadata().setVersion("1.1.1");
		controller.getServiceIdentification().setTitle("Boxes");

		MockHttpServletResponse response = new MockHttpServletResponse();
		controller.handleRequest(request("request=GetCapabilities"), response);
		assertEquals("application/vnd.ogc.wms_xml", response.getContentType());
		assertTrue(response.getContentAsString().contains("<Service><Name>WMS</Name>"));
		// The regex keeps the service Title and the layer nested in the root Layer titled Layers.
		// Its title RED and the 0..10 LatLonBoundingBox come from BoxLayers.getMetadata, not from
		// the box's own extent.
		assertEquals("<Title>Boxes</Title>|<Layer queryable=\"false\" hidden=\"false\" proxied=\"false\" opacity=\"1.0\">"
				+ "<Name>red</Name><Title>RED</Title><SRS>EPSG:4326</SRS>"
				+ "<LatLonBoundingBox minx=\"0.0\" maxx=\"10.0\" miny=\"0.0\" maxy=\"10.0\"></LatLonBoundingBox></Layer>",
				response.getContentAsString().replaceFirst(".*(<Title>Boxes</Title>).*<Layer><Title>Layers</Title>"
						+ "(<Layer .*</Layer>)</Layer>.*", "$1|$2"));

		response = new MockHttpServletResponse();
		controller.handleRequest(request("REQUEST=GetMap&LAYERS=red&FORMAT=image/png&WIDTH=100&HEIGHT=50"
				+ "&BBOX=0,0,10,10&SRS=EPSG:4326"), response);
		assertEquals("image/png", response.getContentType());
		BufferedImage image = image(response);
		// There is no TRANSPARENT parameter here, so the pixel (75,40) outside the box is opaque
		// black ff000000 rather than transparent.
		assertEquals("100x50 ffff0000 ff000000", image.getWidth() + "x" + image.getHeight() + " "
				+ Integer.toHexString(image.getRGB(25, 10)) + " " + Integer.toHexString(image.getRGB(75, 40)));
	}

}
