/*
 * Wraps Hessian remote calls to a distribution server behind one eagerly created instance. init
 * must run first: it builds two HTTP proxies from a base URL and fills one
 * MobileDeviceRequestParams object with device data, which every later distribution call sends.
 * getToken learns which device value keys the client token. Each later call then sends, and on
 * AUTHORIZATION_REQUIRED it computes a client token from the returned authorization token and
 * retries once. It then maps any remaining failure reason to a WsException and finally recomputes
 * the client token into params for the next call. Exceptions raised inside each call's try block
 * are logged, their message is kept for getLastErrorFromCMS, and null is returned.
 */
package com.oblezo.ws;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.caucho.hessian.client.HessianConnectionException;
import com.caucho.hessian.client.HessianProxyFactory;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.Utils;
import com.oblezo.ws.hostlynx.services.distribution.DistributionServerUtils;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.ClientInfoResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.ClientLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.ClientMessage;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.CombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.ConfigurationResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.DistributionHessianClientService;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.KeepAliveResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.MobileDeviceInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.MobileDeviceRequestParams;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.MobileDeviceRequestParamsWithUiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.SmsResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.UiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.DistributionHessianClientTokenService;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.TokenResultWrapper;
import com.dalsaren.fbphone.VonageApplication;

import java.lang.reflect.UndeclaredThrowableException;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.List;

/**
 * The Hessian proxies and factory are static while the request parameters, token state and last
 * error are instance fields; with the private constructor, ourInstance is the only instance, so
 * both kinds are shared by every caller.
 */
public class WsManager implements WsManagerInterface {

	private static final String TAG = "WS";

	private static final String SALT1 = "vF+igsKE9Asui7qZVoouqnRH00BsWbLAU6jR4dRMQpMptotYkn6GwCJTE4BtCTgjgetgJ6BiHZ/T";
	
	private static final String SALT2 ="SALT2_PLACEHOLDER";

	/**
	 * Created when the class loads; getInstance returns this one object, so all callers share
	 * params, the computed client token and lastErrorFromCMS.
	 */
	private static final WsManager ourInstance = new WsManager();;

	public static WsManager getInstance() {
		return ourInstance;
	}

	/**
	 * Stays null until init creates the proxy; each distribution call checks for null and returns
	 * null without contacting the server.
	 */
	private static DistributionHessianClientService distributionService = null;
	/**
	 * Used only by getToken, which checks it for null the same way.
	 */
	private static DistributionHessianClientTokenService tokenService = null;
	private static HessianProxyFactory proxyFactory;
	/**
	 * Built once in init and reused by every request; calculateClientToken writes the
	 * authorization and client tokens into it, so each call carries the token computed after the
	 * previous call.
	 */
	private MobileDeviceRequestParams params;
	private Context context;
	/**
	 * Copied into params when init builds them, and setUniqueUserIdentifier also updates params,
	 * so the identifier may be set before or after init.
	 */
	private String uniqueUserIdentifier = "unknown";
	/**
	 * Zero until a login or combinedLogin gets past its checks, then either the server's interval
	 * or -1 when keep-alive is disabled.
	 */
	private int keepAliveSecondsInterval;
	/**
	 * Holds a message key from checkFailureReason, an exception message or a fixed text; each call
	 * that gets past its checks resets it to null.
	 */
	private String lastErrorFromCMS;
	private int authorizationField;//Just so we remember how to calculate Client token when needed

	private static final List<ClientMessage> EMPTY_CLIENT_MESSAGE_LIST = Collections.emptyList();//Collections.emptyList() returns the immutable empty list

	private WsManager() {
	}

	/**
	 * Must run before any server call. A malformed URL or a proxy failure is logged and leaves the
	 * distribution proxy null, so later calls return null instead of throwing; the device data is
	 * filled in either way.
	 */
	@Override
	public void init(String url, Context context) {
		this.context = context;
		// A fresh factory on every init replaces the static proxies, so calling init again with
		// another base URL redirects all later calls.
		proxyFactory = new HessianProxyFactory();
		
		proxyFactory.setDebug(true);

		try {
			// The service name is appended to the base URL after a slash; the token service below
			// is addressed the same way.
			String urlDistServ = url + "/DistributionHessianClientServiceV4";
			Log.d(TAG, "Creating Hessian distribution service proxy Vs. URL " + urlDistServ);
			// Creates a dynamic proxy whose interface method calls become HTTP requests to this
			// URL.
			distributionService = (DistributionHessianClientService) proxyFactory.create(
					DistributionHessianClientService.class, urlDistServ, context.getClassLoader());
			
			String urlTokenServ = url + "/DistributionHessianClientTokenServiceV4";
			Log.d(TAG, "Creating Hessian token service proxy Vs. URL " + urlTokenServ);
			tokenService = (DistributionHessianClientTokenService) proxyFactory.create(
					DistributionHessianClientTokenService.class, urlTokenServ, context.getClassLoader());
		} catch (MalformedURLException e) {
			Log.e(TAG, "Wrong distribution server address", e);
			lastErrorFromCMS = "Wrong distribution server address";
			distributionService = null;
		} catch (Exception e) {
			Log.e(TAG, "Can't open access to CMS url", e);
			lastErrorFromCMS = "Can't open access to CMS url";
			distributionService = null;
		}

		// Fill in the MDRequestParams values
		MobileDeviceInfo mdi = new MobileDeviceInfo();
		// getVersion parses the app's version name; these calls sit outside any try, so a version
		// name without three numeric dot-separated parts makes init itself throw.
		mdi.setVmj(getVersionMajor());
		mdi.setVmn(getVersionMinor());
		mdi.setVpt(getVersionPatch());
		mdi.setVbr("Vonage");

		mdi.setPi("Android");
		
		try {
			// Reading IMSI and IMEI can throw, for example a SecurityException when the
			// phone-state permission is missing; the catch then stores fixed IMSI and IMEI values
			// and leaves the UUID unset.
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// May return null when no SIM is readable; calculateClientToken handles a null IMSI by
			// falling back to the user identifier.
			String imsi = telephonyManager.getSubscriberId();
			mdi.setImsi(imsi);
			String imei = telephonyManager.getDeviceId();
			mdi.setImei(imei);
			// The IMEI doubles as the device UUID.
			mdi.setUuid(imei);
		} catch (Exception e) {
			Log.e(TAG, "Oops IMSI/IMEI", e);
			mdi.setImsi("022201479");
			mdi.setImei("012345678");
		}
		
		mdi.setDi(android.os.Build.DEVICE);
		// Build.VERSION.SDK is the API level as a string; it is the value chosen when the
		// authorization field is 3.
		mdi.setOi(android.os.Build.VERSION.SDK);

		// The network fields are sent as zeros and never updated here.
		params = new MobileDeviceRequestParams(uniqueUserIdentifier);
		params.setMcc("0");
		params.setMnc("0");
		params.setGpsn(0.0f);
		params.setGpst(0.0f);
	
		params.setMdi(mdi);
		
		Log.d(TAG, "CMS WS Manager was initialized OK: " + params.toString());
	}

	@Override
	public void setUniqueUserIdentifier(String uniqueIdentifier) {
		uniqueUserIdentifier = uniqueIdentifier;
		if (params != null) {
			params.setUid(uniqueUserIdentifier);
		}
	}

	public String getLastErrorFromCMS() {
		return lastErrorFromCMS;
	}

	/**
	 * Splits on a literal dot, escaped because split takes a regex: for a version name of 3.4.12
	 * the parts are 3, 4 and 12, so position 2 yields 12. A missing part throws
	 * ArrayIndexOutOfBoundsException and a part such as 12-beta throws NumberFormatException.
	 */
	private int getVersion(int position) {
		//Returns the dot-separated part of the version name at the given position
		String version = Utils.getVersionName(VonageApplication.getContext());
		String[] vEl = version.split("\\.");
		return Integer.parseInt(vEl[position]);
	}

	public int getVersionMajor() {
		return getVersion(0);
	}

	public int getVersionMinor() {
		return getVersion(1);
	}

	public int getVersionPatch() {
		return getVersion(2);
	}

	/*
	 * Calculate Client Token
	 */
	protected void calculateClientToken(String authToken) throws WsException {
		//Add the Authorization token aka Auth token
		params.setAt(authToken);
		// The authorization token is already stored in params at this point. The device value is
		// chosen by authorizationField as last received from getToken; before any getToken call
		// the field is 0, so the user identifier is used.
		String v;//The value to be used for Authorization
		
		//Depending on the Authorization field type that the Authorization Token provides
		//calculate the Client token using one of the following (with the corresponding valueParam):
		//1) Unique User Identifier 
		//2) IMSI
		//3) IMEI
		//4) Operation System Identifier
		//E.g. call DistributionServerUtils.getAuthValue(authToken, valueParam)
		
		
		/*
		 * CALCULATING Auth VALUE PARAM
		 */
		switch (authorizationField) {
		case 0:
			v = params.getUid();
			Log.d(TAG, "Client token calculated using Unique User Identifier \"" + v + "\"");
			break;
		// A null IMSI falls back to the user identifier, so this case throws only when that
		// identifier is also null.
		case 1:
			v = params.getMdi().getImsi();
			if (v != null) {
				Log.d(TAG, "Client token calculated using IMSI \"" + v + "\"");
			} else {
				v = params.getUid();
				Log.d(TAG, "IMSI is null! Client token calculated using Unique User Identifier \"" + v + "\"");
			}
			break;
		// IMEI has no fallback: if it is null the check below throws.
		case 2:
			v = params.getMdi().getImei();
			Log.d(TAG, "Client token calculated using IMEI \"" + v + "\"");
			break;
		case 3:
			v = params.getMdi().getOi();
			Log.d(TAG, "Client token calculated using OS Identifier \"" + v + "\"");
			break;
		// Any other value from the server, such as 7, logs an error and uses the user identifier;
		// because the field is not 0, a null identifier then throws below.
		default:
			Log.e(TAG, "Invalid Authorization Field value " + authorizationField + ". Using unique identifier.");
			v = params.getUid();
			Log.d(TAG, "Client token calculated using Unique User Identifier \"" + v + "\"");
		}
		// Only field 0 lets a null value through; for other fields a null value throws before a
		// new client token is built, so the previous client token stays in params while the
		// authorization token is already replaced.
		if (v == null && authorizationField != 0) {
			throw new WsException("The value of the parameter to be used for Authorization is null and the authorization field type is " + authorizationField);
		}
		
		//Finally build the Client Token
		String clientToken = DistributionServerUtils.getAuthValue(authToken, v);
		params.setCt(clientToken);
	}

	/*
	 * MAIN CMS API CALLS
	 */
	
	@Override
	public TokenResultWrapper getToken() {
		// Fetches an authorization token and field type from the token service and prepares params
		// for the distribution calls; returns null when the proxy is missing or anything in the
		// try fails.
		TokenResultWrapper trw = null;
		Log.d(TAG, "--->>> Performing getToken() CMS API");

		if (tokenService == null) {
			Log.e(TAG, "ws.cmsservice.error -- The token service proxy was not initialized");
		} else {
			try {
				trw = tokenService.getToken();
				OperationFailureReasons failureReason = trw.getFr();
				String authorizationToken = trw.getAt();
				// Stored before the failure check so that both calculateClientToken calls below
				// use the field type from this response.
				authorizationField = trw.getAf();

				// Retries once only: a second AUTHORIZATION_REQUIRED is turned into a WsException
				// by checkFailureReason.
				if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
					Log.w(TAG, "Got AUTHORIZATION_REQUIRED on getToken. This should not happen!");
					calculateClientToken(authorizationToken);
					trw = tokenService.getToken();
					failureReason = trw.getFr();
				}

				// Throws for any reason other than null or NONE; the catch below turns that into a
				// null result with the message key in lastErrorFromCMS.
				checkFailureReason(failureReason);
				printTokenResultWrapper(trw);
				// Uses the authorization token from the first response and runs only after the
				// check passes, leaving params ready for the next distribution call.
				calculateClientToken(authorizationToken);
				lastErrorFromCMS = null;

			} catch (UndeclaredThrowableException ex) {
				Log.e(TAG, ex.getUndeclaredThrowable().getClass().getName());
				lastErrorFromCMS = ex.getMessage();
				trw = null;
			} catch (Exception e) {
				Log.e(TAG, "Error in getToken", e);
				lastErrorFromCMS = e.getMessage();
				trw = null;
			}
		}
		return trw;
	}

	/**
	 * Logs the wrapper's toString only when it is non-null, as each print helper below does for
	 * its own type.
	 */
	private static void printTokenResultWrapper(TokenResultWrapper trw) {
		if (trw != null) {
			Log.d(TAG, trw.toString());
		}
	}

	/**
	 * Same send, retry, check and refresh sequence as getToken, but against the distribution
	 * service with params as the request.
	 */
	@Override
	public ClientInfoResultWrapper getInfo() {
		ClientInfoResultWrapper cirw = null;
		Log.d(TAG, "--->>> Performing getInfo() CMS API");
		
		if (distributionService == null) {
			Log.e(TAG, "ws.cmsservice.error -- The token service proxy was not initialized");
		} else {
			try {
				printMobileDeviceRequestParams();

				cirw = distributionService.getInfo(params);
				OperationFailureReasons failureReason = cirw.getFr();
				String authorizationToken = cirw.getAt();
				if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
					calculateClientToken(authorizationToken);
					printMobileDeviceRequestParams();
					cirw = distributionService.getInfo(params);
					failureReason = cirw.getFr();
				}
				checkFailureReason(failureReason);
				printInfoResultWrapper(cirw);
				calculateClientToken(authorizationToken);
				lastErrorFromCMS = null;
			} catch (HessianConnectionException ex) {
				Log.e(TAG, "HessianConnectionException in getInfo", ex);
				Throwable cause = ex.getCause();
				Log.e(TAG, "Cause", cause);
				lastErrorFromCMS = ex.getMessage();
				cirw = null;
			} catch (UndeclaredThrowableException ex) {
				Log.e(TAG, "Oops... UndeclaredThrowableException: " + ex.getUndeclaredThrowable().getClass().getName());
				lastErrorFromCMS = ex.getMessage();
				cirw = null;
			} catch (Exception e) {
				Log.e(TAG, "Error in getInfo", e);
				lastErrorFromCMS = e.getMessage();
				cirw = null;
			}
		}
		return cirw;
	}

	private static void printInfoResultWrapper(ClientInfoResultWrapper cirw) {
		if (cirw != null) {
			Log.d(TAG, cirw.toString());
		}
	}

	/**
	 * Converts a server failure reason into a WsException whose message is a key string; null and
	 * NONE mean success and return normally.
	 */
	private void checkFailureReason(OperationFailureReasons failureReason) throws WsException {
		if (failureReason != null) {
			String msg = null;
			//Check operation failure reason
			//TODO Improve this code
			switch (failureReason) {
			case AUTHORIZATION_REQUIRED:
				msg = "ws.login.failure.authorizationRequired";
				break;
			case BILLING_REJECT:
				msg = "ws.login.failure.billingReject";
				break;
			case MOBILE_OPERATOR_IS_NOT_ALLOWED:
				msg = "ws.login.failure.mobileOperatorIsNotAllowed";
				break;
			case GEOLOCATION_IS_NOT_ALLOWED:
				msg = "ws.login.failure.geoLocationIsNotAllowed";
				break;
			case INTERNAL_SERVER_ERROR:
				msg = "ws.login.failure.internalServerError";
				break;
			case NOT_IMPLEMENTED:
				msg = "ws.login.failure.notImplemented";
				break;
			case SMSC_REJECT:
				msg = "ws.login.failure.smscReject";
				break;
			case TEMPORARILY_NOT_AVAILABLE:
				msg = "ws.login.failure.temporarilyNotAvailable";
				break;
			case USER_DOES_NOT_EXIST:
				msg = "ws.login.failure.userDoesNotExist";
				break;
			case USER_IS_LOCKED:
				msg = "ws.login.failure.userIsLocked";
				break;
			case WRONG_AUTHORIZATION_TOKEN:
				msg = "ws.login.failure.wrongAuthorizationToken";
				break;
			case WRONG_DEVICE:
				msg = "ws.login.failure.wrongDevice";
				break;
			case WRONG_VERSION:
				msg = "ws.login.failure.wrongVersion";
				break;
			case ACCESS_DENIED:
				msg = "ws.login.failure.accessDenied";
				break;
			case USER_HAS_EXPIRED:
				msg = "ws.login.failure.userHasExpired";
				break;
			case PLATFORM_NOT_ALLOWED:
				msg = "ws.login.failure.platformNotAllowed";
				break;
			case LOGIN_REQUIRED:
				msg = "ws.login.failure.loginRequired";
				break;
			case TOO_MANY_ONLINE_IDENTIFIERS:
				msg = "ws.login.failure.tooManyOnlineIdentifiers";
				break;
			case NONE:
				break;
			// Covers constants not listed above, so any other reason still fails the call with the
			// generic key.
			default:
				msg = "ws.login.failure.default";
			}
			
			// msg stays null only for NONE.
			if (msg != null) {
				throw new WsException(msg);
			}
		}

	}

	private static void printClientLoginResultWrapper(ClientLoginResultWrapper clrw) {
		if (clrw != null) {
			Log.d(TAG, clrw.toString());
		}
	}
	
	private void printMobileDeviceRequestParams() {
		if (params != null) {
			Log.d(TAG, params.toString());
		}
	}

	@Override
	public void loginToCommons(String domain, String login, String password) {
		// Always throws; login and combinedLogin are the login paths this manager offers.
		throw new UnsupportedOperationException("loginToCommons is not supported");
	}

	@Override
	public void logout() {
		throw new UnsupportedOperationException("logout is not supported");		
	}

	/**
	 * Logs in with params and, once the checks pass, stores the keep-alive interval and refreshes
	 * the client token.
	 */
	@Override
	public ClientLoginResultWrapper login() {

		ClientLoginResultWrapper clrw = null;
		Log.d(TAG, "--->>> Performing login() CMS API");

		if (distributionService == null) {
			Log.e(TAG, "ws.cmsservice.error -- The distribution service proxy was not initialized");
		} else {
			try {
				printMobileDeviceRequestParams();
				clrw = distributionService.login(params);

				String authorizationToken = clrw.getAuthorizationToken();
				OperationFailureReasons failureReason = clrw.getFailureReason();

				if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
					calculateClientToken(authorizationToken);
					printMobileDeviceRequestParams();
					clrw = distributionService.login(params);
					failureReason = clrw.getFailureReason();
				}
				
				checkFailureReason(failureReason);
				printClientLoginResultWrapper(clrw);
				// Only an update that is both available and critical stops the login; the
				// exception carries the update link, and it is thrown before
				// keepAliveSecondsInterval and the client token are updated.
				boolean criticalUpdateAvailable = clrw.isCriticalUpdate();
				boolean updateAvailable = clrw.isUpdateAvailable();
				if (updateAvailable && criticalUpdateAvailable) {
					String updateLink = clrw.getUpdateLink();
					WsExceptionCriticalUpdate we = new WsExceptionCriticalUpdate("ws.login.criticalUpdateAvailable", updateLink);
					throw we;
				}
				
				// Keep-Alive
				boolean isKeepAlive = clrw.isEnableKeepAlive();
				// -1 marks keep-alive as disabled for callers of getKeepAliveSecondsInterval.
				if (isKeepAlive) {
					keepAliveSecondsInterval = clrw.getKeepAliveSecondsInterval();
				} else {
					keepAliveSecondsInterval = -1;
				}
				// End Keep-Alive

				calculateClientToken(authorizationToken);
				lastErrorFromCMS = null;

			} catch (UndeclaredThrowableException ex) {
				Log.e(TAG, ex.getUndeclaredThrowable().getClass().getName());
				lastErrorFromCMS = ex.getMessage();
				clrw = null;
			} catch (Exception e) {
				Log.e(TAG, "Error in login", e);
				lastErrorFromCMS = e.getMessage();
				clrw = null;
			}
		}

		return clrw;
	}
	
	private static void printCombinedLoginResultWrapper(CombinedLoginResultWrapper clrw) {
		if (clrw != null) {
			Log.d(TAG, clrw.toString());
		}
	}

	@Override
	public CombinedLoginResultWrapper combinedLogin() {
		// Delegates with a null UiInfo, which selects the plain combinedLogin request.
		return combinedLogin(null);
	}

	/**
	 * Works like login over the combined endpoint; a non-null uiInfo makes the first request a
	 * wrapper carrying params, the UI data and the current authorization token.
	 */
	@Override
	public CombinedLoginResultWrapper combinedLogin(UiInfo uiInfo) {
		CombinedLoginResultWrapper clrw = null;
		Log.d(TAG, "--->>> Performing combinedLogin() CMS API");

		if (distributionService == null) {
			Log.e(TAG, "ws.cmsservice.error -- The distribution service proxy was not initialized");
		} else {
			try {
				printMobileDeviceRequestParams();

				if (uiInfo == null) {
					clrw = distributionService.combinedLogin(params);
				} else {
					//Create the wrapper and fill it in
					MobileDeviceRequestParamsWithUiInfo mdrpui = new MobileDeviceRequestParamsWithUiInfo();
					mdrpui.setMdrp(params);
					mdrpui.setUi(uiInfo);
					// Copied from params, so it is whatever the last calculateClientToken stored,
					// or null if none has run.
					mdrpui.setAt(params.getAt());
					clrw = distributionService.combinedLoginWithUiInfo(mdrpui);
				}
				
				// A null response is checked only for the first request and is recorded as a fixed
				// error text.
				if (clrw == null) {
					Log.e(TAG, "CMS error in combinedLogin");
					lastErrorFromCMS = "CMS returned null";
					clrw = null;
				} else {
					String authorizationToken = clrw.getAt();
					OperationFailureReasons failureReason = clrw.getFr();

					if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
						calculateClientToken(authorizationToken);
						printMobileDeviceRequestParams();
						if (uiInfo == null) {
							clrw = distributionService.combinedLogin(params);
						} else {
							clrw = distributionService.combinedLogin(params, uiInfo);
						}
						failureReason = clrw.getFr();
					}
					
					checkFailureReason(failureReason);
					printCombinedLoginResultWrapper(clrw);
					// Same critical-update and keep-alive handling as login, read through this
					// wrapper's short getter names.
					boolean criticalUpdateAvailable = clrw.isCu();
					boolean updateAvailable = clrw.isUa();
					if (updateAvailable && criticalUpdateAvailable) {
						String updateLink = clrw.getUl();
						WsExceptionCriticalUpdate we = new WsExceptionCriticalUpdate("ws.login.criticalUpdateAvailable", updateLink);
						throw we;
					}
					
					// Keep-Alive
					boolean isKeepAlive = clrw.isEka();
					if (isKeepAlive) {
						keepAliveSecondsInterval = clrw.getKasi();
					} else {
						keepAliveSecondsInterval = -1;
					}
					// End Keep-Alive

					calculateClientToken(authorizationToken);
					lastErrorFromCMS = null;
				}

			} catch (UndeclaredThrowableException ex) {
				Log.e(TAG, ex.getUndeclaredThrowable().getClass().getName());
				lastErrorFromCMS = ex.getMessage();
				clrw = null;
			} catch (Exception e) {
				Log.e(TAG, "Error in combinedLogin", e);
				lastErrorFromCMS = e.getMessage();
				clrw = null;
			}
		}

		return clrw;

	}
	
	@Override
	public String getUniqueIdentifier() {
		return uniqueUserIdentifier;
	}

	private static void printConfigurationResultWrapper(ConfigurationResultWrapper crw) {
		if (crw != null) {
			Log.d(TAG, crw.toString());
		}
	}

	/**
	 * Same request pattern as getInfo; every failure, including wrapped proxy exceptions, lands in
	 * the single catch.
	 */
	@Override
	public ConfigurationResultWrapper getConfiguration() {
		ConfigurationResultWrapper crw = null;
		Log.d(TAG, "--->>> Performing getConfiguration() CMS API");

		if (distributionService == null) {
			Log.e(TAG, "ws.cmsservice.error -- The distribution service proxy was not initialized");
		} else {
			try {
				printMobileDeviceRequestParams();
				crw = distributionService.getConfiguration(params);
				OperationFailureReasons failureReason = crw.getFailureReason();
				String authorizationToken = crw.getAuthorizationToken();

				if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
					calculateClientToken(authorizationToken);
					printMobileDeviceRequestParams();
					crw = distributionService.getConfiguration(params);
					failureReason = crw.getFailureReason();
				}

				checkFailureReason(failureReason);
				printConfigurationResultWrapper(crw);
				calculateClientToken(authorizationToken);
				lastErrorFromCMS = null;
			} catch (Exception e) {
				Log.e(TAG, "Error in getConfiguration", e);
				lastErrorFromCMS = e.getMessage();
				crw = null;
			}
		}
		return crw;
	}

	@Override
	public void updateSipConnectivityFailureStatus(int errorCode, String errorMessage) {
		throw new UnsupportedOperationException("updateSipConnectivityFailureStatus is not supported");
	}

	/**
	 * Returns 0 before any login gets past its checks, the server interval after one with
	 * keep-alive enabled, or -1 when it is disabled.
	 */
	@Override
	public int getKeepAliveSecondsInterval() {
		return keepAliveSecondsInterval;
	}

	private static void printKeepAliveResultWrapper(KeepAliveResultWrapper karw) {
		if (karw != null) {
			Log.d(TAG, karw.toString());
		}
	}

	/**
	 * Same request pattern as getInfo, except that params are not logged before either request.
	 */
	@Override
	public KeepAliveResultWrapper keepAlive() {
		KeepAliveResultWrapper karw = null;
		Log.d(TAG, "--->>> Performing keepAlive() CMS API");

		if (distributionService == null) {
			Log.e(TAG, "ws.cmsservice.error -- The distribution service proxy was not initialized");
		} else {
			try {
				karw = distributionService.keepAlive(params);
				OperationFailureReasons failureReason = karw.getFr();
				String authorizationToken = karw.getAt();

				if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
					calculateClientToken(authorizationToken);
					karw = distributionService.keepAlive(params);
					failureReason = karw.getFr();
				}

				checkFailureReason(failureReason);
				printKeepAliveResultWrapper(karw);
				// Refreshing the client token after every keep-alive keeps params current for the
				// next request.
				calculateClientToken(authorizationToken);
				lastErrorFromCMS = null;
			} catch (Exception e) {
				Log.e(TAG, "Error in keepAlive", e);
				lastErrorFromCMS = e.getMessage();
				karw = null;
			}
		}
		return karw;
	}

	private static void printSmsResultWrapper(SmsResultWrapper rw) {
		if (rw != null) {
			Log.d(TAG, rw.toString());
		}
	}

	/**
	 * Sends the message to the given recipient with params attached; the retry reuses both
	 * unchanged with the newly computed client token, so the same SMS request is sent a second
	 * time.
	 */
	@Override
	public SmsResultWrapper sendSms(String message, String to) {
		SmsResultWrapper srw = null;
		Log.d(TAG, "--->>> Performing sendSms() CMS API");

		if (distributionService == null) {
			Log.e(TAG, "ws.cmsservice.error -- The distribution service proxy was not initialized");
		} else {
			try {
				printMobileDeviceRequestParams();
				srw = distributionService.sendSms(params, message, to);
				OperationFailureReasons failureReason = srw.getFr();
				String authorizationToken = srw.getAt();

				if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
					calculateClientToken(authorizationToken);
					printMobileDeviceRequestParams();
					srw = distributionService.sendSms(params, message, to);
					failureReason = srw.getFr();
				}

				checkFailureReason(failureReason);
				printSmsResultWrapper(srw);
				calculateClientToken(authorizationToken);
				lastErrorFromCMS = null;
			} catch (Exception e) {
				Log.e(TAG, "Error in sendSms", e);
				lastErrorFromCMS = e.getMessage();
				srw = null;
			}
		}
		return srw;
	}
}
