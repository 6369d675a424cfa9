/*
 * Drives the sign-up screen. It covers the links to and from sign-in, the form's checks in their
 * fixed order, age arithmetic, prefilling from stored Facebook or Google values, and the links
 * inside the terms and privacy boxes. The screen looks up the country by geo-IP as it opens and
 * sends it with the registration, so tests wait for that lookup before submitting. Birth dates go
 * in through the spinner dialog, as a user would, or through onDateSet directly, which skips the
 * dialog. What was registered is read back from the server with signIn.
 */
package com.webapp.deadoralive

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import com.tsongkha.spinnerdatepicker.DatePicker
import com.tsongkha.spinnerdatepicker.DatePickerDialog
import com.webapp.deadoralive.utils.PrefUtils
import com.webapp.deadoralive.view.SignInActivity
import com.webapp.deadoralive.view.SignUpActivity
import kotlinx.android.synthetic.main.activity_signup.*
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SignUpActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = startServer()

    private fun open(): SignUpActivity = Robolectric.buildActivity(SignUpActivity::class.java).setup().get()

    private fun error(activity: SignUpActivity, expected: Int) {
        // Each click reports only the first check that fails, so a test fixes one field between
        // calls.
        assertEquals(app.getString(expected), nextSnackbar(activity) { activity.btnRegister.performClick() })
    }

    /** Picks a birth date in the spinner picker, as a user would, and presses OK. */
    private fun pickBirthDate(activity: SignUpActivity, year: Int, month: Int, day: Int) {
        activity.edtRegBDate.performClick()
        // The shadow returns the dialog shown most recently, which the click on the date field has
        // just opened.
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        val picker = shadowOf(dialog as AlertDialog).view as DatePicker
        // Recorded before the change, so the check at the end sees the date the dialog opened on.
        val opened = listOf(picker.year, picker.month, picker.dayOfMonth)
        picker.updateDate(year, month, day)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the main-thread work that the OK click queued before the field is read.
        shadowOf(Looper.getMainLooper()).idle()
        // The picker opens on 1 January 1980; its months count from 0.
        assertEquals(listOf(1980, 0, 1), opened)
    }


    @Test
    fun screensLeadToEachOther() {
        val signIn = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
        // Each screen's link starts the other.
        signIn.findViewById<View>(R.id.tvLogSignUp).performClick()
        assertEquals(SignUpActivity::class.java.name, shadowOf(signIn).nextStartedActivity.component!!.className)

        val signUp = open()
        signUp.tvRegSignIn.performClick()
        assertEquals(SignInActivity::class.java.name, shadowOf(signUp).nextStartedActivity.component!!.className)

        PrefUtils().putString(app, app.getString(R.string.key_fb), "123")
        PrefUtils().putString(app, app.getString(R.string.key_google_email), "g@example.com")
        val back = open()
        // With a Facebook id and a Google email stored, back returns to sign-in and removes both,
        // so they read as "" afterwards.
        back.onBackPressed()
        assertEquals(SignInActivity::class.java.name, shadowOf(back).nextStartedActivity.component!!.className)
        assertEquals("", PrefUtils().getString(app, app.getString(R.string.key_fb)))
        assertEquals("", PrefUtils().getString(app, app.getString(R.string.key_google_email)))
    }

    @Test
    fun emailSignUpRegistersWithTheLookedUpCountry() {
        val activity = open()
        // Waits for the lookup that the screen starts on open, which logs the country it found.
        waitFor { ShadowLog.getLogsForTag("SignUpActivity").any { it.msg == "Country Name===> Canada" } }
        val email = newEmail()
        activity.edtRegFullName.setText("Ann Lee")
        activity.edtRegEmail.setText(email)
        // Months count from 0, so month 1 is February and this picks the leap day of 2000.
        pickBirthDate(activity, 2000, 1, 29)
        assertEquals("29-02-2000", activity.edtRegBDate.text.toString())
        activity.edtRegPassword.setText("secret1")
        activity.edtRegConfirmPwd.setText("secret1")
        activity.cb_terms_cond.isChecked = true
        activity.cb_privacy_policy.isChecked = true
        activity.btnRegister.performClick()
        // A successful registration toasts, returns to sign-in and stores the server's answer
        // under key_user_data.
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("User registered successfully!", ShadowToast.getTextOfLatestToast())
        assertEquals(SignInActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(email, JSONObject(PrefUtils().getString(app, app.getString(R.string.key_user_data))).getJSONObject("data")["email"])

        val user = signIn(email, "secret1").getJSONObject("data")
        // Email sign-up sends login type "0", the picked date and the country that the lookup
        // found.
        assertEquals(listOf("0", "29-02-2000", "Canada"), listOf(user["login_type"], user["birthdate"], user["country"]))

        val again = open()
        again.edtRegFullName.setText("Ann Other")
        again.edtRegEmail.setText(email)
        // Month 0 here means January, entered without the dialog.
        again.onDateSet(null, 2000, 0, 1)
        again.edtRegPassword.setText("secret2")
        again.edtRegConfirmPwd.setText("secret2")
        again.cb_terms_cond.isChecked = true
        again.cb_privacy_policy.isChecked = true
        // The server refuses an email that is already registered, and its message is shown as it
        // comes.
        assertEquals("The email has already been taken.", nextSnackbar(again) { again.btnRegister.performClick() })
        // An HTML gateway answer falls back to the HTTP status text, as on the sign-in screen.
        assertEquals("Bad Gateway", nextRequestAnswers(gatewayError()) { nextSnackbar(again) { again.btnRegister.performClick() } })

        // A failed lookup toasts the exception's own text.
        assertEquals("retrofit2.HttpException: HTTP 404 Not Found", toastWithGeoIp("192.0.2.1") { open() })  // no country known
    }

    @Test
    fun emailSignUpChecksEachFieldInOrder() {
        val activity = open()
        // The screen checks, in order: name, email present, birth date, password, confirmation,
        // email format, matching passwords, both boxes and, last, the age. Each field here is
        // filled just after its error shows.
        error(activity, R.string.error_fullname)
        activity.edtRegFullName.setText("Ann Lee")
        error(activity, R.string.error_email)
        activity.edtRegEmail.setText("ann-at-example")
        error(activity, R.string.error_birthdate)
        val today = Calendar.getInstance()
        // A birthday 18 years back from tomorrow leaves the user 17, which only the last check
        // catches.
        activity.onDateSet(null, today.get(Calendar.YEAR) - 18, today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH) + 1)
        error(activity, R.string.error_password)
        activity.edtRegPassword.setText("secret1")
        error(activity, R.string.error_confirm_pwd)
        activity.edtRegConfirmPwd.setText("secret2")
        error(activity, R.string.error_valid_email)
        activity.edtRegEmail.setText("ann@example.com")
        error(activity, R.string.error_diff_pwd)
        activity.edtRegConfirmPwd.setText("secret1")
        activity.cb_terms_cond.isChecked = true
        // With only the terms box ticked, the terms error still shows, because both boxes must be
        // checked.
        error(activity, R.string.error_terms)
        activity.cb_privacy_policy.isChecked = true
        error(activity, R.string.error_valid_age)  // a day short of 18
    }

    @Test
    fun ageCountsFullYearsToToday() {
        val activity = open()
        val format = SimpleDateFormat("dd-MM-yyyy", Locale.US)
        val date = Calendar.getInstance()
        date.add(Calendar.YEAR, -18)
        // From a date 18 years back, getAge gives 18. One day later, the birthday is still
        // tomorrow, so 17. A month before that, the birthday has passed, so 18 again.
        assertEquals(18, activity.getAge(format.format(date.time)))
        date.add(Calendar.DAY_OF_MONTH, 1)
        assertEquals(17, activity.getAge(format.format(date.time)))
        date.add(Calendar.MONTH, -1)
        assertEquals(18, activity.getAge(format.format(date.time)))
    }

    @Test
    fun socialSignUpPrefillsAndSendsTheSocialKey() {
        // Type "1" is Facebook, keyed by a nanoTime id; type "2" is Google, keyed by the email.
        for (type in listOf("1", "2")) {
            // logout clears every key, so the values stored for one type don't reach the next
            // pass.
            PrefUtils().logout(app)
            val email = newEmail()
            val key = if (type == "1") System.nanoTime().toString() else email
            val keys = if (type == "1") listOf(R.string.key_fb to key, R.string.key_fb_name to "Bo Fish", R.string.key_fb_email to email)
            else listOf(R.string.key_google_email to email, R.string.key_google_personName to "Bo Fish")
            keys.forEach { (name, value) -> PrefUtils().putString(app, app.getString(name), value) }

            val activity = open()
            // A social sign-up prefills the name and email, locks the email and hides both
            // password fields.
            assertEquals(listOf("Bo Fish", email), listOf(activity.edtRegFullName.text.toString(), activity.edtRegEmail.text.toString()))
            assertFalse(activity.edtRegEmail.isEnabled)
            assertEquals(listOf(View.GONE, View.GONE), listOf(activity.edtRegPassword.visibility, activity.edtRegConfirmPwd.visibility))
            error(activity, R.string.error_birthdate)
            activity.onDateSet(null, 1990, 4, 17)
            // Without password fields, the checks go from the birth date straight to the boxes.
            error(activity, R.string.error_terms)
            activity.cb_terms_cond.isChecked = true
            activity.cb_privacy_policy.isChecked = true
            activity.btnRegister.performClick()
            // The progress overlay hides once the server has answered.
            waitFor { activity.rlvRegProgress.visibility == View.GONE }
            assertEquals("User registered successfully!", ShadowToast.getTextOfLatestToast())

            // Signing in with the same type and key now gives is_register 3.
            assertEquals(3, signIn(email, "", type, key).getInt("is_register"))
        }
    }

    @Test
    fun termsAndPrivacyLinksOpenTheBrowserOrToast() {
        val activity = open()
        for ((box, url) in listOf(activity.cb_terms_cond to "https://legal-pages.example/terms.html",
                activity.cb_privacy_policy to "https://policy-site.example/mobirise/page2.html")) {
            // single() requires exactly one clickable span in each box's label.
            val link = (box.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).single() }
            link.onClick(box)
            val opened = shadowOf(activity).nextStartedActivity
            assertEquals(listOf(Intent.ACTION_VIEW, url), listOf(opened.action, opened.dataString))
        }
        // checkActivities(true) makes starting an intent that no activity resolves throw, so the
        // link takes its no-browser path.
        shadowOf(app).checkActivities(true)
        (activity.cb_terms_cond.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).single() }.onClick(activity.cb_terms_cond)
        assertEquals("No application can handle this request. Please install a webbrowser", ShadowToast.getTextOfLatestToast())
    }
}
