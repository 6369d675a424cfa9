/*
 * Starts the server on its fixed port, then resolves the launcher class by name from the intent.
 * It then brings that activity up and drains the main looper before printing, so the list shows
 * the first screen as it stands after start-up.
 */
package com.webapp.deadoralive

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.StubServer

/**
 * The start command (see README), not part of the test run: starts the stand-in server on loopback,
 * launches the launcher activity that the manifest names under Robolectric and prints each visible
 * view of the first screen with its id and text.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        StubServer.start(StubServer.PORT)
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The intent holds only a class name, so the cast to an Activity class can't be checked.
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("${app.getString(R.string.app_name)}: ${launcher.simpleName}")
        show(activity.window.decorView)
    }

    private fun show(view: View) {
        // A view that is not visible hides its whole subtree, so the walk stops there.
        if (view.visibility != View.VISIBLE) return
        // Only views whose ids belong to this app are printed. Framework and library views are
        // passed over, but their children are still walked.
        if (view.id != View.NO_ID && view.resources.getResourcePackageName(view.id) == view.context.packageName) {
            // An empty TextView prints its hint in brackets, or [] when it has none; other views
            // print nothing after the class name.
            val text = (view as? TextView)?.let { if (it.text.isEmpty()) "[${it.hint ?: ""}]" else it.text } ?: ""
            println("  ${view.resources.getResourceEntryName(view.id)} (${view.javaClass.simpleName}) $text")
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { show(view.getChildAt(it)) }
    }
}
