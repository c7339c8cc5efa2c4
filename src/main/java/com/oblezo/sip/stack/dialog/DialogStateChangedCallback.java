package com.oblezo.sip.stack.dialog;

/**
 * UAC/UAS Dialog state changed callback interface
 */
public interface DialogStateChangedCallback {

	/**
     * Callback from dialog after dialog changes its state to another
     * @param dlg
     * @param oldState previous dialog state
     * @param newState current dialog state
     * @param reason reason of dialog state changing 
     */
    void dialogStateChanged(AbstractDialog dlg, DialogState oldState, DialogState newState, DialogSubstate reason);

}
