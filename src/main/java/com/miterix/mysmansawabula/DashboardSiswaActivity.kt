/*
 * Shows a student's dashboard: it first fills the name and photo from the saved login session,
 * then posts the session's NISN to the dashboard endpoint and writes the returned statistics,
 * class, photo and notification flag into the views. onCreate must bind the lateinit views in
 * initViews before setupListeners and loadData touch them. loadData runs again on every onResume
 * and on swipe-to-refresh. The USER_SESSION preferences are the shared state: loadData writes NAMA
 * and FOTO_PROFIL back, initViews and the photo pop-up read them, and logout clears them before
 * returning to MainActivity.
 */
package com.miterix.mysmansawabula

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import org.json.JSONObject

class DashboardSiswaActivity : AppCompatActivity() {

    private lateinit var tvNama: TextView
    private lateinit var tvKelas: TextView
    private lateinit var imgSiswa: ImageView

    // Statistik siswa
    private lateinit var tvPoinAkhir: TextView
    private lateinit var tvTotalHadir: TextView
    private lateinit var tvPoinPelanggaran: TextView
    private lateinit var tvPoinKebaikan: TextView
    private lateinit var tvTotalTelat: TextView
    private lateinit var tvTahunAjaran: TextView

    // Notifikasi
    private lateinit var badgeNotif: View

    // Komponen SwipeRefresh
    private lateinit var swipeRefresh: SwipeRefreshLayout

    /**
     * Created on first use with the application context, so the queue does not hold the activity;
     * the first use is the loadData call in onCreate, and onDestroy stops it.
     */
    private val requestQueue by lazy { Volley.newRequestQueue(applicationContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.hide()

        setContentView(R.layout.activity_dashboard_siswa)

        // Warna latar status bar
        val window = window
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = android.graphics.Color.parseColor("#0D47A1")

        // Menjaga bottom navigation tidak tertutup navigasi bawaan HP
        val mainLayout = findViewById<View>(R.id.mainRoot)
        val bottomNavContainer = findViewById<View>(R.id.bottomNavContainer)
        // The top padding is captured once so every insets pass reapplies it unchanged, while
        // setPadding also resets left and right padding to 0.
        val initialBottomPadding = bottomNavContainer.paddingTop // Padding atas asli BottomNav

        // Bottom padding becomes the system bar inset plus 15 raw pixels (not dp); a 48 px
        // navigation bar gives 63 px.
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())

            // Menambah padding bawah BottomNav setinggi navigasi bawaan HP
            bottomNavContainer.setPadding(0, initialBottomPadding, 0, systemBars.bottom + 15)

            // Insets are returned unconsumed, so child views still receive them.
            insets
        }

        // Views must be bound first, because the listeners and loadData use the lateinit fields.
        initViews()
        setupListeners()
        loadData()
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate, so a first launch calls loadData twice; later
        // it refetches each time the screen returns to the foreground.
        loadData()
    }

    override fun onDestroy() {
        // Stops dispatching queued requests once the activity is gone.
        requestQueue.stop()
        super.onDestroy()
    }

    private fun initViews() {
        tvNama = findViewById(R.id.tvNamaSiswa)
        tvKelas = findViewById(R.id.tvKelasSiswa)
        imgSiswa = findViewById(R.id.imgSiswa)

        tvPoinAkhir = findViewById(R.id.tvPoinAkhir)
        tvTotalHadir = findViewById(R.id.tvTotalHadir)
        tvPoinPelanggaran = findViewById(R.id.tvPoinPelanggaran)
        tvPoinKebaikan = findViewById(R.id.tvPoinKebaikan)
        tvTotalTelat = findViewById(R.id.tvTotalTelat)
        tvTahunAjaran = findViewById(R.id.tvTahunAjaran)

        badgeNotif = findViewById(R.id.badgeNotif)
        swipeRefresh = findViewById(R.id.swipeRefresh)

        val prefs = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        // Falls back to "Siswa" when no name was saved.
        tvNama.text = prefs.getString("NAMA", "Siswa")

        val urlFotoSaved = prefs.getString("FOTO_PROFIL", "")
        // With no saved URL, the image from the layout is left in place.
        if (!urlFotoSaved.isNullOrEmpty()) {
            Glide.with(this@DashboardSiswaActivity)
                .load(urlFotoSaved)
                .placeholder(R.mipmap.ic_launcher_round)
                .centerCrop()
                .into(imgSiswa)
        }
    }

    private fun setupListeners() {
        // loadData turns the spinner on itself, and both of its callbacks turn it off.
        swipeRefresh.setOnRefreshListener { loadData() }

        // Klik foto: tampilkan foto profil dalam pop-up
        findViewById<View>(R.id.imgSiswa).setOnClickListener {
            // 1. Ambil URL foto dari sesi login
            val prefs = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
            // The URL is read at click time, so the pop-up shows the photo most recently saved by
            // loadData rather than the one read in initViews.
            val urlFotoSaved = prefs.getString("FOTO_PROFIL", "")

            // 2. Hanya tampil jika URL tidak kosong
            if (!urlFotoSaved.isNullOrEmpty()) {
                // Buat gambar virtual untuk pop-up
                val imageView = ImageView(this)
                // An 800 px minimum gives the dialog a fixed area before Glide finishes loading
                // the image.
                imageView.minimumHeight = 800
                imageView.minimumWidth = 800
                imageView.scaleType = ImageView.ScaleType.FIT_CENTER

                // 3. Muat foto dari URL ke gambar pop-up
                Glide.with(this@DashboardSiswaActivity)
                    .load(urlFotoSaved)
                    .into(imageView)

                // 4. Tampilkan pop-up gambar
                AlertDialog.Builder(this)
                    .setView(imageView)
                    .setPositiveButton("Tutup") { dialog, _ ->
                        dialog.dismiss()
                    }
                    .show()
            }
        }

        findViewById<View>(R.id.btnLogout).setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("Konfirmasi Logout")
                .setMessage("Apakah Anda yakin ingin keluar aplikasi?")
                .setPositiveButton("Ya, Keluar") { _, _ ->
                    val prefs = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
                    // Clears every session key, including the NISN that loadData sends.
                    prefs.edit().clear().apply()
                    val intent = Intent(this@DashboardSiswaActivity, MainActivity::class.java)
                    // CLEAR_TASK with NEW_TASK empties the back stack, so Back cannot return to
                    // this dashboard after logout.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                    finish()
                }
                .setNegativeButton("Batal", null)
                .show()
        }

        // =======================================================
        // MENU GRID
        // =======================================================

        // Menu Buku Saku (riwayat poin)
        findViewById<View>(R.id.menuBukuSaku).setOnClickListener {
            val intent = Intent(this, RiwayatPoinActivity::class.java)
            startActivity(intent)
        }

        // Menu Absensi (riwayat absen)
        findViewById<View>(R.id.menuAbsensi).setOnClickListener {
            val intent = Intent(this, RiwayatAbsenActivity::class.java)
            startActivity(intent)
        }

        // Menu Jadwal Pelajaran
        findViewById<View>(R.id.menuJadwal).setOnClickListener {
            val intent = Intent(this, JadwalPelajaranActivity::class.java)
            startActivity(intent)
        }

        // Menu Nilai Siswa
        findViewById<View>(R.id.menuNilai).setOnClickListener {
            val intent = Intent(this, NilaiSiswaActivity::class.java)
            startActivity(intent)
        }

        // =======================================================
        // LISTENER BOTTOM NAVIGATION
        // =======================================================
        findViewById<View>(R.id.navHome).setOnClickListener { }

        findViewById<View>(R.id.navPengumuman).setOnClickListener {
            Toast.makeText(this, "Info Sekolah", Toast.LENGTH_SHORT).show()
        }

        findViewById<View>(R.id.navMading).setOnClickListener {
            Toast.makeText(this, "Mading", Toast.LENGTH_SHORT).show()
        }

        findViewById<View>(R.id.navProfil).setOnClickListener {
            Toast.makeText(this, "Profil", Toast.LENGTH_SHORT).show()
        }

        findViewById<View>(R.id.navPengaturan).setOnClickListener {
            Toast.makeText(this, "Akun", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Posts the NISN and fills the statistics views from the "data" object of the JSON reply.
     */
    private fun loadData() {
        swipeRefresh.isRefreshing = true
        val prefs = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        // Without a saved username, an empty NISN is sent.
        val nisn = prefs.getString("NIP_USERNAME", "")

        val REQUEST_URL = "https://school.example/api/siswa/api_dashboard_siswa.php"

        val stringRequest = object : StringRequest(Request.Method.POST, REQUEST_URL,
            Response.Listener { response ->
                swipeRefresh.isRefreshing = false
                try {
                    val json = JSONObject(response)
                    // Any status other than "success" shows the server's "message". A missing key
                    // makes getString throw, and the exception is caught below.
                    if (json.getString("status") == "success") {
                        val data = json.getJSONObject("data")

                        // Fields are assigned one by one, so a key missing partway leaves the
                        // earlier views updated before the catch shows its toast.
                        tvPoinAkhir.text = data.getString("poin_akhir")
                        tvTotalHadir.text = data.getString("total_hadir")
                        tvPoinPelanggaran.text = data.getString("poin_pelanggaran")
                        tvPoinKebaikan.text = data.getString("poin_kebaikan")
                        tvTotalTelat.text = data.getString("total_telat")
                        tvTahunAjaran.text = "Tahun Ajaran: " + data.getString("tahun_ajaran")

                        val namaBaru = data.getString("nama")
                        val kelasBaru = data.getString("kelas")
                        val fotoBaru = data.getString("foto_url")

                        tvNama.text = namaBaru
                        tvKelas.text = kelasBaru

                        // Disk and memory caching are turned off so a photo replaced on the server
                        // under the same URL is fetched again.
                        Glide.with(this@DashboardSiswaActivity)
                            .load(fotoBaru)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .placeholder(R.mipmap.ic_launcher_round)
                            .centerCrop()
                            .into(imgSiswa)

                        val adaNotif = data.getBoolean("has_notification")
                        // GONE removes the badge from the layout, rather than only hiding it.
                        badgeNotif.visibility = if (adaNotif) View.VISIBLE else View.GONE

                        // Saving the name and photo URL lets the next initViews and the photo
                        // pop-up show them before any network reply arrives.
                        val editor = prefs.edit()
                        editor.putString("NAMA", namaBaru)
                        editor.putString("FOTO_PROFIL", fotoBaru)
                        editor.apply()

                    } else {
                        Toast.makeText(this@DashboardSiswaActivity, json.getString("message"), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    // Covers JSON parse errors and missing keys alike, with one generic toast.
                    e.printStackTrace()
                    Toast.makeText(this@DashboardSiswaActivity, "Gagal memproses data", Toast.LENGTH_SHORT).show()
                }
            },
            Response.ErrorListener {
                // Covers connection failures and HTTP error responses, and stops the spinner so it
                // does not keep spinning.
                swipeRefresh.isRefreshing = false
                Toast.makeText(this@DashboardSiswaActivity, "Gagal terhubung ke server", Toast.LENGTH_SHORT).show()
            }
        ) {
            // Volley sends these pairs as a form-encoded POST body.
            override fun getParams(): Map<String, String> {
                return mapOf(
                    "mode" to "get_dashboard",
                    "nisn" to (nisn ?: "")
                )
            }
        }
        // Volley delivers the listeners' callbacks on the main thread, so they can update the
        // views directly.
        requestQueue.add(stringRequest)
    }
}
