package com.ixvirix.cx.wms.spi;

import com.ixvirix.cx.ows.api.ServiceIdentification;
import com.ixvirix.cx.ows.api.ServiceMetadata;
import com.ixvirix.cx.ows.spi.OwsController;
import com.ixvirix.cx.wms.api.Layer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Dimension2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.core.io.Resource;

/**
 * A controller for WMS service requests, dispatching GetCapabilities and GetMap
 * requests to their handlers.
 * <p>
 * Layers are registered with the controller via {@link LayerResolver}. It is up to 
 * each resolver, by inspecting request arguments, to deduce which layers are being referenced by 
 * a request and to construct and return a {@link RenderableLayer}.
 * </p>
 * <p>
 * A resolver may expose metadata for the layers it resolves; collectively this metadata
 * is returned by {@link #getContentMetadata(HttpServletRequest)}.
 * </p>
 */
public class WmsController extends OwsController {
  
  private final List<LayerResolver> resolvers = new ArrayList<LayerResolver>();
  private ServiceIdentification serviceIdentification = new ServiceIdentification("WMS", "1.1.1");
  private ServiceMetadata serviceMetadata = new ServiceMetadata();
  
  /**
   * The inherited handler map is cleared, so only GetCapabilities and GetMap are dispatched, and
   * any handler the superclass registered is dropped.
   */
  public WmsController() {
    getHandlers().clear();
    getHandlers().put("GetCapabilities", new GetCapabilitiesHandler(this));
    getHandlers().put("GetMap", new GetMapHandler(this));
    
  }

  /**
   * Builds the blank canvas for one map request. Width and height are truncated to int. A
   * transparent request gets an alpha channel (ARGB); otherwise the type is RGB. Only GIF output
   * is painted with the background colour. Other formats start with all-zero pixels, which is
   * transparent for ARGB and black for RGB.
   */
  BufferedImage createImage(String format, Dimension2D window, boolean transparent, Color background) {
    int imageType = transparent ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
    BufferedImage image = new BufferedImage((int) window.getWidth(), (int) window.getHeight(), imageType);
    // for GIF output, clear the entire image to the background color prior to rendering
    if ("gif".equals(format)) {
      Graphics2D graphics = (Graphics2D) image.getGraphics();
      graphics.setBackground(background);
      graphics.clearRect(0, 0, (int) window.getWidth(), (int) window.getHeight());
    }
    return image;
  }
  
  /**
   * Asks the resolvers in registration order and returns the first non-null layer, or null if none
   * match. Each resolver gets a fresh Layer carrying only the id.
   */
  RenderableLayer getLayer(HttpServletRequest request, String layerId) {
    RenderableLayer result = null;
    for (LayerResolver resolver : getResolvers()) {
      Layer layer = new Layer();
      layer.setId(layerId);
      result = resolver.findLayer(request, layer);
      // TODO support cache
      if (result != null) {
        break;
      }
    }
    return result;
  }
  
  /**
   * Names that resolve to nothing are dropped, so the result keeps the request order but may be
   * shorter than layerNames.
   */
  List<RenderableLayer> getLayers(HttpServletRequest request, List<String> layerNames) {
    List<RenderableLayer> results = new ArrayList<RenderableLayer>();
    for (String layerName : layerNames) {
      RenderableLayer layer = getLayer(request, layerName);
      if (layer != null) {
        results.add(layer);
      }
    }
    return results;
  }
  
  /**
   * Return the collective set of layer metadata exposed
   * by all registered layer resolvers.
   * @param request
   */
  public List<Layer> getContentMetadata(HttpServletRequest request) {
    List<Layer> result = new ArrayList<Layer>();
   
    for (LayerResolver resolver : resolvers) {
      List<Layer> layers = resolver.getMetadata(request);
      // Each resolver must return a non-null list; addAll fails on null.
      result.addAll(layers);
    }
    return result;
  }
  
  /**
   * Returns the live list, so adding to it registers a resolver.
   */
  public List<LayerResolver> getResolvers() {
    return resolvers;
  }
  
  public ServiceIdentification getServiceIdentification() {
    return serviceIdentification;
  }
  
  public ServiceMetadata getServiceMetadata() {
    return serviceMetadata;
  }
  
  public void setMetadataResource(Resource metadataResource) {
  }
  
  public void setServiceIdentification(ServiceIdentification serviceIdentification) {
    this.serviceIdentification = serviceIdentification;
  }
  
  public void setServiceMetadata(ServiceMetadata serviceMetadata) {
    this.serviceMetadata = serviceMetadata;
  }
}
