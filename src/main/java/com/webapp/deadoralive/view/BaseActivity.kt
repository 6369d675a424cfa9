/*
 * Shared base for the app's screens: error display, input checks, age arithmetic, the stored user
 * and Facebook login. The login runs in a fixed order. loginFaceBook registers a callback and
 * starts the login, and the result comes back through onActivityResult, which forwards it to
 * callbackManager. On success, a Graph "me" request passes its response to getFacebookData, which
 * a subclass overrides to handle it.
 */
package com.webapp.deadoralive.view

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.app.AppCompatActivity
import android.util.Base64
import android.util.Log
import android.util.Patterns
import android.view.View
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.webapp.deadoralive.R
import com.webapp.deadoralive.utils.PrefUtils
import com.webapp.deadoralive.utils.isNetWork
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Response
import java.io.IOException
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

open class BaseActivity : AppCompatActivity() {

    // The status_code that the server's JSON carries on success.
    val SUCCESS_CODE = 200
    /**
     * loginFaceBook and onActivityResult must share this one manager, or the registered callback
     * never sees the login result.
     */
    private val callbackManager = CallbackManager.Factory.create()

    fun showSnackBar(view: View, message: String) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show()
    }

    fun showError(view: View, e: Throwable) {
        // An IOException, such as a refused connection, shows the network string; any other
        // throwable shows its own message, or the text "null" when it has none.
        showSnackBar(view, if (e is IOException) getString(R.string.error_network) else e.message.toString())
    }

    // Logs the key hash of the app's signature, which Facebook login needs registered.
    fun printHashKey() {
        val info = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
        for (signature in info.signatures.orEmpty()) {
            val digest = MessageDigest.getInstance("SHA").digest(signature.toByteArray())
            Log.e("BaseActivity", "Hash key: " + Base64.encodeToString(digest, Base64.NO_WRAP))
        }
    }

    // The JSON that an HTTP error answer carries; a body that is not JSON, such as a gateway's
    // error page, gives way to the HTTP status message.
    fun errorJson(response: Response<*>): JSONObject = try {
        // Meant for unsuccessful answers, where Retrofit sets errorBody; string() reads the body
        // to its end, so it can be read only once per response.
        JSONObject(response.errorBody()!!.string())
    } catch (e: JSONException) {
        // Keeping the status text under "message" gives callers one key in both cases: a 502 with
        // an HTML page yields {"message":"Bad Gateway"}.
        JSONObject().put("message", response.message())
    }

    fun validateEmail(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()

    fun isNetWork(): Boolean = isNetWork(this)

    /**
     * Full years from a "dd-MM-yyyy" date to today.
     */
    fun getAge(date: String): Int {
        val birth = Calendar.getInstance()
        // Locale.US parses the digits the same on every device; the parser is lenient, so
        // "31-02-2000" rolls over to 2 March instead of failing.
        birth.time = SimpleDateFormat("dd-MM-yyyy", Locale.US).parse(date)
        val today = Calendar.getInstance()
        var age = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR)
        // && binds tighter than ||, so a year comes off when the birth month is later in the year,
        // or is this month with the day still ahead. Example: born 29-02-2000, on 28-02-2018 the
        // years give 18, the months match and 28 < 29, so the age is 17.
        if (today.get(Calendar.MONTH) < birth.get(Calendar.MONTH) || today.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH)) {
            age--
        }
        return age
    }

    // The signed-in user, as the sign-in answer stored under key_user_data carries it.
    private fun userData(): JSONObject =
            JSONObject(PrefUtils().getString(this, getString(R.string.key_user_data))!!).optJSONObject("data")

    /**
     * Both readers parse the stored string afresh on each call; with no user stored, the key reads
     * as "", which JSONObject rejects, so they need a signed-in user.
     */
    fun getUserName(): String = userData().optString("name")

    fun getUserToken(): String = userData().optString("token")

    fun loginFaceBook(activity: Activity) {
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                // The parsed JSON object is ignored; the whole response, including any error, goes
                // to getFacebookData.
                val request = GraphRequest.newMeRequest(loginResult.accessToken) { _, response -> getFacebookData(response) }
                val parameters = Bundle()
                parameters.putString("fields", "id,name,email,first_name,last_name")
                request.setParameters(parameters)
                request.executeAsync()
            }

            override fun onCancel() {
                Log.e("BaseActivity", "Facebook login cancelled")
            }

            override fun onError(error: FacebookException) {
                Log.e("BaseActivity", "Facebook login error: " + error.message)
            }
        })
        LoginManager.getInstance().logInWithReadPermissions(activity, listOf("public_profile", "email"))
    }

    open fun getFacebookData(response: GraphResponse) {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The manager acts only on request codes that the Facebook SDK started, so results from
        // other activities pass through untouched.
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }
}
