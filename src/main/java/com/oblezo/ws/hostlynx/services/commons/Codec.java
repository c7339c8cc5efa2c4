package com.oblezo.ws.hostlynx.services.commons;

import java.io.Serializable;

/**
 * A codec of the client configuration.
 */
public class Codec implements Serializable {

    public Codec() {
    }
}
