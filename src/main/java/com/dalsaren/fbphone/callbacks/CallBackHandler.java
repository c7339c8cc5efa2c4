/*
 * Static hub that receives phone, chat and friends events and passes each one on to listeners
 * registered at run time. The event entry points are the FBCallbacks object built at class load
 * plus the fbEstablishedCallback and fbTerminatedCallback objects. Some events fan out to every
 * entry of an ArrayList of listeners. Others go to a single static slot that a new registration
 * overwrites. Call termination also updates shared call state (connectedActive, connectedOnHold)
 * before listeners run. A relogin event that arrives while no relogin handler is registered is
 * queued on stackMessageList instead of being delivered.
 */
package com.dalsaren.fbphone.callbacks;

import android.content.Context;
import android.content.Intent;

import com.oblezo.mvutil.Log;
import com.dalsaren.fbphone.FBUser;
import com.dalsaren.fbphone.VonageAdapter;
import com.dalsaren.fbphone.VonageApplication;
import com.dalsaren.fbphone.activities.IncomingCallActivity;
import com.dalsaren.fbphone.gui.StackMessage;

import java.util.ArrayList;
import java.util.Stack;

/**
 * @brief Class which handles the callbacks from Vonage adapter
 *
 */
public class CallBackHandler {
    /**
     * Log tag shared by every Log.d and Log.e call in this class.
     */
    protected static final String TAG = "CBHandler";



    /**
     * User of the active call, matched by reference (==) in fbTerminatedCallback; this class only
     * ever resets it to null.
     */
    public static FBUser connectedActive = null;
    /**
     * User of the held call; when the active call ends and this is non-null, its hold is released
     * through VonageAdapter.holdCall.
     */
    public static FBUser connectedOnHold = null;

    /**
     * Single-slot listener: registering replaces any previous one and unregistering sets it to
     * null.
     */
    public static FBIncomingCallCallback fbIncomingCallCallback;
    
    /**
     * Single-slot listeners like the one above; each is null-checked before dispatch, so an event
     * arriving with no listener is simply dropped.
     */
    public static FBCallHoldChangedCallback fbCallHoldChangedCallback;
    public static FBFriendsUpdateDoneCallback fbFriendsUpdateDoneCallback;
    public static FBLocalUserChangedCallback fbLocalUserChangedCallback;
    public static FBNeedReloginCallback fbNeedReloginCallback;
    
    /**
     * Holds FB_RELOGIN messages pushed by needFBRelogin when fbNeedReloginCallback is null; as a
     * Stack, the newest message is on top.
     */
    public static Stack<StackMessage> stackMessageList = new Stack<StackMessage>();
    
    /**
     * Built during class initialisation. The anonymous object reads the listener lists only when
     * an event method runs, so the lists being declared below it does not matter.
     */
    public static FBCallbacks fbCallbacks = setVonageAdapterCallbacks();
    /**
     * Multi-listener lists. add() accepts duplicates, so a listener registered twice is called
     * twice per event. remove() drops only the first equal entry.
     */
    public static ArrayList<FBTerminatedCallback> fbTerminatedCallbacks = new ArrayList<FBTerminatedCallback>();
    public static ArrayList<FBEstablishedCallback> fbEstablishedCallbacks = new ArrayList<FBEstablishedCallback>();
    public static ArrayList<FBUserAddedCallback> fbUserAddedCallbacks = new ArrayList<FBUserAddedCallback>();
    public static ArrayList<FBUserDeletedCallback> fbUserDeletedCallbacks = new ArrayList<FBUserDeletedCallback>();
    public static ArrayList<FBXmppConnectionChangedCallback> fbXmppConnectionChangedCallbacks = new ArrayList<FBXmppConnectionChangedCallback>();
    public static ArrayList<FBSipLoginStateChangedCallback> fbSipLoginStateChangedCallbacks = new ArrayList<FBSipLoginStateChangedCallback>();
    public static ArrayList<FBIncomingMessageCallback> fbIncomingMessageCallbacks = new ArrayList<FBIncomingMessageCallback>();
    public static ArrayList<FBUserChangedCallback> fbUserChangedCallbacks = new ArrayList<FBUserChangedCallback>();
    
    /**
     * Fans an established call out to every registered listener, in registration order, on the
     * calling thread; it leaves connectedActive and connectedOnHold untouched.
     */
    public static FBEstablishedCallback fbEstablishedCallback = new FBEstablishedCallback() {

        @Override
        public void establishedCall(FBUser fbuser) {
            if (fbEstablishedCallbacks != null) {
                for (int i=0; i < fbEstablishedCallbacks.size(); i++) {
                    FBEstablishedCallback fbCallBack = fbEstablishedCallbacks.get(i);
                    
                    fbCallBack.establishedCall(fbuser);
                }
            }        
        }
    };
    
     /**
      * Refreshes notifications, then reconciles the call slots, then notifies listeners, so
      * listeners already see the cleared slot.
      */
     public static FBTerminatedCallback fbTerminatedCallback = new FBTerminatedCallback() {

        @Override
        public void terminatedCall(FBUser fbuser, int reason, String reasonText) {
            Log.d(TAG, "***GUI*** terminated call: " + fbuser);

            // Both the active-call and missed-calls notifications are refreshed on every
            // termination, whichever slot matched.
            VonageAdapter.updateNotification(VonageAdapter.Notify.ACTIVE_CALL);
            VonageAdapter.updateNotification(VonageAdapter.Notify.MISSED_CALLS);
            
            // Reference comparison. Example: A is active and B is on hold, then A ends;
            // connectedActive becomes null and B is unheld, while connectedOnHold still points to
            // B. A null fbuser while no call is active also takes this branch and resumes any held
            // call.
            if(connectedActive == fbuser) {
                connectedActive = null;
                if( connectedOnHold != null ) {
                    VonageAdapter.holdCall(connectedOnHold.getUID(), false);
                }
            }
            else if(connectedOnHold == fbuser) {
                connectedOnHold = null;
            }
            else {
                // Reached when the ended call's user is in neither slot, for instance a call that
                // never became active or held.
                Log.d(TAG, "stop outgoing call");
            }
        
            if (fbTerminatedCallbacks != null) {
                for (int i=0; i < fbTerminatedCallbacks.size(); i++) {
                    FBTerminatedCallback fbCallBack = fbTerminatedCallbacks.get(i);
                    
                    // The reason code and text are passed through unchanged.
                    fbCallBack.terminatedCall(fbuser, reason,reasonText);
                }
            }
        }
    };
    
    /**
     * Each method of the returned object reads the static listener fields at the moment the event
     * arrives, so registrations made later are honoured.
     */
    private static FBCallbacks setVonageAdapterCallbacks() {
        FBCallbacks fbc = new FBCallbacks() {

            public void incomingMessage(FBUser fb_user, String message) {
                // The new-messages notification is refreshed even when no message listener is
                // registered.
                VonageAdapter.updateNotification(VonageAdapter.Notify.NEW_MESSAGES);

                if (fbIncomingMessageCallbacks != null) {
                    for (int item = 0; item < fbIncomingMessageCallbacks.size(); item++) {
                        FBIncomingMessageCallback fbCallBack = fbIncomingMessageCallbacks.get(item);

                        fbCallBack.incomingMessage(fb_user, message);
                    }
                }
            }

            public void userAdded(FBUser fb_user) {
                Log.d(TAG, "***GUI*** user added: " + fb_user);
                
                // A null user is only logged and never reaches the listeners.
                if (fb_user != null && fbUserAddedCallbacks != null) {
                    for (int i=0; i < fbUserAddedCallbacks.size(); i++) {
                        FBUserAddedCallback fbCallBack = fbUserAddedCallbacks.get(i);
                        
                        fbCallBack.userAdded(fb_user);
                    }
                }
            }

            // Same null handling as userAdded: a null user is logged and not dispatched.
            public void userDeleted(FBUser fb_user) {
                Log.d(TAG, "***GUI*** user deleted: " + fb_user);
            
                if (fb_user != null && fbUserDeletedCallbacks != null) {
                    for (int i=0; i < fbUserDeletedCallbacks.size(); i++) {
                        FBUserDeletedCallback fbCallBack = fbUserDeletedCallbacks.get(i);
                        
                        fbCallBack.userDeleted(fb_user);
                    }
                }
            }

            public void incomingCall(FBUser fb_user) {
                Log.d(TAG, "***GUI*** incoming call: " + fb_user);
                // No null check on this path, so a null fb_user throws here before any activity
                // starts.
                String contactToCallUid = fb_user.getUID();

                /* creating activity IncomingCallActivity */
                Context ctx = VonageApplication.getContext();
                Intent intent = new Intent();
                intent.setClass(ctx, IncomingCallActivity.class);
                // NEW_TASK lets startActivity run from a non-Activity context such as the
                // application's. REORDER_TO_FRONT brings an existing IncomingCallActivity forward
                // rather than stacking another.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // The receiving activity must read this exact extra key to learn which user is
                // calling.
                intent.putExtra("remote_user_id", contactToCallUid);
                ctx.startActivity(intent);
            }




            // The components value is logged and forwarded as-is; this class does not interpret
            // it.
            public void userChanged(FBUser fb_user, int components) {
                Log.d(TAG, "***GUI*** user changed: " + fb_user + " components=" + components);
                if (fb_user != null && fbUserChangedCallbacks != null) {
                    for (int i=0; i < fbUserChangedCallbacks.size(); i++) {
                        FBUserChangedCallback fbCallBack = fbUserChangedCallbacks.get(i);
                        
                        fbCallBack.userChanged(fb_user, components);
                    }
                }
            }

            // No logging or notification here; the boolean goes straight to every login-state
            // listener.
            public void sipLoginStateChanged(boolean isLogin) {
                if (fbSipLoginStateChangedCallbacks != null) {
                    for (int i=0; i < fbSipLoginStateChangedCallbacks.size(); i++) {
                        FBSipLoginStateChangedCallback fbCallBack = fbSipLoginStateChangedCallbacks.get(i);
                        
                        fbCallBack.sipLoginStateChanged(isLogin);
                    }
                }
            }

            // Only one local-user listener can be set, and the int is forwarded unchanged.
            public void localUserChanged(int unused) {
                Log.d(TAG, "***GUI*** local user changed");
                if (fbLocalUserChangedCallback != null) {
                    fbLocalUserChangedCallback.localUserChanged(unused);
                }
            }

            public void xmppConnectionChanged(boolean status) {
                if (status) {
                    Log.d(TAG, "***GUI*** xmpp connection open");
                } else {
                    Log.d(TAG, "***GUI*** xmpp connection closed. Chat disabled.");
                }

                // The application-state notification is refreshed for both open and closed
                // connections, before listeners run.
                VonageAdapter.updateNotification(VonageAdapter.Notify.APPLICATION_STATE);

                if (fbXmppConnectionChangedCallbacks != null) {
                    for (int item = 0; item < fbXmppConnectionChangedCallbacks.size(); item++) {
                        FBXmppConnectionChangedCallback fbCallBack = fbXmppConnectionChangedCallbacks.get(item);

                        fbCallBack.xmppConnectionChanged(status);
                    }
                }
            }

            // Forwards the hold change to the single listener only; connectedActive and
            // connectedOnHold are not updated here.
            public void callHoldChanged(FBUser user, boolean hold) {
                if (fbCallHoldChangedCallback != null) {
                    fbCallHoldChangedCallback.callHoldChanged(user, hold);
                }
            }

            /**
             * Callback called when vonage informs us that it updated friends
             * list
             */
            public void friendsUpdateDone() {
                // The flag is set before the listener runs, so the listener observes it as true.
                // It is set even when no listener is registered.
                VonageAdapter.setReadyFor5FriendsNote(true);

                if (fbFriendsUpdateDoneCallback != null) {
                    fbFriendsUpdateDoneCallback.friendsUpdateDone();
                }
            }

            public void needFBRelogin(int error) {
                // The error code is only logged and forwarded; no branch here depends on its
                // value.
                Log.e(TAG, "needFBRelogin callback, error" + error);
                
                // With a handler present the message is not queued. Without one, every call pushes
                // a new FB_RELOGIN entry, so repeated events stack up duplicates.
                if (fbNeedReloginCallback != null) {
                    fbNeedReloginCallback.needFBRelogin(error);
                } else {
                    /* if no handler can handle FB Token then put it in stack */
                    StackMessage mes = new StackMessage();
                    mes.id = StackMessage.MessageId.FB_RELOGIN;
                    stackMessageList.push(mes);
                }
            
            }
        }; // fbcallbacks definition

        return fbc;
    }
    
    /**
     * Register callback routine that will be called when
     * IncomingMessage/User[Added,Deleted,Changed]/incomingCall/sipLoginChanged/localUserChanged
     * occurs...
     * 
     * @param fbcallbacks
     *            -callback with above events
     */
    public static void registerFBCallbacks(FBCallbacks fbcallbacks) {
        // Replaces the object built by setVonageAdapterCallbacks; whatever instance was held here
        // before is no longer referenced by this class.
        fbCallbacks = fbcallbacks;
    }

    public static void inregisterFBCallbacks(FBCallbacks fbcallbacks) {
        // Clears the field whatever argument is passed.
        fbCallbacks = null;
    }


    /**
     * for internal use, it will register callback for terminatedCall and call
     * list of all who need callback
     * 
     * @param fbTerminatedCallback
     */
    public static void registerFBTerminatedCallbacks(FBTerminatedCallback fbTerminatedCallback) {
        // Appends even if this listener is already present, giving it one extra call per
        // termination.
        fbTerminatedCallbacks.add(fbTerminatedCallback);
    }

    public static void unregisterFBTerminatedCallbacks(FBTerminatedCallback fbTerminatedCallback) {
        // Removes the first entry equal to the argument; if it is absent the list is left
        // unchanged.
        fbTerminatedCallbacks.remove(fbTerminatedCallback);
    }

    /**
     * for internal use, it will register callback and call list of all who need
     * this callback
     * 
     * @param fbEstablishedCallback
     */
    public static void registerFBEstablishedCallback(FBEstablishedCallback fbEstablishedCallback) {
        fbEstablishedCallbacks.add(fbEstablishedCallback);
    }

    public static void unregisterFBEstablishedCallback(FBEstablishedCallback fbEstablishedCallback) {
        fbEstablishedCallbacks.remove(fbEstablishedCallback);
    }

    /***
     * called when friendsUpdateDone called
     *
     * @param fbFriendsUpdateDoneCallback
     */
    public static void registerFBFriendsUpdateDoneCallback(FBFriendsUpdateDoneCallback fbFriendsUpdateDoneCallback) {
        // The class-name prefix is needed because the parameter shadows the static field; without
        // it the assignment would only change the parameter.
        CallBackHandler.fbFriendsUpdateDoneCallback = fbFriendsUpdateDoneCallback;
    }

    public static void unregisterFBFriendsUpdateDoneCallback() {
        CallBackHandler.fbFriendsUpdateDoneCallback = null;
    }

    /***
     * there can be 1 callback for incoming call.
     */
    public static void registerFBIncomingCallCallback(FBIncomingCallCallback fbIncomingCallCallback) {
        // Same shadowing reason as above; a second registration silently replaces the first.
        CallBackHandler.fbIncomingCallCallback = fbIncomingCallCallback;
    }

    public static void unregisterFBIncomingCallCallbackCallback() {
        CallBackHandler.fbIncomingCallCallback = null;
    }

    /**
     * Register callback for UserAdded
     * 
     * @param fbUserAddedCallback
     */
    public static void registerFBUserAddedCallback(FBUserAddedCallback fbUserAddedCallback) {
        // Same list rules as the other multi-listener registrations: duplicates are allowed and
        // removal takes the first match.
        fbUserAddedCallbacks.add(fbUserAddedCallback);
    }

    public static void unregisterFBUserAddedCallback(FBUserAddedCallback fbUserAddedCallback) {
        fbUserAddedCallbacks.remove(fbUserAddedCallback);
    }

    /**
     * Register callback for UserDeleted
     * @param fbUserDeletedCallback
     */
    public static void registerFBUserDeletedCallback(FBUserDeletedCallback fbUserDeletedCallback) {
        fbUserDeletedCallbacks.add(fbUserDeletedCallback);
    }

    public static void unregisterFBUserDeletedCallback(FBUserDeletedCallback fbUserDeletedCallback) {
        fbUserDeletedCallbacks.remove(fbUserDeletedCallback);
    }

    /**
     * Register callback for xmpp connection changed callback
     * @param fbXmppConnectionChangedCallback
     */
    public static void registerFBXmppConnectionChangedCallback(FBXmppConnectionChangedCallback fbXmppConnectionChangedCallback) {
        // Listeners added here run after the application-state notification has been refreshed.
        fbXmppConnectionChangedCallbacks.add(fbXmppConnectionChangedCallback);
    }

    public static void unregisterFBXmppConnectionChangedCallback(FBXmppConnectionChangedCallback fbXmppConnectionChangedCallback) {
        fbXmppConnectionChangedCallbacks.remove(fbXmppConnectionChangedCallback);
    }

    /**
     * Register callback for call hold changed
     * @param fbCallHoldChangedCallback
     */
    public static void registerFBCallHoldChangedCallback(FBCallHoldChangedCallback fbCallHoldChangedCallback) {
        // Only one hold listener exists at a time, so a second registration replaces the first.
        CallBackHandler.fbCallHoldChangedCallback = fbCallHoldChangedCallback;
    }

    public static void unregisterFBCallHoldChangedCallback() {
        CallBackHandler.fbCallHoldChangedCallback = null;
    }
    /**
     * Register for sip login state changed
     * @param fbSipLoginStateChangedCallback
     */
    public static void registerFBSipLoginStateChangedCallback(FBSipLoginStateChangedCallback fbSipLoginStateChangedCallback) {
        fbSipLoginStateChangedCallbacks.add(fbSipLoginStateChangedCallback);
    }

    public static void unregisterFBSipLoginStateChangedCallback(FBSipLoginStateChangedCallback fbSipLoginStateChangedCallback) {
        fbSipLoginStateChangedCallbacks.remove(fbSipLoginStateChangedCallback);
    }

    /**
     * this is predefined callback from Vonage adapter
     * it will be called when incoming text message
     * @param fbIncomingMessageCallback
     */
    public static void registerFBIncomingMessageCallback(FBIncomingMessageCallback fbIncomingMessageCallback) {
        // Listeners run after the new-messages notification has been refreshed for the event.
        fbIncomingMessageCallbacks.add(fbIncomingMessageCallback);
    }

    public static void unregisterFBIncomingMessageCallback(FBIncomingMessageCallback fbIncomingMessageCallback) {
        fbIncomingMessageCallbacks.remove(fbIncomingMessageCallback);
    }

    /*
     * this is predefined callback from Vonage adapter
     * it will be called when user changed ,for instance if user become 
     * online it should notify you with this callback
     */
    public static void registerFBuserChangedCallback(FBUserChangedCallback fbUserChangedCallback) {
        // Listeners receive only non-null users; userChanged filters out nulls before dispatch.
        fbUserChangedCallbacks.add(fbUserChangedCallback);
    }

    public static void unregisterFBuserChangedCallback(FBUserChangedCallback fbUserChangedCallback) {
        fbUserChangedCallbacks.remove(fbUserChangedCallback);
    }
    
    public static void registerFBLocalUserChangedCallback(FBLocalUserChangedCallback fbLocalUserChangedCallback) {
        // Takes over local-user events from any previously registered listener.
        CallBackHandler.fbLocalUserChangedCallback = fbLocalUserChangedCallback;
    }

    public static void unregisterFBLocalUserChangedCallback() {
        CallBackHandler.fbLocalUserChangedCallback = null;
    }

    public static void unregisterFBNeedReloginCallback() {
        CallBackHandler.fbNeedReloginCallback = null;
    }

    public static void registerFBNeedReloginCallback(FBNeedReloginCallback fbNeedReloginCallback) {
        // Registering does not drain stackMessageList, so relogin messages queued earlier stay
        // there.
        CallBackHandler.fbNeedReloginCallback = fbNeedReloginCallback;
    }

    /**
     * Specify a method that will be called when a call is established.
     * 
     */
    public static interface FBEstablishedCallback {
        public void establishedCall(FBUser fbuser);
    }

    /**
     * Specify a method that will be called when a call is terminated.
     * 
     */
    public static interface FBTerminatedCallback {
        /**
         * Receives the user whose call ended plus the reason code and text from the terminating
         * event.
         */
        public void terminatedCall(FBUser fbuser, int terminationReason,String terminationReasonText);
    }

    ///////////////// specific callbacks

    public static interface FBUserAddedCallback {
        public void userAdded(FBUser user);
    }

    public static interface FBUserDeletedCallback {
        public void userDeleted(FBUser user);
    }


    public static interface FBSipLoginStateChangedCallback {
        public void sipLoginStateChanged(boolean isLogin);
    }

    /**
     * Called with the changed user and the same int components value that reached userChanged.
     */
    public interface FBUserChangedCallback {
        public void userChanged(FBUser user, int components);

    }

    /**
     * Receives the int passed to localUserChanged, forwarded without change.
     */
    public interface FBLocalUserChangedCallback {
        public void localUserChanged(int unused);

    }

    public interface FBXmppConnectionChangedCallback {
        public void xmppConnectionChanged(boolean status);
    }

    /**
     * it is predefined callback for Vonage adapter... 
     * 
     * called when the hold state of a call changes
     * 
     */
    public interface FBCallHoldChangedCallback {
        /**
         * The hold flag is forwarded as received; true and false reach the same listener method.
         */
        public void callHoldChanged(FBUser user, boolean hold);
    }

    public interface FBIncomingMessageCallback {
        public void incomingMessage(FBUser fb_user, String message);

    }

    public interface FBFriendsUpdateDoneCallback {
        public void friendsUpdateDone();

    }

    /**
     * Declared for a single registered listener; the incomingCall dispatch above does not call it.
     */
    public interface FBIncomingCallCallback {
        public void incomingCall(FBUser fbuser);

    }

    public interface FBNeedReloginCallback {
        /**
         * Called with the error code from needFBRelogin when a handler is registered at the time
         * of the event.
         */
        public void needFBRelogin(int error);
    }

}
