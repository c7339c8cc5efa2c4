package com.dalsaren.fbphone;

/**
 * FB call established callback
 */
public interface FBEstablishedCallbacks {
	void establishedCall(FBUser fbUser);
}
