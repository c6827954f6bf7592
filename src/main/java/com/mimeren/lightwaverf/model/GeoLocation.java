package com.mimeren.lightwaverf.model;

/**
 * Latitude and longitude of the house address, kept as the strings they were given as.
 */
public class GeoLocation {

    public String lat;
    public String lon;

    public GeoLocation(String lat, String lon) {
        this.lat = lat;
        this.lon = lon;
    }

}
