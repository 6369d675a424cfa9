/*
 * Stand-in for the geo-IP client library's answer (see ServicesManager and README).
 */
package com.androidfung.geoip.model;

import com.google.gson.annotations.SerializedName;

public class GeoIpResponseModel {
    @SerializedName("country")
    private String countryName;

    public String getCountryName() {
        return countryName;
    }
}
