/*
 * Reports the signed-in user's online status to a server as the app moves between foreground and
 * background. Activity start and stop callbacks keep a count of started activities. The first
 * start sends an online flag and starts a main-thread heartbeat that repeats it every two minutes.
 * The last stop sends an offline flag and cancels the heartbeat. Rotations are skipped through the
 * configuration-change flag.
 */
package com.miterix.mysmansawabula

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

class MyApplication : Application(), Application.ActivityLifecycleCallbacks {

    private var activityReferences = 0
    /**
     * Updated on each stop. During a rotation it stays true through the recreated activity's
     * start, so neither an offline report nor a fresh ping start is triggered.
     */
    private var isActivityChangingConfigurations = false

    private val URL_UPDATE_STATUS = "https://sekolah.example/api/api_update_status.php"

    // Variabel untuk Ping Berkala
    private val pingHandler = Handler(Looper.getMainLooper())
    private var pingRunnable: Runnable? = null
    /**
     * 2 × 60 × 1000 = 120000 ms between heartbeats.
     */
    private val pingInterval = 2 * 60 * 1000L // 2 Menit

    /** The app's one queue, never stopped; a send that must outlive its screen goes here too. */
    val requestQueue by lazy { Volley.newRequestQueue(this) }

    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(this)
    }

    /**
     * The user ID is read on every call, so once USER_ID is 0 or missing, sends stop even while
     * the heartbeat keeps running. Both listeners are empty, so failures are neither retried nor
     * reported.
     */
    private fun sendStatusToServer(isOnline: Int) {
        val prefs = this.getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        val userId = prefs.getInt("USER_ID", 0)

        // Jika ID 0 (belum login), jangan kirim apa-apa
        if (userId == 0) return

        val stringRequest = object : StringRequest(Method.POST, URL_UPDATE_STATUS,
            { _ -> },
            { _ -> }
        ) {
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["user_id"] = userId.toString()
                params["is_online"] = isOnline.toString()
                return params
            }
        }

        val queue = requestQueue
        queue.add(stringRequest)
    }

    // --- FUNGSI PING OTOMATIS (HEARTBEAT) ---
    private fun startPing() {
        // The runnable is built once and reused across start and stop cycles. The post runs it on
        // the next main-loop pass, and after that it reschedules itself.
        if (pingRunnable == null) {
            pingRunnable = object : Runnable {
                override fun run() {
                    // Kirim sinyal hidup
                    sendStatusToServer(1)
                    // Ulangi lagi nanti dalam 2 menit
                    pingHandler.postDelayed(this, pingInterval)
                }
            }
        }
        pingHandler.post(pingRunnable!!)
    }

    private fun stopPing() {
        // Removing the pending repost ends the self-scheduling chain.
        pingRunnable?.let { pingHandler.removeCallbacks(it) }
    }

    override fun onActivityStarted(activity: Activity) {
        // The count goes from 0 to 1 on the first visible screen. When switching screens, the new
        // activity starts before the old one stops, so the count passes through 2 and does not
        // fall to 0.
        if (++activityReferences == 1 && !isActivityChangingConfigurations) {
            // Saat App Masuk (Resume)
            sendStatusToServer(1) // Ping Awal
            startPing() // Mulai Ping Berkala
        }
    }

    override fun onActivityStopped(activity: Activity) {
        isActivityChangingConfigurations = activity.isChangingConfigurations
        if (--activityReferences == 0 && !isActivityChangingConfigurations) {
            // Saat App Keluar (Background)
            sendStatusToServer(0) // Lapor Offline
            stopPing() // Matikan Ping Berkala
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
