package com.oblezo.ws.hostlynx;

import java.io.Serializable;

/**
 * An entity provisioned on the server, known by its id.
 */
public abstract class ProvisionalEntity implements Serializable {

    public abstract Long getId();

    public abstract void setId(Long id);
}
