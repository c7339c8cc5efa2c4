/*
 * Names the six states a dialog can be in, from CREATED to TERMINATED.
 */
package com.oblezo.sip.stack.dialog;

public enum DialogState {
	CREATED, OPENING, EARLY, OPEN, MODIFYING, TERMINATED
}
