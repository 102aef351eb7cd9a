package com.ixvirix.cx.wms.spi;

import com.ixvirix.cx.ows.api.OWSException;
import com.ixvirix.cx.ows.xml.ExceptionModule;
import com.ixvirix.util.Coerce;
import com.ixvirix.xmf2.MarshalContext;
import com.vividsolutions.jts.geom.Envelope;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A WMS over HTTP: GET and POST requests are dispatched on their REQUEST
 * parameter (whose name, like every parameter's, is read in any case) to the
 * operation hooks. An {@link OWSException} is written as a service exception
 * report.
 */
public abstract class WMSServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Only the parameter name ignores case. The operation value is compared case-sensitively,
		// so "getmap" is unsupported.
		Object operation = getParams(request).get("REQUEST");
		try {
			if ("GetCapabilities".equals(operation))
				doGetCapabilities(request, response);
			else if ("GetMap".equals(operation))
				doGetMap(request, response);
			else if ("GetFeatureInfo".equals(operation))
				doGetFeatureInfo(request, response);
			else if ("GetLegendGraphic".equals(operation))
				doGetLegendGraphic(request, response);
			else
				throw new OWSException("OperationNotSupported", "Unsupported request: " + operation, "REQUEST");
		} catch (OWSException e) {
			// Only OWSException becomes an exception report. Other exceptions go to the container.
			response.setContentType("application/vnd.ogc.se_xml");
			new MarshalContext(ExceptionModule.class).marshal(e, response.getOutputStream());
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// POST is handled exactly like GET. Parameters come from getParameterMap either way.
		doGet(request, response);
	}

	protected abstract void doGetCapabilities(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException;

	protected abstract void doGetMap(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException, OWSException;

	protected abstract void doGetFeatureInfo(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException, OWSException;

	protected abstract void doGetLegendGraphic(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException;

	/**
	 * @return the request's parameters keyed on their upper-case names; WIDTH and
	 *         HEIGHT as Integers, BBOX (minx,miny,maxx,maxy) as an Envelope,
	 *         TRANSPARENT as a Boolean (false by default), LAYERS as a String[],
	 *         the others as Strings
	 */
	protected Map<Object, Object> getParams(HttpServletRequest request) {
		return readParams(request);
	}

	static Map<Object, Object> readParams(HttpServletRequest request) {
		Map<Object, Object> params = new HashMap<Object, Object>();
		// Keys are upper-cased. If two names differ only in case, the one iterated last wins.
		// getParameter gives only the first value of a repeated name.
		for (Object name : request.getParameterMap().keySet())
			params.put(((String) name).toUpperCase(), request.getParameter((String) name));
		params.put("WIDTH", Coerce.toInteger(params.get("WIDTH")));
		params.put("HEIGHT", Coerce.toInteger(params.get("HEIGHT")));
		params.put("TRANSPARENT", Coerce.toBoolean(params.get("TRANSPARENT"), false));
		// A missing LAYERS gives a one-element array holding "", never an empty array.
		params.put("LAYERS", Coerce.toString(params.get("LAYERS"), "").split(","));
		String bbox = (String) params.get("BBOX");
		if (bbox != null) {
			// Envelope takes x1, x2, y1, y2, so minx,miny,maxx,maxy is read in the order 0,2,1,3.
			// "0,10,5,20" gives x 0..5 and y 10..20. Fewer than four values throws
			// ArrayIndexOutOfBoundsException.
			String[] c = bbox.split(",");
			params.put("BBOX", new Envelope(Coerce.toDouble(c[0]), Coerce.toDouble(c[2]), Coerce.toDouble(c[1]),
					Coerce.toDouble(c[3])));
		}
		return params;
	}

}
