/*
 * Answers a WMS GetCapabilities request. It asks the WmsController for its service metadata,
 * attaches the service identification and the content metadata for this request, then writes the
 * result as XML with WmsModule.
 */
package com.ixvirix.cx.wms.spi;

import com.ixvirix.cx.ows.api.ServiceMetadata;
import com.ixvirix.cx.wms.xml.WmsModule;
import com.ixvirix.xmf2.MarshalContext;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.HttpRequestHandler;

/**
 * Writes the WMS capabilities of a {@link WmsController}: its service metadata
 * and identification, with the layers its resolvers describe.
 */
public class GetCapabilitiesHandler implements HttpRequestHandler {

	private final WmsController controller;

	public GetCapabilitiesHandler(WmsController controller) {
		this.controller = controller;
	}

	public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		// The metadata object comes from the controller and is changed in place below. Each
		// request therefore overwrites its identification and contents before marshalling.
		ServiceMetadata metadata = controller.getServiceMetadata();
		metadata.setServiceIdentification(controller.getServiceIdentification());
		// The contents depend on the request, so they are fetched again on every call.
		metadata.setContents(controller.getContentMetadata(request));
		response.setContentType("application/vnd.ogc.wms_xml");
		// WmsModule registers ServiceMetadataFormatter for ServiceMetadata, which lets the
		// metadata be written as a capabilities document.
		new MarshalContext(WmsModule.class).marshal(metadata, response.getOutputStream());
	}

}
