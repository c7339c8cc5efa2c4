/*
 * Callback with one method that receives a Throwable as its error report.
 */
package com.oblezo.sip.stack.transport;

public interface TransportErrorInterface 
{
    public void transportError(Throwable t);
}
