/*
 * Hosts a bottom-navigation screen in which five nav items swap fragments into one container and
 * recolor their icon and label pairs, starting with the first item and its fragment selected. Each
 * time the activity resumes, it sends two Volley GET requests on one shared, lazily built queue.
 * One request looks for any announcement dated within the last seven days to show or hide a badge.
 * The other compares a server version code with the installed one and may show an update dialog.
 * initViews must run before setupBottomNav or updateMenuColor, since both use the lateinit view
 * fields.
 */
package com.miterix.mysmansawabula

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import com.android.volley.Cache
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class MainContainerActivity : AppCompatActivity() {

    /**
     * The icon and label pairs below are bound once in initViews and recolored together by
     * updateMenuColor.
     */
    private lateinit var iconHome: ImageView
    private lateinit var textHome: TextView

    private lateinit var iconInfo: ImageView
    private lateinit var textInfo: TextView

    private lateinit var iconMading: ImageView
    private lateinit var textMading: TextView

    private lateinit var iconProfil: ImageView
    private lateinit var textProfil: TextView

    private lateinit var iconAkun: ImageView
    private lateinit var textAkun: TextView

    /**
     * Made visible when cekNotifikasiInfo finds a recent announcement and hidden otherwise.
     */
    private lateinit var badgeNotif: View

    // --- URL API ---
    private val URL_CHECK_VERSION = "https://school.example/api/version.json"
    /**
     * Expected to return a JSON array whose objects may carry a raw_tanggal date in yyyy-MM-dd
     * form.
     */
    private val URL_PENGUMUMAN = "https://school.example/api/siswa/api_pengumuman.php"

    /**
     * Built on first access with the application context, so the queue does not hold the activity;
     * that first access is normally the onResume checks, and onDestroy stops the queue.
     */
    private val requestQueue by lazy { Volley.newRequestQueue(applicationContext) }

    // --- WARNA MENU ---
    private val colorActive = Color.parseColor("#1565C0")
    private val colorInactive = Color.parseColor("#90A4AE")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_main_container)

        // --- ATUR WARNA STATUS BAR ---
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#0D47A1")

        val container = findViewById<View>(R.id.bottomNavContainer)
        val root = findViewById<View>(R.id.mainRoot) // Ambil ID layout utama

        // Simpan padding asli (biar gak numpuk)
        val originalPaddingTop = container.paddingTop

        // Pasang Listener Insets
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())

            // Atur padding bawah (Tombol Navigasi)
            val extraSafeSpace = 15
            // The padding is recomputed from the top value captured before the listener, so
            // repeated inset passes replace the bottom padding instead of adding to it. With a 48
            // px navigation bar inset, for example, the bottom padding becomes 63 px.
            container.setPadding(0, originalPaddingTop, 0, insets.bottom + extraSafeSpace)

            // The insets are returned unconsumed, so other views in the hierarchy still receive
            // them.
            windowInsets
        }

        // Must run before setupBottomNav and updateMenuColor, which dereference the lateinit
        // views.
        initViews()
        setupBottomNav()

        // --- TAMPILKAN FRAGMENT DASHBOARD ---
        loadFragment(DashboardFragment())

        // Pilih Default Aktif (1=Home, 2=Info, 3=Mading, 4=Profil, 5=Akun)
        updateMenuColor(1)
    }

    override fun onResume() {
        // Runs after onCreate and on every return to the screen, so both requests are sent again
        // each time; Volley delivers their responses on the main thread, where view and dialog
        // calls are allowed.
        super.onResume()
        // Cek update dan notifikasi setiap kali layar dibuka
        cekUpdateAplikasi()
        cekNotifikasiInfo()
    }

    override fun onDestroy() {
        requestQueue.stop()
        super.onDestroy()
    }

    private fun initViews() {
        // Inisialisasi Home
        iconHome = findViewById(R.id.iconHome)
        textHome = findViewById(R.id.textHome)

        // Inisialisasi Pengumuman
        iconInfo = findViewById(R.id.iconInfo)
        textInfo = findViewById(R.id.textInfo)

        // Inisialisasi Mading
        iconMading = findViewById(R.id.iconMading)
        textMading = findViewById(R.id.textMading)

        // Inisialisasi Profil
        iconProfil = findViewById(R.id.iconProfil)
        textProfil = findViewById(R.id.textProfil)

        // Inisialisasi Akun
        iconAkun = findViewById(R.id.iconAkun)
        textAkun = findViewById(R.id.textAkun)

        // Badge Notifikasi
        badgeNotif = findViewById(R.id.badgeNotif)
    }

    private fun setupBottomNav() {
        // 1. Klik Home
        findViewById<View>(R.id.navHome).setOnClickListener {
            // A fresh fragment instance is created on every tap, even when the same item is
            // already showing.
            loadFragment(DashboardFragment())
            updateMenuColor(1)
        }

        // 2. Klik Pengumuman
        findViewById<View>(R.id.navPengumuman).setOnClickListener {
            loadFragment(PengumumanFragment())
            updateMenuColor(2)
        }

        // 3. Klik Mading (hanya menampilkan pesan segera hadir)
        findViewById<View>(R.id.navMading).setOnClickListener {
            // Mading has no fragment, so the previous fragment stays in the container while the
            // highlight moves to item 3.
            Toast.makeText(this, "Fitur Mading Segera Hadir", Toast.LENGTH_SHORT).show()
            updateMenuColor(3)
        }

        // 4. Klik Profil
        findViewById<View>(R.id.navProfil).setOnClickListener {
            loadFragment(ProfilFragment())
            updateMenuColor(4)
        }

        // 5. Klik Akun (PengaturanFragment)
        findViewById<View>(R.id.navAkun).setOnClickListener {
            loadFragment(PengaturanFragment())
            updateMenuColor(5)
        }
    }

    /**
     * Replaces whatever fragment is in the container without adding to the back stack, so Back
     * leaves the activity instead of returning to an earlier tab; the fragment manager applies the
     * commit asynchronously.
     */
    private fun loadFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .commit()
    }

    /**
     * Takes 1 to 5 in nav order (Home, Info, Mading, Profil, Akun). Every pair is set gray first,
     * then only the matching pair turns blue, so any other value leaves all five gray.
     */
    private fun updateMenuColor(selected: Int) {
        // 1. Reset SEMUA menu jadi abu-abu dulu
        iconHome.setColorFilter(colorInactive)
        textHome.setTextColor(colorInactive)

        iconInfo.setColorFilter(colorInactive)
        textInfo.setTextColor(colorInactive)

        iconMading.setColorFilter(colorInactive)
        textMading.setTextColor(colorInactive)

        iconProfil.setColorFilter(colorInactive)
        textProfil.setTextColor(colorInactive)

        iconAkun.setColorFilter(colorInactive)
        textAkun.setTextColor(colorInactive)

        // 2. Baru nyalakan warna biru untuk menu yang dipilih saja
        when(selected) {
            1 -> { // Home
                iconHome.setColorFilter(colorActive)
                textHome.setTextColor(colorActive)
            }
            2 -> { // Pengumuman
                iconInfo.setColorFilter(colorActive)
                textInfo.setTextColor(colorActive)
            }
            3 -> { // Mading
                iconMading.setColorFilter(colorActive)
                textMading.setTextColor(colorActive)
            }
            4 -> { // Profil
                iconProfil.setColorFilter(colorActive)
                textProfil.setTextColor(colorActive)
            }
            5 -> { // Akun
                iconAkun.setColorFilter(colorActive)
                textAkun.setTextColor(colorActive)
            }
        }
    }

    // ================= LOGIKA CEK NOTIFIKASI BARU =================
    private fun cekNotifikasiInfo() {
        // The body is null because this is a GET; the error listener does nothing, so on failure
        // the badge keeps its previous visibility.
        val request = JsonArrayRequest(Request.Method.GET, URL_PENGUMUMAN, null,
            Response.Listener { response ->
                var adaBeritaBaru = false
                try {
                    // Parses each date as midnight, local time, of the given day.
                    val formatServer = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                    val sdfNow = Date()
                    val currentTime = sdfNow.time

                    for (i in 0 until response.length()) {
                        val obj = response.getJSONObject(i)
                        // Objects without raw_tanggal fall back to a fixed old date, which is then
                        // not counted as recent.
                        val tglMulaiStr = obj.optString("raw_tanggal", "2020-01-01")
                        try {
                            val tglMulai = formatServer.parse(tglMulaiStr)
                            // A parse failure throws and is caught per item below, so one bad date
                            // only skips that entry.
                            val diffInMillies = currentTime - (tglMulai?.time ?: 0L)
                            // toDays truncates toward zero. A start 7 days and 23 hours ago gives
                            // 7 and still counts, while 8 days ago gives 8 and does not; a future
                            // date gives a negative count, which also counts as recent.
                            val days = TimeUnit.MILLISECONDS.toDays(diffInMillies)
                            if (days <= 7) {
                                adaBeritaBaru = true
                                // One recent entry is enough, so the scan stops at the first
                                // match.
                                break
                            }
                        } catch (e: Exception) { e.printStackTrace() }
                    }
                    // An empty array leaves the flag false and hides the badge.
                    if (adaBeritaBaru) badgeNotif.visibility = View.VISIBLE
                    else badgeNotif.visibility = View.GONE
                } catch (e: Exception) { e.printStackTrace() }
            },
            Response.ErrorListener { })
        requestQueue.add(request)
    }

    // ================= LOGIKA CEK UPDATE APLIKASI =================
    private fun cekUpdateAplikasi() {
        // An anonymous subclass is used so that getCacheEntry can be overridden below.
        val request = object : StringRequest(Request.Method.GET, URL_CHECK_VERSION,
            Response.Listener { response ->
                try {
                    val json = JSONObject(response)
                    // A missing version_code reads as 0, which never exceeds an installed version,
                    // so no dialog is shown.
                    val serverVersionCode = json.optInt("version_code", 0)
                    val downloadUrl = json.optString("download_url")
                    val isForceUpdate = json.optBoolean("force_update", false)
                    val pesanUpdate = json.optString("message", "Update tersedia!")

                    val pInfo = packageManager.getPackageInfo(packageName, 0)
                    // longVersionCode is only available from API 28; it is narrowed to Int to
                    // compare with the server's int value.
                    val currentVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        pInfo.longVersionCode.toInt()
                    } else {
                        @Suppress("DEPRECATION")
                        pInfo.versionCode
                    }

                    // Only a strictly higher server code triggers the dialog. For example, server
                    // 12 against installed 11 shows it, while 11 against 11 does not.
                    if (serverVersionCode > currentVersionCode) {
                        tampilkanDialogUpdate(downloadUrl, isForceUpdate, pesanUpdate)
                    }

                } catch (e: Exception) { e.printStackTrace() }
            },
            Response.ErrorListener { })
        // Tanpa cache, agar versi terbaru selalu diambil dari server
        { override fun getCacheEntry(): Cache.Entry? { return null } }
        requestQueue.add(request)
    }

    private fun tampilkanDialogUpdate(url: String, force: Boolean, pesan: String) {
        // The response can arrive after the activity has started finishing, and an AlertDialog
        // cannot be shown on the window of a finished activity.
        if (isFinishing || isDestroyed) return
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Update Tersedia")
        builder.setMessage(pesan)
        // A forced update cannot be dismissed with Back or a tap outside, and it gets no negative
        // button below, leaving only the update action.
        builder.setCancelable(!force)
        builder.setPositiveButton("UPDATE SEKARANG") { _, _ ->
            try {
                // The link goes to whichever app handles ACTION_VIEW for the URL; if none does,
                // startActivity throws and the catch below runs.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                // Closes every activity in this task after opening the link; a forced update
                // closes them too when the link cannot be opened.
                if (force) finishAffinity()
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(this, "Gagal membuka tautan update", Toast.LENGTH_LONG).show()
                if (force) finishAffinity()
            }
        }
        if (!force) builder.setNegativeButton("Nanti Saja") { dialog, _ -> dialog.dismiss() }
        builder.show()
    }
}
