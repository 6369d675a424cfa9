/*
 * Gives the tests one way to wait. The app's requests answer on other threads and post back to the
 * main looper, so waiting means polling a condition while idling that looper. Other helpers change
 * how the next request or the geo-IP lookup answers, undoing the change in finally. The rest call
 * the API directly, so tests can set up accounts without a screen.
 */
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
import io.reactivex.Single
import io.reactivex.plugins.RxJavaPlugins
import okhttp3.MediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.ResponseBody
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import retrofit2.Response
import stub.StubServer
import java.time.Duration
import java.util.UUID

// Every test class's sandbox tries; the first start in this JVM serves them all.
fun startServer() {
    StubServer.start(StubServer.PORT)
}

/** Runs the main looper until the condition holds: the app's requests answer on other threads. */
fun waitFor(condition: () -> Boolean) {
    // The wait gives up after ten seconds with "timed out".
    val end = System.currentTimeMillis() + 10000
    while (!condition()) {
        // The deadline is checked only after the condition fails, so a condition that comes true
        // on the last poll still passes.
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        // Idling after the sleep runs whatever the background threads have posted in the meantime.
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/**
 * Runs the action, then waits for the next snackbar that the activity shows and returns its text;
 * with no action, one that is up already counts too. (The clock can't tell: showing a dialog or a
 * toast moves it on by seconds.)
 */
fun nextSnackbar(activity: Activity, action: (() -> Unit)? = null): String {
    val shown = mutableListOf<String>()
    val content = activity.findViewById<ViewGroup>(android.R.id.content)
    // Returns null for a child that is not a snackbar, so other views are ignored.
    fun text(view: View) = view.findViewById<TextView>(DesignR.id.snackbar_text)?.text?.toString()
    // The listener sees only views added directly under the content view, and it is set before the
    // action runs, so a snackbar shown during the click itself is caught too.
    content.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
        override fun onChildViewAdded(parent: View, child: View) {
            text(child)?.let { shown.add(it) }
        }

        override fun onChildViewRemoved(parent: View, child: View) {}
    })
    if (action == null) (0 until content.childCount).mapNotNullTo(shown) { text(content.getChildAt(it)) }
    action?.invoke()
    // The clock moves on so that a snackbar already up goes and the next one comes in.
    waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); shown.isNotEmpty() }
    // The first snackbar added since the listener was set wins, even if more followed.
    return shown.first()
}

/** Runs the action with the app's next request answered by the given Single instead of the server. */
fun <T> nextRequestAnswers(answer: Single<*>, action: () -> T): T {
    var used = false
    // Only the first Single assembled from here on is swapped; later ones pass through unchanged.
    RxJavaPlugins.setOnSingleAssembly { if (used) it else { used = true; answer } }
    try {
        return action()
    } finally {
        // reset drops every RxJava hook, so the swap can't outlast the action, even when the
        // action throws.
        RxJavaPlugins.reset()
    }
}

/** What a gateway in front of the server answers when the server is down: an HTML page, not JSON. */
fun gatewayError(): Single<Response<ResponseBody>> = Single.just(Response.error(
        ResponseBody.create(MediaType.parse("text/html"), "<html><body><h1>502 Bad Gateway</h1></body></html>"),
        okhttp3.Response.Builder().code(502).message("Bad Gateway").protocol(Protocol.HTTP_1_1)
                .request(Request.Builder().url("http://127.0.0.1/").build()).build()))

/** Opens a screen with the geo-IP lookup asked about the given address; returns the toast that follows. */
fun toastWithGeoIp(address: String, open: () -> Unit): String {
    // While set, this property gives the screen's lookup its URL; clearing it in finally restores
    // the default for later tests.
    System.setProperty("geoip.url", "http://127.0.0.1:18089/json/$address/")
    try {
        // Cleared first, so a toast from an earlier screen can't satisfy the wait.
        ShadowToast.reset()
        open()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
    } finally {
        System.clearProperty("geoip.url")
    }
    return ShadowToast.getTextOfLatestToast()
}

/**
 * Eight random hex characters give a new address on each call.
 */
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
    // register and signIn block this thread until the server answers, so the account exists before
    // its answer is stored.
    val answer = signIn(email, "secret1")
    PrefUtils().putString(context, context.getString(R.string.key_user_data), answer.toString())
    return answer
}
