/*
 * Builds management reports over the shared dialog table: histograms of how long open dialogs have
 * been working, split into client and server invite and subscribe dialogs, and a text dump of one
 * long-running dialog picked by rank. Both reports lock the table only while copying distinct
 * dialogs into an identity map, so a dialog stored under several ids counts once. addTime fills
 * histogram buckets and printTime renders them with a unit label.
 */
package com.oblezo.sip.stack.jmx;

import com.oblezo.sip.stack.dialog.AbstractDialog;
import com.oblezo.sip.stack.dialog.Dialog;
import com.oblezo.sip.stack.dialog.DialogId;
import com.oblezo.sip.stack.dialog.DialogManager;
import com.oblezo.sip.stack.dialog.NIDialog;

import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

public class JmxDialogManager implements JmxDialogManagerMBean {
	/**
	 * Rank used by getOldestDialog, where zero picks the dialog with the longest work time; it is
	 * shared by the invite and subscribe views, and the setter stores the absolute value it is
	 * given.
	 */
	int oldestIndex = 0;
    /**
     * Bucket 0 counts non-positive times; otherwise time is treated as milliseconds and bucket i
     * counts times in [i-1, i) intervals of the given length, e.g. 150000 ms with 1-minute steps
     * gives 150000/60000+1 = 3. Times past the last bucket are clamped into it, so the last bucket
     * is a catch-all.
     */
    static void addTime(long time, long[] array, long minutes) {
        if (time <= 0) array[0] += 1;
        else {
            int index = (int)(time/(60000*minutes)) + 1;
            if (index >= array.length) index = array.length - 1;
            array[index] += 1;
        }
    }
    /**
     * Renders counts as "(a,b,...) " followed by a unit: fixed labels for 1, 15, 30 and 60
     * minutes, whole hours for other multiples of 60 (120 gives "[2 h]"), and plain minutes
     * otherwise (3 gives "[3 min]").
     */
    static String printTime(long[] array, int minutes) {
        StringBuilder sb = new StringBuilder();
        sb.append(" (");
        for (int i=0; i<array.length; i++) {
            if (i != 0) {
                sb.append(',');
            }
            sb.append(array[i]);
        }
        sb.append(") ");
        if (minutes == 1) {
            sb.append("[min]");
        } else if (minutes == 15) {
            sb.append("[1/4h]");
        } else if (minutes == 30) {
            sb.append("[1/2h]");
        } else if (minutes == 60) {
            sb.append("[hours]");
        } else if (minutes %60 == 0) {
            sb.append("[").append(minutes/60).append(" h]");
        } else {
            sb.append("[").append(minutes).append(" min]");
        }
        return sb.toString();
    }

    /**
     * Presets pass the same step for invites and subscribes, and intervals equal to span divided
     * by step plus two, one bucket for non-positive times and one catch-all: 20 one-minute buckets
     * plus 2 gives 22, and 30 day buckets plus 2 gives 32.
     */
    public String[] get20MinutesBy1Min() {
        return getDistribution(22, 1, 1);
    }

    public String[] get1HourBy3Min() {
        return getDistribution(22, 3, 3);
    }

    public String[] get2HoursBy5Min() {
        return getDistribution(26, 5, 5);
    }

    public String[] get4HoursBy10Min() {
        return getDistribution(26, 10, 10);
    }

    public String[] get8HoursBy20Min() {
        return getDistribution(26, 20, 20);
    }

    public String[] get1DayByHours() {
        return getDistribution(26, 60, 60);
    }

    public String[] get2DaysBy2Hours() {
        return getDistribution(26, 120, 120);
    }

    public String[] get4DaysBy4Hours() {
        return getDistribution(26, 240, 240);
    }

    public String[] get7DaysBy8Hours() {
        return getDistribution(23, 480, 480);
    }

    public String[] get14DaysBy12Hours() {
        return getDistribution(30, 720, 720);
    }

    public String[] get30DaysBy24Hours() {
        return getDistribution(32, 1440, 1440);
    }

    @SuppressWarnings("unchecked")
	public String[] getDistribution(int intervals, int inviteMinutes, int subscribeMinutes) {
        Map<DialogId, AbstractDialog> dlgMap = DialogManager.dialogsTable;
        IdentityHashMap<AbstractDialog, Object> idMap = new IdentityHashMap<AbstractDialog, Object> (dlgMap.size());
        int dialogs = 0;
        int clientInvite = 0, serverInvite = 0;
        int clientSubscribe = 0, serverSubscribe = 0;
        int tableSize = dlgMap.size();
        long[] clientInviteDistr = new long[intervals];
        long[] serverInviteDistr = new long[intervals];
        long[] clientSubscribeDistr = new long[intervals];
        long[] serverSubscribeDistr = new long[intervals];
        // Holding the map's monitor during iteration keeps other code that synchronizes on the
        // same map from changing the table mid-walk.
        synchronized (dlgMap) {
            for (Iterator<Map.Entry<DialogId, AbstractDialog>> i = dlgMap.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry<DialogId, AbstractDialog> entry = i.next();
                DialogId key = entry.getKey();
                AbstractDialog dlg = entry.getValue();
                if (!idMap.containsKey(dlg)) {
                    dialogs ++;
                    idMap.put(dlg, null);
                    long time = dlg.getWorkTime();
                    if (dlg instanceof Dialog) {
                        Dialog invDlg = (Dialog)dlg;
                        if (invDlg.isOpenAsClient()) {
                            clientInvite ++;
                            addTime(time, clientInviteDistr, inviteMinutes);
                        } else {
                            serverInvite ++;
                            addTime(time, serverInviteDistr, inviteMinutes);
                        }
                    } else if (dlg instanceof NIDialog) {
                        NIDialog niDlg = (NIDialog)dlg;
                        if (niDlg.isOpenAsClient()) {
                            clientSubscribe ++;
                            addTime(time, clientSubscribeDistr, subscribeMinutes);
                        } else {
                            serverSubscribe ++;
                            addTime(time, serverSubscribeDistr, subscribeMinutes);
                        }
                    }
                }
            }
        }
        idMap.clear();
        return new String[] {
                "Currently open dialogs="+dialogs + ", dialog table size= " + tableSize + "\n",
                "Client Invite "    +clientInvite + ((clientInvite > 0) ? printTime(clientInviteDistr, inviteMinutes) : ""),
                "Server Invite "    +serverInvite + ((serverInvite > 0) ? printTime(serverInviteDistr, inviteMinutes) : ""),
                "Client Subscribe " +clientSubscribe+ ((clientSubscribe>0) ? printTime(clientSubscribeDistr, subscribeMinutes) : ""),
                "Server Subscribe " +serverSubscribe+ ((serverSubscribe>0) ? printTime(serverSubscribeDistr, subscribeMinutes) : "")
        };
    }

	public int getOldestIndex() {
		return oldestIndex;
	}

	public void setOldestIndex(int index) {
		this.oldestIndex = Math.abs(index);
	}

	public String[] getOldestInvite() {
		return getOldestDialog(true);
	}

	public String[] getOldestSubscribe() {
		return getOldestDialog(false);
	}

    @SuppressWarnings("unchecked")
	public String[] getOldestDialog(boolean lookForInvite) {
        Map<DialogId, AbstractDialog> dlgMap = DialogManager.dialogsTable;
        IdentityHashMap<AbstractDialog, Object> idMap = new IdentityHashMap<AbstractDialog, Object> (dlgMap.size());
        synchronized (dlgMap) {
            for (Iterator<Map.Entry<DialogId, AbstractDialog>> i = dlgMap.entrySet().iterator(); i.hasNext();) {
                Map.Entry<DialogId, AbstractDialog> entry = i.next();
                DialogId key = entry.getKey();
                AbstractDialog dlg = entry.getValue();
                boolean isInvite = (dlg instanceof Dialog);
                if ((isInvite == lookForInvite) && !idMap.containsKey(dlg)) {
                     idMap.put(dlg, null);
                }
            }
        }
        AbstractDialog dlgs[] = new AbstractDialog [idMap.size()];
        idMap.keySet().toArray(dlgs);
        Comparator<AbstractDialog> comparator = new Comparator<AbstractDialog>() {
            public boolean equals(Object obj) {
                return false;
            }

			public int compare(AbstractDialog o1, AbstractDialog o2) {
				long i1 = o1.getWorkTime();
				long i2 = o2.getWorkTime();
				// Arguments are swapped so larger work times sort first.
				return Long.compare(i2, i1);
			}
        };
        Arrays.sort(dlgs, comparator);
        AbstractDialog selectedDialog = null;
        if (dlgs.length > 0) {
        	int index = Math.min(oldestIndex, dlgs.length-1);
        	selectedDialog = dlgs[index];
        }
        // Each line of the dialog's toString becomes one array element; an empty selection yields
        // a single message line.
        return (selectedDialog == null) ? new String[]{"no such dialog found"}  : selectedDialog.toString().split("\n");
    }
}
