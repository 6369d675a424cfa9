/*
 * Stand-in for the geo-IP client library's service (see ServicesManager and README).
 */
package com.androidfung.geoip;

import com.androidfung.geoip.model.GeoIpResponseModel;

import retrofit2.Call;
import retrofit2.http.GET;

public interface GeoIpService {
    @GET(".")
    Call<GeoIpResponseModel> getGeoIp();
}
