package com.ixvirix.xmf2.util;

import com.ixvirix.xmf2.Configuration;
import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.Marshaller;
import com.ixvirix.xmf2.MarshallerFinder;

import java.util.ArrayList;
import java.util.List;

/**
 * A module: a set of finders, asked in the order they were added.
 */
public class CompositeModule implements MarshallerFinder {

	private List<MarshallerFinder> finders = new ArrayList<MarshallerFinder>();

	/**
	 * Adds this module to the configuration; subclasses add their finders and
	 * require other modules.
	 */
	public void configure(Configuration cfg) {
		// Registers the module itself; its finders are reached only through find.
		cfg.addFinder(this);
	}

	protected void addFinder(MarshallerFinder finder) {
		// The first non-null answer wins, so add specific finders before ones that take anything.
		finders.add(finder);
	}

	@Override
	public Marshaller find(MarshalContext ctx, Object input, Object output) {
		for (MarshallerFinder finder : finders) {
			Marshaller result = finder.find(ctx, input, output);
			if (result != null) {
				return result;
			}
		}
		return null;
	}

}
