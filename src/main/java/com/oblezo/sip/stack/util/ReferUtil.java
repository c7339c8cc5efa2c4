package com.oblezo.sip.stack.util;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.dialog.Dialog;
import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.sip.stack.message.Event;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SubscriptionState;
import com.oblezo.sip.stack.transaction.Transaction;

public abstract class ReferUtil {
    private static final String TAG = "ReferUtil";

    /*
     * SubscriptionState:
     *
     * active or terminated
     */
    public static void sendNotify(String subscriptionState, String body,
            Dialog dialog, SipRequest refer) throws SipException {
        if (dialog.getState() != DialogState.OPEN) {
            throw new SipException(
                    "sendNotify() - illegal state:"
                            + dialog.getState().name());
        }

        // Create NOTIFY request
        SipRequest notify = new SipRequest();
        notify.setMethod("NOTIFY");

        // Create Event header "refer", id is the CSeq number of REFER
        Event event = new Event();
        event.setEventType("refer");
        event.setParameter("id", Long.toString(refer.getCSeq().getSequenceNumber()));
        notify.setEvent(event);

        // Message body
        notify.setBody(body, "message/sipfrag");

        // SubscriptionState
        SubscriptionState ss = new SubscriptionState(subscriptionState);
        notify.setSubscriptionState(ss);

        dialog.createClientTransaction(notify, dialog, null);
    }

    /**
     * Get refer-id from CSeq of transaction
     *
     * @param trn
     * @return refer-id or null if was error
     */
    public static String getIdByCSeq(Transaction trn) {
        try {
            long idNumber = trn.getInitialRequest().getCSeq()
                    .getSequenceNumber();
            return Long.toString(idNumber);
        } catch (SipException e) {
            Log.e(TAG, "Can't get id from CSeq, transaction " + trn, e);
        }
        return null;
    }

    /**
     * Get refer-id from Event of NOTIFY
     *
     * The "id" parameter of the Event header is the refer-id.
     *
     * @param notify NOTIFY
     * @return refer-id or null if was error
     */
    public static String getIdByEvent(SipRequest notify) {
        try {
            final String method = notify.getMethod();
            if (!method.equals("NOTIFY")) {
                throw new SipException("request isn't NOTIFY, but " + method);
            }
            Event event = notify.getEvent(true);
            if (event == null) {
                throw new SipException("NOTIFY without Event");
            }
            final String eventType = event.getEventType();
            if (!eventType.equalsIgnoreCase("refer")) {
                throw new SipException("NOTIFY has Event " + eventType
                        + " (instead Event refer)");
            }
            return event.getParameter("id");
        } catch (SipException e) {
            Log.e(TAG, "Can't get id from: Event refer", e);
        }
        return null;
    }

}
