/*
 * Runs a full refresh in this order: the local user, all friends' info from the task's session,
 * avatars, then user callbacks if any are due.
 */
package com.dalsaren.fbphone;

import com.oblezo.mvutil.Log;

class VonageServiceFriendsFullUpdateTaskClosure implements Runnable {
	VonageServiceFriendsFullUpdateTaskClosure(VonageService.FriendsFullUpdateTask task){
		this.task = task;
	}
	private final VonageService.FriendsFullUpdateTask task;
	
	@Override
	public void run() {
		Log.d("MVService", "running full update local user and friends...");
		VonageService.updateLocalUser(task.session);
		// get friends
		VonageService.updateAllFriendsInfo(task.session);
        VonageService.updateFriendsAvatar();
		// run user callbacks if needed
        VonageService.callUserCallbacksIfNeed();
        Log.d("MVService", "end of update callbacks");
	}
}
