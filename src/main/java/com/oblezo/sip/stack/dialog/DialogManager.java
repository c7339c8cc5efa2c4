package com.oblezo.sip.stack.dialog;

import com.oblezo.mvutil.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Synchronized static table containing all active dialogs.
 */

public class DialogManager {
	private static final String TAG = "DlgManager";

    private static RemoveDialogCallback removeDialogCallback = null;

    // hash table maps from <call id, local tag, remote tag> triad to {@link AbstractDialog} dialogs
    public static Map dialogsTable = null;

    /**
     * Must run before any other method here, since they all lock on dialogsTable, and locking on
     * null throws NullPointerException. A second call throws rather than discarding the registered
     * dialogs.
     */
    public static void initialize() {
        if (dialogsTable != null) {
            throw new IllegalStateException("DialogManager is already initialized");
        }
        
        dialogsTable = new HashMap();
    }

    public static boolean isInitialized() {
        return dialogsTable != null;
    }
    
    /**
     * Set remove dialog callback
     */
    public static void setRemoveDialogCallback(RemoveDialogCallback cb) {
    	removeDialogCallback = cb;
    } 
    
    /**
     * Get remove dialog callback
     */    
    public static RemoveDialogCallback getRemoveDialogCallback() {
    	return removeDialogCallback;
    }    
    
    /**
     * Returns dialog by dialog id or null if dialog is not found in internal tables.
     */
    public static AbstractDialog getDialog(DialogId did) {
        AbstractDialog dlg = null;

        synchronized (dialogsTable) {
            dlg = (AbstractDialog) dialogsTable.get(did);
        }
        
        if (Log.isLoggable(TAG, Log.DEBUG)) {
			StringBuffer sb = new StringBuffer();
			sb.append("DialogManager.getDialog():");
			sb.append(" did=").append(did);
			sb.append(" dlg=").append(dlg);
			Log.d(TAG, sb.toString());
        }
        
        return dlg;
    }
    
    /**
     * Adds dialog to internal dialog table under exact dialog id
     * @return previous dialog instance for the same dialog id
     */
    public static AbstractDialog addDialog(AbstractDialog dlg, DialogId did) {
        AbstractDialog prevDlg = null;

        synchronized (dialogsTable) {
        	// Returns null both when the id was just added and when this dialog already holds it.
        	// A non-null result means another dialog owns the id, and nothing was changed.
        	if(dlg.idsContains(did)) {
        		return null; // dialog id already filled
        	} else {
        		prevDlg = (AbstractDialog) dialogsTable.get(did);
        		if(prevDlg == null) {
        			dialogsTable.put(did, dlg);
        			dlg.addIds(did);
        		}
        	}
        }
        
        if (Log.isLoggable(TAG, Log.DEBUG)) {
			StringBuffer sb = new StringBuffer();
			sb.append("DialogManager.addDialog():");
			sb.append(prevDlg == null ? " added" : " ALREADY EXIST");
			sb.append(" did=").append(did);
			sb.append(" dlg=").append(dlg);
			sb.append(" thread=").append(Thread.currentThread().getName());
			Log.d(TAG, sb.toString());
        }
        
        return prevDlg;
    }
    
    /**
     * Remove pseudo (incomplete, with no local tag) ids from dialog and hash table
     * of dialog manager 
     */
    public static void removeTemporaryDialogId(AbstractDialog dlg) {
    	
    	// The builder exists only when debug logging is on, so ids are collected under the lock
    	// only then.
    	StringBuilder sb = Log.isLoggable(TAG, Log.DEBUG) ? new StringBuilder() : null;
    	
    	synchronized (dialogsTable) {
    		Iterator<DialogId> itr = dlg.iteratorIds();
    		while(itr.hasNext()) {
    			DialogId did = itr.next();
    			// Only ids without a local tag are dropped, from both the table and the dialog's
    			// own id list. Ids with a local tag stay registered.
    			if(! did.hasLocalTag()) {
    				dialogsTable.remove(did);
    				itr.remove();
    				if(sb != null) {
    					sb.append(' ').append(did);
    				}
    			}
    		}
    	}
    	
    	if(sb != null) {
        	Log.d(TAG, "removeTemporaryDialogId: " + sb.toString() + " dlg=" + dlg);
    	}
    	
    }
    
    /**
     * Adds dialog to dialogs manager structures set or replace list of ids for 
     * existed dialog. In case of exsisting dialog old ids will be removed from 
     * internal hash map.
     */
    public static AbstractDialog addDialogEnsureSingleEntry(AbstractDialog dlg, DialogId did) {
        AbstractDialog prevDlg = null;

        synchronized (dialogsTable) {
        	// did is not among the dialog's ids here, so removing the old ids below never deletes
        	// the entry just put. Afterwards the dialog is reachable only under did.
        	if(dlg.idsContains(did)) {
        		return null; // dialog id already filled
        	} else {
        		prevDlg = (AbstractDialog) dialogsTable.get(did);
        		if(prevDlg == null) {
        			dialogsTable.put(did, dlg);
        			Iterator<DialogId> itr = dlg.iteratorIds();
        			while(itr.hasNext()) {
        				DialogId oldDid = itr.next();
        				dialogsTable.remove(oldDid);
        			}
        			dlg.clearIds();
        			dlg.addIds(did);
        		}
        	}
        }
        
        if (Log.isLoggable(TAG, Log.DEBUG)) {
			StringBuffer sb = new StringBuffer();
			sb.append("DialogManager.addDialogEnsureSingleEntry():");
			sb.append(prevDlg == null ? " added" : " ALREADY EXIST");
			sb.append(" did=").append(did);
			sb.append(" dlg=").append(dlg);
			sb.append(" thread=").append(Thread.currentThread().getName());
			Log.d(TAG, sb.toString());
        }
        
        return prevDlg;
    }

    public static void removeDialog(AbstractDialog dlg) {
        // Ids are cleared under the lock, so a repeated call finds nothing to remove and does not
        // fire the callback again.
        dlg.clean();
        
        boolean exist = false;
        synchronized (dialogsTable) {
        	Iterator<DialogId> itr = dlg.iteratorIds();
        	while(itr.hasNext()) {
        		DialogId did = itr.next();
        		if(dialogsTable.remove(did) != null) {
        			exist = true;
        		}
        	}
        	
        	dlg.clearIds();
        }
        
        // The callback runs outside the lock, and only if at least one id was still in the table.
        // Its exceptions are logged and never reach the caller.
        if(exist) {
	        try {
	        	if(removeDialogCallback != null) {
	        		removeDialogCallback.removeDialog(dlg);
	        	}
	        } catch(Throwable e) {
	        	Log.e(TAG, "RemoveDialogCallback error", e);
	        }
	        if (Log.isLoggable(TAG, Log.DEBUG)) {
	        	Log.d(TAG, "removeDialog(): " + dlg.toString());
	        }
        }
    }
    
    /**
     * Produces string from dialogs table.
     * Returned string may be long enough. The string is built from
     * a copy of the dialogs table.
     * @return string that represents dialogs table
     */
    public static String dialogsTableToString() {
        Map copyMap = new HashMap();

        // Keying the copy by getDialogId() collapses a dialog registered under several ids into
        // one line. The string is built after the lock is released.
        synchronized (dialogsTable) {
        	for (Object value : dialogsTable.values()) {
        		AbstractDialog dlg = (AbstractDialog) value;
        			copyMap.put(dlg.getDialogId(), dlg);
        	    }
        	}
        
        StringBuffer sbuf = new StringBuffer();

        sbuf.append("~~~~~~~~~~~~~~~~~~~ dialogsTable size=").append(copyMap.size())
        	.append("~~~~~~~~~~~~~~~~~~~~~\r\n");

        for (Object value : copyMap.values()) {
		    AbstractDialog dlg = (AbstractDialog) value;

            sbuf.append(dlg.getDialogId()).append(" --> ").append(dlg).append('\r').append('\n');
        }

        sbuf.append("~~~~~~~~~~~~~~~~~~~ end of dialogsTable ~~~~~~~~~~~~~~~~~~~~~~~\r\n");
        return sbuf.toString();
    }
}
