/*
 * Declares Retrofit endpoints for login, registration, logout and a country-based fetch. Each call
 * returns an RxJava Single that emits the raw HTTP Response with an unparsed ResponseBody, so
 * callers check the status and parse the body themselves. Logout and the fetch take the
 * Authorization header value exactly as the caller passes it.
 */
package com.webapp.deadoralive.network

import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST

interface ApiService {
    @FormUrlEncoded
    @POST("user-login")
    fun signin(@Field("email") email: String,
               @Field("password") password: String,
               @Field("login_type") login_type: String,
               @Field("login_key") login_key: String,
               @Field("device_token") device_token: String,
               @Field("app_name")app_name:String): Single<Response<ResponseBody>>

    @FormUrlEncoded
    @POST("create-user")
    fun register(@Field("name") name: String,
                 @Field("email") email: String,
                 @Field("password") password: String,
                 @Field("login_key") login_key: String,
                 @Field("login_type") login_type: String,
                 @Field("birthdate") birthdate: String,
                 @Field("country") country: String,
                 @Field("app_name")app_name:String): Single<Response<ResponseBody>>

    /**
     * There is no FormUrlEncoded here because there are no fields; only the header goes out.
     */
    @POST("user-logout")
    fun logout(@Header("Authorization") token: String): Single<Response<ResponseBody>>

    /**
     * Posts country and app_name as form fields along with the Authorization header.
     */
    @FormUrlEncoded
    @POST("pop")
    fun getAds(@Header("Authorization") token: String, @Field("country") country: String,@Field("app_name")app_name:String): Single<Response<ResponseBody>>
}
