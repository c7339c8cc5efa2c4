package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.transport.TransportErrorInterface;
import com.oblezo.sip.stack.transport.TransportInfo;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class implements internal functionality of sip dialog (see RFC 3261 12).
 */

public abstract class AbstractDialog implements TransportErrorInterface {
	
	transient Object userData = null;
	transient Object userData2 = null;
	transient boolean restarted = false;
	transient DialogStateChangedCallback dialogStateChangedCallback = null;
	
	DialogId dialogId;
    DialogState state = DialogState.CREATED;
    DialogSubstate switchStateReason = DialogSubstate.INIT;
    long workTime = 0; // start time in milliseconds after becoming OPEN state or total talk time if in TERMINATED state
    boolean encrypted = false;
    ArrayList<DialogId> tableIds = new ArrayList<DialogId>();

    public AbstractDialog() {
    }
    
    public void setEncrypted(boolean encrypted) {
    	this.encrypted = encrypted;
    }    

    public boolean getEncrypted() {
    	return encrypted;
    }    
    
    public void setDialogStateChangedCallback(DialogStateChangedCallback cb) {
    	dialogStateChangedCallback = cb;
    }    
    
    public DialogStateChangedCallback getDialogStateChangedCallback() {
    	return dialogStateChangedCallback;
    }
    
    
    /**
     * Internal function for incoming request/response processing.
     */    
    public abstract void incomingMessage(SipMessage msg, TransportInfo rtinfo) throws SipException; 
    
    /**
     * Tests if this dialog contains dialog id.
     * @return true if set of ids of this dialog is empty
     */
    boolean isIdsEmpty() {
    	return tableIds.size() == 0;
    }
    
    /**
     * Remove ids
     */
    void clearIds() {
    	tableIds.clear();
    }
    
    /**
     * Returns iterator of dialog ids associated with this dialog.
     * Initial temporary dialog id provided by low-level transports
     * and later dialog id are also here. 
     * @return iterator of ids
     */
    Iterator<DialogId> iteratorIds() {
    	return tableIds.iterator();
    }
    
    /**
     * Adds dialod id to ids set associated with this dialog.
     * @param did dialog identifier
     */
    void addIds(DialogId did) {
    	tableIds.add(did);
    }    
    
    /**
     * Tests if ids set contains specified dialog id.
     * @param did dialog identifier
     * @return true if dialog is contained in ids set
     */
    boolean idsContains(DialogId did) {
    	return tableIds.contains(did);
    }
    
    /**
     * Returns current dialog state.
     * @return current dialog state
     * {@link DialogState#CREATED}, {@link DialogState#OPENING}, {@link DialogState#EARLY}, {@link DialogState#OPEN}, {@link DialogState#TERMINATED}
     */
    public DialogState getState() {
        return state;
    }
    
    /**
     * Returns reason for last dialog transition state.
     * @return last dialog state. See {@link DialogSubstate}
     */
    public DialogSubstate getSwitchStateReason() {
        return switchStateReason;
    }
    
    /**
     * Sets current dialog state in addition with dialog transition reason.
     * See also {@link DialogSubstate}
     */
    public void setState(DialogState state, DialogSubstate switchStateReason) {
        DialogState oldState;
    	
    	oldState = this.state;
    	this.state = state;
        this.switchStateReason = switchStateReason;
    	
    	if(state == DialogState.OPEN) {
    		startWorkTime();
    	} else if(state == DialogState.TERMINATED) {
    		stopWorkTime();
    	}
    	if (dialogStateChangedCallback != null) {
    		dialogStateChangedCallback.dialogStateChanged(this, oldState, state, switchStateReason);
    	}
    }

    /**
     * Returns dialog identifier.
     * @return dialog identifier.
     */
    public DialogId getDialogId() {
        return dialogId;
    }
    
    /**
     * Returns user data.
     * @return user data
     */
    public Object getUserData() {
    	return userData;
    }
    
    /**
     * Sets user data.
     */
    public void setUserData(Object data) {
    	userData = data;
    }
    
    /**
     * Returns user data 2.
     * In some situation there are need in more then one user data object.
     * @return user data
     */
    public Object getUserData2() {
    	return userData2;
    }
    
    /**
     * Sets user data 2.
     * In some situation there are need in more then one user data object.
     */
    public void setUserData2(Object data) {
    	userData2 = data;
    }
    
    /**
     * Tells if this dialog was restarted
     */
    public boolean isRestarted() {
    	return restarted;
    }
    
    /**
     * Callback from timer
     */
    public abstract void timeoutCallback();

    /**
     * Callback from transport manager.
     */
	public abstract void transportError(Throwable exception);

	/**
	 * clear dialog.
	 */
	public abstract void clean(); 
    
	/**
	 * start work time mark
	 */
	private void startWorkTime() {
		if(workTime == 0) {
			workTime = System.currentTimeMillis(); 
		}
	}

	/**
	 * stop work time mark
	 */
	private void stopWorkTime() {
		if(workTime >= 1000000000000l) { // value is a start timestamp rather than a duration
			workTime = System.currentTimeMillis() - workTime; 
		}
	}	
	
	/**
	 * returns work(talk) time of dialog.
	 * If dialog is the OPEN state then it's current work (talk) time before call terminating.
	 * If dialog is the TERMINATED state then it total work (talk) time of call.
	 * @return work(talk) time in milliseconds 
	 */
	public int getWorkTime() {
		if(workTime > 1000000000000l) { // if dialog is OPEN
			return (int)(System.currentTimeMillis() - workTime);
		} else {
			return (int)workTime; // if dialog is TEARMINATED
		}
	}
	
	/**
	 * tells if work (talk) time of dialog was already filled
	 * @return true if work (talk) time filled, otherwise false being result of
	 * 'getWorkTime()' function is not valid
	 */
	public boolean isWorkTimeFilled() {
		return workTime >= 0 && workTime <= 1000000000000l;
	}
    
    /**
     * Ordinary java method. Saves internal dialog structures before migration.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(state);
        out.writeObject(switchStateReason);
        out.writeObject(dialogId);
        out.writeObject(tableIds);
        out.writeLong(workTime);
    }
    
    /**
     * Restores dialog after migration.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
       state = (DialogState)in.readObject();
       switchStateReason = (DialogSubstate)in.readObject();
       dialogId = (DialogId)in.readObject();        
       tableIds = (ArrayList<DialogId>)in.readObject();
       workTime = in.readLong();
    }
}
