package com.oblezo.ws.hostlynx.services.distribution.client.v2;

import java.io.Serializable;

/**
 * A message for the client, carried by a keep-alive result.
 */
public class ClientMessage implements Serializable {

    public ClientMessage() {
    }
}
