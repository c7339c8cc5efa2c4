package com.oblezo.sip.stack.transaction;

public enum ServerSubstate {
    RECEIVE_REQUEST,

    SEND_1xx,

    SEND_OK,

    SEND_407,

    SEND_NON_OK,

    SEND_407_ACK_RECV,

    SEND_NON_OK_ACK_RECV,

    ACK_TIMEOUT, // no ACK received in time

    RESPONSE_DID_NOT_SEND, // no response sent in time

    TRANSPORT_ERROR
}
