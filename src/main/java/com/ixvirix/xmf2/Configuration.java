package com.ixvirix.xmf2;

import com.ixvirix.xmf2.util.CompositeModule;

import java.util.ArrayList;
import java.util.List;

/**
 * The modules of a context and their finders, asked in the order they were
 * added.
 */
public class Configuration {

	private List<CompositeModule> modules = new ArrayList<CompositeModule>();
	/**
	 * Finders are asked in the order added; a module that requires others before adding its own
	 * finders lets theirs answer first.
	 */
	private List<MarshallerFinder> finders = new ArrayList<MarshallerFinder>();

	/**
	 * Configures a module of the class unless one is present already.
	 */
	public void require(Class<? extends CompositeModule> moduleClass) {
		for (CompositeModule module : modules) {
			// An instance of a subclass also counts as present.
			if (moduleClass.isInstance(module)) {
				return;
			}
		}
		CompositeModule module;
		try {
			// Needs an accessible no-argument constructor.
			module = moduleClass.newInstance();
		} catch (Exception e) {
			throw new MarshalException("Cannot create module " + moduleClass.getName(), e);
		}
		// The module is added before configure(), so modules that require each other stop here
		// instead of recursing.
		modules.add(module);
		module.configure(this);
	}

	public void addFinder(MarshallerFinder finder) {
		finders.add(finder);
	}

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
