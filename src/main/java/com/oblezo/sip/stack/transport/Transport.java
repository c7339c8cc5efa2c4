/*
 * Transports an address can use; declaration order fixes ordinals that index per-transport arrays.
 */
package com.oblezo.sip.stack.transport;

public enum Transport { 
    UDP, 
    TCP, 
    TLS,
    LOOP 
}
