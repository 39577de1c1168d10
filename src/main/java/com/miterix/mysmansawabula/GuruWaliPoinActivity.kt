/*
 * Shows the teacher's homeroom students with their point totals, loaded from a server and shown in
 * a list. onCreate binds the views and calls loadData. loadData posts the stored NIP and
 * selectedTahunId with Volley, parses the JSON reply into MuridWaliModel rows and swaps in a new
 * MuridWaliAdapter. The adapter colors each net point total and, on tap, opens
 * DetailPoinSiswaActivity with the student's NISN and the year filter. One lazily created request
 * queue is shared across loads and stopped in onDestroy.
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
import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import org.json.JSONObject

class GuruWaliPoinActivity : AppCompatActivity() {

    private lateinit var rvData: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvTotalMuridWali: TextView
    private val URL_API = "https://sekolah.example/api/guru/api_guru_wali_poin.php"

    /**
     * Cleared and refilled on every success reply; the adapter is handed this same list instance
     * rather than a copy.
     */
    private val listData = ArrayList<MuridWaliModel>()
    private var requestQueue: RequestQueue? = null
    /**
     * Sent to the server as tahun_id and captured by each new adapter for the detail screen; it
     * starts as "0".
     */
    var selectedTahunId = "0"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_guru_wali_poin)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#0D47A1")

        rvData = findViewById(R.id.rvRekapPoin)
        tvEmpty = findViewById(R.id.tvEmpty)
        progressBar = findViewById(R.id.progressBar)
        tvTotalMuridWali = findViewById(R.id.tvTotalMuridWali)

        rvData.layoutManager = LinearLayoutManager(this)

        loadData()
    }

    override fun onDestroy() {
        requestQueue?.stop()
        requestQueue = null
        super.onDestroy()
    }

    /**
     * Hides both the list and the empty message while the request runs, so exactly one of them
     * becomes visible again depending on the outcome.
     */
    private fun loadData() {
        progressBar.visibility = View.VISIBLE
        tvEmpty.visibility = View.GONE
        rvData.visibility = View.GONE

        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        // Falls back to an empty string when no session value is stored, and getParams also maps
        // null to an empty string.
        val nip = sharedPref.getString("NIP_USERNAME", "")

        val stringRequest = object : StringRequest(
            Method.POST, URL_API,
            { response ->
                progressBar.visibility = View.GONE
                // A missing key such as "data", "nisn" or any of the integer fields throws here;
                // the catch below then shows the message and the list stays hidden even if some
                // rows were already added.
                try {
                    val obj = JSONObject(response)
                    if (obj.getString("status") == "success") {
                        listData.clear()
                        val jsonArray = obj.getJSONArray("data")
                        if (jsonArray.length() > 0) {
                            for (i in 0 until jsonArray.length()) {
                                val item = jsonArray.getJSONObject(i)
                                val nama = item.getString("nama_lengkap")
                                val nisn = item.getString("nisn")

                                // Only the class name has a fallback, so a missing nama_kelas
                                // shows "-" instead of failing the whole reply.
                                val kelas: String =
                                    item.optString("nama_kelas", "-")

                                val poinBersih = item.getInt("poin_bersih_live")

                                val poinMasuk = item.getInt("poin_masuk_periode")
                                val poinKeluar = item.getInt("poin_keluar_periode")

                                listData.add(
                                    MuridWaliModel(nama, nisn, kelas, poinBersih, poinMasuk, poinKeluar))
                            }
                            rvData.visibility = View.VISIBLE
                            tvTotalMuridWali.text = "Total: ${listData.size} Siswa Bimbingan"

                            // A fresh adapter is built on each successful load, freezing the
                            // current selectedTahunId into it.
                            val adapter = MuridWaliAdapter(this, listData, selectedTahunId)
                            rvData.adapter = adapter
                        } else {
                            tvEmpty.visibility = View.VISIBLE
                            tvEmpty.text = "Belum ada siswa Wali."
                            tvTotalMuridWali.text = "Belum ada siswa"
                        }
                    } else {
                        tvEmpty.visibility = View.VISIBLE
                        // A non-success status without a "message" key throws and falls through to
                        // the catch.
                        tvEmpty.text = obj.getString("message")
                        tvTotalMuridWali.text = "Error memuat data"
                    }
                } catch (e: Exception) {
                    tvEmpty.visibility = View.VISIBLE
                    // Unlike the other failure paths, this one leaves tvTotalMuridWali holding its
                    // previous text.
                    tvEmpty.text = "Error parsing data: ${e.message}"
                }
            },
            {
                // Network and HTTP errors land here, so the progress bar must be hidden again just
                // as in the success path.
                progressBar.visibility = View.GONE
                tvEmpty.visibility = View.VISIBLE
                tvEmpty.text = "Gagal memuat data. Periksa internet."
            }) {
            // Volley sends these entries as form fields of the POST body.
            override fun getParams(): MutableMap<String, String> {
                return mutableMapOf(
                    "mode" to "get_poin_murid_wali",
                    "nip" to (nip ?: ""),
                    "tahun_id" to selectedTahunId
                )
            }
        }
        // The request queue is created once and stopped when the screen is destroyed.
        val queue = requestQueue ?: Volley.newRequestQueue(applicationContext).also { requestQueue = it }
        queue.add(stringRequest)
    }

    data class MuridWaliModel(
        val nama: String, val nisn: String, val kelas: String,
        val poinBersih: Int,
        val poinMasuk: Int, val poinKeluar: Int
    )

    /**
     * Shows one row per MuridWaliModel in the list it is given and launches the detail screen for
     * the tapped student.
     */
    class MuridWaliAdapter(
        private val context: Context,
        private val data: ArrayList<MuridWaliModel>,
        private val filterTahun: String
    ) : RecyclerView.Adapter<MuridWaliAdapter.Holder>() {
        class Holder(v: View) : RecyclerView.ViewHolder(v) {
            val tvNama: TextView = v.findViewById(R.id.tvNamaSiswa)
            val tvNisn: TextView = v.findViewById(R.id.tvNisn)
            val tvPoin: TextView = v.findViewById(R.id.tvPoinBersih)

            val tvMasuk: TextView = v.findViewById(R.id.tvMasuk)
            val tvKeluar: TextView = v.findViewById(R.id.tvKeluar)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val v =
                LayoutInflater.from(parent.context).inflate(R.layout.item_rekap_poin_wali, parent, false)
            return Holder(v)
        }

        override fun onBindViewHolder(h: Holder, i: Int) {
            val d = data[i]
            h.tvNama.text = d.nama
            // For example, nisn "123" and kelas "XI-2" show as "123 - Kelas XI-2".
            h.tvNisn.text = d.nisn + " - Kelas " + d.kelas

            h.tvPoin.text = "${d.poinBersih}"

            // Signs are added as text, so a zero shows as "+0" or "-0", and a negative value from
            // the server would show as "--5".
            h.tvMasuk.text = "+${d.poinMasuk}"
            h.tvKeluar.text = "-${d.poinKeluar}"

            // Checked in order: 50 or more gets the first color, 1 to 49 the second, and zero or
            // below the third; for example, 12 gets the second.
            when {
                d.poinBersih >= 50 -> h.tvPoin.setTextColor(Color.parseColor("#D32F2F"))

                d.poinBersih > 0 -> h.tvPoin.setTextColor(Color.parseColor("#F57C00"))

                else -> h.tvPoin.setTextColor(Color.parseColor("#388E3C"))
            }

            // The listener captures this row's model d, so a tap opens the student that is bound
            // at that moment.
            h.itemView.setOnClickListener {
                // The context is the activity that created the adapter, so starting the detail
                // screen needs no extra intent flags.
                val intent = Intent(context, DetailPoinSiswaActivity::class.java)
                intent.putExtra("NISN", d.nisn)
                intent.putExtra("TAHUN_ID", filterTahun)
                context.startActivity(intent)
            }
        }

        override fun getItemCount() = data.size
    }
}
