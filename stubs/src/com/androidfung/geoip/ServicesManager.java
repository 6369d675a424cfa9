/*
 * Stand-in for the geo-IP client library (no registry here serves it; see README). It asks the
 * geo-IP lookup of the stand-in server in stubs/server for the caller's country. Its address is the
 * setting geoip.url (a system property), which points at this machine.
 */
package com.androidfung.geoip;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServicesManager {
    public static final String DEFAULT_URL = "http://127.0.0.1:18089/json/";

    public static GeoIpService getGeoIpService() {
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("geoip.url", DEFAULT_URL))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(GeoIpService.class);
    }
}
