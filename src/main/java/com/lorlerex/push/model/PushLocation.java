/*
 * A latitude and longitude point with a timestamp in seconds, serialized as JSON keys lat, lng and
 * t. distanceFrom delegates to Android's Location.distanceBetween, which gives meters, and
 * PushPlatformModel compares that result with its configured minimum distance.
 */
package com.lorlerex.push.model;

import android.location.Location;

import com.google.gson.JsonObject;

import java.io.Serializable;

public class PushLocation implements Serializable {
    private static final long serialVersionUID = -8195484997693458467L;
    float lat;
    float lng;
    long epoch;

    public PushLocation(float lat, float lng, long epoch) {
        this.lat = lat;
        this.lng = lng;
        this.epoch = epoch;
    }

    /**
     * Stamps the current time in seconds, dividing by 1000 to match the seconds used by the
     * throttle in PushPlatformModel.
     */
    public PushLocation(float lat, float lng) {
        this(lat, lng, System.currentTimeMillis() / 1000);
    }

    /**
     * Uses the current time, not the time stored in the Location.
     */
    public PushLocation(Location l) {
        this((float) l.getLatitude(), (float) l.getLongitude(), System.currentTimeMillis() / 1000);
    }

    public JsonObject getAsJsonObject() {
        JsonObject jo = new JsonObject();
        jo.addProperty("lat", lat);
        jo.addProperty("lng", lng);
        jo.addProperty("t", epoch);
        return jo;
    }

    public float getLat() {
        return lat;
    }

    public void setLat(float lat) {
        this.lat = lat;
    }

    public float getLng() {
        return lng;
    }

    public void setLng(float lng) {
        this.lng = lng;
    }

    public long getEpoch() {
        return epoch;
    }

    public void setEpoch(long epoch) {
        this.epoch = epoch;
    }

    public float distanceFrom(PushLocation pushLocation) {
        // distanceBetween puts the distance in results[0]; the second slot receives the initial
        // bearing, which is not used here.
        float[] results = new float[2];
        Location.distanceBetween(pushLocation.getLat(), pushLocation.getLng(), this.lat, this.lng, results);
        return results[0];

    }

    public String toString() {
        return "lat=" + lat + ",lng=" + lng + " time:" + epoch;
    }
}
