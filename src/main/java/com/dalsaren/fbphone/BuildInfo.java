package com.dalsaren.fbphone;

/**
 * The settings of this build: the environment it was built for, the provider's servers,
 * and the keys and texts the app uses. initAsMarket() (called by VonageApplication.onCreate)
 * fills them in; they are not final, so the start flow (and a run or test) can point the
 * servers elsewhere once the application has started.
 */
public final class BuildInfo {

	public enum Env { DEV, PROD }

	/**
	 * DEV until initAsMarket runs; AppStartTest checks it is PROD once the application has
	 * started.
	 */
	public static Env ENV = Env.DEV;

	/** ARS (account registration server); replaced by the URL saved from CMS when CMS is down. */
	public static String BASE_ARS_URL;
	/** CMS (distribution server, Hessian). */
	public static String BASE_CMS_URL;
	/** Client secret sent to the ARS with the user's TOS and account. */
	public static String ARS_KEY;
	public static String APPLICATION_NAME;
	public static String APPLICATION_VERSION;

	/** Facebook application: API key (XMPP X-FACEBOOK-PLATFORM) and application id (sign-in dialog). */
	public static String FB_API_KEY;
	public static String FB_APP_ID;

	public static String HELP_CENTER_URL;
	public static String LEARN_MORE_URL;
	/** The wall post of InviteFriendsActivity: a stream.publish attachment in PROD, the message text else. */
	public static String WALL_NOTE;

	/**
	 * No instances: every setting is static.
	 */
	private BuildInfo() {
	}

	/** The settings of the build published in the market. */
	public static void initAsMarket() {
		// Every setting is assigned here; until this runs, the String settings are null.
		ENV = Env.PROD;
		BASE_ARS_URL = "https://ars.provider.example/ars";
		BASE_CMS_URL = "https://cms.provider.example/cms";
		ARS_KEY = "talkfree-android-market";
		APPLICATION_NAME = "TalkFree";
		APPLICATION_VERSION = "1.0.0";
		FB_API_KEY = "5fcdd5d2f187ac6472ff8ec2f3382653";
		FB_APP_ID = "148256311887341";
		HELP_CENTER_URL = "http://www.provider.example/talkfree/help/";
		LEARN_MORE_URL = "http://www.provider.example/talkfree/learnmore/";
		// A JSON object written as text, the form WALL_NOTE takes in PROD.
		WALL_NOTE = "{\"name\":\"Vonage Talk Free\",\"href\":\"http://www.provider.example/talkfree/\","
				+ "\"description\":\"I call my Facebook friends for free with Vonage Talk Free.\"}";
	}
}
