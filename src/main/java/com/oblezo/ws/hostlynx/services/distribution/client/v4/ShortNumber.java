package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import java.io.Serializable;

/**
 * A short number of the client configuration.
 */
public class ShortNumber implements Serializable {

    public ShortNumber() {
    }
}
