/*
 * Captures the state of an open SIP dialog in a detached object that can be written to a stream,
 * read back and turned into a live Dialog again. saveDialog copies the dialog's fields and turns
 * the session timer's countdowns into absolute wall-clock deadlines. writeExternal and
 * readExternal move those fields through an ObjectOutput and ObjectInput: header values travel as
 * text and are parsed again on read, while the other objects go through Java serialization.
 * restoreDialog builds a new Dialog in the OPEN state with the RESTORED substate, picks listen
 * points, adds it to the DialogManager table and schedules the session timer from the time left.
 * The stream layout depends only on position, so every write in writeExternal must be matched by a
 * read of the same kind, in the same order, in readExternal.
 */
package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.Contact;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.Route;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.transaction.Transaction;
import com.oblezo.sip.stack.transport.ListenPoint;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.AuthPass;
import com.oblezo.sip.stack.util.SipTimer;

import java.io.ByteArrayInputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;

/**
 * utility class for external dialog management
 * 
 * SavedDialog data fields are public, usage of the fields should be carefully considered
 */
public class SavedDialog implements Externalizable {

    /**
     * Kept fixed so that streams written earlier still match this class's descriptor; the field
     * layout itself is set only by writeExternal and readExternal.
     */
    private static final long serialVersionUID = 162329882844652875L;

    /**
     * saveDialog only captures dialogs that are OPEN, and restoreDialog does not read this field;
     * it always sets OPEN with the RESTORED substate.
     */
    public DialogState state;
    /**
     * Written as its call id, its two tags and the localTagIsToTag flag, and read back as a newly
     * built DialogId.
     */
    public DialogId dialogId;
    public boolean supportedSessionTimer; // to enable session timer
    public int preferredSE;
    public int supportedMinSE;
    public boolean clientUseMinSE;
    public boolean serverPreferRefresherUAS;
    public boolean clientUseRefresherUAC;
    public boolean allowUPDATE;
    public boolean supportedPRACK;
    public boolean sendCancelOnResponseTimeout;
    public boolean autoSendPRACK;
    public boolean remoteTargetRefreshDisabled;
    public boolean workWithDialogTableEnabled;
    public short requestTreatmentMask;
    public boolean isOpenAsClient;
    public short closeStatusCode;
    public boolean doNotSendBye; // special case of dialog closing
    public boolean otherSideAllowUPDATE;
    public boolean closeCalled;
    public boolean useTerminatedCallbackWhenClose;
    public long remoteCSeq;
    public long localCSeq;
    public NameAddress remoteNA;
    public Map<String, String> remoteParams;
    public NameAddress localNA;
    public Map<String, String> localParams;
    /**
     * A null array and an empty array are both written as a count of zero, and a count of zero is
     * read back as null.
     */
    public Route[] routeSet;
    public SipURL remoteTarget;
    public Contact localTarget;
    /**
     * Written with writeObject, so the whole transaction object graph goes through Java
     * serialization.
     */
    public Transaction initialTransaction;
    /**
     * Kept in the stream as the full message bytes and parsed back into a SipRequest on read.
     */
    public SipRequest userDefinedBYE;
    public byte[] lastLocalBody; // last local body, if exists
    public String lastLocalContentType;
    public byte[] lastRemoteBody;
    public String lastRemoteContentType;
    public long lastReceivedInviteCSeq;
    public boolean lastRefresher; // who's the refresher until now
    public int curSE;
    public int minSE;
    public long lastSessionTimerReinviteCSeq;
    public long sessionTimerRefresher; // absolute session timer refresher and bye times, 0 if no session timer
    public long sessionTimerBye;
    public AuthPass authPass; // authentication information set for this dialog
    public TransportInfo outboundProxy;
    /**
     * restoreDialog requires this array to be non-null; each non-null entry's transport is used to
     * find a current listen point at the same index.
     */
    public ListenPoint[] listenPoints;
    public boolean encrypted;

    /**
     * toString
     * @return stringifyed dialog
     */
    public String toString() {
        return "SavedDialog " + dialogId;
    }

    /**
     * Saves the current state of the provided Dialog for external storage.
     *
     * @param dlg the open dialog to save
     * @return the saved dialog state
     * @throws SipException if the dialog is not open
     */
    public static SavedDialog saveDialog(Dialog dlg) throws SipException {
        SavedDialog s;
        // Any state other than OPEN is rejected with a SipException that names the state.
        if (dlg.getState() != DialogState.OPEN) {
            throw new SipException("Illegal Invite dialog state: " + dlg.getState().name() + " to save");
        }
        s = new SavedDialog();
        // These are plain assignments, so the saved object and the live dialog share the same
        // NameAddress, map, array and message objects until the saved object is serialized.
        s.state = dlg.state;
        s.dialogId = dlg.dialogId;
        s.supportedSessionTimer = dlg.supportedSessionTimer;
        s.preferredSE = dlg.preferredSE;
        s.supportedMinSE = dlg.supportedMinSE;
        s.clientUseMinSE = dlg.clientUseMinSE;
        s.serverPreferRefresherUAS = dlg.serverPreferRefresherUAS;
        s.clientUseRefresherUAC = dlg.clientUseRefresherUAC;
        s.allowUPDATE = dlg.allowUPDATE;
        s.supportedPRACK = dlg.supportedPRACK;
        s.sendCancelOnResponseTimeout = dlg.sendCancelOnResponseTimeout;
        s.autoSendPRACK = dlg.autoSendPRACK;
        s.remoteTargetRefreshDisabled = dlg.remoteTargetRefreshDisabled;
        s.workWithDialogTableEnabled = dlg.workWithDialogTableEnabled;
        s.requestTreatmentMask = dlg.requestTreatmentMask;
        s.isOpenAsClient = dlg.isOpenAsClient;
        s.closeStatusCode = dlg.closeStatusCode;
        s.doNotSendBye = dlg.doNotSendBye;
        s.otherSideAllowUPDATE = dlg.otherSideAllowUPDATE;
        s.closeCalled = dlg.closeCalled;
        s.useTerminatedCallbackWhenClose = dlg.useTerminatedCallbackWhenClose;
        s.remoteCSeq = dlg.remoteCSeq;
        s.localCSeq = dlg.localCSeq;
        s.remoteNA = dlg.remoteNA;
        s.remoteParams = dlg.remoteParams;
        s.localNA = dlg.localNA;
        s.localParams = dlg.localParams;
        s.routeSet = dlg.routeSet;
        s.remoteTarget = dlg.remoteTarget;
        s.localTarget = dlg.localTarget;
        s.initialTransaction = dlg.initialTransaction;
        s.userDefinedBYE = dlg.userDefinedBYE;
        s.lastLocalBody = dlg.lastLocalBody;
        s.lastLocalContentType = dlg.lastLocalContentType;
        s.lastRemoteBody = dlg.lastRemoteBody;
        s.lastRemoteContentType = dlg.lastRemoteContentType;
        s.lastReceivedInviteCSeq = dlg.lastReceivedInviteCSeq;
        s.lastRefresher = dlg.lastRefresher;
        s.curSE = dlg.curSE;
        s.minSE = dlg.minSE;
        s.lastSessionTimerReinviteCSeq = dlg.lastSessionTimerReinviteCSeq;
        // The job only gives relative delays, and adding them to the current time makes deadlines
        // that outlast storage; for example, now = 1,000,000 ms with 45,000 ms until refresh
        // stores 1,045,000.
        SessionTimerJob stj = dlg.sessionTimerJob;
        if (stj != null) {
            long now = System.currentTimeMillis();
            s.sessionTimerRefresher = now + stj.getTimeUntilRefresher();
            s.sessionTimerBye = now + stj.getTimeUntilBye();
        } else {
            // Zero for both deadlines tells restoreDialog that no session timer was running.
            s.sessionTimerRefresher = 0;
            s.sessionTimerBye = 0;
        }
        // An empty auth set is stored as null, which lets restoreDialog keep the new Dialog's own
        // authPass instead of copying the empty one.
        s.authPass = dlg.authPass.isEmpty() ? null : dlg.authPass;
        s.outboundProxy = dlg.outboundProxy;
        s.listenPoints = dlg.listenPoints;
        s.encrypted = dlg.encrypted;
        return s;
    }

    /**
     * Restore a previously saved dialog. The newly created dialog will have newListenPoints as its ListenPoints
     * which should be perceived to keep the same transport as was saved.
     *
     * @param s the previously saved dialog state
     * @param newListenPoints the newly set ListenPoints, if null listen points are resolved for the saved transports
     * @return the new Dialog object representing the saved dialog.
     * @throws SipException on restore failure
     */
    public static Dialog restoreDialog(SavedDialog s, ListenPoint[] newListenPoints) throws SipException {
        Dialog dlg = new Dialog();
        dlg.dialogId = s.dialogId;
        dlg.supportedSessionTimer = s.supportedSessionTimer;
        dlg.preferredSE = s.preferredSE;
        dlg.supportedMinSE = s.supportedMinSE;
        dlg.clientUseMinSE = s.clientUseMinSE;
        dlg.serverPreferRefresherUAS = s.serverPreferRefresherUAS;
        dlg.clientUseRefresherUAC = s.clientUseRefresherUAC;
        dlg.allowUPDATE = s.allowUPDATE;
        dlg.supportedPRACK = s.supportedPRACK;
        dlg.sendCancelOnResponseTimeout = s.sendCancelOnResponseTimeout;
        dlg.autoSendPRACK = s.autoSendPRACK;
        dlg.remoteTargetRefreshDisabled = s.remoteTargetRefreshDisabled;
        dlg.workWithDialogTableEnabled = s.workWithDialogTableEnabled;
        dlg.requestTreatmentMask = s.requestTreatmentMask;
        dlg.isOpenAsClient = s.isOpenAsClient;
        dlg.closeStatusCode = s.closeStatusCode;
        dlg.doNotSendBye = s.doNotSendBye;
        dlg.otherSideAllowUPDATE = s.otherSideAllowUPDATE;
        dlg.closeCalled = s.closeCalled;
        dlg.useTerminatedCallbackWhenClose = s.useTerminatedCallbackWhenClose;
        dlg.remoteCSeq = s.remoteCSeq;
        dlg.localCSeq = s.localCSeq;
        dlg.remoteNA = s.remoteNA;
        dlg.remoteParams = s.remoteParams;
        dlg.localNA = s.localNA;
        dlg.localParams = s.localParams;
        dlg.routeSet = s.routeSet;
        dlg.remoteTarget = s.remoteTarget;
        dlg.localTarget = s.localTarget;
        dlg.initialTransaction = s.initialTransaction;
        dlg.userDefinedBYE = s.userDefinedBYE;
        dlg.lastLocalBody = s.lastLocalBody;
        dlg.lastLocalContentType = s.lastLocalContentType;
        dlg.lastRemoteBody = s.lastRemoteBody;
        dlg.lastRemoteContentType = s.lastRemoteContentType;
        dlg.lastReceivedInviteCSeq = s.lastReceivedInviteCSeq;
        dlg.lastRefresher = s.lastRefresher;
        dlg.curSE = s.curSE;
        dlg.minSE = s.minSE;
        dlg.lastSessionTimerReinviteCSeq = s.lastSessionTimerReinviteCSeq;
        // Null means nothing was saved, so the Dialog keeps the authPass it got from its
        // constructor.
        if (s.authPass != null) {
            dlg.authPass = s.authPass;
        }
        dlg.outboundProxy = s.outboundProxy;
        dlg.listenPoints = s.listenPoints;
        dlg.encrypted = s.encrypted;
        // The state is set before the listen points are checked, so a failure below leaves a
        // Dialog that is OPEN but never added to the table.
        dlg.setState(DialogState.OPEN, DialogSubstate.RESTORED);

        // use the newListenPoints, else resolve listen points for the stored transports
        if (s.listenPoints == null) {
            // A null saved array is rejected with IllegalArgumentException, not SipException, even
            // when the caller supplied newListenPoints.
            throw new IllegalArgumentException("saved listen points is null");
        }
        if (newListenPoints == null) {
            // One slot per Transport constant; each non-null saved entry at index ix is replaced
            // by the first listen point that TransportManager now reports for the same transport,
            // and the slot stays null if there is none.
            newListenPoints = new ListenPoint[Transport.values().length];
            // Here we have to resolve the listen points;
            for (int ix = 0; ix < s.listenPoints.length; ix++) {
                ListenPoint savedListenPoint = s.listenPoints[ix];
                if (null != savedListenPoint) {
                    Transport savedTransport = savedListenPoint.getTransport();
                    ListenPoint[] lps = TransportManager.getListenPoints(savedTransport);
                    if (lps.length != 0) {
                        newListenPoints[ix] = lps[0];
                    }
                }
            }
        }
        // Runs after the direct assignment of the saved array above, so the resolved or
        // caller-supplied points are the ones the dialog ends up with.
        dlg.setListenPoints(newListenPoints);

        // add to the dialog table
        DialogManager.addDialog(dlg, dlg.dialogId);

        // start a new session timer if auto refresher, with remaining timer values
        {
            long delayUntilRefresher = 0;
            long delayUntilBye = 0;
            long now = System.currentTimeMillis();

            // For example, a refresh deadline of 1,045,000 restored at 1,030,000 gives a delay of
            // 15,000 ms; restored at 1,050,000 it gives -5,000, which is raised to 10 ms.
            if (s.sessionTimerRefresher != 0) {
                delayUntilRefresher = s.sessionTimerRefresher - now;
                if (delayUntilRefresher <= 0) {
                    // we're late, let the session timer fire right now
                    delayUntilRefresher = 10;
                }
            }

            // An overdue bye is raised to 20 ms, later than the 10 ms used for an overdue refresh,
            // so when both are late the refresh is scheduled first.
            if (s.sessionTimerBye != 0) {
                delayUntilBye = s.sessionTimerBye - now;
                if (delayUntilBye <= 0) {
                    // we're late, let it finish shortly
                    delayUntilBye = 20;
                }
            }
            // With both deadlines set, the job is built with the bye delay and queued at the
            // refresh delay. With only a bye deadline, a job built without a bye delay is queued
            // at the bye delay. A refresh deadline without a bye deadline schedules nothing.
            if (delayUntilRefresher != 0 && delayUntilBye != 0) {
                // first the refresher
                dlg.sessionTimerJob = new SessionTimerJob(dlg, delayUntilBye);
                SipTimer.insert(dlg.sessionTimerJob, delayUntilRefresher);
            } else if (delayUntilBye != 0) {
                dlg.sessionTimerJob = new SessionTimerJob(dlg);
                SipTimer.insert(dlg.sessionTimerJob, delayUntilBye);
            } // else no session timer
        }

        return dlg;
    }

    /* save the internals into output stream
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        // Every value from here on must be read back by readExternal in the same position and with
        // the matching read method, or all later fields are misread.
        out.writeUTF(state.name());

        String callId = dialogId.getCallId();
        String localTag = dialogId.getLocalTag();
        String remoteTag = dialogId.getRemoteTag();
        boolean localTagIsToTag = dialogId.localTagIsToTag();

        // The call id goes through writeUTF, so it must be non-null; the tags go through
        // writeObject and may be null.
        out.writeUTF(callId);
        out.writeObject(localTag);
        out.writeObject(remoteTag);
        out.writeBoolean(localTagIsToTag);

        out.writeBoolean(supportedSessionTimer);
        out.writeInt(preferredSE);
        out.writeInt(supportedMinSE);
        out.writeBoolean(clientUseMinSE);
        out.writeBoolean(serverPreferRefresherUAS);
        out.writeBoolean(clientUseRefresherUAC);
        out.writeBoolean(allowUPDATE);
        out.writeBoolean(supportedPRACK);
        out.writeBoolean(sendCancelOnResponseTimeout);
        out.writeBoolean(autoSendPRACK);
        out.writeBoolean(remoteTargetRefreshDisabled);
        out.writeBoolean(workWithDialogTableEnabled);
        out.writeShort(requestTreatmentMask);
        out.writeBoolean(isOpenAsClient);
        out.writeShort(closeStatusCode);
        out.writeBoolean(doNotSendBye);
        out.writeBoolean(otherSideAllowUPDATE);
        out.writeBoolean(closeCalled);
        out.writeBoolean(useTerminatedCallbackWhenClose);
        out.writeLong(remoteCSeq);
        out.writeLong(localCSeq);
        // remoteNA, localNA and remoteTarget are written as their text bodies, so all three must
        // be non-null here, and readExternal parses them back.
        out.writeUTF(remoteNA.getBody());
        out.writeObject(remoteParams);
        out.writeUTF(localNA.getBody());
        out.writeObject(localParams);
        int lengthRouteSet;
        if (routeSet == null) {
            lengthRouteSet = 0;
        } else {
            lengthRouteSet = routeSet.length;
        }
        // The count is written first so the reader knows how many Route strings follow.
        out.writeInt(lengthRouteSet);
        for (int i = 0; i < lengthRouteSet; ++i) {
            out.writeUTF(routeSet[i].getBody());
        }
        out.writeUTF(remoteTarget.getBody());
        // localTarget is optional: null is written as a null object and read back as null;
        // otherwise its text body is written.
        out.writeObject(localTarget != null ? localTarget.getBody() : null);
        out.writeObject(initialTransaction);
        // The BYE is turned into bytes; if it cannot be built, an IOException is thrown that keeps
        // only the SipException message, not the exception itself.
        byte[] bye = null;
        if (userDefinedBYE != null) {
            try {
                bye = userDefinedBYE.getMessageAsBytes();
            } catch (SipException e) {
                throw new IOException("cannot build BYE" + e.getMessage());
            }
        }
        out.writeObject(bye);
        out.writeObject(lastLocalBody);
        out.writeObject(lastLocalContentType);
        out.writeObject(lastRemoteBody);
        out.writeObject(lastRemoteContentType);
        out.writeLong(lastReceivedInviteCSeq);
        // In this layout encrypted sits between lastReceivedInviteCSeq and lastRefresher, and
        // readExternal reads it at that same position.
        out.writeBoolean(encrypted);
        out.writeBoolean(lastRefresher);
        out.writeInt(curSE);
        out.writeInt(minSE);
        out.writeLong(lastSessionTimerReinviteCSeq);
        // These are absolute deadlines, not remaining delays, so time spent in storage counts
        // against them when the dialog is restored.
        out.writeLong(sessionTimerRefresher);
        out.writeLong(sessionTimerBye);
        // These three go through Java serialization, so their classes must be serializable for the
        // write to succeed.
        out.writeObject(authPass);
        out.writeObject(outboundProxy);
        out.writeObject(listenPoints);
    }

    /*  restore from input stream
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // DialogState.valueOf throws IllegalArgumentException for an unknown name, and that
        // exception is not wrapped in an IOException.
        String stateName = in.readUTF();
        this.state = DialogState.valueOf(stateName);

        String callId = in.readUTF();
        String localTag = (String) in.readObject();
        String remoteTag = (String) in.readObject();
        boolean localTagIsToTag = in.readBoolean();
        // The tags may be null here, matching the writeObject calls in writeExternal.
        this.dialogId = new DialogId(callId, localTag, remoteTag, localTagIsToTag);

        this.supportedSessionTimer = in.readBoolean();
        this.preferredSE = in.readInt();
        this.supportedMinSE = in.readInt();
        this.clientUseMinSE = in.readBoolean();
        this.serverPreferRefresherUAS = in.readBoolean();
        this.clientUseRefresherUAC = in.readBoolean();
        this.allowUPDATE = in.readBoolean();
        this.supportedPRACK = in.readBoolean();
        this.sendCancelOnResponseTimeout = in.readBoolean();
        this.autoSendPRACK = in.readBoolean();
        this.remoteTargetRefreshDisabled = in.readBoolean();
        this.workWithDialogTableEnabled = in.readBoolean();
        this.requestTreatmentMask = in.readShort();
        this.isOpenAsClient = in.readBoolean();
        this.closeStatusCode = in.readShort();
        this.doNotSendBye = in.readBoolean();
        this.otherSideAllowUPDATE = in.readBoolean();
        this.closeCalled = in.readBoolean();
        this.useTerminatedCallbackWhenClose = in.readBoolean();
        this.remoteCSeq = in.readLong();
        this.localCSeq = in.readLong();
        String text = in.readUTF();

        try {
            // Header text that fails to parse is reported as an IOException carrying the
            // SipException's text.
            this.remoteNA = NameAddress.parse(text);
        } catch (SipException e) {
            throw new IOException("cannot parse remoteNA" + e.toString());
        }
        // Because of erasure, this cast only checks that the object is a Map; entries of other
        // types show up only when they are used.
        this.remoteParams = (Map<String, String>) in.readObject();
        String localNaText = in.readUTF();
        try {
            this.localNA = NameAddress.parse(localNaText);
        } catch (SipException e) {
            throw new IOException("cannot parse localNA" + e.toString());
        }
        this.localParams = (Map<String, String>) in.readObject();
        // A count of zero gives a null routeSet. Otherwise each Route is parsed from its own UTF
        // string, and the first parse failure stops the read.
        int lengthRouteSet = in.readInt();
        if (lengthRouteSet == 0) {
            this.routeSet = null;
        } else {
            this.routeSet = new Route[lengthRouteSet];
        }
        for (int i = 0; i < lengthRouteSet; ++i) {
            try {
                text = in.readUTF();
                this.routeSet[i] = new Route(text);
            } catch (SipException e) {
                throw new IOException(e.toString());
            }
        }
        text = in.readUTF();
        try {
            this.remoteTarget = new SipURL(text);
        } catch (SipException e) {
            throw new IOException("cannot build remote target" + e.toString());
        }

        // A null string means no local target was saved.
        String localTargetText = (String) in.readObject();
        if (localTargetText != null) {
            try {
                this.localTarget = Contact.parse(localTargetText);
            } catch (SipException e) {
                throw new IOException("cannot build local target" + e.toString());
            }
        } else {
            this.localTarget = null;
        }
        this.initialTransaction = (Transaction) in.readObject();
        byte[] bye = (byte[]) in.readObject();

        if (bye != null) {
            try {
                ByteArrayInputStream byteIs = new ByteArrayInputStream(bye);
                // The headers are parsed first and the body is then read from the same
                // ByteArrayInputStream, starting wherever the header parse left it.
                this.userDefinedBYE = (SipRequest) SipMessage.parse(byteIs, false);
                this.userDefinedBYE.parseBody(byteIs);
            } catch (SipException e) {
                throw new IOException("cannot restore user defined BYE" + e.toString());
            }
        } else {
            this.userDefinedBYE = null;
        }

        this.lastLocalBody = (byte[]) in.readObject();
        this.lastLocalContentType = (String) in.readObject();
        this.lastRemoteBody = (byte[]) in.readObject();
        this.lastRemoteContentType = (String) in.readObject();
        this.lastReceivedInviteCSeq = in.readLong();
        this.encrypted = in.readBoolean();
        this.lastRefresher = in.readBoolean();
        this.curSE = in.readInt();
        this.minSE = in.readInt();
        this.lastSessionTimerReinviteCSeq = in.readLong();
        // The deadlines are stored as read; restoreDialog turns them back into delays against the
        // time it runs.
        this.sessionTimerRefresher = in.readLong();
        this.sessionTimerBye = in.readLong();
        this.authPass = (AuthPass) in.readObject();
        this.outboundProxy = (TransportInfo) in.readObject();
        this.listenPoints = (ListenPoint[]) in.readObject();
    }

    /**
     * Reads a different layout from the one writeExternal writes: there is no state string,
     * isOpenAsClient comes right after the dialog id, the header texts come before the maps, the
     * CSeqs come after the remote target, and localTarget is a serialized Contact object. Session
     * timer deadlines, close flags, the initial transaction, the user-defined BYE, encrypted and
     * state are not read, so those fields keep whatever values the object already had.
     */
    public void readExternal2(ObjectInput in) throws IOException, ClassNotFoundException {
        String callId = in.readUTF();
        String localTag = (String) in.readObject();
        String remoteTag = (String) in.readObject();
        boolean localTagIsToTag = in.readBoolean();

        dialogId = new DialogId(callId, localTag, remoteTag, localTagIsToTag);
        isOpenAsClient = in.readBoolean();

        String text;
        try {
            text = in.readUTF();
            remoteNA = NameAddress.parse(text);
            // Both name addresses are parsed in one try block, so a failure in either gives the
            // same kind of IOException.
            localNA = NameAddress.parse(in.readUTF());
        } catch (SipException e) {
            throw new IOException(e.toString());
        }
        remoteParams = (Map<String, String>) in.readObject();
        localParams = (Map<String, String>) in.readObject();
        int lengthRouteSet = in.readInt();
        if (lengthRouteSet == 0) {
            routeSet = null;
        } else {
            routeSet = new Route[lengthRouteSet];
        }
        for (int i = 0; i < lengthRouteSet; ++i) {
            try {
                text = in.readUTF();
                routeSet[i] = new Route(text);
            } catch (SipException e) {
                throw new IOException(e.toString());
            }
        }
        try {
            String remoteTargetText = in.readUTF();
            remoteTarget = new SipURL(remoteTargetText);
        } catch (SipException e) {
            throw new IOException(e.toString());
        }
        remoteCSeq = in.readLong();
        localCSeq = in.readLong();
        lastLocalBody = (byte[]) in.readObject();
        lastLocalContentType = (String) in.readObject();
        lastRemoteBody = (byte[]) in.readObject();
        lastRemoteContentType = (String) in.readObject();
        // minSE, lastRefresher and curSE come in this order here, unlike the curSE, minSE order in
        // writeExternal.
        minSE = in.readInt();
        lastRefresher = in.readBoolean();
        curSE = in.readInt();

        // Here the local target is a serialized Contact object, not text that is parsed, so
        // Contact must be serializable for this read to work.
        localTarget = (Contact) in.readObject();
        remoteTargetRefreshDisabled = in.readBoolean();
        workWithDialogTableEnabled = in.readBoolean();

        allowUPDATE = in.readBoolean();
        otherSideAllowUPDATE = in.readBoolean();
        supportedPRACK = in.readBoolean();
        doNotSendBye = in.readBoolean();

        requestTreatmentMask = in.readShort();
        sendCancelOnResponseTimeout = in.readBoolean();
        autoSendPRACK = in.readBoolean();
        // The last three fields come in the same order and kinds as at the end of writeExternal.
        authPass = (AuthPass) in.readObject();
        outboundProxy = (TransportInfo) in.readObject();
        listenPoints = (ListenPoint[]) in.readObject();
    }
}
