// Stand-in for com.novell.sasl.client.FacebookSaslClient, the X-FACEBOOK-PLATFORM SASL client of the patched
// Smack the app was built with. The app only sets the Facebook API key here (VonageApplication.init); the app's
// xmpp.FacebookPlatformSASLMechanism reads it to answer the chat server's challenge.
package com.novell.sasl.client;

public class FacebookSaslClient {

    public static String API_KEY;
}
