package com.dalsaren.fbphone.host;

import com.oblezo.ws.HessianTestRunner;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs each test in a process of its own, as Android starts the app afresh: every test gets a new Robolectric
 * sandbox, so the app's classes and their static state (the running service, the signed-in session, the
 * phone and chat singletons) start clean. Hessian stays outside the sandbox as in HessianTestRunner.
 * (The sandbox cache is keyed on the classes left out, so leaving out one no test has makes a new sandbox.)
 */
public class HostRunner extends HessianTestRunner {

	private static int processes;

	public HostRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// The left-out name is new on every call (Process1, Process2, ...), and no test has such a
		// class, so no cached sandbox matches and each test method gets freshly loaded app classes
		// with clean static state.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquireClass(HostRunner.class.getName() + "$Process" + (++processes)).build();
	}
}
