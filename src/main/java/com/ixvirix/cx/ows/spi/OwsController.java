package com.ixvirix.cx.ows.spi;

import com.ixvirix.cx.ows.api.OWSException;
import com.ixvirix.cx.ows.xml.ExceptionModule;
import com.ixvirix.xmf2.MarshalContext;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.HttpRequestHandler;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * A controller for OGC service requests: each is handed to the handler
 * registered for its REQUEST parameter (whose name is read in any case). A
 * request with no handler gets a service exception report.
 */
public class OwsController implements Controller {

	private final Map<String, HttpRequestHandler> handlers = new HashMap<String, HttpRequestHandler>();

	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String operation = null;
		// Parameter names are compared ignoring case. If several spellings are present, the last
		// one in the map's iteration order wins.
		for (Object name : request.getParameterMap().keySet())
			if ("REQUEST".equalsIgnoreCase((String) name))
				operation = request.getParameter((String) name);
		// The lookup on the value is case-sensitive. A missing REQUEST gives a null key, which
		// HashMap accepts, so it reaches a handler only if one is registered under null.
		HttpRequestHandler handler = handlers.get(operation);
		if (handler != null) {
			handler.handleRequest(request, response);
		} else {
			// With no handler, the reply is an exception report that names the value received,
			// with REQUEST as its locator.
			response.setContentType("application/vnd.ogc.se_xml");
			new MarshalContext(ExceptionModule.class).marshal(new OWSException("OperationNotSupported",
					"Unsupported request: " + operation, "REQUEST"), response.getOutputStream());
		}
		// Null tells Spring the response is already written and no view is rendered.
		return null;
	}

	/**
	 * @return the handlers keyed on the REQUEST they serve
	 */
	public Map<String, HttpRequestHandler> getHandlers() {
		return handlers;
	}

}
