package com.ixvirix.cx.wms.spi;

import com.ixvirix.cx.wms.api.Layer;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Finds the layers a request names, and describes the layers it offers.
 */
public interface LayerResolver {

	/**
	 * @return the layer with the identifier of the given one, or null if this
	 *         resolver does not know it
	 */
	RenderableLayer findLayer(HttpServletRequest request, Layer layer);

	/**
	 * Descriptions of the layers this resolver offers for the given request.
	 */
	List<Layer> getMetadata(HttpServletRequest request);

}
