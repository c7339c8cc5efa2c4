package com.oblezo.ws.hostlynx.services.distribution.client;

import java.io.Serializable;

/**
 * A content page update sent by the distribution server within a UI info update.
 */
public class ContentPageUpdate implements Serializable {

    public ContentPageUpdate() {
    }
}
