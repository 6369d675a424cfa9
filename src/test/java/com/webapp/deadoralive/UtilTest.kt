/*
 * Checks the shared validators and the connectivity helper. Phone numbers must match as a whole,
 * ages must fall within an inclusive range, and the network check toasts only when there is no
 * active network.
 */
package com.webapp.deadoralive

import android.content.Context
import android.net.ConnectivityManager
import com.webapp.deadoralive.utils.isNetWork
import com.webapp.deadoralive.utils.isNetworkAvailable
import com.webapp.deadoralive.utils.validAge
import com.webapp.deadoralive.utils.validCellPhone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UtilTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun phoneNumbersMustMatchWhole() {
        assertTrue(validCellPhone("+1 555-123-4567"))
        assertFalse(validCellPhone("call 555"))
    }

    @Test
    fun agesFrom18To99Pass() {
        // 17 and 100 fall just outside the bounds, and "08" and "0" fail as well.
        assertEquals(listOf(true, true, false, false, false, false),
                listOf("18", "99", "17", "100", "08", "0").map { validAge(it) })
    }

    @Test
    fun networkCheckToastsOnlyWhenOffline() {
        // Robolectric's default connectivity reports an active network, so nothing is toasted yet.
        assertTrue(isNetWork(app))
        assertNull(ShadowToast.getTextOfLatestToast())
        // With no active network, both helpers report offline, and isNetWork also toasts the
        // network string.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        assertFalse(isNetworkAvailable(app))
        assertFalse(isNetWork(app))
        assertEquals(app.getString(R.string.error_network), ShadowToast.getTextOfLatestToast())
    }
}
