/*
 * Shows a full-screen WebView with a fixed game page, a logout button and a timed ad popup.
 * onCreate starts a geo-IP lookup, and only its success stores the country and calls getPopupAds.
 * A parsed ad with pause 0 is passed to showMessage, which fills the shared dialog with an image,
 * a link and a countdown that closes it. The ad and logout requests are held in one
 * CompositeDisposable that onDestroy disposes, while the geo lookup is a plain Retrofit callback
 * outside it. onStop cancels the countdown and dismisses the popup, and logout needs a
 * confirmation first.
 */
package com.webapp.deadoralive.view

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.support.v4.widget.CircularProgressDrawable
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.androidfung.geoip.ServicesManager
import com.androidfung.geoip.model.GeoIpResponseModel
import com.appsflyer.AppsFlyerLib
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.webapp.deadoralive.R
import com.webapp.deadoralive.models.AddModel
import com.webapp.deadoralive.utils.AFApplication
import com.webapp.deadoralive.utils.MyBrowser
import com.webapp.deadoralive.utils.PrefUtils
import com.webapp.deadoralive.utils.isNetworkAvailable

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableSingleObserver
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_webview.*

import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Callback
import retrofit2.Call
import retrofit2.HttpException
import retrofit2.Response

class WebViewActivity : BaseActivity(), View.OnClickListener {

    /**
     * Filled only in the ad request's success path before showMessage reads it, so nothing else
     * may read it before an ad has loaded.
     */
    lateinit var addModel: AddModel
    private var countDownTimer: CountDownTimer? = null
    /**
     * Created once in onCreate and reused for every popup; showMessage replaces its content view
     * each time.
     */
    var dialog: Dialog? = null
    val TAG = javaClass.simpleName
    private val disposable = CompositeDisposable()
    /**
     * Starts as "US" and is overwritten by the geo lookup before getPopupAds sends it.
     */
    private var countryId = "US"

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // These flags let the layout extend under the status bar while keeping insets stable.
        window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        setContentView(R.layout.activity_webview)

        // The dialog must exist before getCountryIPAddress, because that callback chain can end in
        // showMessage, which dereferences dialog with !!.
        dialog = Dialog(this@WebViewActivity, R.style.DialogCustomTheme)

        getCountryIPAddress()

        AppsFlyerLib.getInstance().setCustomerUserId("myId")

        val tvUserName = findViewById<TextView>(R.id.tvUserName)
        tvUserName.setText(getUserName())

        loadBrowser()

        setClickListener()
    }

    private fun loadBrowser() {
        // When offline only a toast appears: no page is loaded, no loading listener is set and
        // tracking is not started.
        if (isNetworkAvailable(this)) {

            _mWebView.settings.loadsImagesAutomatically = true

            _mWebView.settings.setAppCacheEnabled(true)
            // 1024 * 1024 * 10 = 10,485,760 bytes, which is 10 MiB for the app cache.
            _mWebView.settings.setAppCacheMaxSize((1024 * 1024 * 10).toLong())
            _mWebView.settings.setAppCachePath(applicationContext.cacheDir.absolutePath)
            _mWebView.settings.setAllowFileAccess(true)
            _mWebView.settings.setAppCacheEnabled(true)
            _mWebView.clearCache(false)
            _mWebView.buildDrawingCache(true)
            if (isNetworkAvailable(this))
            //when online
                _mWebView.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            _mWebView.canGoBack()
            _mWebView.canGoForward()
            _mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY)
            _mWebView.settings.setJavaScriptEnabled(true)
            _mWebView.webViewClient = MyBrowser()
            _mWebView.loadUrl("https://netent-static.casinomodule.com/games/dead-or-alive-2-client/game/dead-or-alive-2-client.xhtml?lobbyURL=https%3A%2F%2Fgames.netent.com%2Fvideo-slots%2Fdead-or-alive-2-slot%2F&server=https%3A%2F%2Fnetent-game.casinomodule.com%2F&sessId=DEMO-1251869891-EUR&operatorId=default&gameId=deadoralive2_mobile_html&lang=en&integration=standard&keepAliveURL=&flashParams.bgcolor=000000&targetElement=netentgame&staticServer=https%3A%2F%2Fnetent-static.casinomodule.com%2F")

            _mWebView.settings.setBuiltInZoomControls(true)
            _mWebView.settings.setDisplayZoomControls(false)
            _mWebView.settings.setSupportZoom(false)
            _mWebView.settings.setRenderPriority(WebSettings.RenderPriority.HIGH)
            // This client replaces the plain MyBrowser set above. It shows the progress spinner
            // when a page starts and hides it when the page finishes.
            _mWebView.webViewClient = object : MyBrowser() {

                override fun onPageFinished(view: WebView, url: String) {
                    progress_circular.visibility = View.GONE
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    progress_circular.visibility = View.VISIBLE
                }
            }
            _mWebView.settings.cacheMode = WebSettings.LOAD_NO_CACHE

            // Hardware layers are used on API 21 and above, and software layers on older devices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                _mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            } else {
                _mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            }
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
            )

            // Tracking starts only in the online branch, after the page load has been set up.
            AppsFlyerLib.getInstance().startTracking(this.application, "YOUR_APPSFLYER_DEV_KEY")

        } else {
            Toast.makeText(this, resources.getString(R.string.error_network), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Back steps through the WebView's page history first, and closes the activity only when there
     * is no page left to go back to.
     */
    override fun onBackPressed() {
        if (_mWebView.canGoBack()) {
            _mWebView.goBack()
        } else {
            finish()
        }
    }

    private fun setClickListener() {
        ivLogout.setOnClickListener(this)
    }

    /**
     * The when compares view references, so only the logout icon reacts and any other view is
     * ignored.
     */
    override fun onClick(v: View?) {
        when (v) {
            ivLogout -> openAlertDialog()
        }
    }

    /**
     * Runs asynchronously on a Retrofit callback and is not added to disposable, so onDestroy does
     * not cancel it.
     */
    fun getCountryIPAddress() {
        val geoIpService = ServicesManager.getGeoIpService()
        geoIpService.geoIp.enqueue(object : Callback<GeoIpResponseModel> {
            override fun onResponse(
                call: Call<GeoIpResponseModel>,
                response: Response<GeoIpResponseModel>
            ) {

                // A response with no body is treated as a failure: it is passed to onFailure
                // wrapped in an HttpException, so the toast shows that exception's text.
                val resData = response.body() ?: return onFailure(call, HttpException(response))

                val country = resData.getCountryName()
                countryId = country

                // Ads are requested only after the geo lookup answers. If the lookup fails or
                // answers with an HTTP error, only a toast appears and no ad request is made.
                getPopupAds()

                Log.e(TAG, "Country Name===> " + country)
            }

            // Covers both transport errors and the missing-body case above. It uses
            // applicationContext, so the toast does not depend on the activity.
            override fun onFailure(call: Call<GeoIpResponseModel>, t: Throwable) {
                Toast.makeText(applicationContext, t.toString(), Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun getPopupAds() {
        // The request authenticates with a bearer token and is tracked in disposable, so onDestroy
        // disposes it together with the other calls.
        disposable.add(AFApplication.getApiServiceObj()
                .getAds("Bearer " + getUserToken(), countryId, getString(R.string.app_param_name))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableSingleObserver<Response<ResponseBody>>() {
                    // Runs on the main thread because of observeOn, so it may touch views and
                    // create a Handler bound to the main looper.
                    override fun onSuccess(user: Response<ResponseBody>) {

                        if (user.isSuccessful) {
                            Log.e(TAG, "ADS LOADED SUCCESSFULLY")

                            val gson = Gson()
                            val type = object : TypeToken<AddModel>() {}.type
                            // The whole body is read as a string and mapped by Gson onto AddModel
                            // using the TypeToken's type.
                            addModel = gson.fromJson(user.body()!!.string(), type)

                            // A pause of 0 shows the popup after a 2000 ms delay, unless the
                            // screen has finished by then. Any other value shows the server
                            // message instead of an ad.
                            if (addModel.data.pause == 0) {
                                // The Handler is created here on the main thread, so the delayed
                                // block also runs on the UI thread. The isFinishing/isDestroyed
                                // check stops a popup from opening on a closed screen.
                                Handler().postDelayed({
                                    if (!isFinishing && !isDestroyed) showMessage(
                                            addModel.data.website,
                                            addModel.data.image_thumb,
                                            addModel.data.seconds.toLong()
                                    )
                                }, 2000)
                            } else {
                                Toast.makeText(
                                        this@WebViewActivity,
                                        addModel.message,
                                        Toast.LENGTH_LONG
                                ).show()
                            }
                        } else {
                            // On an HTTP error, the body is read as JSON and its "message" field
                            // is shown; a body that is not JSON shows the HTTP status message.
                            // optString yields an empty string when the field is absent.
                            val jsonError = errorJson(user)
                            showSnackBar(webParentContainer, jsonError.optString("message"))
                        }
                    }

                    // Receives failures from the request itself, such as a network exception.
                    // showError shows them in the parent container.
                    override fun onError(e: Throwable) {
                        Log.e(TAG, "onError: " + e.message)
                        showError(webParentContainer, e)
                    }
                })
        )
    }

    /**
     * The popup cannot be closed by back or by an outside touch. It closes only through the close
     * icon, a successful tap on the image, or the timer's onFinish.
     */
    fun showMessage(url: String, image: String, timer: Long) {

        dialog!!.setContentView(R.layout.ads_popup)
        dialog!!.setCancelable(false)
        dialog!!.setCanceledOnTouchOutside(false)
        dialog?.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        dialog?.window!!.setFlags(
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
        )
        val exit = dialog!!.findViewById<ImageView>(R.id.ivClose)
        val image1 = dialog!!.findViewById<ImageView>(R.id.bdImage)
        val timeDisplay = dialog!!.findViewById<TextView>(R.id.timedisplay)

        // countDownTimer is assigned further down in this method, before dialog.show(), so it is
        // already set by the time the user can tap.
        exit.setOnClickListener {
            dialog!!.dismiss()
            countDownTimer!!.cancel()
        }

        val circularProgressDrawable = CircularProgressDrawable(this)
        circularProgressDrawable.strokeWidth = 3f
        circularProgressDrawable.centerRadius = 25f
        circularProgressDrawable.setColorSchemeColors(R.color.colorAccent)
        circularProgressDrawable.start()

        Glide.with(this)
                .load(image)
                .into(image1)

        // If no app can open the link, startActivity throws before cancel and dismiss run. The
        // toast then appears while the popup and its countdown keep going.
        image1.setOnClickListener {

            try {
                val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(i)
                countDownTimer!!.cancel()
                dialog!!.dismiss()
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(
                        this, "No application can handle this request."
                        + " Please install a webbrowser", Toast.LENGTH_LONG
                ).show()
                e.printStackTrace()
            }
        }

        // timer is in seconds. For example, 30 gives a 30,000 ms countdown that fires onTick about
        // once per second.
        countDownTimer = object : CountDownTimer(timer * 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Minutes come from integer division by 60000, and seconds from the remainder
                // divided by 1000. For example, 125000 ms gives 2 and 5, shown as "02:05". This
                // copy is only logged.
                val hms = String.format(
                        "%02d:%02d",
                        millisUntilFinished / 60000,
                        millisUntilFinished % 60000 / 1000
                )
                Log.e("timer", "timer==>$hms")
                timeDisplay.text = String.format(
                        "%02d:%02d",
                        millisUntilFinished / 60000,
                        millisUntilFinished % 60000 / 1000
                )
            }

            // When the countdown reaches zero, the popup closes by itself.
            override fun onFinish() {
                dialog!!.dismiss()
            }
        }.start()
        // The dialog is shown only after the timer has started, so the first tick updates a popup
        // that is already laid out.
        dialog!!.show()
    }

    /**
     * The null checks are needed because countDownTimer stays null until the first popup has been
     * built.
     */
    override fun onStop() {
        super.onStop()
        if (countDownTimer != null) {
            countDownTimer!!.cancel()
        }
        if (dialog != null) {
            dialog!!.dismiss()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the pending ad or logout request so its callbacks never run against this
        // destroyed activity's views.
        disposable.dispose()
    }

    /**
     * Yes starts the server logout. No only cancels the dialog, and nothing else changes.
     */
    private fun openAlertDialog() {
        val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
        builder.setMessage(getString(R.string.are_you_log_out))
        builder.setPositiveButton(R.string.dialog_yes) { _, _ ->
            logoutUser()
        }
        builder.setNegativeButton(R.string.dialog_no) { di, _ ->
            di.cancel()
        }
        builder.show()
    }

    /**
     * Uses the same bearer token as the ad request and is tracked in disposable, so onDestroy can
     * cancel it.
     */
    private fun logoutUser() {

        disposable.add(
                AFApplication.getApiServiceObj().logout(
                        "Bearer " + getUserToken()
                )
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(object : DisposableSingleObserver<Response<ResponseBody>>() {
                            // Runs on the main thread. A successful HTTP response is parsed as
                            // JSON, and an unsuccessful one goes through errorJson, just as in
                            // getPopupAds.
                            override fun onSuccess(user: Response<ResponseBody>) {
                                Log.e(TAG, "LOGOUT SUCCESSFULLY")

                                if (user.isSuccessful) {
                                    val resObj = JSONObject(user.body()!!.string())
                                    // The user is signed out locally and sent to SignInActivity
                                    // only when status_code equals SUCCESS_CODE. Any other code in
                                    // a successful response shows the server's message.
                                    if (resObj.optInt("status_code") == SUCCESS_CODE) {
                                        Toast.makeText(
                                                applicationContext,
                                                "User logged out successfully!",
                                                Toast.LENGTH_LONG
                                        ).show()
                                        // Local sign-out runs before SignInActivity is started,
                                        // and finish() removes this screen, so back does not
                                        // return to it.
                                        PrefUtils().logout(this@WebViewActivity)
                                        startActivity(
                                                Intent(
                                                        this@WebViewActivity,
                                                        SignInActivity::class.java
                                                )
                                        )
                                        finish()
                                    } else {
                                        showSnackBar(webParentContainer, resObj.optString("message"))
                                    }
                                } else {
                                    val jsonError = errorJson(user)
                                    showSnackBar(
                                            webParentContainer,
                                            jsonError.optString("message")
                                    )
                                }
                            }

                            // Network or parsing failures of the logout call end here. The user
                            // stays signed in and showError reports the problem.
                            override fun onError(e: Throwable) {
                                Log.e(TAG, "onError: " + e.message)
                                showError(webParentContainer, e)
                            }
                        })
        )
    }
}
