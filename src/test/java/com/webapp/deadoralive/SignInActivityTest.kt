/*
 * Drives the sign-in screen under Robolectric against the StubServer that setUp starts before each
 * test. Tests type into fields and click, then poll the main looper for the next screen, a
 * snackbar or stored preferences, since the screen's requests answer on other threads. Facebook
 * and Google sign-in are exercised by answering the login activity the click starts with a result
 * that holds the profile as extras. Fresh emails and ids keep earlier accounts out of the way, and
 * error paths replace the next request's answer.
 */
package com.webapp.deadoralive

import android.app.Activity
import android.content.Intent
import android.view.View
import com.webapp.deadoralive.utils.PrefUtils
import com.webapp.deadoralive.view.SignInActivity
import com.webapp.deadoralive.view.SignUpActivity
import com.webapp.deadoralive.view.WebViewActivity
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject
import kotlinx.android.synthetic.main.activity_signin.*
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class SignInActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = startServer()

    /**
     * setup() takes the screen through create, start and resume to visible, so its views are shown
     * before the test touches them.
     */
    private fun open(): SignInActivity = Robolectric.buildActivity(SignInActivity::class.java).setup().get()

    private fun pref(key: Int) = PrefUtils().getString(app, app.getString(key))

    private fun nextScreen(activity: Activity): String {
        var next: Intent? = null
        // Each call pops one started intent, so polling skips any intent without a component until
        // an explicit screen starts.
        waitFor { next = shadowOf(activity).nextStartedActivity; next?.component != null }
        return next!!.component!!.className
    }

    @Test
    fun launcherOpensTheSignInScreen() {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SignInActivity::class.java.name, intent.component!!.className)
        val activity = open()
        assertEquals(View.VISIBLE, activity.btnLogin.visibility)
        assertEquals(View.GONE, activity.rlvProgress.visibility)
    }

    @Test
    fun emailSignInChecksEachFieldInOrder() {
        val activity = open()
        // Each click reports only the first failing check, in this order: empty email, empty
        // password, malformed email. The format check therefore comes after both presence checks.
        assertEquals(app.getString(R.string.error_email), nextSnackbar(activity) { activity.btnLogin.performClick() })
        activity.edtLoginEmail.setText("not-an-email")
        assertEquals(app.getString(R.string.error_password), nextSnackbar(activity) { activity.btnLogin.performClick() })
        activity.edtSigninPwd.setText("secret1")
        assertEquals(app.getString(R.string.error_valid_email), nextSnackbar(activity) { activity.btnLogin.performClick() })
    }

    @Test
    fun emailSignInStoresTheUserAndOpensTheWebScreen() {
        val email = newEmail()
        register("Ann Lee", email, "secret1")
        val activity = open()
        activity.edtLoginEmail.setText(email)
        activity.edtSigninPwd.setText("secret1")
        activity.btnLogin.performClick()
        assertEquals(WebViewActivity::class.java.name, nextScreen(activity))
        // Success stores the server's whole answer, which is read back here through its data
        // object, along with a login flag.
        assertEquals("Ann Lee", JSONObject(pref(R.string.key_user_data)).getJSONObject("data").getString("name"))
        // Read straight from the file that PrefUtils writes, since PrefUtils has no boolean
        // getter.
        assertTrue(app.getSharedPreferences("deadoralive_prefs", 0).getBoolean(app.getString(R.string.key_is_login), false))
    }

    @Test
    fun emailSignInShowsTheServersMessageOrTheConnectionError() {
        val activity = open()
        activity.edtLoginEmail.setText(newEmail())
        activity.edtSigninPwd.setText("wrong")
        // A fresh email has no account, so the server's own error message is shown as it comes.
        assertEquals("These credentials do not match our records.", nextSnackbar(activity) { activity.btnLogin.performClick() })

        assertEquals(app.getString(R.string.error_network), nextRequestAnswers(Single.error<Any>(IOException("refused"))) {
            nextSnackbar(activity) { activity.btnLogin.performClick() }
        })
        // The gateway's HTML body is not JSON, so the snackbar falls back to the HTTP status text.
        assertEquals("Bad Gateway", nextRequestAnswers(gatewayError()) { nextSnackbar(activity) { activity.btnLogin.performClick() } })
    }

    @Test
    fun leavingTheSignInScreenCancelsItsRequest() {
        val screen = Robolectric.buildActivity(SignInActivity::class.java).setup()
        // The subject never answers, so the request stays in flight until the screen goes away.
        val answer = SingleSubject.create<Any>()
        nextRequestAnswers(answer) {
            screen.get().edtLoginEmail.setText(newEmail())
            screen.get().edtSigninPwd.setText("secret1")
            screen.get().btnLogin.performClick()
            // The click subscribes asynchronously; waiting for an observer makes sure the request
            // is pending before the screen is destroyed.
            waitFor { answer.hasObservers() }
        }
        screen.pause().stop().destroy()
        // Destroying the screen must dispose its subscription, which leaves the subject with no
        // observers.
        assertFalse(answer.hasObservers())
    }

    private fun facebookLogin(activity: SignInActivity, id: String, email: String): SignInActivity {
        activity.tvLoginFB.performClick()
        val login = shadowOf(activity).nextStartedActivityForResult
        // Answers the login activity that the click started with RESULT_OK and the profile fields
        // as extras.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, Intent().putExtra("id", id)
                .putExtra("name", "Bo Fish").putExtra("email", email).putExtra("first_name", "Bo").putExtra("last_name", "Fish"))
        return activity
    }

    @Test
    fun facebookSignInRoutesEachRegistrationState() {
        val id = System.nanoTime().toString()
        val email = newEmail()
        // An unknown Facebook id leads to sign-up, with the id, name and email stored for that
        // screen to prefill.
        assertEquals(SignUpActivity::class.java.name, nextScreen(facebookLogin(open(), id, email)))
        assertEquals(id, pref(R.string.key_fb))
        assertEquals("Bo Fish", pref(R.string.key_fb_name))
        assertEquals(email, pref(R.string.key_fb_email))

        // Once registered with type "1" and the id as its key, the same login goes straight to the
        // web screen.
        register("Bo Fish", email, "", id, "1")
        assertEquals(WebViewActivity::class.java.name, nextScreen(facebookLogin(open(), id, email)))

        val other = open()
        // The same id with a different email is refused with the server's message.
        assertEquals("Facebook Id already registered with other email", nextSnackbar(other) { facebookLogin(other, id, newEmail()) })
    }

    private fun googleLogin(activity: SignInActivity, email: String, name: String? = "Gil Bates"): SignInActivity {
        activity.tvLoginGoogle.performClick()
        val signIn = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK,
                Intent().putExtra("email", email).putExtra("display_name", name))
        return activity
    }

    @Test
    fun googleSignInRoutesEachRegistrationState() {
        val email = newEmail()
        assertEquals(SignUpActivity::class.java.name, nextScreen(googleLogin(open(), email)))
        assertEquals(email, pref(R.string.key_google_email))
        assertEquals("Gil Bates", pref(R.string.key_google_personName))
        // This still reaches sign-up; the missing name is stored so that it reads back as "".
        assertEquals(SignUpActivity::class.java.name, nextScreen(googleLogin(open(), newEmail(), null)))  // an account with no name
        assertEquals("", pref(R.string.key_google_personName))

        // Google accounts register with type "2" and the email as their key.
        register("Gil Bates", email, "", email, "2")
        assertEquals(WebViewActivity::class.java.name, nextScreen(googleLogin(open(), email)))

        val taken = newEmail()
        register("Other", taken, "secret1")
        val other = open()
        // An email already used for a password account is refused to a Google sign-in, with the
        // server's message.
        assertEquals("Email Id already registered with other email", nextSnackbar(other) { googleLogin(other, taken) })
    }

    @Test
    fun silentGoogleSignInOnStartSignsInTheRememberedAccount() {
        val email = newEmail()
        register("Gil Bates", email, "", email, "2")
        com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInResultFromIntent(
                Intent().putExtra("email", email).putExtra("display_name", "Gil Bates"))
        // With that account registered, opening the screen alone reaches the web screen, with no
        // click.
        assertEquals(WebViewActivity::class.java.name, nextScreen(open()))
    }
}
