/*
 * Shows a parent one student's attendance history. onCreate reads the student's name, class, NISN
 * and photo URL from the launching Intent into the header views, binds listRiwayat to a
 * RecyclerView, and then requests the history for that NISN. loadDataAbsensiReal sends a Volley
 * GET and parses the JSON reply in the main-thread callback into RiwayatAbsen items in
 * listRiwayat. It then switches between the progress bar, the list and the empty-state text. One
 * RequestQueue is created lazily on the first request and stopped in onDestroy.
 */
package com.miterix.mysmansawabula

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.bumptech.glide.Glide

import de.hdodenhof.circleimageview.CircleImageView

import org.json.JSONObject

class RiwayatAbsenOrtuActivity : AppCompatActivity() {

    private lateinit var rvRiwayatAbsen: RecyclerView
    private lateinit var riwayatAdapter: RiwayatAdapter
    private val listRiwayat = ArrayList<RiwayatAbsen>()

    private lateinit var tvNamaSiswa: TextView
    private lateinit var tvKelasSiswa: TextView
    private lateinit var tvNisnSiswa: TextView
    private lateinit var imgProfilSiswa: CircleImageView
    private lateinit var tvEmptyState: TextView
    private lateinit var progressBar: ProgressBar

    /**
     * Filled by setupDataSiswa; an empty value means no request is ever sent.
     */
    private var nisnSiswa: String = ""

    private var requestQueue: RequestQueue? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Status bar terang dengan ikon gelap
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        // Paired with the light-status-bar flag above so the dark icons stay readable on this pale
        // background.
        window.statusBarColor = Color.parseColor("#F4F7FB")

        supportActionBar?.hide()
        setContentView(R.layout.activity_riwayat_absen_ortu)

        // Init Views
        rvRiwayatAbsen = findViewById(R.id.rvRiwayatAbsen)
        imgProfilSiswa = findViewById(R.id.imgProfilSiswa)
        tvNamaSiswa = findViewById(R.id.tvNamaSiswa)
        tvKelasSiswa = findViewById(R.id.tvKelasSiswa)
        tvNisnSiswa = findViewById(R.id.tvNisnSiswa)
        tvEmptyState = findViewById(R.id.tvEmptyState)
        progressBar = findViewById(R.id.progressBar)

        // Order matters: nisnSiswa must be set before the check below, and riwayatAdapter must be
        // initialised before a response callback calls notifyDataSetChanged, or the lateinit
        // access throws.
        setupDataSiswa()
        setupRecyclerView()

        if (nisnSiswa.isNotEmpty()) {
            loadDataAbsensiReal(nisnSiswa)
        }

        // Tombol Kembali
        findViewById<View>(R.id.btnBack)?.setOnClickListener {
            finish()
        }
    }

    private fun setupDataSiswa() {
        // Ambil data dari Intent
        val nama = intent.getStringExtra("NAMA_SISWA") ?: "Siswa"
        val kelas = intent.getStringExtra("KELAS_SISWA") ?: "-"
        // Defaults to an empty string, which skips the network load in onCreate.
        val nisn = intent.getStringExtra("NISN_SISWA") ?: ""
        val fotoUrl = intent.getStringExtra("FOTO_SISWA") ?: ""

        this.nisnSiswa = nisn

        tvNamaSiswa.text = nama
        tvKelasSiswa.text = kelas
        tvNisnSiswa.text = nisn

        // Load Foto dengan Glide
        if (fotoUrl.isNotEmpty()) {
            Glide.with(this)
                .load(fotoUrl)
                .placeholder(R.mipmap.ic_launcher_round) // Gambar sementara
                .into(imgProfilSiswa)
        }
    }

    private fun setupRecyclerView() {
        // The adapter gets the same list instance, so rows added to listRiwayat show up after
        // notifyDataSetChanged.
        riwayatAdapter = RiwayatAdapter(listRiwayat)
        rvRiwayatAbsen.layoutManager = LinearLayoutManager(this)
        rvRiwayatAbsen.adapter = riwayatAdapter
        rvRiwayatAbsen.setHasFixedSize(true)
    }

    private fun loadDataAbsensiReal(nisn: String) {
        progressBar.visibility = View.VISIBLE
        tvEmptyState.visibility = View.GONE
        listRiwayat.clear()

        // Uri.encode escapes the NISN so characters such as spaces or '&' cannot break the query
        // string.
        val url = "https://school.example/api/ortu/api_riwayat_absen.php?nisn=" + Uri.encode(nisn)

        val stringRequest = StringRequest(Request.Method.GET, url,
            { response ->
                progressBar.visibility = View.GONE
                try {
                    val jsonObject = JSONObject(response)

                    // A missing "status" or "data" key throws JSONException, which the catch below
                    // reports as a format error.
                    if (jsonObject.getString("status") == "success") {
                        val dataArray = jsonObject.getJSONArray("data")

                        for (i in 0 until dataArray.length()) {
                            val item = dataArray.getJSONObject(i)

                            // Ambil data mentah dari API
                            val tanggal = item.optString("tanggal_absen", "-")
                            val jamMasuk = item.optString("jam_masuk", "-")
                            val jamPulang = item.optString("jam_pulang", "-")
                            val statusKehadiran = item.optString("status_kehadiran", "-")

                            // Keterangan kolom pulang
                            val statPulang = item.optString("keterangan_pulang", "")

                            // The arguments are positional, so this order must match
                            // RiwayatAbsen's constructor parameters.
                            listRiwayat.add(RiwayatAbsen(
                                tanggal,
                                jamMasuk,
                                statusKehadiran,
                                jamPulang,
                                statPulang
                            ))
                        }

                        // A success reply with an empty array shows the empty state with the text
                        // the view already has, because no message is set here.
                        if (listRiwayat.isEmpty()) {
                            tvEmptyState.visibility = View.VISIBLE
                        } else {
                            riwayatAdapter.notifyDataSetChanged()
                        }

                    } else {
                        // Status error dari API
                        tvEmptyState.visibility = View.VISIBLE
                        // If the error reply has no "message" key, this throws and the catch
                        // replaces the view with the format-error text.
                        tvEmptyState.text = jsonObject.getString("message")
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                    tvEmptyState.visibility = View.VISIBLE
                    tvEmptyState.text = "Gagal memuat data (Format Error)"
                }
            },
            { error ->
                progressBar.visibility = View.GONE
                tvEmptyState.visibility = View.VISIBLE
                tvEmptyState.text = "Gagal terhubung ke server"
            }
        )

        // The queue is built once and reused on later calls, so each load does not start a new set
        // of dispatcher threads.
        val queue = requestQueue ?: Volley.newRequestQueue(this).also { requestQueue = it }
        queue.add(stringRequest)
    }

    override fun onDestroy() {
        // Stopping the queue halts its dispatchers. Clearing the field means any later call would
        // build a fresh queue.
        requestQueue?.stop()
        requestQueue = null
        super.onDestroy()
    }
}
