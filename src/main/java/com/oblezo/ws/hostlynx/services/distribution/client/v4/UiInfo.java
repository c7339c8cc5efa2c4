package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import java.io.Serializable;

/**
 * UI information a client sends with a combined login.
 */
public class UiInfo implements Serializable {

    public UiInfo() {
    }
}
