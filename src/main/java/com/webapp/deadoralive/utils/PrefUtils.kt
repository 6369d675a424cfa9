/*
 * Wraps one private preferences file that holds the session and the social sign-in values. Writes
 * use apply, so they show in memory at once and reach disk later. logout wipes every key in the
 * file, not just the session.
 */
package com.webapp.deadoralive.utils

import android.content.Context
import android.content.SharedPreferences

class PrefUtils {

    private fun prefs(context: Context): SharedPreferences =
            context.getSharedPreferences("deadoralive_prefs", Context.MODE_PRIVATE)

    fun putString(context: Context, key: String, value: String) {
        prefs(context).edit().putString(key, value).apply()
    }

    // A key never stored reads as "".
    fun getString(context: Context, key: String): String? = prefs(context).getString(key, "")

    fun putBoolean(context: Context, key: String, value: Boolean) {
        prefs(context).edit().putBoolean(key, value).apply()
    }

    fun logout(context: Context) {
        prefs(context).edit().clear().apply()
    }
}
