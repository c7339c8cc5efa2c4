package com.oblezo.ws;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric for tests that speak Hessian: Hessian is left to the application class loader.
 * Its SerializerFactory walks the parents of the class loader it is given and, with Hessian
 * also loaded inside the sandbox, would meet a second copy of its own classes there.
 * (Robolectric keys its sandbox cache on the classes, not the packages, left out: hence both.)
 */
public class HessianTestRunner extends RobolectricTestRunner {

	public HessianTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Starts from the default configuration, so the exclusions Robolectric already makes stay
		// in force.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("com.caucho.")
				.doNotAcquireClass("com.caucho.hessian.io.SerializerFactory").build();
	}
}
