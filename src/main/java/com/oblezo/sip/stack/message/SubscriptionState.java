package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * Subscription-State header (RFC 3265): the state ("active", "pending",
 * "terminated") with parameters, e.g. "terminated;reason=noresource".
 * getValue() is the state.
 */
public class SubscriptionState extends SipHeaderWithValue
{
    SubscriptionState()
    {
        super("Subscription-State");
    }

    public SubscriptionState( String body ) throws SipException
    {
        super("Subscription-State", body);
    }

    public static SubscriptionState parse( ParseState ps ) throws SipException
    {
        SubscriptionState h = new SubscriptionState();
        return h.parseValue(ps) ? h : null;
    }
}
