/*
 * Packs a MobileDeviceRequestParams, a UiInfo and a separate at string into one serializable
 * object, the single argument type that combinedLoginWithUiInfo takes.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import java.io.Serializable;

public class MobileDeviceRequestParamsWithUiInfo implements Serializable {
    private MobileDeviceRequestParams mdrp;
    private UiInfo ui;
    /**
     * This field is stored apart from the at field inside mdrp, and nothing here keeps the two in
     * step.
     */
    private String at;

    public MobileDeviceRequestParamsWithUiInfo() {
    }

    public MobileDeviceRequestParams getMdrp() {
        return this.mdrp;
    }

    public void setMdrp(MobileDeviceRequestParams mdrp) {
        this.mdrp = mdrp;
    }

    public UiInfo getUi() {
        return this.ui;
    }

    public void setUi(UiInfo ui) {
        this.ui = ui;
    }

    public String getAt() {
        return this.at;
    }

    public void setAt(String at) {
        this.at = at;
    }
}
