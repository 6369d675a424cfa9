/*
 * Runs the sign-in screen, offering email and password, Facebook and Google login, and every path
 * ends in the same signin API call that differs only by a type flag and an identifier. The form
 * path validates the fields and calls simpleLogin. Facebook data arrives through getFacebookData
 * and is saved to preferences before fbLogin runs. Google results, from either the silent sign-in
 * in onStart or the sign-in activity result, pass through handleSignInResult to googleLogin.
 * Preferences are the shared state: each provider's keys are written before the request that reads
 * them back, and choosing one provider blanks the other's keys.
 */
package com.webapp.deadoralive.view

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.AppCompatTextView
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import com.facebook.GraphResponse
import com.facebook.internal.ImageRequest
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInResult
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.Scopes
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.Scope
import com.webapp.deadoralive.R
import com.webapp.deadoralive.utils.AFApplication
import com.webapp.deadoralive.utils.PrefUtils
import com.webapp.deadoralive.utils.isNetWork
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableSingleObserver
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_signin.*
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Response

class SignInActivity : BaseActivity(), View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {

    internal val TAG = javaClass.simpleName
    /**
     * Holds every login request subscription so that onDestroy can dispose of them together.
     */
    private val disposable = CompositeDisposable()
    /**
     * Request code that links startActivityForResult in signIn to the check in onActivityResult;
     * both sides must use this same constant.
     */
    private val RC_SIGN_IN = 7
    /**
     * Assigned by initGoogleSession in onCreate; onStart, signIn and googleLogin all read it, so
     * it must exist before onStart runs.
     */
    internal lateinit var mGoogleApiClient: GoogleApiClient
    private lateinit var tvLoginFB: AppCompatTextView


    /**
     * Order matters: the layout must be set before the views are wired, and the Google client must
     * be built before onStart calls silentSignIn.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signin)
        setClickListener()
        printHashKey()
        initGoogleSession()
    }

    override fun onStart() {
        super.onStart()

        // Runs every time the activity becomes visible, so a Google account that is already signed
        // in can start googleLogin without a tap. A cached result is handled at once; otherwise
        // the callback handles it when it arrives.
        val opr = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient)
        if (opr.isDone) {
            Log.e(TAG, "Got cached sign-in")
            val result = opr.get()
            handleSignInResult(result)
        } else {
            opr.setResultCallback { googleSignInResult -> handleSignInResult(googleSignInResult) }
        }
    }

    private fun initGoogleSession() {

        // Default sign-in plus the PLUS_LOGIN scope and email; handleSignInResult stores that
        // email and googleLogin sends it.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(Scope(Scopes.PLUS_LOGIN)).requestEmail().build()

        // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle
        // and sends connection failures to onConnectionFailed below.
        mGoogleApiClient = GoogleApiClient.Builder(this).enableAutoManage(this@SignInActivity, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso).build()

    }

    private fun setClickListener() {
        btnLogin.setOnClickListener(this)
        tvLogSignUp.setOnClickListener(this)
        // tvLoginFB is looked up explicitly and kept in a field; onClick compares the clicked view
        // against it in the same way as the other views.
        tvLoginFB = findViewById(R.id.tvLoginFB)
        tvLoginFB.setOnClickListener(this)
        tvLoginGoogle.setOnClickListener(this)
    }

    /**
     * Checks in a fixed order and reports only the first failure: empty email, then empty
     * password, then email format. For example, an email "a@b" with an empty password shows the
     * password error, and the format check is never reached.
     */
    private fun validateForm(): Boolean {
        when {
            TextUtils.isEmpty(edtLoginEmail.text.toString()) -> {
                showSnackBar(loginContainer, getString(R.string.error_email))
                return false
            }
            TextUtils.isEmpty(edtSigninPwd.text.toString()) -> {
                showSnackBar(loginContainer, getString(R.string.error_password))
                return false
            }
            !validateEmail(edtLoginEmail.text.toString())    -> {
                showSnackBar(loginContainer, getString(R.string.error_valid_email))
                return false
            }
        }

        return true
    }

    /**
     * Matches the clicked view by equality against the bound views; any other view does nothing.
     */
    override fun onClick(v: View?) {
        when (v) {
            btnLogin         -> if (validateForm()) {
                // The progress overlay is shown before the request, and each login callback hides
                // it again.
                rlvProgress.visibility = VISIBLE
                simpleLogin()
            }
            tvLogSignUp      -> {
                startActivity(Intent(this@SignInActivity, SignUpActivity::class.java))
                finish()
            }
            tvLoginFB        -> {
                if (this@SignInActivity.isNetWork()) {
                    rlvProgress.visibility = VISIBLE
                    loginFaceBook(this@SignInActivity)
                }
                // The Google keys are blanked whether or not the network check passed, so Google
                // data from an earlier sign-in does not stay beside the Facebook data.
                PrefUtils().putString(this@SignInActivity, getString(R.string.key_google_email), "")
                PrefUtils().putString(this@SignInActivity, getString(R.string.key_google_personName), "")
            }
            tvLoginGoogle    -> {
                // Choosing Google blanks every stored Facebook field, mirroring the Facebook
                // branch above; sign-in starts only when the network check passes.
                PrefUtils().putString(this@SignInActivity, getString(R.string.key_fb_name), "")
                PrefUtils().putString(this@SignInActivity, getString(R.string.key_fb), "")
                PrefUtils().putString(this@SignInActivity, getString(R.string.key_fb_email), "")
                PrefUtils().putString(this@SignInActivity, getString(R.string.key_fb_fname), "")
                PrefUtils().putString(this@SignInActivity, getString(R.string.key_fb_lname), "")
                if (this@SignInActivity.isNetWork()) {
                    signIn()
                }
            }
        }
    }

    //*************************************GOOGLE****************************************************
    private fun signIn() {
        // Launches the Google account picker; its result comes back through onActivityResult
        // tagged with RC_SIGN_IN.
        val signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient)
        startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // Results with any other request code are only passed to super.
            val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
            Log.e(TAG, result.status.statusCode.toString())
            Log.e(TAG, result.status.statusMessage.toString())
            handleSignInResult(result)
        }
    }

    /**
     * Shared by silent sign-in and the interactive flow. On failure nothing happens, so no
     * progress is shown and the user stays on the form. On success, the email and display name go
     * to preferences, where googleLogin reads them back. A null display name is stored as an empty
     * string, while the email must be non-null for the !! to pass.
     */
    private fun handleSignInResult(result: GoogleSignInResult) {
        Log.e(TAG, "handleSignInResult:" + result.isSuccess)
        if (result.isSuccess) {

            val acct = result.signInAccount
            val personName = acct!!.displayName
            Log.e(TAG, "display name: " + acct.displayName)
            val personEmail = acct.email
            Log.e(TAG, "Name: $personName, email: $personEmail, Image: ")
            Log.e(TAG, "Google name = $personName")
            Log.e(TAG, "Google email = $personEmail")
            PrefUtils().putString(this@SignInActivity, getString(R.string.key_google_email), personEmail!!)
            PrefUtils().putString(this@SignInActivity, getString(R.string.key_google_personName), personName ?: "")
            if (this@SignInActivity.isNetWork()) {
                rlvProgress.visibility = VISIBLE
                googleLogin()
            }
        }
    }

    //***********************************FB******************************************************************
    override fun getFacebookData(response: GraphResponse) {
        // Receives the Graph profile response. optString yields an empty string for any missing
        // field, so an absent email or name is stored as an empty string rather than skipped.
        val profileData = response.jsonObject

        Log.e(TAG, "email==> " + profileData.optString("email"))
        Log.e(TAG, "faceBookId==> " + profileData.optString("id"))
        Log.e(TAG, "name==> " + profileData.optString("first_name"))
        Log.e(TAG, "Last name==> " + profileData.optString("name"))

        Log.e(TAG, "Facebook Profile Uri ==>" + ImageRequest.getProfilePictureUri(profileData.optString("id"), 100, 100))

        // Builds a 250 by 250 picture URI from the Facebook id and appends ".jpg" to its string
        // form before saving it.
        val profilePic = ImageRequest.getProfilePictureUri(profileData.optString("id"), 250, 250).toString() + ".jpg"

        // These keys must be written before fbLogin, which reads the email and id back from
        // preferences.
        PrefUtils().putString(this@SignInActivity, getString(R.string.key_fb), profileData.optString("id"))
        PrefUtils().putString(this@SignInActivity, getString(R.string.key_fb_name), profileData.optString("name"))
        PrefUtils().putString(this@SignInActivity, getString(R.string.key_fb_email), profileData.optString("email"))
        PrefUtils().putString(this@SignInActivity, getString(R.string.key_fb_fname), profileData.optString("first_name"))
        PrefUtils().putString(this@SignInActivity, getString(R.string.key_fb_lname), profileData.optString("last_name"))
        PrefUtils().putString(this@SignInActivity, getString(R.string.key_fb_profile_pic), profilePic)
        Log.e(TAG, "Create facebook email-----> " + PrefUtils().getString(this@SignInActivity, getString(R.string.key_fb_email))!!)
        Log.e(TAG, "Create facebook id === " + PrefUtils().getString(this@SignInActivity, getString(R.string.key_fb))!!)
        if (isNetWork())
            fbLogin()
    }

    //*************************************API******************************************************************
    private fun simpleLogin() {
        // Sends the typed email as both the first and the fourth argument with type flag "0". The
        // stored FCM token is read with !!, so a null from getString throws before the request is
        // built. The work runs on the io scheduler and results return on the main thread, which
        // the view updates in the callbacks require.
        disposable.add(AFApplication.getApiServiceObj().signin(edtLoginEmail.text.toString(), edtSigninPwd.text.toString(), "0", edtLoginEmail.text.toString(), PrefUtils().getString(this@SignInActivity, "fcm_token")!!, getString(R.string.app_param_name))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableSingleObserver<Response<ResponseBody>>() {
                    override fun onSuccess(user: Response<ResponseBody>) {
                        rlvProgress.visibility = GONE
                        // There are two failure layers. A non-2xx HTTP response is parsed through
                        // errorJson. A 2xx body whose status_code differs from SUCCESS_CODE shows
                        // the message from that body.
                        if (user.isSuccessful) {
                            // body().string() consumes the body, so it is read once here and
                            // parsed into a single JSONObject.
                            val requestResponse = JSONObject(user.body()!!.string())
                            if (requestResponse.optInt("status_code") == SUCCESS_CODE) {
                                // The raw response and the login flag are stored before
                                // WebViewActivity starts; finish removes this screen from the back
                                // stack.
                                PrefUtils().putString(applicationContext, getString(R.string.key_user_data), requestResponse.toString())
                                PrefUtils().putBoolean(this@SignInActivity, getString(R.string.key_is_login), true)
                                startActivity(Intent(this@SignInActivity, WebViewActivity::class.java))
                                finish()
                            } else {
                                showSnackBar(loginContainer, requestResponse.optString("message"))
                            }
                        } else {
                            val errorRes = errorJson(user)
                            showSnackBar(loginContainer, errorRes.optString("message"))

                        }
                    }

                    // Transport or parsing failures land here; the overlay is hidden so that the
                    // form can be used again.
                    override fun onError(e: Throwable) {
                        Log.e(TAG, "Login onError: " + e.message)
                        rlvProgress.visibility = GONE
                        showError(loginContainer, e)

                    }
                }))

    }

    /**
     * Sends the Facebook email with an empty password, flag "1" and the Facebook id as the fourth
     * argument, all read back from the preferences that getFacebookData has just written.
     */
    private fun fbLogin() {
        disposable.add(AFApplication.getApiServiceObj().signin(PrefUtils().getString(this@SignInActivity, getString(R.string.key_fb_email))!!, "", "1", PrefUtils().getString(this@SignInActivity, getString(R.string.key_fb))!!, PrefUtils().getString(this@SignInActivity, "fcm_token")!!, getString(R.string.app_param_name))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableSingleObserver<Response<ResponseBody>>() {
                    override fun onSuccess(user: Response<ResponseBody>) {
                        Log.e(TAG, "FACEBOOK SIGN IN RESPONSE ===> ")
                        rlvProgress.visibility = GONE
                        if (user.isSuccessful) {
                            val requestResponse = JSONObject(user.body()!!.string())
                            if (requestResponse.optInt("status_code") == SUCCESS_CODE) {
                                // The is_register value picks the outcome: 3 logs in and opens
                                // WebViewActivity, 2 shows a conflict message, and 1 opens
                                // SignUpActivity with the saved Facebook fields still in
                                // preferences. Any other value leaves the user on this screen with
                                // the overlay already hidden.
                                when {
                                    requestResponse.optInt("is_register") == 3 -> {
                                        PrefUtils().putString(this@SignInActivity, getString(R.string.key_user_data), requestResponse.toString())
                                        PrefUtils().putString(this@SignInActivity, getString(R.string.key_fb), PrefUtils().getString(this@SignInActivity, getString(R.string.key_fb))!!)
                                        PrefUtils().putString(this@SignInActivity, getString(R.string.key_fb_email), PrefUtils().getString(this@SignInActivity, getString(R.string.key_fb_email))!!)
                                        PrefUtils().putBoolean(this@SignInActivity, getString(R.string.key_is_login), true)
                                        startActivity(Intent(this@SignInActivity, WebViewActivity::class.java))
                                        finish()
                                    }
                                    requestResponse.optInt("is_register") == 2 -> {
                                        Log.e(TAG, "Facebook is regidter==> 2")
                                        showSnackBar(edtLoginEmail, "Facebook Id already registered with other email")

                                    }
                                    requestResponse.optInt("is_register") == 1 -> {
                                        Log.e(TAG, "Facebook is regidter==> 1")
                                        startActivity(Intent(this@SignInActivity, SignUpActivity::class.java))
                                        finish()
                                    }
                                }
                            } else {
                                showSnackBar(loginContainer, requestResponse.optString("message"))
                            }
                        } else {
                            val errorRes = errorJson(user)
                            showSnackBar(loginContainer, errorRes.optString("message"))
                        }
                    }

                    override fun onError(e: Throwable) {
                        Log.e(TAG, "Login onError: " + e.message)
                        rlvProgress.visibility = GONE
                        showError(loginContainer, e)

                    }
                }))
    }

    private fun googleLogin() {
        // Sends the Google email as both the first and the fourth argument, with flag "2" and an
        // empty password.
        disposable.add(AFApplication.getApiServiceObj().signin(PrefUtils().getString(this@SignInActivity, getString(R.string.key_google_email))!!, "", "2", PrefUtils().getString(this@SignInActivity, getString(R.string.key_google_email))!!, PrefUtils().getString(this@SignInActivity, "fcm_token")!!, getString(R.string.app_param_name))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableSingleObserver<Response<ResponseBody>>() {
                    override fun onSuccess(user: Response<ResponseBody>) {
                        Log.e(TAG, "GOOGLE SIGN IN RESPONSE ===> ")
                        rlvProgress.visibility = GONE
                        if (user.isSuccessful) {
                            // The response is parsed only inside the sign-out callback, and only
                            // when the client is connected; otherwise the overlay is hidden and no
                            // outcome is shown.
                            if (mGoogleApiClient.isConnected) {
                                // Sign out of the Google session before handling the server response
                                Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback {
                                    Log.e(TAG, "Google Logout")
                                    // The body is read inside the callback, so it is consumed only
                                    // after sign-out completes.
                                    val requestResponse = JSONObject(user.body()!!.string())
                                    if (requestResponse.optInt("status_code") == SUCCESS_CODE) {
                                        when {
                                            // Same is_register outcomes as the Facebook path,
                                            // except that value 3 stores only the user data and
                                            // the login flag.
                                            requestResponse.optInt("is_register") == 3 -> {
                                                PrefUtils().putString(this@SignInActivity, getString(R.string.key_user_data), requestResponse.toString())
                                                PrefUtils().putBoolean(this@SignInActivity, getString(R.string.key_is_login), true)
                                                startActivity(Intent(this@SignInActivity, WebViewActivity::class.java))
                                                finish()
                                            }
                                            requestResponse.optInt("is_register") == 2 -> {
                                                Log.e(TAG, "Google is register ==> 2")
                                                showSnackBar(loginContainer, "Email Id already registered with other email")
                                            }
                                            requestResponse.optInt("is_register") == 1 -> {
                                                Log.e(TAG, "Google is register ==> 1")
                                                startActivity(Intent(this@SignInActivity, SignUpActivity::class.java))
                                                finish()
                                            }
                                        }
                                    } else {
                                        showSnackBar(loginContainer, requestResponse.optString("message"))
                                    }
                                }
                            }

                        } else {
                            // A non-2xx reply is reported without signing out of Google.
                            val errorRes = errorJson(user)
                            showSnackBar(loginContainer, errorRes.optString("message"))
                        }

                    }

                    override fun onError(e: Throwable) {
                        Log.e(TAG, "Login onError: " + e.message)
                        rlvProgress.visibility = GONE
                        showError(loginContainer, e)

                    }

                }))

    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels a pending sign-in so its callbacks never run against this destroyed activity.
        disposable.dispose()
    }

    /**
     * Only logged: enableAutoManage routes Google client failures here, and the screen shows
     * nothing to the user.
     */
    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        Log.e(TAG, "onConnectionFailed ==> " + connectionResult.errorMessage)
    }
}
