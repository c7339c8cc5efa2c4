/*
 * Snapshots an open NIDialog into a serializable form and rebuilds a live dialog from it.
 * saveDialog copies the dialog's fields into a new SavedNIDialog, and writeExternal streams them
 * in a fixed order. readExternal reads them back in that same order, and restoreDialog copies them
 * into a fresh NIDialog. restoreDialog also rebinds listen points to the transports available now,
 * restarts any pending timeout and registers the dialog with DialogManager. The NIDialog and its
 * snapshot share the same field objects, because each copy is a plain reference assignment.
 */
package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.Contact;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.Route;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.transport.ListenPoint;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;

public class SavedNIDialog implements Externalizable {
    private static final long serialVersionUID = 162887689465287830L;
    DialogId dialogId;
    boolean isOpenAsClient;
    long remoteCSeq;
    long localCSeq;
    NameAddress remoteNA;
    Map<String, String> remoteParams;
    NameAddress localNA;
    Map<String, String> localParams;
    Route[] routeSet;
    SipURL remoteTarget;
    Contact localTarget;
    /**
     * Time left on the dialog's timeout job when it was saved, cast to int; 0 means no timeout is
     * restarted on restore.
     */
    int timeoutJob;
    TransportInfo outboundProxy;
    boolean remoteTargetRefreshDisabled;
    boolean workWithDialogTableEnabled;
    boolean encrypted;
    ListenPoint[] listenPoints;

    /**
     * Externalizable needs a public no-argument constructor, which builds the empty instance
     * before readExternal fills it; both CSeq values stay -1 until then.
     */
    public SavedNIDialog() {
        remoteCSeq = -1;
        localCSeq = -1;
        remoteNA = null;
        remoteParams = null;
        localNA = null;
        localParams = null;
        routeSet = null;
        remoteTarget = null;
        localTarget = null;
    }

    /**
     * Reads the fields in exactly the order writeExternal writes them, so any field added, removed
     * or moved on one side must be mirrored on the other or every later read goes out of step.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Generic part
        String callId = in.readUTF();
        String localTag = (String) in.readObject();
        String remoteTag = (String) in.readObject();
        boolean localTagIsToTag = in.readBoolean();
        dialogId = new DialogId(callId, localTag, remoteTag, localTagIsToTag);
        isOpenAsClient = in.readBoolean();
        try {
            String s = in.readUTF();
            remoteNA = NameAddress.parse(s);
            remoteParams = (Map<String, String>) in.readObject();
            localNA = NameAddress.parse(in.readUTF());
            localParams = (Map<String, String>) in.readObject();
        } catch (SipException se) {
            throw new IOException(se.toString());
        }
        // A count of 0 restores routeSet as null, matching writeExternal, which writes 0 for a
        // null route set; a count of 2 allocates two slots, which the loop below fills from two
        // UTF strings.
        int lengthRouteSet = in.readInt();
        if (lengthRouteSet == 0) {
            routeSet = null;
        } else {
            routeSet = new Route[lengthRouteSet];
        }
        // read route set itself
        try {
            for (int i=0; i<lengthRouteSet; i++) {
                String s = in.readUTF();
                routeSet[i] = new Route(s);
            }
            String s = in.readUTF();
            remoteTarget = new SipURL(s);
        } catch (SipException se) {
            throw new IOException(se.toString());
        }
        remoteCSeq = in.readLong();
        localCSeq = in.readLong();
        encrypted = in.readBoolean();
        localTarget = (Contact) in.readObject();
        remoteTargetRefreshDisabled = in.readBoolean();
        workWithDialogTableEnabled = in.readBoolean();
        outboundProxy = (TransportInfo) in.readObject(); 
        listenPoints = (ListenPoint[]) in.readObject();
        timeoutJob = in.readInt();
    }

    /**
     * Dereferences dialogId, remoteNA, localNA and remoteTarget without checks, so all of them
     * must be non-null when this runs.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // dialog id
        String callId = dialogId.getCallId();
        String localTag = dialogId.getLocalTag();
        String remoteTag = dialogId.getRemoteTag();
        boolean localTagIsToTag = dialogId.localTagIsToTag();
        out.writeUTF(callId);
        // Tags go through writeObject, which can carry null, whereas writeUTF cannot take a null
        // string.
        out.writeObject(localTag);
        out.writeObject(remoteTag);
        out.writeBoolean(localTagIsToTag);
        out.writeBoolean(isOpenAsClient);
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
        out.writeInt(lengthRouteSet);
        // Each route is stored as its body text and parsed back into a Route on read.
        for (int i = 0; i < lengthRouteSet; i++) {
            out.writeUTF(routeSet[i].getBody());
        }
        out.writeUTF(remoteTarget.getBody());
        out.writeLong(remoteCSeq);
        out.writeLong(localCSeq);
        out.writeBoolean(encrypted);
        out.writeObject(localTarget);
        out.writeBoolean(remoteTargetRefreshDisabled);
        out.writeBoolean(workWithDialogTableEnabled);
        out.writeObject(outboundProxy);
        out.writeObject(listenPoints);
        out.writeInt(timeoutJob);
    }

    // ---------------- static
    public static SavedNIDialog saveDialog(NIDialog dialog) throws SipException {
        // Only OPEN dialogs can be saved; any other state raises SipException with the state name
        // in the message.
        if (dialog.getState() != DialogState.OPEN) throw new SipException("Illegal niDialog state: "
                + dialog.getState().name() + " to save dialog");
        SavedNIDialog photo = new SavedNIDialog();
        photo.dialogId = dialog.getDialogId();
        photo.isOpenAsClient = dialog.isOpenAsClient();
        photo.remoteCSeq = dialog.remoteCSeq;
        photo.localCSeq = dialog.localCSeq;
        photo.remoteNA = dialog.remoteNA;
        photo.remoteParams = dialog.remoteParams;
        photo.localNA = dialog.localNA;
        photo.localParams = dialog.localParams;
        photo.routeSet = dialog.routeSet;
        photo.remoteTarget = dialog.remoteTarget;
        photo.localTarget = dialog.localTarget;
        photo.listenPoints = dialog.listenPoints;
        photo.outboundProxy = dialog.outboundProxy;
        // Without a timeout job, photo.timeoutJob keeps its default of 0, which restoreDialog
        // reads as no timeout to start.
        if (dialog.timeoutJob != null) photo.timeoutJob = (int) dialog.timeoutJob.leftoverTime();
        photo.remoteTargetRefreshDisabled = dialog.remoteTargetRefreshDisabled;
        photo.workWithDialogTableEnabled = dialog.workWithDialogTableEnabled;
        photo.encrypted = dialog.encrypted;
        return photo;
    }

    /**
     * Passing null for listenPoints makes the method derive them from the saved ones by transport;
     * a non-null array is used as given.
     */
    public static NIDialog restoreDialog(SavedNIDialog photo, ListenPoint[] listenPoints) throws SipException {
        NIDialog dialog = new NIDialog();
        dialog.dialogId = photo.dialogId;
        dialog.isOpenAsClient = photo.isOpenAsClient;
        dialog.remoteCSeq = photo.remoteCSeq;
        dialog.localCSeq = photo.localCSeq;
        dialog.remoteNA = photo.remoteNA;
        dialog.remoteParams = photo.remoteParams;
        dialog.localNA = photo.localNA;
        dialog.localParams = photo.localParams;
        dialog.routeSet = photo.routeSet;
        dialog.remoteTarget = photo.remoteTarget;
        dialog.localTarget = photo.localTarget;
        dialog.outboundProxy = photo.outboundProxy;
        dialog.remoteTargetRefreshDisabled = photo.remoteTargetRefreshDisabled;
        dialog.workWithDialogTableEnabled = photo.workWithDialogTableEnabled;
        dialog.encrypted = photo.encrypted;
        if (listenPoints == null) {
            ListenPoint[] savedListenPoints = photo.listenPoints;
            if (savedListenPoints == null) throw new SipException("saved listen points is null");
            // map saved listen points to currently available ones with the same transport
            for (int ix = 0; ix < savedListenPoints.length; ix++) {
                // Each saved point maps, at the same index, to the first current listen point for
                // its transport. For example, with saved [UDP, TCP] and only UDP available now,
                // the result is [udpPoint, null]. If no transport matches, listenPoints stays
                // null.
                Transport transport = savedListenPoints[ix].getTransport();
                ListenPoint[] lps = TransportManager.getListenPoints(transport);
                if (lps.length == 0) continue;
                if (listenPoints == null) listenPoints = new ListenPoint[savedListenPoints.length];
                listenPoints[ix] = lps[0];
            }
        }
        dialog.setListenPoints(listenPoints);
        // A saved remaining time of 0 means no timeout was pending, so none is started.
        if (photo.timeoutJob != 0)  dialog.startTimeoutJob(photo.timeoutJob);
        // The dialog is marked OPEN with substate RESTORED and only then registered under its
        // dialog id, so it is complete before it becomes visible in DialogManager.
        dialog.setState(DialogState.OPEN, DialogSubstate.RESTORED);
        DialogManager.addDialog(dialog, dialog.dialogId);
        return dialog;
    }
}
