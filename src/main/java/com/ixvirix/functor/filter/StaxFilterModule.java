package com.ixvirix.functor.filter;

import com.ixvirix.functor.Expression;
import com.ixvirix.geo.gml.GMLStaxModule;
import com.ixvirix.xmf2.Configuration;
import com.ixvirix.xmf2.stax.StaxAdaptersModule;

/**
 * Parses an {@code ogc:Filter} into a filter expression, and formats a filter
 * expression as an {@code ogc:Filter}.
 */
public class StaxFilterModule extends StaxAdaptersModule {

	@Override
	public void configure(Configuration cfg) {
		super.configure(cfg);
		// Geometries in filters are marshalled through the context as GML, so the GML module must
		// be configured too.
		cfg.require(GMLStaxModule.class);
		addStaxParser(new StaxFilterParser(), FilterConstants.FILTER);
		// Registered for Expression, so any expression marshalled through this configuration is
		// written as an ogc:Filter.
		addStaxFormatter(new StaxFilterFormatter(), Expression.class);
	}

}
