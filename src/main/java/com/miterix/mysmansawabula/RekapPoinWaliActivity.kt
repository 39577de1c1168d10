/*
 * Loads a per-student point recap and lists it. onCreate binds the views and calls loadData once.
 * loadData posts the stored NIP and selectedTahunId, then fills listData from the reply. It then
 * attaches a fresh PoinAdapter or shows text in tvEmpty. Every response path hides the progress
 * bar. Tapping a row opens DetailPoinSiswaActivity with that row's NISN and the year filter.
 */
package com.miterix.mysmansawabula

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import org.json.JSONObject

class RekapPoinWaliActivity : AppCompatActivity() {

    private lateinit var rvData: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var progressBar: ProgressBar

    private val listData = ArrayList<RekapPoinModel>()

    // URL API Wali Kelas
    private val URL_API = "https://school.example/api/guru/api_rekap_poin_wali.php"

    /**
     * Sent as tahun_id with the default "0". It is read when Volley builds the request body and
     * again when the reply builds the adapter, so a later change only affects later loads.
     */
    var selectedTahunId: String = "0"

    /**
     * Lazy, so the queue is created by the first loadData call and shared by every request from
     * this screen.
     */
    private val requestQueue by lazy { Volley.newRequestQueue(applicationContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_rekap_poin_wali)

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#0D47A1")

        rvData = findViewById(R.id.rvRekapPoin)
        tvEmpty = findViewById(R.id.tvEmpty)
        progressBar = findViewById(R.id.progressBar)

        rvData.layoutManager = LinearLayoutManager(this)

        loadData()
    }

    override fun onDestroy() {
        // The filter accepts every request, so pending replies are dropped before their listeners
        // can touch views of a destroyed screen. stop then halts the queue's dispatch threads.
        requestQueue.cancelAll { true }
        requestQueue.stop()
        super.onDestroy()
    }

    private fun loadData() {
        // Only the spinner is visible during a load. Each reply path later reveals either the list
        // or the message.
        progressBar.visibility = View.VISIBLE
        tvEmpty.visibility = View.GONE
        rvData.visibility = View.GONE

        val sharedPref = getSharedPreferences("USER_SESSION", MODE_PRIVATE)
        // A missing key gives an empty NIP, and the declared nullable result is turned into "" in
        // getParams.
        val nip = sharedPref.getString("NIP_USERNAME", "")

        val request = object : StringRequest(Method.POST, URL_API,
                Response.Listener { response ->
                    progressBar.visibility = View.GONE
                    try {
                        val json = JSONObject(response)
                        // Any other status shows the server's message. If "message" is absent,
                        // getString throws and the catch branch shows the error text instead.
                        if (json.getString("status") == "success") {
                            // Cleared first so that a repeated load replaces rows instead of
                            // appending duplicates.
                            listData.clear()
                            val arr = json.getJSONArray("data")

                            if (arr.length() > 0) {
                                for (i in 0 until arr.length()) {
                                    // getString and getInt throw when a key is missing or a value
                                    // is not an int, which jumps to the catch branch.
                                    val obj = arr.getJSONObject(i)
                                    listData.add(RekapPoinModel(
                                        nama = obj.getString("nama_lengkap"),
                                        nisn = obj.getString("nisn"),
                                        poinBersih = obj.getInt("poin_bersih_live"),
                                        poinMasuk = obj.getInt("poin_masuk_periode"),
                                        poinKeluar = obj.getInt("poin_keluar_periode")
                                    ))
                                }
                                rvData.visibility = View.VISIBLE
                                // The adapter holds a reference to listData itself, not a copy.
                                // Each load sets a new adapter rather than notifying the old one.
                                rvData.adapter = PoinAdapter(this@RekapPoinWaliActivity, listData, selectedTahunId)
                            } else {
                                tvEmpty.visibility = View.VISIBLE
                                tvEmpty.text = "Tidak ada siswa ditemukan."
                            }
                        } else {
                            tvEmpty.visibility = View.VISIBLE
                            tvEmpty.text = json.getString("message")
                        }
                    } catch (e: Exception) {
                        // The list stays hidden because loadData set it to GONE before sending.
                        tvEmpty.visibility = View.VISIBLE
                        tvEmpty.text = "Error parsing data: ${e.message}"
                    }
                },
                Response.ErrorListener {
                    // This runs for network failures and error HTTP responses, neither of which
                    // reaches the JSON parsing.
                    progressBar.visibility = View.GONE
                    tvEmpty.visibility = View.VISIBLE
                    tvEmpty.text = "Gagal memuat data. Periksa koneksi internet."
                }) {
            // Volley sends these fields as a form-encoded POST body.
            override fun getParams(): Map<String, String> {
                return mapOf(
                    "mode" to "get_rekap_poin",
                    "nip" to (nip ?: ""),
                    "tahun_id" to selectedTahunId
                )
            }
        }
        // Each call reuses this screen's request queue.
        requestQueue.add(request)
    }

    // --- ADAPTER LIST POIN ---
    class PoinAdapter(
        private val context: Context,
        private val data: ArrayList<RekapPoinModel>,
        private val filterTahun: String
    ) : RecyclerView.Adapter<PoinAdapter.Holder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_rekap_poin_wali, parent, false)
            return Holder(v)
        }

        /**
         * Each branch below sets a colour, so a recycled holder never keeps the previous row's
         * colour. For example, 50 gives red, 12 gives orange, and 0 or a negative value gives
         * green.
         */
        override fun onBindViewHolder(h: Holder, i: Int) {
            val d = data[i]
            h.tvNama.text = d.nama
            h.tvNisn.text = d.nisn
            h.tvPoin.text = d.poinBersih.toString()
            h.tvMasuk.text = "+${d.poinMasuk}"
            h.tvKeluar.text = "-${d.poinKeluar}"

            // Warna Poin Bersih (>=50 Merah, >0 Oranye, selain itu Hijau)
            if (d.poinBersih >= 50) h.tvPoin.setTextColor(Color.parseColor("#D32F2F"))
            else if (d.poinBersih > 0) h.tvPoin.setTextColor(Color.parseColor("#F57C00"))
            else h.tvPoin.setTextColor(Color.parseColor("#388E3C"))

            // Klik -> Buka Detail Riwayat
            h.itemView.setOnClickListener {
                // d is captured per bind, so the click uses the row bound at that moment. TAHUN_ID
                // is the value fixed when the adapter was built.
                val intent = Intent(context, DetailPoinSiswaActivity::class.java)
                intent.putExtra("NISN", d.nisn)
                intent.putExtra("TAHUN_ID", filterTahun)
                context.startActivity(intent)
            }
        }

        override fun getItemCount() = data.size

        /**
         * Views are looked up once per holder, so binding only sets text and colour.
         */
        class Holder(v: View) : RecyclerView.ViewHolder(v) {
            val tvNama = v.findViewById<TextView>(R.id.tvNamaSiswa)
            val tvNisn = v.findViewById<TextView>(R.id.tvNisn)
            val tvPoin = v.findViewById<TextView>(R.id.tvPoinBersih)
            val tvMasuk = v.findViewById<TextView>(R.id.tvMasuk)
            val tvKeluar = v.findViewById<TextView>(R.id.tvKeluar)
        }
    }

    /**
     * Each field is filled from one JSON key in loadData.
     */
    data class RekapPoinModel(
        val nama: String, val nisn: String,
        val poinBersih: Int, val poinMasuk: Int, val poinKeluar: Int
    )
}
