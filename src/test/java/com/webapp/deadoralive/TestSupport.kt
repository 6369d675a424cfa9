package com.webapp.deadoralive

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.support.design.R as DesignR
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.webapp.deadoralive.utils.AFApplication
import com.webapp.deadoralive.utils.PrefUtils
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import stub.StubServer
import java.time.Duration
import java.util.UUID

// Every test class's sandbox tries; the first start in this JVM serves them all.
fun startServer() {
    StubServer.start(StubServer.PORT)
}

/** Runs the main looper until the condition holds: the app's requests answer on other threads. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** The text of the newest snackbar on the activity's screen, once it has come in. */
fun snackbar(activity: Activity): String? {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    val texts = mutableListOf<String>()
    fun collect(view: View) {
        if (view.id == DesignR.id.snackbar_text) texts.add((view as TextView).text.toString())
        if (view is ViewGroup) (0 until view.childCount).forEach { collect(view.getChildAt(it)) }
    }
    collect(activity.window.decorView)
    return texts.lastOrNull()
}

fun newEmail() = "user" + UUID.randomUUID().toString().substring(0, 8) + "@example.com"

/** Registers a user with the server through the app's API. */
fun register(name: String, email: String, password: String, key: String = email, type: String = "0"): JSONObject =
        JSONObject(AFApplication.getApiServiceObj().register(name, email, password, key, type, "01-01-1990", "Canada", "deadoralive")
                .blockingGet().body()!!.string())

/** The server's answer to a sign-in through the app's API. */
fun signIn(email: String, password: String, type: String = "0", key: String = email): JSONObject =
        JSONObject(AFApplication.getApiServiceObj().signin(email, password, type, key, "", "deadoralive")
                .blockingGet().body()!!.string())

/** Signs a new user in as the sign-in screen does, storing the answer; returns it. */
fun signedIn(context: Context, name: String = "Jane Roe"): JSONObject {
    val email = newEmail()
    register(name, email, "secret1")
    val answer = signIn(email, "secret1")
    PrefUtils().putString(context, context.getString(R.string.key_user_data), answer.toString())
    return answer
}
