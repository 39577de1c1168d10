package com.miterix.mysmansawabula

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.work.Configuration
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.DayOfWeek
import java.time.LocalDate

/** What the home-screen tests share: reading views, pulling to refresh, the dialogs, the published app version. */
abstract class HomeScreenTest : AppTest() {

    protected val sunday: Boolean get() = LocalDate.now().dayOfWeek == DayOfWeek.SUNDAY

    protected fun today(): LocalDate = LocalDate.now()

    protected fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    protected fun Activity.shown(id: Int): Boolean = findViewById<View>(id)?.visibility == View.VISIBLE

    /** Every text of a view and its children, in order. */
    protected fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * The user's pull-down gesture: SwipeRefreshLayout hands it to its listener. The loads already under way
     * (a dashboard loads on create and again on resume) are let in first, so the refresh answers last.
     */
    protected fun pullToRefresh(a: Activity, id: Int) {
        settle()
        val f = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        f.isAccessible = true
        (f.get(a.findViewById(id)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    protected fun ensureWorkManager() {
        try {
            WorkManager.getInstance(app)
        } catch (e: IllegalStateException) {
            WorkManager.initialize(app, Configuration.Builder().build())
        }
    }

    /** Waits for a showing dialog whose message is [message]. */
    protected fun dialogSaying(message: String): Dialog {
        var d: Dialog? = null
        waitUntil {
            d = ShadowDialog.getLatestDialog()
            d?.isShowing == true && d!!.findViewById<TextView>(android.R.id.message)?.text?.toString() == message
        }
        return d!!
    }

    protected fun Dialog.press(which: Int) {
        val b: Button = when (this) {
            is androidx.appcompat.app.AlertDialog -> getButton(which)
            is android.app.AlertDialog -> getButton(which)
            else -> throw AssertionError("not an alert dialog: $this")
        }
        assertEquals(View.VISIBLE, b.visibility)
        b.performClick()
        shadowOf(Looper.getMainLooper()).idle() // the dialog hands the click on through its handler
    }

    protected fun Dialog.hasButton(which: Int): Boolean = when (this) {
        is androidx.appcompat.app.AlertDialog -> getButton(which)?.visibility == View.VISIBLE
        is android.app.AlertDialog -> getButton(which)?.visibility == View.VISIBLE
        else -> false
    }

    /** The school publishes a build newer than the installed one (versionCode 1). */
    protected fun publish(force: Boolean, message: String) {
        stub.Db.exec("UPDATE app_version SET version_code = 2, version_name = '1.1', force_update = ?, message = ?,"
                + " download_path = 'uploads/apk/mysmansawabula-1.1.apk'", if (force) 1 else 0, message)
    }

    /** The update dialog: "Nanti Saja" closes it when optional; "UPDATE SEKARANG" opens the link (and leaves when forced). */
    protected fun checkUpdateDialog(a: Activity, force: Boolean, message: String, host: String) {
        val d = dialogSaying(message)
        assertEquals(!force, shadowOf(d).isCancelable)
        assertEquals(!force, d.hasButton(DialogInterface.BUTTON_NEGATIVE))
        if (!force) {
            d.press(DialogInterface.BUTTON_NEGATIVE)
            assertFalse(d.isShowing)
            return
        }
        d.press(DialogInterface.BUTTON_POSITIVE)
        val view = started(a)
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://$host/uploads/apk/mysmansawabula-1.1.apk", view.dataString)
        assertTrue(a.isFinishing)
    }

    /** Logout asks first: the positive button clears the session and goes back to the login form on a new task. */
    protected fun logoutThroughDialog(a: Activity, button: Int, message: String) {
        a.findViewById<View>(button).performClick()
        dialogSaying(message).press(DialogInterface.BUTTON_POSITIVE)
        assertFalse(session.contains("NAMA"))
        val next = started(a)
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
        assertTrue(a.isFinishing)
    }

    /** Each card starts its screen (the target itself is tested with its own screen and not launched here). */
    protected fun assertCardsStart(a: Activity, cards: List<Pair<Int, Class<*>>>) {
        for ((id, screen) in cards) {
            a.findViewById<View>(id).performClick()
            assertEquals(screen.name, started(a).component!!.className)
        }
    }
}
