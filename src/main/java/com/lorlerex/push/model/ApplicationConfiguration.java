/*
 * Abstract base for configuration received as a Gson JsonObject: subclasses fill their fields in
 * parseConfiguration, and the initiazed flag records whether that has happened.
 */
package com.lorlerex.push.model;

import com.google.gson.JsonObject;

import java.io.Serializable;

public abstract class ApplicationConfiguration implements Serializable {
    private static final long serialVersionUID = 7915220934190242843L;
    private boolean initiazed=false;
    public abstract void parseConfiguration(JsonObject js);

    public boolean isInitiazed() {
        return initiazed;
    }

    public void setInitiazed(boolean initiazed) {
        this.initiazed = initiazed;
    }
}
