package com.dalsaren.fbphone.callbacks;

import com.dalsaren.fbphone.FBUser;

/**
 * @brief Callbacks from the Vonage adapter.
 * 
 */

public interface FBCallbacks {
	
    final static int INVALID_FB_ACCESS = 0;
    final static int PRESENCE = 1;
    final static int OTHER = 2;
	
	 /**
	 * Incomming message callback.
	 * Calls when chat receive inbound message from remote participant.
	 * 
	 * @param fb_user is FBUser instance.
	 * @param message is String message.
	 */
	void incomingMessage(FBUser fb_user, String message);
    
    /**
     * User added callback.
     * Calls when contact list received full list of friends by using notification function.
     * 
     * @param fb_user is FBUser instance.
     */
    void userAdded(FBUser fb_user);
    
    /**
     * User changed callback.
     * Calls when contact status is changed by using notification.
     * 
     * @param fb_user is FBUser instance.
     * @param components is integer value indicate the component of FBUser that is changed.
     */
    void userChanged(FBUser fb_user, int components);

    /**
     * Incoming call callback.
     * Calls when an incoming VoIP call is detected. 
     * 
     * @param fb_user is FBUser instance.
     */
    void incomingCall(FBUser fb_user);
    
    /**
     * User deleted callback.
     * Calls when contact list received full list of friends by using notification function.
     * 
     * @param fb_user is FBUser instance.
     */
    void userDeleted(FBUser fb_user);
    
    /**
     * SIP login state callback.
     * Calls when SIP login/logout is required.
     * 
     */
    void sipLoginStateChanged(boolean isLogin);
    
    /**
     * Local user changed callback.
     * Calls when local FBUser instance is changed.
     * 
     * @param changedComponents
     */
    void localUserChanged(int changedComponents);
    
    /**
	 * XMPP connection callback.
	 * Calls when XMPP connection lost/restored.
	 * 
	 * @param status is true when the connection is open, false when it is closed.
	 */
    void xmppConnectionChanged(boolean status);
    
    /**
	 * Call on hold changed callback.
	 * Calls when call is held/resumed.
	 * 
	 * @param fb_user is FBUser instance.
	 * @param isHeld is boolean instance that indicate call hold state.
	 */
    void callHoldChanged(FBUser fb_user, boolean isHeld);

    /**
	 * Friends update finished callback.
	 * Calls when contact list received full list of friends by using notification function.
	 * 
	 */
	void friendsUpdateDone();
	
	/**
	 * FBReLogin required callback.
	 * Calls when Facebook session expires and requires the user re-login with his/her account.
	 * 
	 * @param error is integer code error.
	 */
	void needFBRelogin(int error);

}
