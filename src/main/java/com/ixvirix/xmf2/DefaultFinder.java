package com.ixvirix.xmf2;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds its marshaller when the input is of one of its types (any type when
 * none is set) and every test passes.
 */
public class DefaultFinder implements MarshallerFinder {

	/**
	 * An empty array accepts any input type.
	 */
	private Class<?>[] types = {};
	private List<Test> tests = new ArrayList<Test>();
	private Marshaller marshaller;

	/**
	 * Replaces the accepted input types.
	 */
	public DefaultFinder inputType(Class<?>... types) {
		// The array is kept as given, not copied.
		this.types = types;
		return this;
	}

	public DefaultFinder test(Test test) {
		tests.add(test);
		return this;
	}

	public DefaultFinder marshaller(Marshaller marshaller) {
		this.marshaller = marshaller;
		return this;
	}

	public DefaultFinder marshaller(Class<? extends Marshaller> marshallerClass) {
		try {
			Constructor<? extends Marshaller> constructor = marshallerClass.getDeclaredConstructor();
			// setAccessible lets a marshaller with a private no-argument constructor be created.
			constructor.setAccessible(true);
			return marshaller(constructor.newInstance());
		} catch (Exception e) {
			throw new MarshalException("Cannot create " + marshallerClass.getName(), e);
		}
	}

	@Override
	public Marshaller find(MarshalContext ctx, Object input, Object output) {
		boolean accepted = types.length == 0;
		for (Class<?> type : types) {
			// One matching type is enough to accept the input.
			accepted |= type.isInstance(input);
		}
		for (Test test : tests) {
			// && stops evaluating tests once the type is rejected or a test fails, so a test only
			// sees inputs of an accepted type.
			accepted = accepted && test.evaluate(ctx, input, output);
		}
		// With no marshaller set, an accepted input still gives null, as if nothing were found.
		return accepted ? marshaller : null;
	}

}
