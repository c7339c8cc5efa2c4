/*
 * TCP connection setup roles that a SupportedCodec can carry.
 */
package com.oblezo.sdp.util;

public enum TCPSetup { 
    active,
    passive,
    actpass,
    holdconn,
};
