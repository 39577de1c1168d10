/*
 * Shows the meeting history of one extracurricular group, fetched by POST, with a row of month
 * filter buttons. onCreate reads the group from intent extras and calls loadRiwayat. loadRiwayat
 * clears the shared list, posts the group and the selected month, and on success fills the list
 * and attaches a new adapter whose row click opens DetailRiwayatActivity. The month buttons are
 * built only from the first successful response; tapping one restyles all buttons, stores its
 * value in selectedFilter and loads again. Every request is tagged with the activity, so a newer
 * load or onDestroy cancels the pending one.
 */
package com.miterix.mysmansawabula

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import org.json.JSONObject
import java.util.ArrayList

class RiwayatEkskulActivity : AppCompatActivity() {

    private val URL_RIWAYAT = "https://school.example/api/guru/api_get_riwayat_ekskul.php"

    private lateinit var rvRiwayat: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvEmpty: TextView
    private lateinit var tvHeader: TextView
    private lateinit var layoutFilter: LinearLayout

    /**
     * The list is cleared and refilled by every load and is handed to each new adapter.
     */
    private val listData = ArrayList<RiwayatEkskulModel>()

    /**
     * The queue is created on first access, which happens in the first loadRiwayat call from
     * onCreate.
     */
    private val requestQueue by lazy { Volley.newRequestQueue(this) }

    private var ekskulId = ""
    private var namaEkskul = ""
    private var namaKelompok = ""
    /**
     * An empty value means no month filter; it is sent as filter_bulan with every request.
     */
    private var selectedFilter = "" // String YYYY-MM
    /**
     * Once true, later responses never rebuild the buttons, so their available_months are ignored.
     */
    private var isFilterGenerated = false // Agar filter tombol hanya digenerate sekali

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_riwayat_ekskul)

        setupStatusBar()

        // Missing extras become empty strings, and those are still posted as request parameters.
        ekskulId = intent.getStringExtra("EKSKUL_ID") ?: ""
        namaEkskul = intent.getStringExtra("NAMA_EKSKUL") ?: ""
        namaKelompok = intent.getStringExtra("KELOMPOK") ?: ""

        rvRiwayat = findViewById(R.id.rvRiwayat)
        progressBar = findViewById(R.id.progressBar)
        tvEmpty = findViewById(R.id.tvEmpty)
        tvHeader = findViewById(R.id.tvHeaderRiwayat)
        layoutFilter = findViewById(R.id.layoutFilterContainer)

        tvHeader.text = "Riwayat: $namaEkskul"

        rvRiwayat.layoutManager = LinearLayoutManager(this)

        loadRiwayat()
    }

    override fun onDestroy() {
        // Cancelling first keeps Volley from delivering a pending response into this activity's
        // views after it is destroyed.
        requestQueue.cancelAll(this)
        requestQueue.stop()
        super.onDestroy()
    }

    private fun setupStatusBar() {
        // Any failure while styling the status bar is logged and swallowed so that onCreate
        // continues.
        try {
            val window = this.window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.parseColor("#0D47A1")
            // The light status bar appearance is cleared through the insets controller on API 30
            // and above, and the same flag bit is masked out of systemUiVisibility on older
            // versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.insetsController?.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
            } else {
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    private fun loadRiwayat() {
        progressBar.visibility = View.VISIBLE
        tvEmpty.visibility = View.GONE
        listData.clear()
        // The adapter is null on the first load; on later loads this empties the visible rows
        // while the request runs.
        rvRiwayat.adapter?.notifyDataSetChanged()

        val stringRequest = object : StringRequest(Method.POST, URL_RIWAYAT,
            { response ->
                progressBar.visibility = View.GONE
                try {
                    val jsonResponse = JSONObject(response)
                    // A missing status key throws and is caught below, which clears the list and
                    // shows the load error.
                    if (jsonResponse.getString("status") == "success") {

                        // 1. Generate Filter Bulan jika belum ada
                        if (!isFilterGenerated) {
                            // optJSONArray returns null when the key is absent, and
                            // setupDynamicFilter then shows only the "Semua" button.
                            val monthsArray = jsonResponse.optJSONArray("available_months")
                            setupDynamicFilter(monthsArray)
                            isFilterGenerated = true
                        }

                        // 2. Load Data Pertemuan
                        val jsonData = jsonResponse.getJSONArray("data")
                        // An empty result leaves the old adapter attached, but it already shows
                        // nothing because the list was cleared at the start of the load.
                        if (jsonData.length() == 0) {
                            tvEmpty.visibility = View.VISIBLE
                            tvEmpty.text = "Tidak ada data."
                        } else {
                            for (i in 0 until jsonData.length()) {
                                val obj = jsonData.getJSONObject(i)
                                // getString and getInt throw on a missing or mistyped key, so one
                                // bad row sends control to the catch block, which also discards
                                // the rows already added.
                                val item = RiwayatEkskulModel(
                                    kegiatanId = obj.getString("kegiatan_id"),
                                    tanggal = obj.getString("tanggal"),
                                    tanggalFmt = obj.getString("tanggal_fmt"),
                                    jamMulai = obj.getString("jam_mulai"),
                                    jamSelesai = obj.getString("jam_selesai"),
                                    materi = obj.getString("materi"),
                                    lokasi = obj.getString("lokasi"),
                                    namaKelompok = obj.optString("nama_kelompok", ""), // <--- Ambil data kelompok
                                    jumHadir = obj.getInt("jum_hadir"),
                                    jumSakit = obj.getInt("jum_sakit"),
                                    jumIzin = obj.getInt("jum_izin"),
                                    jumAlpa = obj.getInt("jum_alpa")
                                )
                                listData.add(item)
                            }
                            // A new adapter is built on each successful load; the click handler
                            // passes the meeting's id, date, topic and four counts to the detail
                            // screen.
                            val adapter = RiwayatEkskulAdapter(listData) { item ->
                                val intent = Intent(this, DetailRiwayatActivity::class.java)
                                intent.putExtra("EKSKUL_ID", ekskulId)
                                intent.putExtra("KEGIATAN_ID", item.kegiatanId)
                                // The group name sent is the one this activity received, not the
                                // row's own nama_kelompok.
                                intent.putExtra("KELOMPOK", namaKelompok)
                                intent.putExtra("TANGGAL", item.tanggalFmt)
                                intent.putExtra("MATERI", item.materi)
                                intent.putExtra("H", item.jumHadir)
                                intent.putExtra("S", item.jumSakit)
                                intent.putExtra("I", item.jumIzin)
                                intent.putExtra("A", item.jumAlpa)
                                startActivity(intent)
                            }
                            rvRiwayat.adapter = adapter
                        }
                    } else {
                        // A non-success response shows the server's message; if that key is
                        // missing the throw lands in the catch block.
                        Toast.makeText(this, jsonResponse.getString("message"), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    listData.clear()
                    rvRiwayat.adapter?.notifyDataSetChanged()
                    tvEmpty.text = "Gagal memuat data."
                    tvEmpty.visibility = View.VISIBLE
                }
            },
            {
                // The error listener runs after the retries are used up or when the server replies
                // with an error code.
                progressBar.visibility = View.GONE
                tvEmpty.text = "Gagal memuat data."
                tvEmpty.visibility = View.VISIBLE
            }) {
            // The parameters are read when the request is sent, so they carry the selectedFilter
            // value set just before loadRiwayat.
            override fun getParams(): Map<String, String> {
                val p = HashMap<String, String>()
                p["ekskul_id"] = ekskulId
                p["nama_kelompok"] = namaKelompok
                p["filter_bulan"] = selectedFilter
                return p
            }
        }
        // Each attempt waits 10 seconds, with Volley's default retry count and backoff multiplier.
        stringRequest.retryPolicy = DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // Loads share one request queue; a newer load cancels the one still in flight.
        stringRequest.tag = this
        requestQueue.cancelAll(this)
        requestQueue.add(stringRequest)
    }

    private fun setupDynamicFilter(monthsArray: org.json.JSONArray?) {
        // Clears any buttons already present before building new ones.
        layoutFilter.removeAllViews() // Hapus tombol lama

        // Tombol "Semua"
        createFilterButton("Semua", "", selectedFilter == "")

        if (monthsArray != null) {
            val sdfInput = java.text.SimpleDateFormat("yyyy-MM", java.util.Locale.US)
            val sdfOutput = java.text.SimpleDateFormat("MMMM yyyy", java.util.Locale("id", "ID"))

            for (i in 0 until monthsArray.length()) {
                val rawValue = monthsArray.getString(i)
                var label = rawValue
                try {
                    // A value in yyyy-MM form is shown as the full Indonesian month name and year;
                    // a value that fails to parse keeps its raw text as the label.
                    val dateObj = sdfInput.parse(rawValue)
                    if (dateObj != null) label = sdfOutput.format(dateObj)
                } catch (e: Exception) { e.printStackTrace() }

                createFilterButton(label, rawValue, selectedFilter == rawValue)
            }
        }
    }

    private fun createFilterButton(label: String, value: String, isActive: Boolean) {
        val tvFilter = TextView(this).apply {
            text = label
            textSize = 12f
            setPadding(30, 15, 30, 15)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(0, 0, 15, 0) }

            tag = value // Simpan value YYYY-MM di tag
            // The style is set once at creation; later changes come only from the click handler.
            updateButtonStyle(this, isActive)

            setOnClickListener {
                // Reset semua tombol
                for (i in 0 until layoutFilter.childCount) {
                    // The cast holds because this activity adds nothing but these TextViews to
                    // layoutFilter.
                    val child = layoutFilter.getChildAt(i) as TextView
                    // Only the tapped button is styled active, and all the others are reset.
                    updateButtonStyle(child, child == this)
                }
                selectedFilter = value
                // This reload keeps the existing buttons because isFilterGenerated is already
                // true.
                loadRiwayat()
            }
        }
        layoutFilter.addView(tvFilter)
    }

    /**
     * Bold and normal are set explicitly so a reused button does not keep its previous typeface.
     */
    private fun updateButtonStyle(tv: TextView, isActive: Boolean) {
        if (isActive) {
            tv.setBackgroundResource(R.drawable.bg_filter_active)
            tv.setTextColor(Color.parseColor("#0D47A1"))
            tv.setTypeface(null, Typeface.BOLD)
        } else {
            tv.setBackgroundResource(R.drawable.bg_filter_inactive)
            tv.setTextColor(Color.WHITE)
            tv.setTypeface(null, Typeface.NORMAL)
        }
    }
}
