/*
 * Location-tracking parameters read from JSON, which PushPlatformModel uses to switch tracking on,
 * pick accuracy and throttle location uploads. Until parseConfiguration runs, every value is zero
 * or false.
 */
package com.lorlerex.push.model;

import com.google.gson.JsonObject;
import com.melrotia.common.JsonHelper;

public class DefaultApplicationConfiguration extends ApplicationConfiguration {
    private static final long serialVersionUID = 7368632171224260623L;

    private boolean useLocation;
    //brief - Distance between two successive positions sent to server
    private int locationMinDistance;
    //brief - Max time between two successive positions sent to server
    private int locationMaxTime;

    //Tempo minimo tra gli invii di position con zero movimenti
    private int locationInitialMinTime;
    //fattore moltiplicativo per la velocitat
    private float locationTimeFactor;
    /**
     * Code that PushPlatformModel maps 1 to 4 onto location priorities; other values leave the
     * priority unchanged.
     */
    private int locationAccurancy;

    /**
     * Overwrites all six fields from fixed keys and then marks the instance initialized. The two
     * time values are compared with seconds-based time differences, and the initial time is also
     * multiplied by 1000 to give millisecond request intervals.
     */
    @Override
    public void parseConfiguration(JsonObject jo) {
        this.useLocation= JsonHelper.getPrimitiveJsonBooleanValue(jo,"use_location");
        this.locationMinDistance=  JsonHelper.getPrimitiveJsonIntValue(jo,"location_distance");
        this.locationMaxTime=JsonHelper.getPrimitiveJsonIntValue(jo,"location_maximum_interval");
        this.locationInitialMinTime=  JsonHelper.getPrimitiveJsonIntValue(jo,"minimum_initial_time");
        this.locationTimeFactor= JsonHelper.getPrimitiveJsonFloatValue(jo,"minimum_time_factor");
        this.locationAccurancy= JsonHelper.getPrimitiveJsonIntValue(jo,"location_accuracy");
        this.setInitiazed(true);
    }

    public boolean isUseLocation() {
        return useLocation;
    }

    public int getLocationMinDistance() {
        return locationMinDistance;
    }

    public int getLocationMaxTime() {
        return locationMaxTime;
    }

    public int getLocationInitialMinTime() {
        return locationInitialMinTime;
    }

    public float getLocationTimeFactor() {
        return locationTimeFactor;
    }

    public int getLocationAccurancy() {
        return locationAccurancy;
    }
}
