/*
 * Helpers that check phone numbers, age strings and connectivity; isNetWork wraps
 * isNetworkAvailable and shows a long toast when offline.
 */
package com.webapp.deadoralive.utils

import android.content.Context
import android.net.ConnectivityManager
import android.util.Patterns
import android.widget.Toast
import com.webapp.deadoralive.R
import java.util.regex.Pattern

// Accepts ages from 18 to 99
private val AGE = "(1[89]|[2-9][0-9])"

fun validCellPhone(number: String): Boolean {
    return Patterns.PHONE.matcher(number).matches()
}

fun isNetworkAvailable(context: Context): Boolean {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Any active network counts, whether or not it is connected yet.
    return connectivityManager.activeNetworkInfo != null
}

fun isNetWork(context: Context): Boolean {
    val isNetwork = isNetworkAvailable(context)
    if (!isNetwork) Toast.makeText(context, context.getString(R.string.error_network), Toast.LENGTH_LONG).show()

    return isNetwork
}

/**
 * matches() needs the whole string to fit, so "18" passes but " 18" or "100" fails.
 */
fun validAge(age: String): Boolean {
    val pattern = Pattern.compile(AGE)
    return pattern.matcher(age).matches()
}
