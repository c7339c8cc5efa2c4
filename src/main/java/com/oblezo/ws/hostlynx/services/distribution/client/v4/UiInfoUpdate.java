/*
 * Wraps a single list of ContentPageUpdate entries in a serializable bean; the list is stored and
 * returned by reference and stays null until setCp runs.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.oblezo.ws.hostlynx.services.distribution.client.ContentPageUpdate;

import java.io.Serializable;
import java.util.List;

public class UiInfoUpdate implements Serializable {

    private List<ContentPageUpdate> cp;

    public UiInfoUpdate () {
    }

    public List<ContentPageUpdate> getCp () {
        return cp;
    }

    public void setCp ( List<ContentPageUpdate> cp ) {
        this.cp = cp;
    }

    @Override
    public String toString () {
        return "UiInfoUpdate{" + "contentPages=" + cp + '}';
    }
}
