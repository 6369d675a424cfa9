/*
 * Creates the API client once, when the process starts, and keeps it in a companion field that
 * every screen and test reads through getApiServiceObj.
 */
package com.webapp.deadoralive.utils

import android.app.Application
import com.webapp.deadoralive.R
import com.webapp.deadoralive.network.ApiService
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

class AFApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        apiService = Retrofit.Builder()
                .baseUrl(getString(R.string.api_base_url))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(ApiService::class.java)
    }

    companion object {
        private lateinit var apiService: ApiService

        /**
         * Reading it before onCreate has run throws, because the lateinit field is still unset.
         */
        fun getApiServiceObj(): ApiService = apiService
    }
}
