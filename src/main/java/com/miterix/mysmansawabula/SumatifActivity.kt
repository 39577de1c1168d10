/*
 * Hub screen for a summative exam: it POSTs the teacher's NIP and exam id, fills the header views
 * from the JSON reply, and opens eight sub-screens. onCreate binds the views and seeds the exam id
 * and name from the intent or the session preferences. onResume and swipe-to-refresh both call
 * loadHeaderSumatif, which may overwrite ujianId and the displayed name with server values.
 * bukaSubMenu reads ujianId, the shown name and the last successful raw response at tap time, so
 * sub-screens get whatever the latest load left. One Volley queue carries every load and is
 * stopped in onDestroy.
 */
package com.miterix.mysmansawabula

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.view.WindowCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.Cache
import com.android.volley.Response
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import org.json.JSONObject

class SumatifActivity : AppCompatActivity() {

    private lateinit var swipeRefreshSumatif: SwipeRefreshLayout
    private lateinit var tvNamaUjianSumatif: TextView
    private lateinit var tvTahunAjaranSumatif: TextView
    private lateinit var tvNomorSkSumatif: TextView
    private lateinit var tvStatusKepanitiaanSumatif: TextView
    private lateinit var tvTargetKelasSumatif: TextView
    private lateinit var tvSubJadwalMengawas: TextView

    /**
     * Starts from the intent or preferences, and a successful response may replace it; the next
     * request's ujian_id and every sub-screen extra use the current value.
     */
    var ujianId: Int = 0
    /**
     * Empty until the first successful load, so a sub-screen opened before then receives an empty
     * DATA_JSON string.
     */
    private var cachedJsonResponse: String = ""
    private lateinit var requestQueue: RequestQueue

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sumatif)
        // Created once per activity; every load adds to this queue, and onDestroy stops it.
        requestQueue = Volley.newRequestQueue(applicationContext)

        // Pewarnaan Status Bar
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#0D47A1") // Warna biru navy

        // Agar ikon baterai/sinyal tetap putih (Light)
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController.isAppearanceLightStatusBars = false

        swipeRefreshSumatif = findViewById(R.id.swipeRefreshSumatif)
        tvNamaUjianSumatif = findViewById(R.id.tvNamaUjianSumatif)
        tvTahunAjaranSumatif = findViewById(R.id.tvTahunAjaranSumatif)
        tvNomorSkSumatif = findViewById(R.id.tvNomorSkSumatif)
        tvStatusKepanitiaanSumatif = findViewById(R.id.tvStatusKepanitiaanSumatif)
        tvTargetKelasSumatif = findViewById(R.id.tvTargetKelasSumatif)
        tvSubJadwalMengawas = findViewById(R.id.tvSubJadwalMengawas)

        val btnBack = findViewById<TextView>(R.id.btnBackSumatif)
        btnBack.setOnClickListener { finish() }

        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        ujianId = intent.getIntExtra("UJIAN_ID", sharedPref.getInt("ACTIVE_UJIAN_ID", 0))
        // Precedence is intent extra, then ACTIVE_NAMA_UJIAN, then "Ujian Sumatif".
        val namaUjianAwal = intent.getStringExtra("NAMA_UJIAN") ?: sharedPref.getString("ACTIVE_NAMA_UJIAN", "Ujian Sumatif")

        // A stored empty name is skipped, so the text from the layout stays.
        if (!namaUjianAwal.isNullOrEmpty()) {
            tvNamaUjianSumatif.text = namaUjianAwal
        }

        findViewById<CardView>(R.id.menuSkPanitia).setOnClickListener { bukaSubMenu(SkPanitiaActivity::class.java) }
        findViewById<CardView>(R.id.menuTugasPanitia).setOnClickListener { bukaSubMenu(TugasPanitiaActivity::class.java) }
        findViewById<CardView>(R.id.menuJadwalMengawas).setOnClickListener { bukaSubMenu(JadwalMengawasActivity::class.java) }
        findViewById<CardView>(R.id.menuJadwalUjian).setOnClickListener { bukaSubMenu(JadwalUjianActivity::class.java) }
        findViewById<CardView>(R.id.menuRuangPeserta).setOnClickListener { bukaSubMenu(RuangUjianActivity::class.java) }
        findViewById<CardView>(R.id.menuMonitoringUjian).setOnClickListener { bukaSubMenu(MonitoringUjianActivity::class.java) }
        findViewById<CardView>(R.id.menuScanUjian).setOnClickListener { bukaSubMenu(ScanAbsensiUjianActivity::class.java) }
        findViewById<CardView>(R.id.menuDenahRuang).setOnClickListener { bukaSubMenu(DenahRuangActivity::class.java) }

        // The first load comes from onResume, which runs after onCreate, so onCreate does not load
        // anything itself.
        swipeRefreshSumatif.setOnRefreshListener { loadHeaderSumatif() }
    }

    override fun onResume() {
        super.onResume()
        loadHeaderSumatif()
    }

    override fun onDestroy() {
        // Stopping the queue before super ends its dispatchers, so no further queued requests are
        // processed for this finished screen.
        requestQueue.stop()
        super.onDestroy()
    }

    /**
     * Values are read when the card is tapped, so the extras reflect the latest server update
     * rather than the values from onCreate.
     */
    private fun bukaSubMenu(targetClass: Class<*>) {
        val intent = Intent(this, targetClass)
        intent.putExtra("UJIAN_ID", ujianId)
        intent.putExtra("NAMA_UJIAN", tvNamaUjianSumatif.text.toString())
        intent.putExtra("DATA_JSON", cachedJsonResponse)
        startActivity(intent)
    }

    private fun loadHeaderSumatif() {
        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        val nip = sharedPref.getString("NIP_USERNAME", "") ?: ""
        val url = "https://sekolah.example/api/guru/api_get_info_sumatif.php"

        // Also shows the spinner for loads started by onResume; both the success and the error
        // listener clear it.
        swipeRefreshSumatif.isRefreshing = true

        val stringRequest = object : StringRequest(
            Request.Method.POST, url,
            Response.Listener { response ->
                swipeRefreshSumatif.isRefreshing = false
                try {
                    val json = JSONObject(response)
                    // Only a "success" status updates the cache and the header; any other status
                    // dashes the SK fields, shows the server message and keeps the previous
                    // cachedJsonResponse.
                    if (json.optString("status") == "success") {
                        cachedJsonResponse = response
                        // A reply without an "ujian" object throws here and ends in the catch
                        // branch's format toast.
                        val ujianObj = json.getJSONObject("ujian")
                        // If the server omits ujian_id, the current id is kept.
                        ujianId = ujianObj.optInt("ujian_id", ujianId)
                        tvNamaUjianSumatif.text = ujianObj.optString("nama_ujian", "Ujian Sumatif")
                        tvTahunAjaranSumatif.text = ujianObj.optString("tahun_ajaran", "-")
                        tvNomorSkSumatif.text = ujianObj.optString("nomor_sk", "Belum dicantumkan")
                        tvStatusKepanitiaanSumatif.text = ujianObj.optString("status_kepanitiaan", "Pengawas")

                        val targetKelas = ujianObj.optString("target_kelas", "-")
                        // E.g. "XII" shows "Kelas XII", while "" or "-" shows "Semua Kelas".
                        tvTargetKelasSumatif.text = if (targetKelas.isNotEmpty() && targetKelas != "-") "Kelas $targetKelas" else "Semua Kelas"

                        val mengawasArr = json.optJSONArray("mengawas")
                        // E.g. three entries show "3 Jadwal & BA", while a missing or empty array
                        // shows the generic subtitle.
                        if (mengawasArr != null && mengawasArr.length() > 0) {
                            tvSubJadwalMengawas.text = "${mengawasArr.length()} Jadwal & BA"
                        } else {
                            tvSubJadwalMengawas.text = "Ruang & Berita Acara"
                        }
                    } else {
                        tvNomorSkSumatif.text = "-"
                        tvStatusKepanitiaanSumatif.text = "-"
                        Toast.makeText(this, json.optString("message", "Gagal memuat data"), Toast.LENGTH_LONG).show()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(this, "Format respons server tidak sesuai JSON.", Toast.LENGTH_LONG).show()
                }
            },
            Response.ErrorListener { error ->
                swipeRefreshSumatif.isRefreshing = false
                // networkResponse is null when no HTTP reply arrived, which selects the
                // connectivity message below.
                val statusCode = error.networkResponse?.statusCode
                val pesanError = when (statusCode) {
                    404 -> "Error 404: File api_get_info_sumatif.php belum ditemukan di server."
                    500 -> "Error 500: Terjadi kesalahan script PHP/SQL di server."
                    null -> "Tidak ada respons jaringan. Periksa koneksi internet."
                    else -> "Gagal terhubung ke server (HTTP $statusCode)."
                }
                Toast.makeText(this, pesanError, Toast.LENGTH_LONG).show()
            }
        ) {
            override fun getParams(): MutableMap<String, String> {
                // Sent as form parameters; nip was captured when this load started, while ujianId
                // is read when Volley builds the body.
                return mutableMapOf("nip" to nip, "ujian_id" to ujianId.toString())
            }
            override fun getCacheEntry(): Cache.Entry? {
                return null
            }
        }
        // One request queue is shared by every load of this screen.
        requestQueue.add(stringRequest)
    }
}
