/*
 * Drives the web screen with a user signed in first through the API, since the screen reads the
 * name and token from preferences as it opens. Opening shows the name, loads the game and asks the
 * server for a pop-up ad, whose answer comes on another thread. The ad dialog appears two seconds
 * later, counts down, and closes on its icon, on its image link, or when time runs out. Lookup,
 * token and gateway failures each show as a toast or snackbar, and logout opens sign-in only when
 * the server accepts it.
 */
package com.webapp.deadoralive

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.appsflyer.AppsFlyerProperties
import com.webapp.deadoralive.utils.MyBrowser
import com.webapp.deadoralive.utils.PrefUtils
import com.webapp.deadoralive.view.SignInActivity
import com.webapp.deadoralive.view.WebViewActivity
import kotlinx.android.synthetic.main.activity_webview.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun setUp() = startServer()

    private fun open(): WebViewActivity = Robolectric.buildActivity(WebViewActivity::class.java).setup().get()

    private fun logged(message: String) = ShadowLog.getLogsForTag("WebViewActivity").count { it.msg == message }

    // Its own ads, not another screen's whose answer comes in late.
    private fun adLoaded(activity: WebViewActivity) = try { activity.addModel.data != null } catch (e: UninitializedPropertyAccessException) { false }

    @Test
    fun webScreenShowsTheUserLoadsTheGameAndStartsTracking() {
        signedIn(app, "Jane Roe")
        val activity = open()
        assertEquals("Jane Roe", activity.tvUserName.text.toString())
        val web = shadowOf(activity._mWebView)
        // The game URL is loaded as soon as the screen opens.
        assertTrue(web.lastLoadedUrl.contains("/games/dead-or-alive-2-client/game/"))
        assertTrue(web.webViewClient is MyBrowser)
        // MyBrowser loads the link itself and returns true, so lastLoadedUrl becomes that link.
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(activity._mWebView, "https://example.com/next"))
        assertEquals("https://example.com/next", web.lastLoadedUrl)  // links stay in the WebView
        // Back steps through the WebView's history while it can, and finishes the screen only when
        // it can't.
        web.setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)
        web.setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)

        // Opening the screen also sets the tracking SDK's user id and key in its shared
        // properties.
        assertEquals("myId", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID))
        assertEquals("YOUR_APPSFLYER_DEV_KEY", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.AF_KEY))
    }

    @Test
    fun offlineWebScreenLoadsNothing() {
        signedIn(app)
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        val activity = open()
        assertEquals(app.getString(R.string.error_network), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity._mWebView).lastLoadedUrl)
    }

    @Test
    fun popupAdShowsWithItsCountdownCloseIconAndLink() {
        signedIn(app)
        val activity = open()
        waitFor { adLoaded(activity) }
        assertEquals("Canada", activity.addModel.data.country)
        // The pop-up waits two seconds after the ad arrives.
        looper.idleFor(Duration.ofSeconds(2))
        val dialog = activity.dialog!!
        assertTrue(dialog.isShowing)
        waitFor { dialog.findViewById<ImageView>(R.id.bdImage).drawable != null }  // the server's image, through Glide
        dialog.findViewById<View>(R.id.ivClose).performClick()
        assertFalse(dialog.isShowing)

        val ad = activity.addModel.data
        // Shows the dialog again with the ad's own countdown, drawn as mm:ss.
        activity.showMessage(ad.website, ad.image_thumb, ad.seconds.toLong())
        looper.idle()  // background work moves the clock on too, so the seconds are not exact
        val shown = dialog.findViewById<TextView>(R.id.timedisplay).text.toString()
        assertTrue(shown, shown.matches(Regex("01:[0-3][0-9]")))
        looper.idleFor(Duration.ofSeconds(1))
        // Times in the same mm:ss form sort as strings in time order, so a smaller string means
        // the count went down.
        assertTrue(dialog.findViewById<TextView>(R.id.timedisplay).text.toString() < shown)
        // Clicking the image opens the ad's website with a VIEW intent and closes the dialog.
        dialog.findViewById<View>(R.id.bdImage).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "https://example.com/offers/1"), listOf(opened.action, opened.dataString))
        assertFalse(dialog.isShowing)

        // A three-second countdown closes the dialog by itself within the four seconds idled.
        activity.showMessage(ad.website, ad.image_thumb, 3)
        looper.idleFor(Duration.ofSeconds(4))
        assertFalse(dialog.isShowing)

        val left = Robolectric.buildActivity(WebViewActivity::class.java).setup()
        waitFor { adLoaded(left.get()) }
        left.pause().stop().destroy()  // within the two seconds before the pop-up
        looper.idleFor(Duration.ofSeconds(2))
        // The dialog exists but never shows, so destroying the screen in time cancels the pop-up.
        assertFalse(left.get().dialog!!.isShowing)
    }

    @Test
    fun pausedAdToastsItsMessageAndAFailedLookupOrABadTokenShowsTheError() {
        signedIn(app)
        assertEquals("Ads are paused in your country", toastWithGeoIp("198.51.100.7") { open() })  // an address in Germany
        assertEquals("retrofit2.HttpException: HTTP 404 Not Found", toastWithGeoIp("192.0.2.1") { open() })  // no country known

        // A token that the server rejects makes the screen's first request fail, with the server's
        // message in a snackbar.
        PrefUtils().putString(app, app.getString(R.string.key_user_data), """{"data":{"name":"Old","token":"expired"}}""")
        val activity = open()
        // No action is passed, because the snackbar may already be up by the time the screen
        // returns.
        assertEquals("Unauthenticated.", nextSnackbar(activity))
    }

    private fun logOut(activity: WebViewActivity) {
        // Logout asks first; only the positive button sends the request.
        activity.ivLogout.performClick()
        val confirm = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.are_you_log_out), shadowOf(confirm).message)
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun logoutClearsThePrefsAndOpensSignInOnceForEachToken() {
        val answer = signedIn(app)
        val activity = open()
        logOut(activity)
        // Sign-in opens only after the server answers, which the success log marks.
        waitFor { logged("LOGOUT SUCCESSFULLY") > 0 }
        assertEquals(SignInActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // Logout clears the whole preferences file, so the stored answer reads as "".
        assertEquals("", PrefUtils().getString(app, app.getString(R.string.key_user_data)))

        // Restores the token that the first logout ended, which the server now rejects.
        PrefUtils().putString(app, app.getString(R.string.key_user_data), answer.toString())
        val again = open()
        assertEquals("Unauthenticated.", nextSnackbar(again))  // the pop-up's request
        assertEquals("Unauthenticated.", nextSnackbar(again) { logOut(again) })
        assertEquals("Bad Gateway", nextRequestAnswers(gatewayError()) { nextSnackbar(again) { logOut(again) } })
        // Neither failed logout started sign-in.
        assertNull(shadowOf(again).nextStartedActivity)
    }
}
