/*
 * Runs the teacher dashboard: a live clock, the profile header, a today's-attendance badge with a
 * quick attendance button, and a grid of menu cards filtered by role. Role, name, class and photo
 * are read from the "USER_SESSION" preferences. On every onResume, syncRoleDanUI posts the NIP to
 * the server, writes IS_WALI, NAMA_KELAS and ROLE_ID back to those preferences, then calls
 * updateUIUser to hide cards and rebuild the grid from the snapshot taken in onCreate. The same
 * pass checks attendance status (local pending record first, then the server, then the cached
 * LAST_ABSEN_STATUS), checks for an app update, schedules lesson reminder alarms and, for role 4
 * only, refreshes the suggestion badge. All requests share one lazily created Volley queue; the
 * queue and the clock callback are torn down in onDestroy.
 */
package com.miterix.mysmansawabula

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.Space
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.Request
import com.android.volley.toolbox.Volley

import org.json.JSONObject

class DashboardGuruActivity : AppCompatActivity() {

    private lateinit var imgUser: ImageView
    private lateinit var tvNama: TextView
    private lateinit var tvStatus: TextView
    /**
     * checkStatusAbsenDashboard and fallbackDashboardOffline restyle this badge, together with the
     * quick button and its label below, as one unit; each branch sets text, colour and background
     * together.
     */
    private lateinit var tvStatusAbsenBadge: TextView
    private lateinit var btnAbsenCepat: CardView
    private lateinit var tvBtnAbsenText: TextView

    // Deklarasi kartu menu agar bisa diatur visibilitasnya
    private lateinit var menuInputNilai: CardView
    private lateinit var menuRekapAbsenWali: CardView
    private lateinit var menuRekapPoinWali: CardView
    private lateinit var menuGuruWali: CardView
    private lateinit var menuRekapPoinBK: CardView
    private lateinit var menuTindakLanjutBK: CardView
    private lateinit var menuSaranBK: CardView
    /**
     * Only cekNotifikasiSaran changes this badge, and only when ROLE_ID is 4, so for other roles
     * it stays as the layout defines it.
     */
    private lateinit var tvBadgeSaran: TextView

    // Runnable untuk jam real-time
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Assigned in onCreate and removed from the handler in onDestroy; onDestroy reads it, so it
     * must be set before any path that can destroy the activity.
     */
    private lateinit var runnable: Runnable

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Non-Space children of the menu grid in their layout order, captured once in onCreate.
     * updateUIUser rebuilds the grid from this list, so cards removed from the grid while hidden
     * can come back when a role change makes them visible again.
     */
    private val originalMenuViews = ArrayList<android.view.View>()

    private val URL_CHECK_VERSION = "https://school.example/api/version.json"

    /**
     * The queue is created on the first request, using the application context, and is shared by
     * every request in this class; onDestroy stops it, so pending callbacks are not delivered
     * after that.
     */
    private val requestQueue by lazy { Volley.newRequestQueue(applicationContext) }

    // Variabel untuk double tap back
    private var doubleBackToExitPressedOnce = false

    /**
     * Binds views, snapshots the menu grid, wires the listeners and starts the clock. Data loading
     * is left to onResume, which runs right after this on first start.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard_guru)

        // The flag must be set for the statusBarColor assignment that follows to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#0D47A1")

        // Inisialisasi UI
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        imgUser = findViewById(R.id.imgUserDashboard)
        tvNama = findViewById(R.id.tvNamaGuru)
        tvStatus = findViewById(R.id.tvStatusGuru)
        val tvTanggal = findViewById<TextView>(R.id.tvTanggal)
        val tvJam = findViewById<TextView>(R.id.tvJam)
        val btnLogoutTop = findViewById<ImageView>(R.id.btnLogoutTop)
        val btnSettingsTop = findViewById<ImageView>(R.id.btnSettingsTop)

        tvStatusAbsenBadge = findViewById(R.id.tvStatusAbsenBadge)
        btnAbsenCepat = findViewById(R.id.btnAbsenCepat)
        // The label is looked up inside the quick-attendance card, so it must be a child of that
        // card in the layout.
        tvBtnAbsenText = btnAbsenCepat.findViewById(R.id.tvBtnAbsenText)

        // Pastikan ID layout Anda di XML sesuai dengan ini!
        menuInputNilai = findViewById(R.id.menuInputNilai)
        menuRekapAbsenWali = findViewById(R.id.menuRekapAbsenWali)
        menuRekapPoinWali = findViewById(R.id.menuRekapPoinWali)
        menuGuruWali = findViewById(R.id.menuGuruWali)
        menuRekapPoinBK = findViewById(R.id.menuRekapPoinBK)
        menuTindakLanjutBK = findViewById(R.id.menuTindakLanjutBK)
        menuSaranBK = findViewById(R.id.menuSaranBK)
        tvBadgeSaran = findViewById(R.id.tvBadgeSaran)

        val gridLayoutMenu = findViewById<GridLayout>(R.id.gridLayoutMenu)
        // If the layout has no grid with this id, the snapshot stays empty and updateUIUser skips
        // the reflow step entirely.
        if (gridLayoutMenu != null) {
            for (i in 0 until gridLayoutMenu.childCount) {
                val child = gridLayoutMenu.getChildAt(i)
                // Space cells are left out so that only real menu cards are re-added later;
                // updateUIUser creates its own filler spaces on each rebuild.
                if (child !is Space) {
                    originalMenuViews.add(child)
                }
            }
        }

        // --- LISTENER SWIPE DOWN UNTUK SINKRONISASI ---
        swipeRefreshLayout.setOnRefreshListener {
            // Panggil fungsi sinkronisasi
            triggerSyncWorker()
            // The worker upload and the two requests run in the background. The UI updates come
            // from the Volley callbacks, not from this listener.
            syncRoleDanUI()
            checkStatusAbsenDashboard()
            cekNotifikasiSaran() // Refresh Badge Saran

            // Hentikan animasi loading setelah 0.8 detik
            Handler(Looper.getMainLooper()).postDelayed({
                // The spinner is stopped after a fixed 800 ms whether or not the requests have
                // answered, so it does not track network completion.
                swipeRefreshLayout.isRefreshing = false
            }, 800)
        }

        // --- PASANG AKSI KLIK SEMUA MENU ---
        setupMenuClickListeners()

        // Fungsi Jam Real-Time
        runnable = object : Runnable {
            // Formats the date with the Indonesian locale for day and month names, then reposts
            // itself so the clock ticks every 1000 ms on the main thread until onDestroy removes
            // it.
            override fun run() {
                val tglFormat = java.text.SimpleDateFormat("EEEE, dd MMMM yyyy", java.util.Locale("id", "ID"))
                val jamFormat = java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.getDefault())
                val currentDate = java.util.Date()
                tvTanggal.text = tglFormat.format(currentDate)
                tvJam.text = jamFormat.format(currentDate)
                handler.postDelayed(this, 1000)
            }
        }
        // post rather than postDelayed, so the first tick shows right away instead of after one
        // second.
        handler.post(runnable)

        btnAbsenCepat.setOnClickListener {
            val cal = java.util.Calendar.getInstance()
            // Uses the device's local calendar: on Sunday only a toast is shown and
            // AbsensiActivity is not started.
            if (cal.get(java.util.Calendar.DAY_OF_WEEK) == java.util.Calendar.SUNDAY) {
                Toast.makeText(this, "Absensi dikunci pada hari Minggu", Toast.LENGTH_SHORT).show()
            } else {
                startActivity(Intent(this, AbsensiActivity::class.java))
            }
        }

        btnSettingsTop.setOnClickListener {
            startActivity(Intent(this, PengaturanActivity::class.java))
        }

        btnLogoutTop.setOnClickListener {
            // The positive button is coloured after show(), because getButton returns the button
            // only once the dialog has been created.
            AlertDialog.Builder(this)
                .setTitle("Keluar Aplikasi")
                .setMessage("Yakin ingin keluar dan hapus sesi?")
                .setPositiveButton("Ya") { _, _ ->
                    val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
                    // Clears every key in USER_SESSION, including role, NIP and LAST_ABSEN_STATUS,
                    // so the next login starts with no cached state.
                    sharedPref.edit().clear().apply()
                    val intent = Intent(this, MainActivity::class.java)
                    // NEW_TASK combined with CLEAR_TASK empties the back stack, so Back from
                    // MainActivity cannot return to this dashboard.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                    finish()
                }
                .setNegativeButton("Batal", null)
                .show().getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED)
        }

        // --- LOGIKA TOMBOL BACK KONSISTEN (HARDWARE & APLIKASI) ---
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // The first press sets the flag and shows a toast; a second press within 2000 ms
            // closes every activity in the task through finishAffinity. After 2000 ms a posted
            // reset clears the flag again.
            override fun handleOnBackPressed() {
                if (doubleBackToExitPressedOnce) {
                    finishAffinity()
                    return
                }
                doubleBackToExitPressedOnce = true
                Toast.makeText(this@DashboardGuruActivity, "Tekan sekali lagi untuk keluar", Toast.LENGTH_SHORT).show()
                Handler(Looper.getMainLooper()).postDelayed({ doubleBackToExitPressedOnce = false }, 2000)
            }
        })
    }

    /**
     * Reads the cached session values and applies one of three role layouts: ROLE_ID 4 first, then
     * IS_WALI, then the default subject-teacher case. It then rebuilds the grid and loads the
     * photo. A teacher with ROLE_ID 4 gets the BK layout even if IS_WALI is true.
     */
    private fun updateUIUser() {
        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        
        val nama = sharedPref.getString("NAMA", "Guru")
        val roleId = sharedPref.getInt("ROLE_ID", 0)
        val isWali = sharedPref.getBoolean("IS_WALI", false)
        val namaKelas = sharedPref.getString("NAMA_KELAS", "")
        val urlFotoLengkap = sharedPref.getString("FOTO_PROFIL", "")

        tvNama.text = nama
        // The Guru Wali card is shown for every role, so it appears in all three branches.
        menuGuruWali.visibility = View.VISIBLE

        // --- LOGIKA PEMISAHAN MENU DINAMIS BERDASARKAN ROLE ---
        if (roleId == 4) {
            // JIKA ROLE ID 4 = GURU BK
            tvStatus.text = "Guru Bimbingan Konseling (BK)"

            // BK layout: the three BK cards are shown; grade input and both homeroom cards are
            // hidden.
            menuRekapPoinBK.visibility = View.VISIBLE
            menuTindakLanjutBK.visibility = View.VISIBLE
            menuSaranBK.visibility = View.VISIBLE
            
            // Sembunyikan menu Input Nilai & menu khusus Wali Kelas
            menuInputNilai.visibility = View.GONE
            menuRekapAbsenWali.visibility = View.GONE
            menuRekapPoinWali.visibility = View.GONE

        } else if (isWali) {
            // JIKA WALI KELAS
            tvStatus.text = "Wali Kelas $namaKelas"
            
            // Tampilkan menu Wali Kelas Eksklusif
            menuRekapAbsenWali.visibility = View.VISIBLE
            // Homeroom layout: both homeroom cards and grade input are shown, and all three BK
            // cards are hidden.
            menuRekapPoinWali.visibility = View.VISIBLE
            
            // Wali kelas juga bisa input nilai
            menuInputNilai.visibility = View.VISIBLE
            
            // Sembunyikan menu khusus BK
            menuRekapPoinBK.visibility = View.GONE
            menuTindakLanjutBK.visibility = View.GONE
            menuSaranBK.visibility = View.GONE
            
        } else {
            // JIKA GURU MAPEL BIASA (BUKAN BK DAN BUKAN WALI KELAS)
            tvStatus.text = "Guru Mata Pelajaran"

            // Tampilkan Input Nilai!
            menuInputNilai.visibility = View.VISIBLE

            // Sembunyikan menu Wali Kelas & BK
            menuRekapAbsenWali.visibility = View.GONE
            // Default layout: only grade input is added to the common cards; the homeroom and BK
            // cards are all hidden.
            menuRekapPoinWali.visibility = View.GONE
            
            menuRekapPoinBK.visibility = View.GONE
            menuTindakLanjutBK.visibility = View.GONE
            menuSaranBK.visibility = View.GONE
        }

        // --- MEKANISME RE-FLOW ITEM GRID DINAMIS ---
        val gridLayout = findViewById<GridLayout>(R.id.gridLayoutMenu)
        // Cards hidden with GONE would leave their cell positions in place. Removing all children
        // and re-adding only the visible ones lets the remaining cards pack together in their
        // original order.
        if (gridLayout != null && originalMenuViews.isNotEmpty()) {
            gridLayout.removeAllViews()
            for (view in originalMenuViews) {
                if (view.visibility == View.VISIBLE) {
                    // The cast assumes the cards were inflated as direct GridLayout children;
                    // views from the snapshot keep their GridLayout params, so the cast holds on
                    // each rebuild.
                    val params = view.layoutParams as GridLayout.LayoutParams
                    params.rowSpec = GridLayout.spec(GridLayout.UNDEFINED)
                    // UNDEFINED row and column let the grid auto-place each card in the next free
                    // cell. Weight 1f shares the row width equally among the cells.
                    params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                    view.layoutParams = params
                    gridLayout.addView(view)
                }
            }
            // Adds three zero-size, weighted Space cells after the cards so that trailing cells
            // exist beside the cards in a short last row. These spaces are not in
            // originalMenuViews, so removeAllViews discards them and they do not pile up across
            // rebuilds.
            for (i in 0 until 3) {
                val space = Space(this)
                val params = GridLayout.LayoutParams()
                params.width = 0
                params.height = 0
                params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                space.layoutParams = params
                gridLayout.addView(space)
            }
        }

        // --- LOAD FOTO PROFIL ---
        if (urlFotoLengkap.isNullOrEmpty()) {
            // An empty or missing FOTO_PROFIL falls back to the school logo without calling Glide.
            imgUser.setImageResource(R.drawable.logo_sekolah)
        } else {
            // Disk and memory caching are both off, so the photo is fetched again each time this
            // runs and a new image at the same URL shows up.
            com.bumptech.glide.Glide.with(this)
                .load(urlFotoLengkap)
                .placeholder(R.drawable.logo_sekolah)
                .error(R.drawable.logo_sekolah)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .circleCrop()
                .into(imgUser)
        }
    }

    // --- SINKRONISASI DATA DINAMIS MENGGUNAKAN VOLLEY ---
    private fun syncRoleDanUI() {
        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        // The NIP is sent as the only form parameter; the server's answer decides role and
        // homeroom status.
        val nip = sharedPref.getString("NIP_USERNAME", "") ?: return

        val url = "https://school.example/api/guru/api_sync_role.php"

        val stringRequest = object : com.android.volley.toolbox.StringRequest(
            Request.Method.POST, url,
            { response ->
                try {
                    // getString, getBoolean and getInt throw if a key is missing or of the wrong
                    // type. That lands in the catch block below, which shows a toast but does not
                    // call updateUIUser.
                    val jsonResponse = JSONObject(response)
                    if (jsonResponse.getString("status") == "success") {
                        val isWali = jsonResponse.getBoolean("is_wali_kelas")
                        val namaKelas = jsonResponse.getString("nama_kelas")
                        val roleId = jsonResponse.getInt("role_id")

                        // Simpan ke SharedPreferences
                        val editor = sharedPref.edit()
                        editor.putBoolean("IS_WALI", isWali)
                        editor.putString("NAMA_KELAS", namaKelas)
                        editor.putInt("ROLE_ID", roleId)
                        // apply writes asynchronously but updates the in-memory preferences at
                        // once, so the updateUIUser call that follows already reads the new role.
                        editor.apply()

                        // Update UI
                        updateUIUser()
                        Toast.makeText(this, "Data Sinkron!", Toast.LENGTH_SHORT).show()
                    } else {
                        // A non-success status still refreshes the UI, using whatever role values
                        // were cached before.
                        updateUIUser()
                        Toast.makeText(this, "Gagal sinkron: ${jsonResponse.optString("message")}", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(this, "Kesalahan format data dari server", Toast.LENGTH_SHORT).show()
                }
            },
            { error ->
                error.printStackTrace()
                // On network failure the dashboard is still rendered from the cached session
                // values, so offline users keep their last known menu.
                updateUIUser()
                Toast.makeText(this, "Gagal terhubung ke server. Periksa koneksi internet.", Toast.LENGTH_SHORT).show()
            }) {
            // StringRequest sends this map as form-encoded POST parameters.
            override fun getParams(): Map<String, String> {
                return mapOf("nip" to nip)
            }
            override fun getCacheEntry(): com.android.volley.Cache.Entry? {
                return null // Memerintahkan Volley untuk abaikan cache & selalu ambil data baru dari server
            }
        }
        requestQueue.add(stringRequest)
    }

    /**
     * Uses the lateinit menu fields, so it must run after onCreate has bound them. The other cards
     * are looked up locally because their listeners are never changed later.
     */
    private fun setupMenuClickListeners() {
        val menuJadwal = findViewById<CardView>(R.id.menuJadwalMengajar)
        val menuJurnal = findViewById<CardView>(R.id.menuJurnalMengajar)
        val menuAbsensiSiswa = findViewById<CardView>(R.id.menuAbsensiSiswa)
        val menuCatatPelanggaran = findViewById<CardView>(R.id.menuCatatPelanggaran)
        val menuCatatKebaikan = findViewById<CardView>(R.id.menuCatatKebaikan)
        val menuArsip = findViewById<CardView>(R.id.menuArsipSekolah)
        val menuEkstrakurikuler = findViewById<CardView>(R.id.menuEkstrakurikuler)
        val menuBukuDigital = findViewById<CardView>(R.id.menuBukuDigital)
        val menuUploadRPM = findViewById<CardView>(R.id.menuUploadRPM)

        // 1. Kelola Jadwal Mengajar
        menuJadwal.setOnClickListener {
            startActivity(Intent(this, JadwalMengajarActivity::class.java))
        }

        // 2. Laporan Jurnal Mengajar
        menuJurnal.setOnClickListener {
            startActivity(Intent(this, RiwayatJurnalActivity::class.java))
        }

        menuSaranBK.setOnClickListener {
            startActivity(Intent(this, ListSaranActivity::class.java))
        }

        // 3. Absensi Siswa (Menu Piket/Wali)
        menuAbsensiSiswa.setOnClickListener {
            // Same Sunday rule as the quick attendance button, applied here to student attendance.
            val cal = java.util.Calendar.getInstance()
            if (cal.get(java.util.Calendar.DAY_OF_WEEK) == java.util.Calendar.SUNDAY) {
                Toast.makeText(this, "Menu Absensi Siswa dikunci pada hari Minggu", Toast.LENGTH_SHORT).show()
            } else {
                startActivity(Intent(this, AbsensiSiswaPiketActivity::class.java))
            }
        }

        // 4. Catat Pelanggaran Siswa
        menuCatatPelanggaran.setOnClickListener {
            startActivity(Intent(this, InputPelanggaranActivity::class.java))
        }

        // 5. Catat Poin Kebaikan Siswa
        menuCatatKebaikan.setOnClickListener {
            startActivity(Intent(this, InputKebaikanActivity::class.java))
        }

        // 6. Rekap Absen Kelas (Wali Kelas)
        menuRekapAbsenWali.setOnClickListener {
            startActivity(Intent(this, RekapAbsenWaliActivity::class.java))
        }

        // 7. Rekap Poin Kelas (Wali Kelas)
        menuRekapPoinWali.setOnClickListener {
            startActivity(Intent(this, RekapPoinWaliActivity::class.java))
        }

        // 8. Menu BK: Pantau Pelanggaran Siswa
        menuRekapPoinBK.setOnClickListener {
            startActivity(Intent(this, RekapPoinBKActivity::class.java))
        }

        // 9. Menu BK: Input Tindak Lanjut Siswa
        menuTindakLanjutBK.setOnClickListener {
            startActivity(Intent(this, InputTindakLanjutActivity::class.java))
        }

        // 10. Menu Arsip Digital
        menuArsip.setOnClickListener {
            startActivity(Intent(this, ArsipSekolahActivity::class.java))
        }

        // 11. Menu Input Nilai Siswa
        menuInputNilai.setOnClickListener {
            startActivity(Intent(this, InputNilaiActivity::class.java))
        }

        // 12. Menu Manajemen / Pembina Ekstrakurikuler
        menuEkstrakurikuler.setOnClickListener {
            startActivity(Intent(this, EkskulActivity::class.java))
        }

        // 13. Menu Kelola Buku Digital / Perpustakaan Virtual
        menuBukuDigital.setOnClickListener {
            startActivity(Intent(this, BukuDigitalGuruActivity::class.java))
        }

        // 14. MENU GURU WALI
        menuGuruWali.setOnClickListener {
            startActivity(Intent(this, GuruWaliPoinActivity::class.java))
        }

        // 15. MENU UPLOAD RPM MANDIRI
        menuUploadRPM.setOnClickListener {
            startActivity(Intent(this, UploadRPMGuruActivity::class.java))
        }
    }

    /**
     * Chooses the badge from three sources in priority order. On Sunday it always shows a locked
     * state with no lookups. Otherwise a pending offline record for this NIP wins over the server.
     * The server reply is used next, and LAST_ABSEN_STATUS is used when the request or its parsing
     * fails.
     */
    private fun checkStatusAbsenDashboard() {
        val cal = java.util.Calendar.getInstance()
        if (cal.get(java.util.Calendar.DAY_OF_WEEK) == java.util.Calendar.SUNDAY) {
            tvStatusAbsenBadge.text = "Absensi Libur (Minggu)"
            tvStatusAbsenBadge.setTextColor(Color.WHITE)
            tvStatusAbsenBadge.setBackgroundResource(R.drawable.bg_badge_status_gray)

            tvBtnAbsenText.text = "Absensi Dikunci"
            btnAbsenCepat.setCardBackgroundColor(Color.GRAY)
            return
        }

        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        val nip = sharedPref.getString("NIP_USERNAME", "") ?: ""

        val dbHelper = DatabaseHelper(this)
        // A non-null value means attendance was recorded locally and not yet uploaded; showing it
        // first keeps the badge consistent with what the user just did offline.
        val pendingOfflineStatus = dbHelper.getPendingAbsenGuruStatus(nip)

        if (pendingOfflineStatus != null) {
            // The local values are compared as "Masuk" and "Pulang", while the server uses
            // lowercase keys. Any other non-null value reaches the return below with the UI left
            // unchanged.
            if (pendingOfflineStatus == "Masuk") {
                tvStatusAbsenBadge.text = "Sudah Absen Masuk (Tunda/Offline)"
                tvStatusAbsenBadge.setTextColor(Color.WHITE)
                tvStatusAbsenBadge.setBackgroundResource(R.drawable.bg_badge_status_blue)

                tvBtnAbsenText.text = "Lakukan Absen Pulang"
                btnAbsenCepat.setCardBackgroundColor(Color.parseColor("#3498DB"))
            } else if (pendingOfflineStatus == "Pulang") {
                tvStatusAbsenBadge.text = "Absensi Selesai (Tunda/Offline)"
                tvStatusAbsenBadge.setTextColor(Color.WHITE)
                tvStatusAbsenBadge.setBackgroundResource(R.drawable.bg_badge_status_green)

                tvBtnAbsenText.text = "Absensi Hari Ini Selesai"
                btnAbsenCepat.setCardBackgroundColor(Color.parseColor("#4CAF50"))
            }
            return
        }

        val url = "https://school.example/api/guru/api_absen_native.php"

        val stringRequest = object : com.android.volley.toolbox.StringRequest(
            Request.Method.POST, url,
            { response ->
                try {
                    val jsonResponse = org.json.JSONObject(response)
                    val statusAbsen = jsonResponse.getString("absen_today")

                    // Every status the server returns is cached, including ones the when below has
                    // no branch for, and becomes the offline fallback later.
                    sharedPref.edit().putString("LAST_ABSEN_STATUS", statusAbsen).apply()

                    // A value with no branch leaves the badge and button as they were before this
                    // check.
                    when (statusAbsen) {
                        "none" -> {
                            tvStatusAbsenBadge.text = "Absen Belum Selesai"
                            tvStatusAbsenBadge.setTextColor(Color.parseColor("#856404"))
                            tvStatusAbsenBadge.setBackgroundResource(R.drawable.bg_badge_status)

                            tvBtnAbsenText.text = "Lakukan Absensi Hari Ini"
                            btnAbsenCepat.setCardBackgroundColor(Color.parseColor("#10B981"))
                        }
                        "masuk" -> {
                            tvStatusAbsenBadge.text = "Sudah Absen Masuk"
                            tvStatusAbsenBadge.setTextColor(Color.WHITE)
                            tvStatusAbsenBadge.setBackgroundResource(R.drawable.bg_badge_status_blue)

                            tvBtnAbsenText.text = "Lakukan Absen Pulang"
                            btnAbsenCepat.setCardBackgroundColor(Color.parseColor("#3498DB"))
                        }
                        "pulang", "alfa", "izin", "sakit" -> {
                            // "pulang" gets a fixed text; the others get a prefixed, capitalized
                            // label, for example "izin" becomes "Status: Izin".
                            val teks = if (statusAbsen == "pulang") "Absensi Sudah Selesai" else "Status: " + statusAbsen.capitalize()
                            tvStatusAbsenBadge.text = teks
                            tvStatusAbsenBadge.setTextColor(Color.WHITE)
                            tvStatusAbsenBadge.setBackgroundResource(R.drawable.bg_badge_status_green)

                            tvBtnAbsenText.text = "Absensi Hari Ini Selesai"
                            btnAbsenCepat.setCardBackgroundColor(Color.parseColor("#4CAF50"))
                        }
                    }
                } catch (e: Exception) {
                    // A missing absen_today key or a non-JSON body is handled like a network
                    // failure: the cached status is shown with an Offline marker.
                    val lastStatus = sharedPref.getString("LAST_ABSEN_STATUS", "none") ?: "none"
                    fallbackDashboardOffline(lastStatus)
                }
            },
            { error ->
                val lastStatus = sharedPref.getString("LAST_ABSEN_STATUS", "none") ?: "none"
                fallbackDashboardOffline(lastStatus)
            }) {
            override fun getParams(): Map<String, String> {
                // The mode parameter selects the status-check action on the endpoint, which is
                // shared by the nip-based attendance calls.
                return mapOf("mode" to "check_status", "nip" to nip)
            }
        }
        requestQueue.add(stringRequest)
    }

    /**
     * Same three visual states as the online branches, with an "(Offline)" suffix. An unrecognised
     * cached value matches no branch and leaves the UI as it is.
     */
    private fun fallbackDashboardOffline(lastStatus: String) {
        when (lastStatus) {
            "none" -> {
                tvStatusAbsenBadge.text = "Absen Belum Selesai (Offline)"
                tvStatusAbsenBadge.setTextColor(Color.parseColor("#856404"))
                tvStatusAbsenBadge.setBackgroundResource(R.drawable.bg_badge_status)
                tvBtnAbsenText.text = "Lakukan Absensi Hari Ini"
                btnAbsenCepat.setCardBackgroundColor(Color.parseColor("#10B981"))
            }
            "masuk" -> {
                tvStatusAbsenBadge.text = "Sudah Absen Masuk (Offline)"
                tvStatusAbsenBadge.setTextColor(Color.WHITE)
                tvStatusAbsenBadge.setBackgroundResource(R.drawable.bg_badge_status_blue)
                tvBtnAbsenText.text = "Lakukan Absen Pulang"
                btnAbsenCepat.setCardBackgroundColor(Color.parseColor("#3498DB"))
            }
            "pulang", "alfa", "izin", "sakit" -> {
                tvStatusAbsenBadge.text = "Absensi Selesai (Offline)"
                tvStatusAbsenBadge.setTextColor(Color.WHITE)
                tvStatusAbsenBadge.setBackgroundResource(R.drawable.bg_badge_status_green)
                tvBtnAbsenText.text = "Absensi Hari Ini Selesai"
                btnAbsenCepat.setCardBackgroundColor(Color.parseColor("#4CAF50"))
            }
        }
    }

    /**
     * Runs every time the dashboard becomes visible, so role, attendance, update check, alarms and
     * badge are refreshed after returning from any sub-screen. Each call answers asynchronously in
     * its own callback.
     */
    override fun onResume() {
        super.onResume()
        syncRoleDanUI()
        checkStatusAbsenDashboard()
        cekUpdateAplikasi()
        setAlarmJadwalHarian()
        cekNotifikasiSaran() // Tarik status badge saran solusi setiap kali layar muncul
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the clock loop, which would otherwise keep reposting itself through the
        // main-thread handler.
        handler.removeCallbacks(runnable)
        requestQueue.stop()
    }

    /**
     * Compares the server's version_code with the installed one. For example, server 12 against
     * installed 11 opens the update dialog, while 11 against 11 does nothing. A missing
     * version_code reads as 0 and never triggers the dialog. Network errors are ignored.
     */
    private fun cekUpdateAplikasi() {
        val stringRequest = object : com.android.volley.toolbox.StringRequest(
            Request.Method.GET, URL_CHECK_VERSION,
            { response ->
                try {
                    val json = org.json.JSONObject(response)
                    val serverVersionCode = json.optInt("version_code", 0)
                    val downloadUrl = json.optString("download_url")
                    val isForceUpdate = json.optBoolean("force_update", false)
                    val pesanUpdate = json.optString("message", "Update tersedia!")

                    val pInfo = packageManager.getPackageInfo(packageName, 0)
                    val currentVersionCode = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                        // longVersionCode is truncated to Int so that both API paths yield the
                        // same type for the comparison.
                        pInfo.longVersionCode.toInt()
                    } else {
                        @Suppress("DEPRECATION") pInfo.versionCode
                    }

                    if (serverVersionCode > currentVersionCode) tampilkanDialogUpdate(downloadUrl, isForceUpdate, pesanUpdate)
                } catch (e: Exception) { e.printStackTrace() }
            },
            { }
        ) {
            override fun getCacheEntry(): com.android.volley.Cache.Entry? = null
        }
        requestQueue.add(stringRequest)
    }

    private fun tampilkanDialogUpdate(url: String, force: Boolean, pesan: String) {
        // The response can arrive after the user has left; showing a dialog on a finishing or
        // destroyed activity would fail, so it is skipped.
        if (isFinishing || isDestroyed) return
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Update Tersedia")
        builder.setMessage(pesan)
        // A forced update makes the dialog non-cancelable and has no negative button. The positive
        // button closes the app through finishAffinity whether or not the link opened.
        builder.setCancelable(!force)
        builder.setPositiveButton("UPDATE SEKARANG") { _, _ ->
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                if (force) finishAffinity()
            } catch (e: Exception) {
                Toast.makeText(this, "Gagal membuka tautan update", Toast.LENGTH_LONG).show()
                if (force) finishAffinity()
            }
        }
        if (!force) builder.setNegativeButton("Nanti Saja") { dialog, _ -> dialog.dismiss() }
        builder.show()
    }

    /**
     * Fetches this teacher's schedule and sets an exact wake-up alarm 20 minutes before each
     * lesson of the current day that is still in the future. Each alarm delivers mapel, kelas and
     * jam to JadwalAlarmReceiver.
     */
    private fun setAlarmJadwalHarian() {
        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        val nipGuru = sharedPref.getString("NIP_USERNAME", "") ?: ""

        val url = "https://school.example/api/guru/api_get_jadwal_notifikasi.php"
        val stringRequest = object : com.android.volley.toolbox.StringRequest(Request.Method.POST, url,
            { response ->
                try {
                    val json = org.json.JSONObject(response)
                    if (json.getString("status") == "success") {
                        val jadwalArr = json.getJSONArray("data")
                        val alarmManager = getSystemService(Context.ALARM_SERVICE) as android.app.AlarmManager
                        
                        // The server's "hari" field is compared with this Indonesian day name,
                        // ignoring case. On Sunday the name is "Minggu", so only lessons listed
                        // under that day are scheduled.
                        val hariIniStr = getNamaHariIndo(java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_WEEK))

                        for (i in 0 until jadwalArr.length()) {
                            val item = jadwalArr.getJSONObject(i)
                            val hariJadwal = item.getString("hari")
                            val jamMulai = item.getString("jam") // "08:00"

                            if (hariJadwal.equals(hariIniStr, ignoreCase = true)) {
                                // A start time of "08:00" splits into hour 8 and minute 0. A value
                                // without a colon or with non-digits throws, which aborts the
                                // remaining items through the outer catch.
                                val jamParts = jamMulai.split(":")
                                val jam = jamParts[0].toInt()
                                val menit = jamParts[1].toInt()

                                val calJadwal = java.util.Calendar.getInstance()
                                calJadwal.set(java.util.Calendar.HOUR_OF_DAY, jam)
                                calJadwal.set(java.util.Calendar.MINUTE, menit)
                                // Seconds are zeroed so the alarm fires on the minute. With the
                                // 20-minute shift that follows, 08:00 becomes 07:40 today.
                                calJadwal.set(java.util.Calendar.SECOND, 0)

                                // Set alarm sebelum pelajaran dimulai (lebih dini 20 menit)
                                calJadwal.add(java.util.Calendar.MINUTE, -20)

                                // Times already past, such as 07:40 when it is now 09:00, are
                                // skipped, so no alarm fires late for a lesson that has begun.
                                if (calJadwal.timeInMillis > System.currentTimeMillis()) {
                                    val intent = Intent(this, JadwalAlarmReceiver::class.java)
                                    intent.putExtra("mapel", item.getString("mapel"))
                                    intent.putExtra("kelas", item.getString("kelas"))
                                    intent.putExtra("jam", jamMulai)

                                    // Buat RequestCode unik berdasarkan waktu mulai (mencegah bentrok saat banyak jadwal di hari yang sama)
                                    val reqCode = jam * 100 + menit

                                    // The request code is hour*100+minute, for example 08:00 gives
                                    // 800 and 13:45 gives 1345. Items with the same start time get
                                    // the same code, and with FLAG_UPDATE_CURRENT the last one
                                    // processed supplies the extras.
                                    val pendingIntent = PendingIntent.getBroadcast(this, reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

                                    // From Android 12 exact alarms need the app to be allowed to
                                    // schedule them; without that permission the alarm is not set
                                    // and nothing is reported.
                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                                        if (alarmManager.canScheduleExactAlarms()) {
                                            alarmManager.setExactAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP, calJadwal.timeInMillis, pendingIntent)
                                        }
                                    } else {
                                        alarmManager.setExactAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP, calJadwal.timeInMillis, pendingIntent)
                                    }
                                }
                            }
                        }
                    }
                } catch (e: Exception) { e.printStackTrace() }
            },
            { }) {
            override fun getParams(): Map<String, String> = mapOf("nip" to nipGuru)
        }
        requestQueue.add(stringRequest)
    }

    /**
     * Maps Calendar day constants to the Indonesian names the schedule API uses; any other value
     * yields an empty string, which matches no schedule day.
     */
    private fun getNamaHariIndo(dayOfWeek: Int): String {
        return when(dayOfWeek) {
            java.util.Calendar.MONDAY -> "Senin"; java.util.Calendar.TUESDAY -> "Selasa"; java.util.Calendar.WEDNESDAY -> "Rabu"
            java.util.Calendar.THURSDAY -> "Kamis"; java.util.Calendar.FRIDAY -> "Jumat"; java.util.Calendar.SATURDAY -> "Sabtu"
            java.util.Calendar.SUNDAY -> "Minggu"; else -> ""
        }
    }

    /**
     * Queues SyncWorker to run once a network connection is available. The unique name with
     * REPLACE means repeated swipes keep a single pending sync instead of stacking copies.
     */
    private fun triggerSyncWorker() {
        val constraints = androidx.work.Constraints.Builder()
            .setRequiredNetworkType(androidx.work.NetworkType.CONNECTED)
            .build()

        val syncWork = androidx.work.OneTimeWorkRequest.Builder(SyncWorker::class.java)
            .setConstraints(constraints)
            .build()

        androidx.work.WorkManager.getInstance(this).enqueueUniqueWork(
            "SyncOfflineAbsen",
            androidx.work.ExistingWorkPolicy.REPLACE,
            syncWork
        )
    }

    // --- FUNGSI CEK BADGE NOTIFIKASI SARAN UNTUK BK ---
    private fun cekNotifikasiSaran() {
        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        // ROLE_ID is read from the stored session, so a role change returned by syncRoleDanUI in
        // the same onResume pass may only take effect on the next call.
        val roleId = sharedPref.getInt("ROLE_ID", 0)

        // Hanya pantau dan tampilkan badge apabila yang login adalah Guru BK
        if (roleId != 4) return

        // The viewer role is fixed in the query string, so the count returned is the BK view of
        // unread suggestions.
        val url = "https://school.example/api/umum/api_notif_saran.php?viewer_role=bk"

        val stringRequest = object : com.android.volley.toolbox.StringRequest(Request.Method.GET, url,
            { response ->
                try {
                    val json = org.json.JSONObject(response)
                    if (json.getString("status") == "success") {
                        val unreadCount = json.getInt("unread_count")
                        if (unreadCount > 0) {
                            tvBadgeSaran.visibility = View.VISIBLE
                            // Counts above 99 are capped for display, for example 150 shows as
                            // "99+", while 7 shows as "7"; zero or less hides the badge.
                            tvBadgeSaran.text = if (unreadCount > 99) "99+" else unreadCount.toString()
                        } else {
                            tvBadgeSaran.visibility = View.GONE
                        }
                    }
                } catch (e: Exception) { }
            },
            { }
        ) {
            // Caching is turned off so each call fetches a fresh unread count instead of a stored
            // response.
            override fun getCacheEntry(): com.android.volley.Cache.Entry? = null
        }
        requestQueue.add(stringRequest)
    }
}
