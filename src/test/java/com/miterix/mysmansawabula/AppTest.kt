package com.miterix.mysmansawabula

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Base of the Robolectric tests: the stand-in of the school's web API (stubs/server) runs once per JVM and
 * its data goes back to the seed before each test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    @Before
    fun startStandIn() {
        stub.StubServer.start()
        stub.StubServer.resetData()
    }

    protected val app: Context get() = RuntimeEnvironment.getApplication()

    protected val session: SharedPreferences
        get() = app.getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)

    /** Runs the main looper until [done] holds; Volley's answers arrive from its own threads. */
    protected fun waitUntil(timeoutMs: Long = 30000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting (last toast: ${latestToast()})")
            Thread.sleep(10)
        }
    }

    /** Runs the main looper until no Volley request is in flight and nothing is queued, for half a second. */
    protected fun settle() {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 30000
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() - quietSince < 500) {
            val busy = !looper.isIdle || Thread.getAllStackTraces().keys.any {
                (it is com.android.volley.NetworkDispatcher || it is com.android.volley.CacheDispatcher) &&
                    (it.state == Thread.State.RUNNABLE || it.state == Thread.State.BLOCKED)
            }
            if (busy) quietSince = System.currentTimeMillis()
            looper.idle()
            if (System.currentTimeMillis() > end) throw AssertionError("the screen kept loading")
            Thread.sleep(10)
        }
    }

    /** Waits, without running it, until the answer to a request in flight is queued on the main looper. */
    protected fun answerQueued() {
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        val end = System.currentTimeMillis() + 30000
        while (looper.isIdle) {
            if (System.currentTimeMillis() > end) throw AssertionError("no answer came")
            Thread.sleep(5)
        }
    }

    protected fun latestToast(): String? = ShadowToast.getTextOfLatestToast()

    /** Logs in through the login form as a user would and returns the dashboard intent it starts. */
    protected fun login(username: String, password: String): Intent {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<EditText>(R.id.etUsername).setText(username)
        main.findViewById<EditText>(R.id.etPassword).setText(password)
        main.findViewById<Button>(R.id.btnLogin).performClick()
        var next: Intent? = null
        waitUntil { next = shadowOf(main).nextStartedActivity; next != null }
        return next!!
    }

    /** Starts the activity that [intent] names, as the system would. */
    @Suppress("UNCHECKED_CAST")
    protected fun <T : Activity> launch(intent: Intent): T {
        val cls = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    protected fun <T : Activity> launch(cls: Class<T>, extras: Intent.() -> Unit = {}): T =
        Robolectric.buildActivity(cls, Intent(app, cls).apply(extras)).setup().get()

    /** The next activity [from] started, asserted present. */
    protected fun started(from: Activity): Intent {
        val i = shadowOf(from).nextStartedActivity
        assertNotNull("no activity started", i)
        return i
    }

    protected fun Activity.click(id: Int) { findViewById<View>(id).performClick() }

    /** Presses Cari once the page that a paged list asked for on its own (its end came into view) is in: a search starts afresh. */
    protected fun search(a: Activity) {
        val loading = a.javaClass.getDeclaredField("isLoading").apply { isAccessible = true }
        waitUntil { !loading.getBoolean(a) }
        a.click(R.id.btnCari)
    }
}
