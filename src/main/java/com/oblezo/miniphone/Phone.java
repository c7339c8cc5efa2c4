/*
 * Runs one shared SIP phone for the whole process. It holds the accounts, the live call sessions
 * and the codec lists, and it registers itself with the SIP stack to receive incoming INVITE,
 * OPTIONS and NOTIFY transactions. Incoming requests reach incomingTransaction and are sent on by
 * method; an INVITE must pass a fixed chain of checks before a Session and a server Dialog are
 * created and handed to the PhoneListener. Outgoing calls build an INVITE, allocate a Session and
 * start a client Dialog. init and setListenPoint must run first, because makeCall and login refuse
 * to work while the local host is unset; session-timer, 100rel and UPDATE settings are kept as
 * Dialog-wide defaults rather than in this object.
 */
package com.oblezo.miniphone;

import com.oblezo.mvutil.Log;
import com.oblezo.sdp.SDP;
import com.oblezo.sdp.SDPException;
import com.oblezo.sdp.util.OfferAnswerUtil;
import com.oblezo.sdp.util.SupportedCodec;
import com.oblezo.sdp.util.UsingCodec;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.SipUserAgent;
import com.oblezo.sip.stack.TransactionServerInterface;
import com.oblezo.sip.stack.dialog.AbstractDialog;
import com.oblezo.sip.stack.dialog.Dialog;
import com.oblezo.sip.stack.dialog.DialogManager;
import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.sip.stack.message.Allow;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.Contact;
import com.oblezo.sip.stack.message.Diversion;
import com.oblezo.sip.stack.message.Event;
import com.oblezo.sip.stack.message.From;
import com.oblezo.sip.stack.message.MinSE;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.Supported;
import com.oblezo.sip.stack.message.To;
import com.oblezo.sip.stack.message.Warning;
import com.oblezo.sip.stack.transaction.ServerInviteTransaction;
import com.oblezo.sip.stack.transaction.ServerInviteTransactionCallbacks;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transaction.Transaction;
import com.oblezo.sip.stack.transaction.TransactionManager;
import com.oblezo.sip.stack.transport.BeforeSendMessageInterface;
import com.oblezo.sip.stack.transport.ListenPoint;
import com.oblezo.sip.stack.transport.TcpTransport;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.sip.stack.transport.TransportHostPort;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.transport.UdpTransport;
import com.oblezo.sip.stack.util.MVRunnableTimerJob;
import com.oblezo.sip.stack.util.SipTimer;
import com.oblezo.sip.stack.util.SipUtil;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The constructor is private and the one instance is created eagerly in phoneInstance and returned
 * by instance(), so every caller shares the same accounts, sessions, codec lists and settings.
 */
public class Phone implements TransactionServerInterface {
	static final String TAG = "MVPhone";
	public static String userAgent = "ObleZo SIP Phone";
	private static Phone phoneInstance = new Phone();

	private int maxOpenSessions = 2;
	/**
	 * Bit i stays set while a Session with sessionIndex i exists. allocateSession sets the lowest
	 * clear bit and freeSession clears it again, so indexes are reused and each one maps to a
	 * fixed RTP port through getRtpAudioPort.
	 */
	private BitSet sessionsMap = new BitSet(maxOpenSessions);

	/**
	 * The RTP audio port for session index i is rtpFirstPort + i * rtpPortStep. With the defaults,
	 * index 0 uses 40000 and index 1 uses 40004. The OPTIONS answer also advertises rtpFirstPort.
	 */
	int rtpFirstPort = 40000;
	int rtpPortStep = 4;

	private int sipPort = 5060;

	/**
	 * Delay in seconds before an unanswered incoming call is rejected with 480, used when the
	 * account has no no-answer redirect target. With the default of 100 the timer is armed for
	 * 100000 ms.
	 */
	private int userNoAnswerTimeoutSec = 100;

	/**
	 * servers for incoming NOTIFY, keyed by lower-case event name
	 */
	private Map<String, TransactionServerInterface> notifyEventMap = new HashMap<String, TransactionServerInterface>();

	/**
	 * The lookup methods iterate these wrapped lists inside synchronized (accounts), which a
	 * synchronizedList needs for iteration; single add, remove and contains calls lock internally.
	 */
	private List<Account> accounts = Collections
			.synchronizedList(new ArrayList<Account>());
	private List<Session> sessions = Collections
			.synchronizedList(new ArrayList<Session>());

	/**
	 * The offer/answer code picks from these lists. checkCommonCodecs and the OPTIONS answer read
	 * them directly, so adding or clearing entries affects the next incoming call or OPTIONS
	 * request.
	 */
	List<SupportedCodec> supportedAudioCodecs = Collections
			.synchronizedList(new ArrayList<SupportedCodec>());
	List<SupportedCodec> supportedDtmfCodecs = Collections
			.synchronizedList(new ArrayList<SupportedCodec>());
	List<SupportedCodec> supportedVideoCodecs = Collections
			.synchronizedList(new ArrayList<SupportedCodec>());

	/**
	 * Header objects are built once and reused on every outgoing message; addAllow and
	 * addSupported add whichever of them the current flags select.
	 */
	private Allow[] headersAllowStandard;
	private Allow headerAllowInfo;
	private Allow headerAllowUpdate;
	private Allow headerAllowPRACK;

	private Supported headerSupported100Rel;
	private Supported headerSupportedTimer;
	private Supported headerSupportedReplaces;

	private Phone() {
		// If any header constructor throws, the headers after it stay null and the failure is only
		// logged.
		try {
			headersAllowStandard = new Allow[] { new Allow("INVITE"),
					new Allow("ACK"), new Allow("CANCEL"),
					new Allow("OPTIONS"), new Allow("BYE"),
					new Allow("SUBSCRIBE"), new Allow("NOTIFY"),
					new Allow("REFER"), new Allow("MESSAGE") };
			this.headerAllowInfo = new Allow("INFO");
			this.headerAllowUpdate = new Allow("UPDATE");
			this.headerAllowPRACK = new Allow("PRACK");
			this.headerSupported100Rel = new Supported("100rel");
			this.headerSupportedTimer = new Supported("timer");
			this.headerSupportedReplaces = new Supported("replaces");
		} catch (Exception e) {
			Log.e(TAG, "Can't initialize list of allow, supported", e);
		}

	}

	Runnable resetNetworkConnection;

	public void setResetNetworkConnection(Runnable r) {
		this.resetNetworkConnection = r;
	}

	/**
	 * allocateSession compares the new limit with sessions.size(). The replacement BitSet starts
	 * with no index marked, whatever the old map held.
	 */
	public void setMaxOpenSessions(int max) {
		this.maxOpenSessions = max;
		this.sessionsMap = new BitSet(maxOpenSessions);
	}

	public static String getUserAgent() {
		return userAgent;
	}

	public static void setUserAgent(String ua) {
		userAgent = ua;
	}

	/**
	 * Set 'UserAgent' header to every outgoing message that has none
	 */
	public static void setAddUserAgentToAllMessages() {
		// Installs a hook that runs before each message is sent. A message that already has a
		// User-Agent is left alone; otherwise the message is unlocked so the header can be set to
		// the current static userAgent value.
		TransportManager
				.setBeforeSend(new BeforeSendMessageInterface() {

					@Override
					public void beforeSendMessage(SipMessage message,
												  TransportInfo ti, int flags) {
						try {
							if (!message.hasUserAgent()) {
								message.unlock();
								message.setUserAgent(getUserAgent());
							}
						} catch (Throwable t) {
							Log.e(TAG, "cannot set User-Agent", t);
						}
					}
				});

	}

	private boolean addToTagInRinging;

	public void setAddToTagInRinging(boolean set) {
		this.addToTagInRinging = set;
	}

	public boolean isAddToTagInRinging() {
		return addToTagInRinging;
	}

	public static Phone instance() {
		return phoneInstance;
	}

	/**
	 * Keys are stored lower-cased, and incomingTransactionNOTIFY lower-cases the Event body before
	 * its lookup, so a server registered as "Presence" also receives "presence" events.
	 */
	public void setNotifyEventServer(String eventName,
									 TransactionServerInterface server) {
		String s = eventName.toLowerCase();
		notifyEventMap.put(s.toLowerCase(), server);
	}

	public void removeNotifyEventServer(String eventName) {
		notifyEventMap.remove(eventName.toLowerCase());
	}

	public void clearSupportedAudioCodecs() {
		supportedAudioCodecs.clear();
	}

	public void clearSupportedDtmfCodecs() {
		supportedDtmfCodecs.clear();
	}

	public void clearSupportedVideoCodecs() {
		supportedVideoCodecs.clear();
	}

	public void addSupportedAudioCodec(SupportedCodec sc) {
		supportedAudioCodecs.add(sc);
	}

	public void addSupportedDtmfCodec(SupportedCodec sc) {
		supportedDtmfCodecs.add(sc);
	}

	public void addSupportedVideoCodec(SupportedCodec sc) {
		supportedVideoCodecs.add(sc);
	}

	PhoneListener phoneListener;

	public void setPhoneListener(PhoneListener in) {
		this.phoneListener = in;
	}

	private InetAddress localHost;

	public InetAddress getLocalSipHost() {
		return this.localHost;
	}

	public InetAddress getLocalRtpHost() {
		return localHost;
	}

	/**
	 * accountLogin starts a new thread for each account, so this loop returns at once and logins
	 * run in parallel.
	 */
	public void accountsLogin() {
		for (Account acc : accounts) {
			accountLogin(acc);
		}
	}

	public synchronized void clearAccounts() {
		accounts.clear();
	}

	public List<Account> getAccounts() {
		return Collections.unmodifiableList(accounts);
	}

	public List<Session> getSessions() {
		return Collections.unmodifiableList(sessions);
	}

	/**
	 * waitAccountLogin can block until the login finishes, so it runs on a fresh thread. Its
	 * exceptions are logged there and never reach the caller.
	 */
	public void accountLogin(final Account finalAccount) {
		Log.d(TAG, "login: account:" + finalAccount);
		/* Login to proxy if that is possible */
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					waitAccountLogin(finalAccount);
				} catch (Exception e) {
					Log.e(TAG, "startAccountLogin", e);
				}
			}
		};
		Thread thread = new Thread(runnable);
		thread.start();
	}

	public void accountsLogout() {
		for (Account acc : accounts) {
			accountLogout(acc, true);
		}
	}

	public void accountLogout(final Account finalAccount,
									 final boolean finalQuick) {
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					waitAccountLogout(finalAccount, finalQuick);
				} catch (Exception e) {
					Log.e(TAG, "startAccountLogout", e);
				}
			}
		};
		Thread thread = new Thread(runnable);
		thread.start();
	}

	/**
	 * The registration client is detached from the account in every case. Logout is sent only when
	 * the account is in state 1, which is then reset to 0. The quick flag goes unchanged to
	 * RegistrationClient.logout.
	 */
	public void waitAccountLogout(Account account, boolean quick) {
		Log.d(TAG, "enter into waitAccountLogout" + account.toString());
		RegistrationClient reg = account.getRegistrationClient();
		account.setRegistrationClient(null);
		if (account.getState() == 1) {
			account.setState(0);
			if (reg != null) {
				reg.logout(quick);
			}
		}
	}

	/**
	 * Three cases. With a proxy and proxy registration, a registration client logs in and this
	 * thread waits for it. Without a proxy, the state is set to 0. With a proxy but no
	 * registration, the state is set straight to 1, because isUseProxy is true in that branch.
	 */
	void waitAccountLogin(Account account) {
		if (account.isUseProxy() && account.isUseProxyRegistration()) {
			/*
			 * Create new registration client if current one is absent or in
			 * state CLOSED
			 */
			RegistrationClient reg = account.getRegistrationClient();
			// A client that is still open is reused after its pending timer task is cancelled. A
			// missing or closed client is replaced; if construction throws, the error is logged
			// and reg keeps its previous value.
			if (reg != null && !reg.isClosed()) {
				Log.d(TAG, "Use previous registration client");
				/* Interrupt previous waiting */
				reg.cancelTimerTask();
			} else {
				Log.d(TAG,
						"Create new registration client for account=" + account);
				try {
					reg = new RegistrationClient(account);
					account.setRegistrationClient(reg);
				} catch (Throwable t) {
					Log.e(TAG,
							"Can't create registration client for account "
									+ account, t);
				}
			}
			if (reg != null) {
				/* Begin login */
				Log.d(TAG, "begin login for account=" + account);
				reg.login();
				Log.d(TAG, "after login");
				// Blocks this background thread until the login attempt completes.
				reg.waitLoginDone();
				/*
				 * While was in wait... the method closeRegistrationClient() can
				 * be called, so the reference can be lost We shoul not clear
				 * the reference (account.registrationClient) Because registered
				 * dialogs maybe will be established !!!
				 */
				Log.d(TAG, "end of waitLoginDone for account=" + account);
			} else {
				Log.d(TAG, "still no registation client !!!");
			}
		} else if (!account.isUseProxy()) {
			account.setState(0);
		} else {
			account
					.setState(account.isUseProxy() ? 1
							: 0);
		}
	}

	/**
	 * Accounts are compared with equals, so adding an equal account a second time leaves a single
	 * entry.
	 */
	public void addAccount(Account ind) throws SipException {
		if (!accounts.contains(ind)) {
			accounts.add(ind);
		}
	}

	public void removeAccount(Account ind) {
		accounts.remove(ind);
	}

	/**
	 * Always adds the nine standard Allow values. INFO is added when allowInfo is true, and UPDATE
	 * when the Dialog default allows UPDATE; the false flag is passed as-is to the stack's add
	 * methods.
	 */
	public void addAllow(SipMessage msg) throws SipException {
		msg.addHeaders(headersAllowStandard, false);
		if (this.allowInfo) {
			msg.addHeader(headerAllowInfo, false);
		}
		if (this.getAllowUpdate()) {
			msg.addHeader(headerAllowUpdate, false);
		}
	}

	private boolean allowInfo;

	private boolean supportedReplaces;

	public boolean getAllowUpdate() {
		return Dialog.getDefaultAllowUpdate();
	}

	/**
	 * Announcing 100rel also adds Allow: PRACK, because reliable provisional responses are
	 * acknowledged with PRACK. Timer and replaces are added only when their flags are on.
	 */
	public void addSupported(SipMessage msg) throws SipException {
		if (getSupportedSessionTimer()) {
			msg.addHeader(headerSupportedTimer, false);
		}
		if (getSupported100Rel()) {
			msg.addHeader(headerSupported100Rel, false);
			msg.addHeader(headerAllowPRACK, false);
		}
		if (this.supportedReplaces) {
			msg.addHeader(headerSupportedReplaces, false);
		}
	}

	public boolean getSupportedSessionTimer() {
		return Dialog.getDefaultSupportedSessionTimer();
	}

	public boolean getSupported100Rel() {
		return Dialog.getDefaultSupported100Rel();
	}

	public boolean getClientUseRefresherParameterUAC() {
		return Dialog.getDefaultClientUseRefresherUAC();
	}

	public boolean getForceUseMinSE() {
		return Dialog.getDefaultClientUseMinSE();
	}

	/**
	 * Returns true whenever a nonzero preferred Session-Expires is stored; setModeSessionTimer
	 * stores 0 when forceUseSE is false.
	 */
	public boolean getForceUseSE() {
		return Dialog.getDefaultPreferredSessionExpires() != 0;
	}

	public int getMinSE() {
		return Dialog.getDefaultSupportedMinSE();
	}

	private boolean useRedirect;

	public boolean getModeRedirectByResponse() {
		return this.useRedirect;
	}

	public int getSE() {
		return Dialog.getDefaultPreferredSessionExpires();
	}

	public boolean getServerPreferRefresherParameterUAS() {
		return Dialog.getDefaultServerPreferRefresherUAS();
	}

	public boolean getZeroHostHold() {
		return OfferAnswerUtil.getZeroHostHold();
	}

	public boolean getZeroPortHold() {
		return OfferAnswerUtil.getZeroPortHold();
	}

	/**
	 * Both account-wide operations hold this object's monitor, not the accounts list's own lock,
	 * while they visit every account.
	 */
	public synchronized void resetAccountsProxyTI() {
		for (Account acc : accounts) {
			acc.resetProxyTI();
		}
	}

	public synchronized void closeAccountsRegistrationClients() {
		for (Account acc : accounts) {
			acc.closeRegistrationClient();
		}
	}

	/**
	 * Dispatches on the initial request's method. Methods other than the three handled are ignored
	 * here, and a SipException from a handler is only logged.
	 */
	@Override
	public void incomingTransaction(ServerTransaction st) {
		String method = st.getInitialRequest().getMethod();
		try {
			if ("INVITE".equals(method)) {
				incomingTransactionINVITE((ServerInviteTransaction) st);
			} else if ("OPTIONS".equals(method)) {
				incomingTransactionOPTIONS(st);
			} else if ("NOTIFY".equals(method)) {
				incomingTransactionNOTIFY(st);
			}
		} catch (SipException e) {
			Log.e(TAG, "incomingTransaction()", e);
		}
	}

	public void incomingTransactionINVITE(ServerInviteTransaction sit)
			throws SipException {
		SipRequest inv = sit.getInitialRequest();
		Log.d(TAG, "incoming transaction INVITE:\n" + inv);
		// First check: with session timers on, a Session-Expires below the configured minimum is
		// refused with 422 carrying that minimum in Min-SE. For example, Session-Expires 60
		// against a minimum of 90 gets 422 with Min-SE 90.
		if (getSupportedSessionTimer() && inv.hasSessionExpires()
				&& inv.getSessionExpires().getSessionExpires() < Dialog
				.getDefaultSupportedMinSE()) {
			SipResponse response422 = SipUtil.createResponse(inv, 422,
					"Session Interval Too Small", null);
			response422.setMinSE(new MinSE(Dialog.getDefaultSupportedMinSE()));
			// Every rejection path installs sitErrorCallbacks before sending, so the transaction
			// has callbacks even though no dialog is created for it.
			sit.setCallbacks(sitErrorCallbacks);
			sit.sendResponse(response422);
			return;
		}
		/*
		 * find the account
		 */
		Account account = getAccount(sit);
		// None of the three lookups in getAccount matched the Request-URI user, so the call is
		// refused with 404.
		if (account == null) {
			SipResponse response404 = SipUtil.createResponse(inv, 404,
					"User Not Found", null);
			sit.setCallbacks(sitErrorCallbacks);
			sit.sendResponse(response404);
			return;
		}
		/*
		 * initial INVITE to-tag check
		 */
		if (inv.getTo().hasTag()) {
			// An initial INVITE that already carries a To tag names a dialog this phone does not
			// have, so it is answered with 481 and a warning.
			SipResponse response481 = SipUtil.createResponse(inv, 481,
					"Call/Transaction Does Not Exist", null);
			sit.setCallbacks(sitErrorCallbacks);
			response481.setWarning(new Warning(399, "MVPhone",
					"initial INVITE with to-tag"));
			sit.sendResponse(response481);
			return;
		}
		try {
			// An INVITE without a body is reported as SDP_CHECK_INVITE_WITHOUT_SDP and continues.
			// Only the "no common codec" and "call itself" results are refused with 488, and a
			// body that cannot be parsed throws SDPException, which becomes 406.
			int chkCodecs = checkCommonCodecs(inv, account);
			if (chkCodecs == SDP_CHECK_NO_COMMON_CODEC) {
				SipResponse response488 = SipUtil.createResponse(inv, 488,
						"Not Acceptable Here", null);
				response488.setWarning(new Warning(399, "MVPhone",
						"No common media formats"));
				sit.setCallbacks(sitErrorCallbacks);
				sit.sendResponse(response488);
				return;
			}
			if (chkCodecs == SDP_CHECK_CALL_ITSELF) {
				SipResponse response488 = SipUtil.createResponse(inv, 488,
						"Not Acceptable Here", null);
				response488.setWarning(new Warning(399, "MVPhone",
						"You cannot call yourself"));
				sit.setCallbacks(sitErrorCallbacks);
				sit.sendResponse(response488);
				return;
			}
		} catch (SDPException e) {
			SipResponse response406 = SipUtil.createResponse(inv, 406,
					"Not acceptable", null);
			response406.setWarning(new Warning(399, "MVPhone",
					"SDP parsing error"));
			sit.setCallbacks(sitErrorCallbacks);
			sit.sendResponse(response406);
			return;
		}
		/*
		 * reject the call while the account is not registered at the proxy,
		 * unless calls are accepted in that state
		 */
		if (account.isUseProxy()
				&& (account.getState() == 0)
				&& !account.isAcceptCallIfNotRegistered()) {
			// Refuses only proxy accounts that are in state 0 and only when accepting calls in
			// that state is switched off; accounts without a proxy skip this check.
			SipResponse response410 = SipUtil.createResponse(inv, 410,
					"Gone", null);
			response410.setWarning(new Warning(399, "MVPhone",
					"waiting proxy registration"));
			sit.setCallbacks(sitErrorCallbacks);
			sit.sendResponse(response410);
			return;
		}
		/*
		 * check unconditional call redirection
		 */
		if (account.getCallRedirectionUnconditional() != null) {
			/*
			 * send redirection response for this account
			 */
			SipResponse response302 = SipUtil.createResponse(inv, 302,
					"Moved Temporarily", null);
			// The redirect target is resolved against the account into a Contact address. A
			// Diversion header carrying the original Request-URI and the reason "unconditional" is
			// appended.
			String cru = account.getCallRedirectionUnconditional();
			NameAddress contactNA = MiniphoneUtils.getCallAddressNA(cru,
					account);
			Contact contact = new Contact(contactNA);
			response302.setContact(contact);
			Diversion diversion = new Diversion(inv.getRequestURL(),
					"unconditional");
			response302.addHeader(diversion, true);
			sit.setCallbacks(sitErrorCallbacks);
			sit.sendResponse(response302);
			return;
		}
		/*
		 * check loop detected
		 */
		if (isLoopDetected(sit)) {
			// Loop detection runs after the redirection check, so an account with unconditional
			// redirection answers 302 even to a looping INVITE.
			SipResponse response482 = SipUtil.createResponse(inv, 482,
					"Loop detected", null);
			response482.setWarning(new Warning(399, "MVPhone",
					"proxy call phone multiply times for the same call"));
			sit.setCallbacks(sitErrorCallbacks);
			sit.sendResponse(response482);
			return;
		}
		/*
		 * If the phoneListener is not set, don't accept new calls
		 */
		if (phoneListener == null) {
			// Without a listener there is nobody to present or answer the call, so it is refused
			// with 500 instead of allocating a session.
			Log.e(TAG,
					"Can't accept incoming call because not set IncomingSessionListener");
			SipResponse response500 = SipUtil.createResponse(inv, 500,
					"Server Internal Error", null);
			response500.setWarning(new Warning(399, "ObleZo Sip PUA 1.0",
					"Not set IncomingSessionListener"));
			sit.setCallbacks(sitErrorCallbacks);
			sit.sendResponse(response500);
			return;
		}
		// allocateSession returns null once the session limit is reached. The current sessions are
		// logged and the caller gets 486 Busy Here.
		Session session = allocateSession(account);
		if (session == null) {
			Log.d(TAG, "not free SIP session, existed sessions:");
			List<Session> list = getSessions();
			for (int i = 0; i < list.size(); i++) {
				Log.d(TAG, "session#" + i + " " + list.get(i));
			}
			SipResponse response486 = SipUtil.createResponse(inv, 486,
					"Busy Here", null);
			sit.setCallbacks(sitErrorCallbacks);
			sit.sendResponse(response486);
			return;
		}
		Log.d(TAG, "allocated SIP session, count= " + getSessions().size());
		session.setAudioSendReceiveMode(true, true);
		/*
		 * create dialog as UAS
		 */
		Dialog dialog = Dialog.createServerDialog(sit, session, null);
		// The session receives the dialog's PRACK, authentication and open-dialog callbacks and
		// keeps the dialog so it can answer, redirect or reject later.
		dialog.setServerDialogPRACKCallbacks(session);
		dialog.setClientAuthenticationCallbacks(session);
		dialog.setOpenDialogCallbacks(session);
		session.setDialog(dialog);
		/*
		 * schedule timer task to rejection or call redirection in case user is
		 * not answer
		 */
		final NoAnswerTimerTask noAnswerTimerTask = new NoAnswerTimerTask(
				session);
		// Uses the account's no-answer redirect timeout when a redirect target exists, and the
		// phone-wide no-answer timeout otherwise. Seconds become milliseconds for SipTimer, so 20
		// becomes 20000.
		int delaySec;
		if (account.getCallRedirectionOnNoAnswer() != null) {
			delaySec = account.getCallRedirectionOnNoAnswerTimeout();
			Log.d(TAG, "schedule timer task, delay is " + delaySec
					+ " sec. to call redirect on no answer");
		} else {
			delaySec = getUserNoAnswerTimeout();
			Log.d(TAG,
					"schedule timer task, delay is "
							+ delaySec
							+ " sec. to send response 'temporary unavailable' if user no answer");
		}
		SipTimer.insert(
				new MVRunnableTimerJob(noAnswerTimerTask, true, true), delaySec * 1000);
		// The listener is told only after the timer is armed, so the call is redirected or
		// rejected even if the application never answers.
		phoneListener.incomingSession(session);
	}

	public Account getAccount(ServerTransaction st) {
		SipRequest request = st.getInitialRequest();
		TransportInfo ti = st.getInitialRequestTI();
		SipURL url = request.getRequestURL();
		String user = url.getUserName();
		String domain = url.getHost();
		String tiRemoteHost = ti.getCurrentRemoteAddress().getAddress()
				.getHostAddress();
		Account acc = getAccountByUserAndDomain(user, domain);
		if (acc == null) {
			acc = getAccountByUserAndProxyIP(user, tiRemoteHost);
		}
		if (acc == null) {
			acc = getAccountByUser(user);
		}
		return acc;
	}

	/**
	 * Cuts at the first ':' and then at the first ';'. For example, "pbx.local:5070;transport=tcp"
	 * becomes "pbx.local", and "pbx.local;x" also becomes "pbx.local".
	 */
	private static String normalizeDomain(String d) {
		String res = d;
		int ix = res.indexOf(':');
		if (ix != -1) {
			res = res.substring(0, ix);
		}
		ix = res.indexOf(';');
		if (ix != -1) {
			res = res.substring(0, ix);
		}
		return res;
	}

	/**
	 * Both user and normalized domain are compared ignoring case, and accounts without a domain
	 * are skipped. A null user or domain returns null without searching.
	 */
	public Account getAccountByUserAndDomain(String searchUser,
											 String searchDomain) {
		if (searchUser == null) {
			return null;
		}
		if (searchDomain == null) {
			return null;
		}
		searchDomain = normalizeDomain(searchDomain);
		synchronized (accounts) {
			for (Account acc : accounts) {
				String accUser = acc.getUserName();
				String accDomain = acc.getDomain();
				if (accDomain == null) {
					continue;
				}
				accDomain = normalizeDomain(accDomain);
				if (searchUser.equalsIgnoreCase(accUser)
						&& searchDomain.equalsIgnoreCase(accDomain)) {
					return acc;
				}
			}
		}
		return null;
	}

	/**
	 * Compares the source IP with every remote address in each account's transport info. A
	 * Throwable raised for any account ends the whole search with null instead of moving on to
	 * later accounts.
	 */
	public Account getAccountByUserAndProxyIP(String searchUser,
											  String searchHost) {
		if (searchUser == null) {
			return null;
		}
		if (searchHost == null) {
			return null;
		}
		synchronized (accounts) {
			for (Account acc : accounts) {
				String accUser = acc.getUserName();
				try {
					TransportHostPort[] addresses = acc.getTI()
							.getRemoteAddresses();
					for (TransportHostPort thp : addresses) {
						String accHost = thp.getAddress().getHostAddress();
						if (searchUser.equalsIgnoreCase(accUser)
								&& searchHost.equalsIgnoreCase(accHost)) {
							return acc;
						}
					}
				} catch (Throwable t) {
					Log.e(TAG, "cannot get proxy ti", t);
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first account whose user name matches ignoring case, so when several accounts
	 * share a user name, list order decides.
	 */
	public Account getAccountByUser(String searchUser) {
		if (searchUser == null) {
			return null;
		}
		synchronized (accounts) {
			for (Account acc : accounts) {
				String accUser = acc.getUserName();
				if (searchUser.equalsIgnoreCase(accUser)) {
					return acc;
				}
			}
		}
		return null;
	}

	/**
	 * Result codes of checkCommonCodecs. Only SDP_CHECK_NO_COMMON_CODEC and SDP_CHECK_CALL_ITSELF
	 * lead to rejection; a missing body and a successful match both let the INVITE continue.
	 */
	static final int SDP_CHECK_INVITE_WITHOUT_SDP = 1;

	static final int SDP_CHECK_NO_COMMON_CODEC = 2;
	static final int SDP_CHECK_CALL_ITSELF = 3;
	static final int SDP_CHECK_EXIST_COMMON_CODEC = 4;

	/**
	 * Builds a trial answer from the offer only to learn whether any codec matches and which hosts
	 * the chosen codecs use. The answer and the using lists are dropped once the result is known.
	 */
	private int checkCommonCodecs(SipRequest inv, Account acc)
			throws SDPException {
		int result;
		byte[] bdy = inv.getBodyAsBytes();
		if (bdy == null) {
			result = SDP_CHECK_INVITE_WITHOUT_SDP;
		} else {
			SDP offer = new SDP();
			offer.read(bdy);
			List<UsingCodec> usingAudioCodecs = new ArrayList<UsingCodec>();
			List<UsingCodec> usingDtmfCodecs = new ArrayList<UsingCodec>();
			List<UsingCodec> usingVideoCodecs = new ArrayList<UsingCodec>();
			String rtpLocalHost = getLocalRtpHost().getHostAddress();
			SDP answer = OfferAnswerUtil.buildAnswerSdp(offer, rtpLocalHost,
					supportedAudioCodecs, supportedDtmfCodecs, 10000, null,
					supportedVideoCodecs, 10002, null, usingAudioCodecs,
					usingDtmfCodecs, usingVideoCodecs, 12345L, 54321L);
			// buildAnswerSdp yields null when no offered format matches the supported lists.
			if (answer == null) {
				result = SDP_CHECK_NO_COMMON_CODEC;
			} else {
				result = SDP_CHECK_EXIST_COMMON_CODEC;
				// An audio or video codec whose remote host equals its local host means the offer
				// points media at this phone's own address. DTMF codecs are not checked.
				for (int i = 0, len = usingAudioCodecs.size(); i < len; i++) {
					UsingCodec c = usingAudioCodecs.get(i);
					if (c.getRemoteHost().equals(c.getLocalHost())) {
						Log.d(TAG,
								"detected: call itself - according using audio codec:"
										+ c);
						return SDP_CHECK_CALL_ITSELF;
					}
				}
				for (int i = 0, len = usingVideoCodecs.size(); i < len; i++) {
					UsingCodec c = usingVideoCodecs.get(i);
					if (c.getRemoteHost().equals(c.getLocalHost())) {
						Log.d(TAG,
								"detected: call itself - according using video codec:"
										+ c);
						return SDP_CHECK_CALL_ITSELF;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Pending server INVITE transactions are checked first, then server-side dialogs; a match in
	 * either table counts as a loop.
	 */
	boolean isLoopDetected(ServerInviteTransaction sit) throws SipException {
		if (isTransactionLoopDetected(sit)) {
			return true;
		}
		if (isDialogLoopDetected(sit)) {
			return true;
		}
		return false;
	}

	/**
	 * Checks, where the list of server invite transaction is exists SIT
	 * referring to the same call. The funcion is comparing serverInvite
	 * parameter to every SIT in the list.
	 * 
	 * @param incomingSit
	 *            incoming server invite transaction
	 * @return true if the same SIT exists in the table
	 * @throws SipException
	 */
	private boolean isTransactionLoopDetected(ServerInviteTransaction incomingSit)
			throws SipException {
		SipRequest inv1 = incomingSit.getInitialRequest();
		// The stack's shared transaction table is scanned while holding its monitor for the whole
		// pass. Non-INVITE transactions and the incoming transaction itself are skipped.
		synchronized (TransactionManager.serverTransactionsTable) {
			Iterator<Transaction> i = TransactionManager.serverTransactionsTable
					.values().iterator();
			while (i.hasNext()) {
				Transaction trn = i.next();
				if (!(trn instanceof ServerInviteTransaction)) {
					continue;
				}
				ServerInviteTransaction sit = (ServerInviteTransaction) trn;
				if (sit == incomingSit) {
					/*
					 * skip self
					 */
					continue;
				}
				SipRequest inv2 = sit.getInitialRequest();
				if (isTheSameCall(inv1, inv2)) {
					Log.d(TAG, "transaction-table check - loop detected\n"
							+ "incoming invite:" + inv1.toString()
							+ "existed transaction:" + inv2.toString());
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * The method compares the INVITE requests: checks, where they belong to one
	 * call (requests belong to the same call, when the From tag, Call-id and
	 * CSeq number are equal).
	 * 
	 * @param r1
	 *            incoming initial INVITE
	 * @param r2
	 *            existed initial INVITE
	 * @return true requests belong to the same call
	 * @throws SipException
	 */
	private boolean isTheSameCall(SipRequest r1, SipRequest r2)
			throws SipException {
		// From tags are compared with strEquals, so two requests that both lack a From tag count
		// as equal on that field. Call-ID and CSeq number are compared only after the tags match.
		boolean res;
		String fTag1 = r1.getFrom().getTag();
		String fTag2 = r2.getFrom().getTag();
		if (!strEquals(fTag1, fTag2)) {
			res = false;
		} else {
			String ci1 = r1.getCallId();
			String ci2 = r2.getCallId();
			if (!ci1.equals(ci2)) {
				res = false;
			} else {
				long cs1 = r1.getCSeq().getSequenceNumber();
				long cs2 = r2.getCSeq().getSequenceNumber();
				if (cs1 != cs2) {
					res = false;
				} else {
					res = true;
				}
			}
		}
		return res;
	}

	/**
	 * Null-aware equality: two nulls are equal, and one null against a non-null is unequal.
	 */
	private boolean strEquals(String s1, String s2) {
		if (s1 != null) {
			return s1.equals(s2);
		} else {
			return s2 == null;
		}
	}

	/**
	 * Checks, where the list of dialogs is exists the dialog corresponding to
	 * the same call, as the incoming call. The dialog corresponds to that call,
	 * when the initial transaction is server transaction and initial INVITE for
	 * that transaction have the same From tag, Call-ID and CSeq number, as the
	 * incoming SIT's request.
	 * 
	 * @param incomingSit
	 *            incoming server transaction
	 * @return true, if existed dialog refers to the same call
	 * @throws SipException
	 */
	private boolean isDialogLoopDetected(ServerInviteTransaction incomingSit)
			throws SipException {
		SipRequest inv1 = incomingSit.getInitialRequest();
		synchronized (DialogManager.dialogsTable) {
			Iterator<AbstractDialog> i = DialogManager.dialogsTable.values()
					.iterator();
			while (i.hasNext()) {
				AbstractDialog adlg = i.next();
				if (!(adlg instanceof Dialog)) {
					continue;
				}
				Dialog dlg = (Dialog) adlg;
				// Client-opened dialogs are skipped, so the cast of the initial transaction to
				// ServerInviteTransaction applies only to dialogs opened as server.
				if (dlg.isOpenAsClient()) {
					continue;
				}
				ServerInviteTransaction sit = (ServerInviteTransaction) dlg
						.getInitialTransaction();
				if (sit == incomingSit) {
					/*
					 * skip self
					 */
					continue;
				}
				SipRequest inv2 = sit.getInitialRequest();
				if (isTheSameCall(inv1, inv2)) {
					Log.d(TAG, "dialog-table check - loop detected\n"
							+ "incoming invite:" + inv1.toString()
							+ "existed dialog:" + inv2.toString());
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * 
	 * @param account
	 *            The account, the Session reference to.
	 * @return new session allocated and acquired for the caller or null, if the
	 *         resource limit has been reached.
	 */
	public synchronized Session allocateSession(Account account) {
		// The limit is checked against the list size, and then the lowest free bit becomes the
		// index. With a maximum of 2 and bit 0 already set, index 1 is taken.
		if (sessions.size() >= maxOpenSessions) {
			Log.d(TAG, "Too many sessions");
			return null;
		}
		int sessionIndex = -1;
		for (int i = 0; i < maxOpenSessions; i++) {
			if (!sessionsMap.get(i)) {
				sessionsMap.set(i);
				sessionIndex = i;
				break;
			}
		}
		// Reached only if the bitmap and the sessions list disagree, so an exception is thrown
		// instead of returning null as for the limit case.
		if (sessionIndex == -1) {
			throw new IllegalStateException("developing error, can't get sessionIndex");
		}
		Session s = new Session(sessionIndex, account);
		sessions.add(s);
		return s;
	}

	/**
	 * Removes the session and frees its index under the same lock as allocateSession, so a freed
	 * index can be handed out again by the next allocation.
	 */
	public synchronized void freeSession(Session session) {
		sessions.remove(session);
		sessionsMap.clear(session.sessionIndex);
	}

	/**
	 * Empties the list and clears every bit, so the next allocation starts again at index 0.
	 */
	public synchronized void clearAllSessions() {
		sessions.clear();
		sessionsMap.clear();
	}

	/**
	 * One shared callbacks object, installed on every transaction this class answers itself
	 * without creating a dialog.
	 */
	static final ServerInviteTransactionCallbacks sitErrorCallbacks = new SITErrorCallbacks();

	public int getUserNoAnswerTimeout() {
		return userNoAnswerTimeoutSec;
	}

	/**
	 * Runs once from SipTimer. It acts only while the call is still OPENING or EARLY, so a call
	 * that was answered or has ended is left untouched.
	 */
	static class NoAnswerTimerTask implements Runnable {
		static final String TAG = "NoAnswerTask";
		final Session session;
		
		NoAnswerTimerTask(Session session) {
			this.session = session;
		}
		
		public void run() {
			Log.d(TAG, "No answer timeout - task, session id is " + session);
			DialogState state = session.getState();
			if (state == DialogState.OPENING || state == DialogState.EARLY) {
				Account acc = session.getAccount();
				// With a no-answer redirect target the session is redirected with reason
				// "no-answer"; without one it is rejected with 480. A SipException in either path
				// is only logged.
				if (acc.getCallRedirectionOnNoAnswer() != null) {
					String uri = acc.getCallRedirectionOnNoAnswer();
					Log.d(TAG, "No answer timeout, redirect to " + uri);
					try {
						session.redirect(uri, "no-answer");
					} catch (SipException e) {
						Log.d(TAG, "Can't redirect on answer timeout", e);
					}
				} else {
					try {
						session.reject(480);
					} catch (SipException e) {
						Log.e(TAG, "Can't reject on answer timeout", e);
					}
				}
			}
		}
	};
	
	/**
	 * For a known account, answers 200 with the request's Record-Route, Allow, Supported and an
	 * SDP offer of the audio and DTMF codecs at rtpFirstPort and without video. An unknown account
	 * gets 404; any exception is only logged, so no response may be sent.
	 */
	public void incomingTransactionOPTIONS(ServerTransaction st) {
		try {
			SipRequest options = st.getInitialRequest();
			st.setCallbacks(sitErrorCallbacks);
			Account account = getAccount(st);
			if (account == null) {
				SipResponse response404 = SipUtil.createResponse(options, 404, "User Not Found", null);
				st.sendResponse(response404);
				return;
			}
			SipResponse ok = SipUtil.createResponse(options, 200, "OK", null);
			ok.setRecordRoutes(options.getRecordRoutes());
			addAllow(ok);
			addSupported(ok);
			SDP _sdp = OfferAnswerUtil.buildOfferSdp(getLocalRtpHost().getHostAddress(), 
					supportedAudioCodecs, supportedDtmfCodecs, rtpFirstPort, null, null, 0, null, 12345L, 54321L);
			byte[] bdy = _sdp.write();
			ok.setBody(bdy, "application/sdp");
			st.sendResponse(ok);
		} catch (Exception e) {
			Log.e(TAG, "Can't build OPTIONS response\n", e);
		}
	}

	/**
	 * Port layout per session index, for example index 2 gives 40000 + 2 * 4 = 40008 with the
	 * defaults.
	 */
	public int getRtpAudioPort(int sessionIndex) {
		return rtpFirstPort + sessionIndex * rtpPortStep;
	}

	/**
	 * The Event body selects a registered handler by lower-cased name. With no handler or no Event
	 * header, 489 is sent with Allow-Events listing the registered names joined by commas, such as
	 * "dialog,presence", in HashMap iteration order; eventName stays empty for the log.
	 */
	public void incomingTransactionNOTIFY(ServerTransaction st) {
		String eventName = "";
		TransactionServerInterface serverInterface = null;
		try {
			SipRequest request = st.getInitialRequest();
			Event event = request.getEvent(true);
			if (event != null) {
				eventName = event.getBody();
				serverInterface = notifyEventMap.get(eventName.toLowerCase());
			}
			st.setCallbacks(sitErrorCallbacks);
			if (serverInterface != null) {
				serverInterface.incomingTransaction(st);
			} else {
				StringBuilder allowEvents = new StringBuilder();
				boolean isFirst = true;
				Set<String> keys = notifyEventMap.keySet();
				for (String e : keys) {
					if (isFirst == false) {
						allowEvents.append(',');
					}
					allowEvents.append(e);
					isFirst = false;
				}
				SipResponse response489 = SipUtil.createResponse(request, 489, "Bad event", null);
				SipHeader h = new SipHeader("Allow-Events", allowEvents.toString());
				response489.setHeader(h);
				st.sendResponse(response489);
				Log.w(TAG, "incoming NOTIFY has unknown event: " + eventName);
			}
		} catch (Throwable t) {
			Log.e(TAG, "incoming NOTIFY check error", t);
		}
	}

	/**
	 * Sets the local address and port to listen on for UDP and TCP.
	 * 
	 * @throws SipException
	 */
	public void setListenPoint(InetAddress host, int port) throws SipException {
		try {
			ListenPoint[] lps = UdpTransport.getListenPoints();
			for (ListenPoint lp : lps) {
				TransportManager.removeListenPoint(lp.getTransport(), lp
						.getAddress(), lp.getPort());
			}
			lps = TcpTransport.getListenPoints();
			for (ListenPoint lp : lps) {
				TransportManager.removeListenPoint(lp.getTransport(), lp
						.getAddress(), lp.getPort());
			}
		} catch (SipException e) {
			Log.e(TAG, "cannot remove listen point", e);
		}
		localHost = null;
		if (host != null) {
			TransportManager.addListenPoint(Transport.UDP, host, port);
			TransportManager.addListenPoint(Transport.TCP, host, port);
			localHost = host;
			this.sipPort = port;
		}
	}

	/**
	 * Removes every UDP and TCP listen point, then lets TransportManager bind a new one on the
	 * host. The port it returns becomes sipPort, which getSipLocalAddress reports.
	 */
	public void setListenPoint(InetAddress host)  throws SipException {
		/*
		 * remove existed listen points
		 */
		UdpTransport.removeAllListenPoints();
		TcpTransport.removeAllListenPoints();
		localHost = null;
		if (host != null) {
			sipPort = TransportManager.addListenPointUdpTcpTls(host,
					false, 5060, 5070, 0);
			localHost = host;
			Log.d(TAG, "added listen point:" + localHost + ":" + sipPort);
		}
	}

	private boolean isInitialized;

	/**
	 * Later calls do nothing once isInitialized is set. Registering this object for INVITE,
	 * OPTIONS and NOTIFY is what routes those requests into incomingTransaction, and the stack is
	 * also told to always include Content-Length.
	 */
	public void init() throws SipException {
		if (!isInitialized) {
			SipUserAgent.initialize();
			SipUserAgent.addTransactionServer("INVITE", this);
			SipUserAgent.addTransactionServer("OPTIONS", this);
			SipUserAgent.addTransactionServer("NOTIFY", this);
			Transaction.setUseAlwaisContentLength(true);
			isInitialized = true;
		}
	}

	/**
	 * Same as the three-argument form with no display name in the To header.
	 */
	public Session makeCall(Account account, String phoneNumber) throws SipException {
		return this.makeCall(account, phoneNumber, null);
	}
	/**
	 * Throws SipException before doing anything when there is no listener, no listen point, or a
	 * proxy account in state 0 without permission to call unregistered. The INVITE and its
	 * transport are prepared before a session is allocated.
	 */
	public Session makeCall(Account account, String phoneNumber, String displayName) throws SipException {
		if (phoneListener == null) {
			throw new SipException("phone listener must be set");
		}
		if (localHost == null) {
			throw new SipException("listen point must be set");
		}
		if (account.isUseProxy() && account.getState() == 0
				&& !account.isMakeCallIfNotRegistered()) {
			throw new SipException("please set flag 'makeCallIfNotRegistered' to make call in the state");
		}
		SipRequest invite = buildInvite(account, phoneNumber, displayName);
		account.addAdditionalHeaders(invite);
		SipURL toURL = invite.getRequestURL();
		TransportInfo ti = MiniphoneUtils.getTransportInfo(account, toURL);
		Session session = allocateSession(account);
		if (session == null) {
			throw new SipException("No free session for make call");
		}
		session.setAudioSendReceiveMode(true, true);
		/*
		 * create offer SDP
		 */
		byte[] offerSDP = null;
		// A failure to build the offer is only logged; the call continues and setBody receives
		// null.
		try {
			offerSDP = session.sdp_buildOffer();
		} catch (SDPException e) {
			Log.e(TAG, "makeCall: can't build offer sdp", e);
		}
		invite.setBody(offerSDP, "application/sdp");
		/*
		 * create the client dialog for the outgoing INVITE
		 */
		Dialog dialog = Dialog.createClientDialog(invite, ti, null, session, false);
		session.setDialog(dialog);
		dialog.setClientAuthenticationCallbacks(session);
		dialog.setClientDialogCallbacks(session);
		dialog.setOpenDialogCallbacks(session);
		dialog.startClientDialog();
		return session;
	}


	/**
	 * The From header is sip:user@domain with the account's display name, where a blank display
	 * name is dropped. Each call gets a new From tag, Call-ID and CSeq, and the To header and
	 * Request-URI come from resolving phoneNumber against the account.
	 */
	SipRequest buildInvite(Account account, String phoneNumber, String display) throws SipException {
		if (account == null) {
			throw new SipException("makeCall: account must be set");
		}
		NameAddress toNameAddress = MiniphoneUtils.getCallAddressNA(phoneNumber, account);
		// The NameAddress is unlocked before the display name is changed.
		toNameAddress.unlock();
		if (display != null) {
			toNameAddress.setDisplayName(display);
		}
		SipRequest invite = new SipRequest();
		SipURL requestURL = toNameAddress.getAddress();
		To to = new To(toNameAddress);
		String hostPort = account.getDomain();
		String displayName = account.getDisplayName();
		if (displayName != null && displayName.trim().length() == 0) {
			displayName = null;
		}
		SipURL fromURL = new SipURL();
		fromURL.setProtocol("sip");
		fromURL.setHost(hostPort);
		fromURL.setUserName(account.getUserName());
		NameAddress fromNameAddress = new NameAddress(displayName, fromURL);
		From from = new From(fromNameAddress);
		from.setTag(MiniphoneUtils.generateTag());
		invite.setMethod("INVITE");
		invite.setRequestURL(requestURL);
		invite.setFrom(from);
		invite.setTo(to);
		invite.setCallId(MiniphoneUtils.generateCallId());
		invite.setCSeq(new CSeq(MiniphoneUtils.generateCSeq(), "INVITE"));
		invite.setUserAgent(getUserAgent());
		addAllow(invite);
		addSupported(invite);
		return invite;
	}

	/**
	 * Combines the values stored by setListenPoint; before one is set, localHost is null.
	 */
	public InetSocketAddress getSipLocalAddress() throws SipException {
		return new InetSocketAddress(localHost, sipPort);
	}

	public void setAllowUpdate(boolean set) {
		Dialog.setDefaultAllowUpdate(set);
	}

	public void setModeRedirectByResponse(boolean use) {
		this.useRedirect = use;
	}

	/**
	 * A disabled forceUseSE stores 0 as the preferred Session-Expires, and getForceUseSE reads
	 * that back. For example, (true, true, 1800, …) makes getSE return 1800 and getForceUseSE
	 * return true.
	 */
	public void setModeSessionTimer(boolean supportedSessionTimer,
									boolean forceUseSE, int se, boolean forceUseMinSE, int minSE,
									boolean clientUseRefresherUAC, boolean serverPreferRefresherUAS) {
		Dialog.setDefaultSupportedSessionTimer(supportedSessionTimer);
		Dialog.setDefaultPreferredSessionExpires(forceUseSE ? se : 0);
		Dialog.setDefaultClientUseMinSE(forceUseMinSE);
		Dialog.setDefaultSupportedMinSE(minSE);
		Dialog.setDefaultClientUseRefresherUAC(clientUseRefresherUAC);
		Dialog.setDefaultServerPreferRefresherUAS(serverPreferRefresherUAS);
	}

	public void setSupported100Rel(boolean set) {
		Dialog.setDefaultSupported100Rel(set);
	}

	public void setUserNoAnswerTimeout(int sec) {
		this.userNoAnswerTimeoutSec = sec;
	}

	public void setZeroHostHold(boolean use) {
		OfferAnswerUtil.setZeroHostHold(use);
	}

	public void setZeroPortHold(boolean use) {
		OfferAnswerUtil.setZeroPortHold(use);
	}

	/**
	 * Returns 0 once the login or logout thread has started, not when it finishes. It returns -1
	 * if login is asked for while a registration is in progress, and -2 if no listen point is set;
	 * logout is not blocked by a registration in progress.
	 */
	public int login(Account account, boolean on) {
		Log.d(TAG, "Phone " + (on ? "login" : "logout"));
		int result = 0;
		if (on && account.isRegistrationInProgress()) {
			Log.e(TAG, "Phone, registration in progress, account=" + account);
			result = -1;
		} else if (localHost == null) {
			Log.e(TAG, "Phone - listen point is not set");
			result = -2;
		} else {
			if (on) {
				accountLogin(account);
			} else {
				accountLogout(account, true);
			}
		}
		return result;
	}

	public void startUdpKeepAlive(Account account, int intervalSeconds) {
		account.startUdpKeepAlive(intervalSeconds);
	}

	public void stopUdpKeepAlive(Account account) {
		account.stopUdpKeepAlive();
	}

	/**
	 * True once at least one audio codec has been added since the last clear.
	 */
	public boolean hasSupportedAudioCodecs() {
		return supportedAudioCodecs.size() > 0;
	}

}
