/*
 * Clears the saved Facebook session and then logs out through the SDK's asynchronous runner,
 * waking a thread that waits on the caller's lock when the logout ends. The Facebook object is
 * fetched before the saved session is cleared, so the logout request still has a session to use.
 * The listener calls notify on the lock in every outcome, success or error, so a waiting caller is
 * released either way.
 */
package com.dalsaren.fbphone;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.oblezo.mvutil.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class LogoutHandler extends Handler {

    private static final String TAG = "Logout";

    /**
     * notify wakes one thread already waiting on lock, so the caller should be inside lock.wait
     * before a callback can fire.
     */
    public void go(final Object lock) {
        Facebook fb = FBSession.getInstanceOrRestore(getActivity()).getFb();
        
        // The saved session is cleared before the request starts, so this step happens whatever
        // the network result is.
        FBSession.clearSavedSession(getActivity());
        
        AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(fb);
        asyncRunner.logout(getActivity(), new AsyncFacebookRunner.RequestListener() {

        	/**
             * Called when the session information has been cleared
             */
            public void onComplete(String response) {
            	synchronized (lock) {
            		lock.notify();
				}
            }

            public void onFileNotFoundException(FileNotFoundException e) {
                Log.e(TAG, e.toString());               
                synchronized (lock) {
            		lock.notify();
				}
            }

            public void onIOException(IOException e) {
                Log.e(TAG, e.toString());
                synchronized (lock) {
            		lock.notify();
				}
            }

            public void onMalformedURLException(MalformedURLException e) {
                Log.e(TAG, e.toString());                
                synchronized (lock) {
            		lock.notify();
				}
            }

            public void onFacebookError(FacebookError e) {
                Log.e(TAG, e.toString()); 
                synchronized (lock) {
            		lock.notify();
				}
            }
            
            // Unlike the other error callbacks, this one notifies before logging.
            public void onThrowable(Throwable e) {
            	synchronized (lock) {
            		lock.notify();
				}
            	Log.e(TAG, "Throwable was thrown in logout", e);
            }            
        });
    }
}
