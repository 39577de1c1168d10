/*
 * Runs a dashboard screen that shows the signed-in user's name and photo from the USER_SESSION
 * preferences, a clock updated every second, attendance statistics and an activity log fetched by
 * POST, an app-version check, and an unread-count badge. All three network calls go through one
 * lazily built Volley queue, and the clock runs on a Handler bound to the main looper. initViews
 * must run before the clock and the data load, because both write to lateinit views. onResume
 * refreshes the data, version and badge each time the screen returns to the foreground. onDestroy
 * removes the clock callback and stops the queue.
 */
package com.miterix.mysmansawabula

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.Cache
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

class DashboardKepsekActivity : AppCompatActivity() {

    /**
     * Every lateinit view is assigned in initViews. Reading one before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var tvNama: TextView
    private lateinit var tvJamDigital: TextView
    private lateinit var imgUser: ImageView
    private lateinit var swipeRefresh: SwipeRefreshLayout

    // UI Absen
    private lateinit var btnAbsenKepsek: CardView
    /**
     * Label inside the attendance card. updateAbsenUI rewrites it for each status.
     */
    private lateinit var tvBtnAbsen: TextView
    private lateinit var tvStatusAbsenBadge: TextView
    /**
     * Hidden unless the notification endpoint reports more than zero unread items.
     */
    private lateinit var tvBadgeSaran: TextView
    /**
     * Rows are built in code by renderLog, which empties this container first.
     */
    private lateinit var layoutLogAktivitas: LinearLayout

    // API Version Check
    private val URL_CHECK_VERSION = "https://sekolah.example/api/version.json"

    /**
     * Bound to the main looper, so the clock runnable and its text updates run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Created on first access from the application context. It is shared by the dashboard, version
     * and badge requests, and stopped in onDestroy.
     */
    private val requestQueue by lazy { Volley.newRequestQueue(applicationContext) }
    /**
     * Assigned in initClock. onDestroy reads it to remove the pending tick.
     */
    private lateinit var runnable: Runnable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_dashboard_kepsek)

        // setting statusBarColor only has an effect while this flag is set.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#00695C")
        // On API 30+, passing 0 for the light-status-bar mask clears that appearance, so the
        // status bar icons draw light.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(0, android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
        }

        // Views must be bound before the clock and the data load touch them.
        initViews()
        initClock()
        loadDashboardData()
        setupNavigasi()
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate, so at first start both hooks queue a dashboard
        // request. Returning from any screen opened here reloads the stats, version check and
        // badge.
        loadDashboardData()
        cekUpdateAplikasi()
        cekNotifikasiSaran()
    }

    private fun initViews() {
        tvNama = findViewById(R.id.tvNamaKepsek)
        tvJamDigital = findViewById(R.id.tvJamDigital)
        imgUser = findViewById(R.id.imgKepsek)
        swipeRefresh = findViewById(R.id.swipeRefresh)

        // Binding UI Absen
        btnAbsenKepsek = findViewById(R.id.btnAbsenKepsek)
        tvBtnAbsen = findViewById(R.id.tvBtnAbsen)
        tvStatusAbsenBadge = findViewById(R.id.tvStatusAbsenBadge)
        tvBadgeSaran = findViewById(R.id.tvBadgeSaranKepsek)
        layoutLogAktivitas = findViewById(R.id.layoutLogAktivitas)

        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        // If no name is stored, the default title is shown until the server sends a profile.
        tvNama.text = sharedPref.getString("NAMA", "Kepala Sekolah")
        val urlFoto = sharedPref.getString("FOTO_PROFIL", "")
        // With an empty or missing photo URL, the image from the layout stays in place.
        if (!urlFoto.isNullOrEmpty()) {
            Glide.with(this).load(urlFoto).placeholder(R.mipmap.ic_launcher).circleCrop().into(imgUser)
        }
    }

    private fun initClock() {
        runnable = object : Runnable {
            override fun run() {
                // The formatter is built on each tick with the Indonesian locale, so day and month
                // names are Indonesian.
                val sdf = SimpleDateFormat("EEEE, dd MMM yyyy | HH:mm:ss", Locale("id", "ID"))
                tvJamDigital.text = sdf.format(Date())
                // Each run schedules the next one a second later. The chain continues until
                // removeCallbacks in onDestroy.
                handler.postDelayed(this, 1000)
            }
        }
        // The first tick runs immediately, so the clock is not blank for the first second.
        handler.post(runnable)
    }

    private fun setupNavigasi() {
        // Pull-to-refresh reuses the full load. Both of its listeners turn the spinner off again.
        swipeRefresh.setOnRefreshListener {
            loadDashboardData()
        }

        // Logout
        findViewById<ImageView>(R.id.btnLogout).setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("Konfirmasi Logout")
                .setMessage("Apakah Anda yakin ingin keluar aplikasi?")
                .setPositiveButton("Ya, Keluar") { _, _ ->
                    val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
                    // Removes every session key, not only the login. apply writes the change
                    // asynchronously.
                    sharedPref.edit().clear().apply()
                    val intent = Intent(this, MainActivity::class.java)
                    // NEW_TASK together with CLEAR_TASK discards the back stack, so Back from the
                    // login screen cannot return to this dashboard.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                    finish()
                }
                .setNegativeButton("Batal", null)
                .show()
        }

        // Pengaturan
        findViewById<ImageView>(R.id.btnSettings).setOnClickListener {
            startActivity(Intent(this, PengaturanKepsekActivity::class.java))
        }

        // Card Statistik
        findViewById<CardView>(R.id.cardStatGuru).setOnClickListener { startActivity(Intent(this, LaporanGuruActivity::class.java)) }
        findViewById<CardView>(R.id.cardStatSiswa).setOnClickListener { startActivity(Intent(this, LaporanSiswaActivity::class.java)) }
        findViewById<CardView>(R.id.cardStatPelanggaran).setOnClickListener { startActivity(Intent(this, LaporanPoinActivity::class.java)) }
        findViewById<CardView>(R.id.cardStatJurnal).setOnClickListener { startActivity(Intent(this, LaporanJurnalActivity::class.java)) }

        // Aktivitas
        val goAktivitas = Intent(this, LogAktivitasActivity::class.java)
        findViewById<LinearLayout>(R.id.sectionAktivitas).setOnClickListener { startActivity(goAktivitas) }
        findViewById<CardView>(R.id.cardAktivitasList).setOnClickListener { startActivity(goAktivitas) }

        // Absen Kepsek
        btnAbsenKepsek.setOnClickListener {
            startActivity(Intent(this, AbsenKepsekActivity::class.java))
        }

        // Menu Navigasi
        findViewById<CardView>(R.id.menuDataGuru).setOnClickListener { startActivity(Intent(this, DataGuruActivity::class.java)) }
        findViewById<CardView>(R.id.menuDataSiswa).setOnClickListener { startActivity(Intent(this, DataSiswaActivity::class.java)) }
        findViewById<CardView>(R.id.menuLaporanAbsen).setOnClickListener { startActivity(Intent(this, LaporanAbsensiMenuActivity::class.java)) }
        findViewById<CardView>(R.id.menuArsip).setOnClickListener { startActivity(Intent(this, ArsipKepsekActivity::class.java)) }
        findViewById<CardView>(R.id.menuInputIzinGuru).setOnClickListener { startActivity(Intent(this, InputIzinGuruActivity::class.java)) }
        findViewById<CardView>(R.id.menuPiket).setOnClickListener { startActivity(Intent(this, AbsensiPiketKepsekActivity::class.java)) }
        findViewById<CardView>(R.id.menuPerpustakaanKepsek).setOnClickListener { startActivity(Intent(this, BukuDigitalKepsekActivity::class.java)) }
        findViewById<CardView>(R.id.menuEkskulKepsek).setOnClickListener { startActivity(Intent(this, MonitoringEkskulActivity::class.java)) }
        findViewById<CardView>(R.id.menuSaranKepsek).setOnClickListener { startActivity(Intent(this, ListSaranActivity::class.java)) }

        // Menu Supervisi RPM
        findViewById<CardView>(R.id.menuSupervisiRPM).setOnClickListener {
            startActivity(Intent(this, SupervisiRPMKepsekActivity::class.java))
        }
    }

    private fun loadDashboardData() {
        // Shown here and hidden in both the success and the error listener.
        swipeRefresh.isRefreshing = true
        val userSession = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        // A missing NIP is sent as an empty string through getParams.
        val nip = userSession.getString("NIP_USERNAME", "")
        val url = "https://sekolah.example/api/kepsek/api_dashboard_kepsek.php"

        val stringRequest = object : StringRequest(Request.Method.POST, url,
            Response.Listener { response ->
                swipeRefresh.isRefreshing = false
                try {
                    val json = JSONObject(response)
                    // Any status other than "success" leaves the previous figures on screen and
                    // shows no message.
                    if (json.getString("status") == "success") {
                        val data = json.getJSONObject("data")
                        val guru = data.getJSONObject("guru")
                        val siswa = data.getJSONObject("siswa")

                        // Formats the counts as present/total. For example, hadir "12" and total
                        // "15" display as "12/15".
                        findViewById<TextView>(R.id.tvStatGuru).text = "${guru.getString("hadir")}/${guru.getString("total")}"
                        findViewById<TextView>(R.id.tvStatSiswa).text = "${siswa.getString("hadir")}/${siswa.getString("total")}"
                        findViewById<TextView>(R.id.tvStatPelanggaran).text = data.getString("pelanggaran_bulan")
                        findViewById<TextView>(R.id.tvStatJurnal).text = data.getString("jurnal_hari_ini")

                        val statusAbsen = data.getString("status_absen_kepsek")
                        updateAbsenUI(statusAbsen)

                        // The log is rendered only after the attendance UI is updated. A failure
                        // at a later key still leaves those earlier changes visible.
                        val jsonLogs = data.getJSONArray("logs")
                        renderLog(jsonLogs)

                        // The profile block is optional. When it has "nama", it must also have
                        // "foto_url", or getString throws into the catch below after the stats are
                        // already shown.
                        if (data.has("profil_terbaru")) {
                            val profileObj = data.getJSONObject("profil_terbaru")
                            if (profileObj.has("nama")) {
                                val namaBaru = profileObj.getString("nama")
                                val fotoBaru = profileObj.getString("foto_url")

                                tvNama.text = namaBaru
                                // Glide's disk and memory caches are skipped, so a new photo
                                // served at an unchanged URL is fetched again.
                                Glide.with(this@DashboardKepsekActivity).load(fotoBaru).placeholder(R.mipmap.ic_launcher).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).circleCrop().into(imgUser)

                                // The new name and photo are stored so the next initViews shows
                                // them before any network reply.
                                val editor = userSession.edit()
                                editor.putString("NAMA", namaBaru)
                                editor.putString("FOTO_PROFIL", fotoBaru)
                                editor.apply()
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(this@DashboardKepsekActivity, "Gagal memproses data", Toast.LENGTH_SHORT).show()
                }
            },
            Response.ErrorListener {
                swipeRefresh.isRefreshing = false
                Toast.makeText(this@DashboardKepsekActivity, "Koneksi Gagal", Toast.LENGTH_SHORT).show()
            }) {
            // Volley sends these pairs form-encoded as the POST body.
            override fun getParams(): Map<String, String> = mapOf("mode" to "get_dashboard_stats", "nip" to (nip ?: ""))
        }
        requestQueue.add(stringRequest)
    }

    /**
     * Maps the server's attendance status to the badge and the card. An unrecognised status
     * matches no branch, so only the white text color from the first line is applied and
     * everything else keeps its previous state.
     */
    private fun updateAbsenUI(status: String) {
        // This is the default badge text color. The none, masuk and pulang branches override it.
        tvStatusAbsenBadge.setTextColor(Color.WHITE)
        val hijauTosca = "#26A69A"

        when (status) {
            "none" -> {
                tvStatusAbsenBadge.text = "Belum Absen"
                tvStatusAbsenBadge.setBackgroundResource(R.drawable.bg_badge_status)
                tvStatusAbsenBadge.setTextColor(Color.parseColor("#D32F2F"))
                tvBtnAbsen.text = "Ambil Foto Masuk"; tvBtnAbsen.setTextColor(Color.WHITE)
                // Before check-in and after check-in the card stays enabled, so tapping it opens
                // AbsenKepsekActivity.
                btnAbsenKepsek.isEnabled = true; btnAbsenKepsek.setCardBackgroundColor(Color.parseColor(hijauTosca))
            }
            "masuk" -> {
                tvStatusAbsenBadge.text = "Sudah Masuk"
                tvStatusAbsenBadge.setBackgroundResource(R.drawable.bg_badge_status_blue)
                tvStatusAbsenBadge.setTextColor(Color.parseColor("#0D47A1"))
                tvBtnAbsen.text = "Ambil Foto Pulang"; tvBtnAbsen.setTextColor(Color.WHITE)
                btnAbsenKepsek.isEnabled = true; btnAbsenKepsek.setCardBackgroundColor(Color.parseColor(hijauTosca))
            }
            "pulang" -> {
                tvStatusAbsenBadge.text = "Sudah Absen"
                tvStatusAbsenBadge.setBackgroundResource(R.drawable.bg_badge_status_green)
                tvStatusAbsenBadge.setTextColor(Color.parseColor("#1B5E20"))
                tvBtnAbsen.text = "Absensi Selesai"; tvBtnAbsen.setTextColor(Color.WHITE)
                // A disabled view does not deliver clicks, so the listener set in setupNavigasi
                // stops firing for pulang, izin and sakit.
                btnAbsenKepsek.isEnabled = false; btnAbsenKepsek.setCardBackgroundColor(Color.LTGRAY)
            }
            "izin" -> {
                tvStatusAbsenBadge.text = "Status: Izin"
                tvStatusAbsenBadge.setBackgroundResource(R.drawable.bg_badge_status_green)
                tvStatusAbsenBadge.setTextColor(Color.WHITE)
                tvBtnAbsen.text = "Absensi Selesai (Izin)"; tvBtnAbsen.setTextColor(Color.WHITE)
                btnAbsenKepsek.isEnabled = false; btnAbsenKepsek.setCardBackgroundColor(Color.LTGRAY)
            }
            "sakit" -> {
                tvStatusAbsenBadge.text = "Status: Sakit"
                tvStatusAbsenBadge.setBackgroundResource(R.drawable.bg_badge_status_green)
                tvStatusAbsenBadge.setTextColor(Color.WHITE)
                tvBtnAbsen.text = "Absensi Selesai (Sakit)"; tvBtnAbsen.setTextColor(Color.WHITE)
                btnAbsenKepsek.isEnabled = false; btnAbsenKepsek.setCardBackgroundColor(Color.LTGRAY)
            }
        }
    }

    private fun renderLog(logs: JSONArray) {
        // Clearing first keeps repeated loads from stacking duplicate rows.
        layoutLogAktivitas.removeAllViews()
        // An empty array shows a single grey placeholder instead of rows.
        if (logs.length() == 0) {
            val tv = TextView(this); tv.text = "Belum ada aktivitas terbaru."
            tv.setPadding(30, 30, 30, 30); tv.gravity = Gravity.CENTER; tv.setTextColor(Color.GRAY)
            layoutLogAktivitas.addView(tv); return
        }
        // Each entry becomes a header row of "[waktu] user" over the description. A missing waktu,
        // user or deskripsi throws into the caller's catch and leaves the rows added so far.
        for (i in 0 until logs.length()) {
            val item = logs.getJSONObject(i)
            // Padding values here are raw pixels, not dp.
            val ll = LinearLayout(this); ll.orientation = LinearLayout.VERTICAL; ll.setPadding(20, 20, 20, 20)
            val headerLayout = LinearLayout(this); headerLayout.orientation = LinearLayout.HORIZONTAL
            val tvWaktu = TextView(this); tvWaktu.text = "[${item.getString("waktu")}] "
            tvWaktu.setTextColor(Color.parseColor("#00695C")); tvWaktu.typeface = Typeface.DEFAULT_BOLD; tvWaktu.textSize = 12f
            val tvUser = TextView(this); tvUser.text = item.getString("user")
            tvUser.setTextColor(Color.parseColor("#1976D2")); tvUser.typeface = Typeface.DEFAULT_BOLD; tvUser.textSize = 13f
            headerLayout.addView(tvWaktu); headerLayout.addView(tvUser); ll.addView(headerLayout)
            val tvDesc = TextView(this); tvDesc.text = item.getString("deskripsi")
            tvDesc.setTextColor(Color.DKGRAY); tvDesc.textSize = 13f; tvDesc.setPadding(0, 5, 0, 0)
            ll.addView(tvDesc); layoutLogAktivitas.addView(ll)
            // Dividers go only between entries. For example, three entries produce two dividers.
            if (i < logs.length() - 1) {
                val divider = View(this); divider.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)
                divider.setBackgroundColor(Color.parseColor("#EEEEEE")); layoutLogAktivitas.addView(divider)
            }
        }
    }

    // --- BAGIAN CEK UPDATE APLIKASI ---
    private fun cekUpdateAplikasi() {
        // Gunakan Request Cepat tanpa Cache
        val stringRequest = object : StringRequest(Request.Method.GET, URL_CHECK_VERSION,
            { response ->
                try {
                    val jsonObject = JSONObject(response)
                    // A missing version_code reads as 0, so no dialog appears for any positive
                    // installed version.
                    val serverVersionCode = jsonObject.optInt("version_code", 0)
                    // A missing download_url yields an empty string. That string is still passed
                    // to the dialog.
                    val apkUrl = jsonObject.optString("download_url")
                    val isForce = jsonObject.optBoolean("force_update", false)
                    val pesan = jsonObject.optString("message", "Update tersedia!")

                    val packageManager = this@DashboardKepsekActivity.packageManager
                    // Flag 0 requests no extra package details, only the basic info that holds the
                    // version code.
                    val packageInfo = packageManager.getPackageInfo(this@DashboardKepsekActivity.packageName, 0)

                    // Kompatibilitas Android 9+
                    val currentVersionCode: Int
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        // longVersionCode puts the major part in the high 32 bits. toInt keeps
                        // only the low 32 bits, which hold the plain versionCode.
                        currentVersionCode = packageInfo.longVersionCode.toInt()
                    } else {
                        @Suppress("DEPRECATION")
                        currentVersionCode = packageInfo.versionCode
                    }

                    // The comparison is strict, so an equal version number shows no dialog.
                    if (serverVersionCode > currentVersionCode) {
                        tampilkanDialogUpdate(apkUrl, isForce, pesan)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            },
            { /* Silent Error */ }
        ) {
            override fun getCacheEntry(): Cache.Entry? { return null } // Wajib untuk hasil update terbaru
        }

        requestQueue.add(stringRequest)
    }

    private fun tampilkanDialogUpdate(url: String, isForce: Boolean, pesan: String) {
        // The reply can arrive after the activity starts finishing. Showing a dialog on a dead
        // window would throw.
        if (isFinishing || isDestroyed) return

        val builder = AlertDialog.Builder(this)
            .setTitle("Update Tersedia")
            .setMessage(pesan)
            .setCancelable(!isForce)
            .setPositiveButton("UPDATE SEKARANG") { _, _ ->
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent)
                    // Under a forced update, every activity in this task closes after the link is
                    // handed off.
                    if (isForce) finishAffinity()
                } catch (e: Exception) {
                    // If no app can handle the link, startActivity throws. The user sees a toast,
                    // and a forced update still closes the app.
                    Toast.makeText(this, "Gagal membuka tautan update", Toast.LENGTH_LONG).show()
                    if (isForce) finishAffinity()
                }
            }

        if (!isForce) {
            builder.setNegativeButton("Nanti Saja") { dialog, _ -> dialog.dismiss() }
        }
        builder.show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Without this removal, the clock chain would keep posting ticks to this activity's views
        // after it is gone.
        handler.removeCallbacks(runnable)
        // Stops the queue's dispatchers. No further queued requests are processed through this
        // queue.
        requestQueue.stop()
    }

    private fun cekNotifikasiSaran() {
        // Kita atur viewer_role=kepsek agar backend tahu ini Kepsek yang melihat
        val url = "https://sekolah.example/api/umum/api_notif_saran.php?viewer_role=kepsek"

        val stringRequest = object : StringRequest(Request.Method.GET, url,
            { response ->
                try {
                    val json = JSONObject(response)
                    // Non-success replies leave the badge exactly as it was.
                    if (json.getString("status") == "success") {
                        val unreadCount = json.getInt("unread_count")

                        if (unreadCount > 0) {
                            tvBadgeSaran.visibility = View.VISIBLE
                            // Counts above 99 are capped for display. For example, 150 shows "99+"
                            // and 7 shows "7".
                            val textCount = if (unreadCount > 99) "99+" else unreadCount.toString()
                            tvBadgeSaran.text = textCount
                        } else {
                            tvBadgeSaran.visibility = View.GONE
                        }
                    }
                } catch (e: Exception) {
                    // A malformed reply hides the badge. A network error, handled silently below,
                    // leaves the badge unchanged.
                    tvBadgeSaran.visibility = View.GONE
                }
            },
            { /* Silent Error */ }
        ) {
            override fun getCacheEntry(): Cache.Entry? { return null }
        }

        requestQueue.add(stringRequest)
    }
}
