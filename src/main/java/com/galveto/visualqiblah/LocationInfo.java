package com.galveto.visualqiblah;

/** A reverse-geocoded place: its readable address and ISO country code ("" when unknown). */
public class LocationInfo {
    public final double latitude;
    public final double longitude;
    public final String address;
    public final String countryCode;

    public LocationInfo(double latitude, double longitude, String address, String countryCode) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
        this.countryCode = countryCode;
    }
}
