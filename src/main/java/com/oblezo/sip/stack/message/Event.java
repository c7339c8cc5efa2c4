/*
 * Treats the Event header as a value with parameters, where the value is the event type.
 * setEventType first calls change(), which can throw SipException, and only then replaces the
 * value.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** Event header (RFC 3265): event-type;params, e.g. "refer;id=93809824". */
public class Event extends SipHeaderWithValue
{
    public Event()
    {
        super("Event");
    }

    public String getEventType()
    {
        return value;
    }

    public void setEventType( String eventType ) throws SipException
    {
        change();
        value = eventType;
    }

    public static Event parse( ParseState ps ) throws SipException
    {
        Event h = new Event();
        return h.parseValue(ps) ? h : null;
    }
}
