/*
 * Static entry point that starts the SIP stack and registers per-method handlers on one shared
 * UACore. initialize() must run before any add or remove call, or those calls throw
 * IllegalStateException. A repeated initialize() closes the transport and replaces the core with a
 * new instance. Every registration change is followed by a rebuild of the core's Allow header. A
 * predefined route is kept separately in static state and needs no initialization.
 */
package com.oblezo.sip.stack;

import com.oblezo.sip.stack.dialog.DialogManager;
import com.oblezo.sip.stack.message.Route;
import com.oblezo.sip.stack.transaction.TransactionManager;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.SipConfiguration;
import com.oblezo.sip.stack.util.SipTimer;

/**
 * A class used to initialize SipUserAgent and controlling its user agent server
 * extensions.
 */
public class SipUserAgent {

	private static Route predefinedRoute;

	private static UACore core;

	public static void setPredefinedRoute(String strRoute) throws SipException {
		// A null string clears the route; any other string is parsed by the Route constructor,
		// which may throw SipException.
		setPredefinedRoute(strRoute != null ? new Route(strRoute) : null);
	}

	public static void setPredefinedRoute(Route route) {
		predefinedRoute = route;
	}

	public static boolean hasPredefinedRoute() {
		return predefinedRoute != null;
	}

	public static Route getPredefinedRoute() {
		return predefinedRoute;

	}

	/**
	 * Should be called to initialize the stack.
	 * 
	 * @throws SipException
	 */
	public static void initialize() throws SipException {

		// On a repeated call only the transport is closed and reopened; the timer, transaction and
		// dialog managers are set up on the first call alone.
		if (TransportManager.isInitialized()) {
			// Already initialized, so re-initialize
			TransportManager.close();

		} else {
			SipTimer.initialize(SipConfiguration.getTimerThreads());
			TransactionManager.initialize();
			DialogManager.initialize();
		}
		// The core is created before the transport starts because TransportManager.initialize
		// receives it.
		core = new UACore();
		TransportManager.initialize(core);
	}

	/**
	 * If the stack is allready initialized.
	 */
	public static boolean isInitialized() {
		return TransportManager.isInitialized();
	}

	public static void addTransactionServer(String method, TransactionServerInterface transactionServer)
			throws SipException {
		if (core == null)
			throw new IllegalStateException("Call init() before");
		core.addTransactionServer(method, transactionServer);
		// The Allow header is rebuilt after each addition so it follows the current set of
		// registered methods.
		core.buildAllowHeader();
	}

	public static void removeTransactionServer(String method) {
		if (core == null)
			throw new IllegalStateException("Call init() before");
		core.removeTransactionServer(method);
		// The header is rebuilt after each removal as well.
		core.buildAllowHeader();
	}

	public static void addRequestServer(String method, RequestServerInterface requestServer) throws SipException {
		if (core == null)
			throw new IllegalStateException("Call init() before");
		core.addRequestServer(method, requestServer);
		core.buildAllowHeader();
	}

	public static void removeRequestServer(String method) {
		if (core == null)
			throw new IllegalStateException("Call init() before");
		core.removeRequestServer(method);
		core.buildAllowHeader();
	}

}
