package com.oblezo.sip.stack.dialog;

/**
 * User callback interface for remove dialog event.
 */
public interface RemoveDialogCallback {
	void removeDialog(AbstractDialog dlg);
}
