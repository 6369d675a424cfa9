/*
 * Drives a sign-up screen that registers a user in one of three modes: email and password, a
 * Facebook id, or a Google email. On create it reads the social-login values saved in PrefUtils,
 * prefills and partly locks the form when they are complete, starts a geo-IP lookup that fills
 * countryId, builds the clickable terms and privacy labels, and wires the listeners. Picking a
 * date stores both the formatted birth date and the computed age, which the validators check
 * later. The register button picks the mode from fbId and googleEmail, validates, and sends one
 * RxJava request whose subscription is held in a CompositeDisposable and disposed in onDestroy.
 */
package com.webapp.deadoralive.view

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.annotation.VisibleForTesting
import android.support.v4.content.ContextCompat
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.View
import android.widget.Toast

import com.androidfung.geoip.ServicesManager
import com.androidfung.geoip.model.GeoIpResponseModel
import com.tsongkha.spinnerdatepicker.DatePicker
import com.tsongkha.spinnerdatepicker.DatePickerDialog
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder
import com.webapp.deadoralive.R
import com.webapp.deadoralive.utils.AFApplication
import com.webapp.deadoralive.utils.PrefUtils
import com.webapp.deadoralive.utils.isNetWork
import com.webapp.deadoralive.utils.validAge

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableSingleObserver
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.GregorianCalendar
import java.util.Locale

import kotlinx.android.synthetic.main.activity_signup.*

import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

/**
 * Acts as its own click listener for the register button and the sign-in link, and as the date
 * picker's callback, so onClick and onDateSet receive those events.
 */
class SignUpActivity : BaseActivity(), View.OnClickListener, DatePickerDialog.OnDateSetListener {


    private val TAG = javaClass.simpleName
    /**
     * Empty means no Facebook sign-up. init fills it from PrefUtils, and onClick tests it before
     * googleEmail, so a saved Facebook id wins when both are set.
     */
    private var fbId = ""
    private var googleEmail = ""
    /**
     * Country value sent with the registration. It starts as "US" and is replaced only when the
     * geo-IP lookup returns a body, so a register tap before that lookup answers sends the
     * default.
     */
    private var countryId = "US"

    /**
     * Holds the registration subscription so onDestroy can dispose it and drop a result that
     * arrives after the screen is gone.
     */
    private val disposable = CompositeDisposable()
    /**
     * Created in init with the pattern dd-MM-yyyy; onDateSet dereferences it with !!, so init must
     * have run first.
     */
    private var simpleDateFormat: SimpleDateFormat? = null
    /**
     * Age from the last picked birth date. It stays 0 until a date is picked, and both validators
     * pass it to validAge as a string.
     */
    private var age = 0


    /**
     * init runs before setClickListener, so the date format, fbId and googleEmail are in place
     * before any tap can reach onDateSet or onClick.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup)
        init()
        getCountryIPAddress()
        setSpannableString()
        setClickListener()

    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Clears each social-login key this screen reads before going back to SignInActivity, so a
        // later visit does not prefill from the abandoned login.
        PrefUtils().putString(this, getString(R.string.key_fb_name), "")
        PrefUtils().putString(this, getString(R.string.key_fb), "")
        PrefUtils().putString(this, getString(R.string.key_fb_email), "")
        PrefUtils().putString(this, getString(R.string.key_fb_fname), "")
        PrefUtils().putString(this, getString(R.string.key_fb_lname), "")
        PrefUtils().putString(this, getString(R.string.key_google_email), "")
        PrefUtils().putString(this, getString(R.string.key_google_personName), "")
        startActivity(Intent(this, SignInActivity::class.java))
        finish()
    }

    private fun init() {
        simpleDateFormat = SimpleDateFormat("dd-MM-yyyy", Locale.US)
        // The !! throws a NullPointerException if PrefUtils returns null for the key.
        fbId = PrefUtils().getString(this@SignUpActivity, getString(R.string.key_fb))!!
        Log.e(TAG, "Registertion==> $fbId")
        googleEmail = PrefUtils().getString(this@SignUpActivity, getString(R.string.key_google_email))!!
        Log.e(TAG, "Registertion google_email==> $googleEmail")
        if (!TextUtils.isEmpty(fbId)) {
            getFacebookData()
        } else if (!TextUtils.isEmpty(googleEmail)) {
            getGoogleData()
        }

    }

    private fun getFacebookData() {
        // Reads the id again instead of using the field. The form is prefilled only when id, full
        // name and email are all non-empty; first and last name are only logged.
        val fbId = PrefUtils().getString(this@SignUpActivity, getString(R.string.key_fb))!!
        val fullName = PrefUtils().getString(this@SignUpActivity, getString(R.string.key_fb_name))!!
        val email = PrefUtils().getString(this@SignUpActivity, getString(R.string.key_fb_email))!!
        val firstName = PrefUtils().getString(this@SignUpActivity, getString(R.string.key_fb_fname))!!
        val lastName = PrefUtils().getString(this@SignUpActivity, getString(R.string.key_fb_lname))!!
        Log.e(TAG, "sessionmanager value id==  $fbId")
        Log.e(TAG, "sessionmanager value name==  $fullName")
        Log.e(TAG, "sessionmanager value email==  $email")
        Log.e(TAG, "sessionmanager firt name==  $firstName")
        Log.e(TAG, "sessionmanager last name==  $lastName")
        if (!TextUtils.isEmpty(fbId)
                && !TextUtils.isEmpty(fullName)
                && !TextUtils.isEmpty(email)) {
            edtRegFullName.setText(fullName)
            edtRegEmail.setText(email)
            // Locking the email keeps the submitted address equal to the prefilled one. Hiding the
            // passwords matches FacebookIsValidInput, which does not check them.
            edtRegEmail.isEnabled = false
            hidePassword()
        } else {
            // fbId is still non-empty here, so onClick still takes the Facebook path and its
            // validator, which does not require an email.
            edtRegFullName.setText("")
            edtRegEmail.setText("")
        }
    }

    private fun hidePassword() {
        edtRegPassword.visibility = View.GONE
        edtRegConfirmPwd.visibility = View.GONE
    }

    private fun getGoogleData() {
        val email = PrefUtils().getString(this@SignUpActivity, getString(R.string.key_google_email))!!
        val personName = PrefUtils().getString(this@SignUpActivity, getString(R.string.key_google_personName))!!
        Log.e("Register", "Google name ==> $personName")
        Log.e("Login", "Google email ==> $email")
        // Same rule as getFacebookData: both email and name must be present to prefill the form,
        // lock the email and hide the passwords.
        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(personName)) {

            edtRegFullName.setText(personName)
            edtRegEmail.setText(email)
            edtRegEmail.isEnabled = false
            hidePassword()
        } else {
            edtRegFullName.setText("")
            edtRegEmail.setText("")

        }
    }


    private fun setSpannableString() {

        // Each checkbox label is two strings joined: a white lead-in and a red clickable link that
        // opens a page in a browser.
        val terms = SpannableString(getString(R.string.label_agree))
        val terms_1 = SpannableString(getString(R.string.label_terms))
        terms_1.setSpan(object : ClickableSpan() {
            override fun onClick(view: View) {

                try {
                    startActivity(Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse("https://legal-pages.example/terms.html")))
                } catch (e: ActivityNotFoundException) {
                    // With no app for ACTION_VIEW, startActivity throws ActivityNotFoundException.
                    // Catching it turns the tap into a toast instead of a crash.
                    Toast.makeText(this@SignUpActivity,
                            "No application can handle this request. Please install a webbrowser",
                            Toast.LENGTH_LONG).show()
                    e.printStackTrace()
                }

            }
        }, 0, terms_1.length, 0)

        terms_1.setSpan(ForegroundColorSpan(ContextCompat.getColor(this@SignUpActivity,
                android.R.color.holo_red_dark)), 0, terms_1.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        terms.setSpan(ForegroundColorSpan(ContextCompat.getColor(this@SignUpActivity,
                android.R.color.white)), 0, terms.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        cb_terms_cond.text = TextUtils.concat(terms, terms_1)
        // LinkMovementMethod is what lets the ClickableSpan receive taps; without it the link text
        // is only colored.
        cb_terms_cond.movementMethod = LinkMovementMethod.getInstance()
        cb_terms_cond.isSelected = true
        val confirmation = SpannableString(getString(R.string.label_confirmation))
        val privacyPolicyNormalString = SpannableString(getString(R.string.label_privacy))
        privacyPolicyNormalString.setSpan(object : ClickableSpan() {
            override fun onClick(view: View) {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse("https://policy-site.example/mobirise/page2.html")))
                } catch (e: ActivityNotFoundException) {
                    // Same fallback as the terms link: no browser gives a long toast.
                    Toast.makeText(this@SignUpActivity,
                            "No application can handle this request. Please install a webbrowser",
                            Toast.LENGTH_LONG).show()
                    e.printStackTrace()
                }
            }
        }, 0, privacyPolicyNormalString.length, 0)

        privacyPolicyNormalString.setSpan(ForegroundColorSpan(ContextCompat.getColor(this@SignUpActivity,
                android.R.color.holo_red_dark)), 0, privacyPolicyNormalString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        confirmation.setSpan(ForegroundColorSpan(ContextCompat.getColor(this@SignUpActivity,
                android.R.color.white)), 0, confirmation.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Built the same way as the terms label: white confirmation text followed by the red
        // privacy link.
        cb_privacy_policy.text = TextUtils.concat(confirmation, privacyPolicyNormalString)
        cb_privacy_policy.movementMethod = LinkMovementMethod.getInstance()
        cb_privacy_policy.isSelected = true
    }


    private fun setClickListener() {
        btnRegister.setOnClickListener(this)
        tvRegSignIn.setOnClickListener(this)
        edtRegBDate.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The date field opens the picker at 1 January 1980 each time, with a zero-based
                // month, not at a date picked earlier.
                showDate(1980, 0, 1, R.style.DatePickerSpinner)
            }
        })

    }


    /**
     * Checks run in a fixed order and stop at the first failure, so one snackbar message shows at
     * a time. Empty fields are reported before the email format, password match, checkboxes and
     * age.
     */
    private fun validateForm(): Boolean {
        if (TextUtils.isEmpty(edtRegFullName.getText().toString())) {
            showSnackBar(regParentContainer, getString(R.string.error_fullname))
            return false
        }
        if (TextUtils.isEmpty(edtRegEmail.getText().toString())) {
            showSnackBar(regParentContainer, getString(R.string.error_email))
            return false
        }
        if (TextUtils.isEmpty(edtRegBDate.getText().toString())) {
            showSnackBar(regParentContainer, getString(R.string.error_birthdate))
            return false
        }
        if (TextUtils.isEmpty(edtRegPassword.text.toString())) {
            showSnackBar(regParentContainer, getString(R.string.error_password))
            return false
        }

        if (TextUtils.isEmpty(edtRegConfirmPwd.text.toString())) {
            showSnackBar(regParentContainer, getString(R.string.error_confirm_pwd))
            return false
        }

        if (!validateEmail(edtRegEmail.text.toString())) {
            showSnackBar(regParentContainer, getString(R.string.error_valid_email))
            return false
        }
        val oldPassword = edtRegPassword.text.toString()
        val confirmPassword = edtRegConfirmPwd.text.toString()
        // Exact, case-sensitive comparison; for example "abc1" and "Abc1" fail with
        // error_diff_pwd.
        if (!oldPassword.contentEquals(confirmPassword)) {
            showSnackBar(regParentContainer, getString(R.string.error_diff_pwd))
            return false
        }

        // Both checkboxes must be checked, and one shared message covers either one missing.
        if (!cb_privacy_policy.isChecked || !cb_terms_cond.isChecked) {
            showSnackBar(regParentContainer, getString(R.string.error_terms))
            return false
        }
        // Uses the age field, not the text in edtRegBDate, so it reflects the last date set
        // through onDateSet.
        if (!validAge(age.toString())) {
            showSnackBar(regParentContainer, getString(R.string.error_valid_age))
            return false
        }
        return true
    }

    // Used for both Facebook and Google sign-ups, where no password is entered
    private fun FacebookIsValidInput(): Boolean {
        // Unlike validateForm, email, password and match checks are skipped, and age is checked
        // before the checkboxes, so the messages come in a different order.
        if (TextUtils.isEmpty(edtRegFullName.getText().toString())) {
            showSnackBar(regParentContainer, getString(R.string.error_fullname))
            return false
        }
        if (TextUtils.isEmpty(edtRegBDate.getText().toString())) {
            showSnackBar(regParentContainer, getString(R.string.error_birthdate))
            return false
        }
        if (!validAge(age.toString())) {
            showSnackBar(regParentContainer, getString(R.string.error_valid_age))
            return false
        }

        if (!cb_privacy_policy.isChecked || !cb_terms_cond.isChecked) {
            showSnackBar(regParentContainer, getString(R.string.error_terms))
            return false
        }
        return true

    }

    // Registration type: "0" email, "1" Facebook, "2" Google
    override fun onClick(v: View?) {
        // The mode follows the fields loaded in init: fbId first, then googleEmail, else email
        // sign-up. The spinner is shown only after validation and isNetWork both pass; when
        // isNetWork is false, this method does nothing more. registerUser's callbacks hide the
        // spinner again.
        if (v == btnRegister) {
            if (!TextUtils.isEmpty(fbId)) {
                if (FacebookIsValidInput()) {
                    if (isNetWork(this@SignUpActivity)) {
                        rlvRegProgress.visibility = View.VISIBLE
                        // The key is the Facebook id re-read from PrefUtils; for Google it is the
                        // saved email, and for email sign-up it is the typed email.
                        registerUser("1", PrefUtils().getString(this@SignUpActivity, getString(R.string.key_fb))!!)
                    }
                }
            } else if (!TextUtils.isEmpty(googleEmail)) {
                if (FacebookIsValidInput()) {
                    if (isNetWork(this@SignUpActivity)) {
                        rlvRegProgress.visibility = View.VISIBLE
                        registerUser("2", PrefUtils().getString(this@SignUpActivity, getString(R.string.key_google_email))!!)
                    }
                }
            } else {
                if (validateForm() && isNetWork(this@SignUpActivity)) {
                    rlvRegProgress.visibility = View.VISIBLE
                    registerUser("0", edtRegEmail.text.toString())
                }
            }
        } else if (v == tvRegSignIn) {
            // finish removes this screen, so back from sign-in does not return here.
            startActivity(Intent(this@SignUpActivity, SignInActivity::class.java))
            finish()
        }
    }

    private fun registerUser(type: String, key: String) {
        // Sends the form fields, the mode's key and type, the birth date as dd-MM-yyyy text,
        // countryId as it stands at tap time, and the app name parameter. The confirm-password
        // field is sent as the password; in social modes it is hidden. Work runs on the io
        // scheduler and results arrive on the main thread, where views can be touched.
        disposable.add(AFApplication.getApiServiceObj().run {
            register(edtRegFullName.text.toString(), edtRegEmail.text.toString(),
                    edtRegConfirmPwd.text.toString(), key, type, edtRegBDate.text.toString(),
                    countryId, getString(R.string.app_param_name))
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableSingleObserver<Response<ResponseBody>>() {
                    // With Response<ResponseBody> as the result type, any HTTP status arrives
                    // here. Only failures that produce no response, such as no connection, reach
                    // onError.
                    override fun onSuccess(user: Response<ResponseBody>) {

                        Log.e(TAG, "REGISTER SUCCESSFULLY")
                        // Hidden before branching, so each outcome of this response leaves the
                        // spinner off.
                        rlvRegProgress.visibility = View.GONE
                        if (user.isSuccessful) {
                            // OkHttp lets a response body be read only once, so this string is the
                            // one copy of the payload, and it is what gets stored. An HTTP success
                            // alone is not enough: the screen moves on only when status_code in
                            // the JSON equals SUCCESS_CODE. Any other code leaves the user here
                            // with the form intact and the server's message shown.
                            val responseString = user.body()!!.string()
                            val mainObject = JSONObject(responseString)
                            val statusCode = mainObject.optInt("status_code")

                            if (statusCode == SUCCESS_CODE) {
                                Toast.makeText(applicationContext, "User registered successfully!", Toast.LENGTH_LONG).show()
                                // Stores the raw JSON under key_user_data, then sends the user to
                                // SignInActivity rather than further into the app.
                                PrefUtils().putString(applicationContext, getString(R.string.key_user_data), responseString)
                                startActivity(Intent(this@SignUpActivity, SignInActivity::class.java))
                                finish()
                            } else {
                                showSnackBar(regParentContainer, mainObject.optString("message"))
                            }
                        } else {
                            // A non-2xx body is parsed as JSON; one that is not JSON, such as a
                            // gateway's error page, gives way to the HTTP status message. optString
                            // gives an empty message when "message" is missing.
                            val json = errorJson(user)
                            showSnackBar(regParentContainer, json.optString("message"))
                        }

                    }

                    override fun onError(e: Throwable) {
                        Log.e(TAG, "onError: ${e.message}")
                        // Hides the spinner and hands the Throwable to showError. The form keeps
                        // its values, so the user can tap register again.
                        rlvRegProgress.visibility = View.GONE
                        showError(regParentContainer, e)
                    }
                }))
    }

    private fun getCountryIPAddress() {
        // Uses a Retrofit Call with enqueue, not RxJava, so this lookup is not held in the
        // CompositeDisposable.
        val requestGeoIp = ServicesManager.getGeoIpService()
        val getMyGeoIp = requestGeoIp.getGeoIp()
        getMyGeoIp.enqueue(object : Callback<GeoIpResponseModel> {
            override fun onFailure(call: Call<GeoIpResponseModel>, t: Throwable) {
                // Shows the throwable's text briefly. onResponse routes HTTP errors here too,
                // wrapped in an HttpException; countryId is left unchanged.
                Toast.makeText(applicationContext, t.toString(), Toast.LENGTH_SHORT).show()
            }

            override fun onResponse(call: Call<GeoIpResponseModel>, response: Response<GeoIpResponseModel>) {

                // Retrofit on Android runs this callback on the main thread, so countryId is never
                // written while registerUser reads it. If the lookup fails, or answers with an
                // HTTP error, countryId keeps its default.
                countryId = response.body()?.countryName ?: return onFailure(call, HttpException(response))
                Log.e(TAG, "Country Name===> $countryId")
            }
        })
    }

    /**
     * Public for tests, which can open the picker with any start date and theme. Passing this
     * activity as the callback routes the chosen date to onDateSet.
     */
    @VisibleForTesting
    fun showDate(year: Int, monthOfYear: Int, dayOfMonth: Int, spinnerTheme: Int) {
        SpinnerDatePickerDialogBuilder()
                .context(this)
                .callback(this)
                .spinnerTheme(spinnerTheme)
                .defaultDate(year, monthOfYear, dayOfMonth)
                .build()
                .show()
    }

    override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        // GregorianCalendar months are zero-based like the picker's, so year 1990, month 4, day 9
        // formats to 09-05-1990, and that same string is passed to getAge.
        val calendar = GregorianCalendar(year, monthOfYear, dayOfMonth)
        edtRegBDate.text = simpleDateFormat!!.format(calendar.time)
        age = getAge(simpleDateFormat!!.format(calendar.time))
        Log.e(TAG, "select  Date==> $age")

    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing after super stops a registration still in flight from calling back, so no view
        // is touched after the activity is destroyed.
        disposable.dispose()
    }

}
