/*
 * Shows one student's attendance records for a date range and draws them as a list with colored
 * status badges. onCreate reads the NISN, name and both dates from intent extras, fills the
 * header, then calls loadDetail to POST those values to the server. When the reply parses, its
 * "data" array becomes the backing store of a new DetailAdapter, which reads each row's JSON
 * object when the row is bound. The Volley queue is created lazily on first use and stopped in
 * onDestroy.
 */
package com.miterix.mysmansawabula

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import org.json.JSONArray
import org.json.JSONObject

class DetailAbsenSiswaActivity : AppCompatActivity() {

    private lateinit var tvNama: TextView
    private lateinit var tvPeriode: TextView
    private lateinit var rvDetail: RecyclerView
    /**
     * Created on first access, which is the loadDetail call in onCreate; onDestroy stops this same
     * instance, which halts its dispatchers so queued requests are no longer processed.
     */
    private val requestQueue: RequestQueue by lazy { Volley.newRequestQueue(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_detail_absen_siswa)

        window.statusBarColor = Color.parseColor("#00695C")

        tvNama = findViewById(R.id.tvNamaSiswaHeader)
        tvPeriode = findViewById(R.id.tvPeriode)
        rvDetail = findViewById(R.id.rvDetail)
        rvDetail.layoutManager = LinearLayoutManager(this)

        // A missing extra becomes an empty string, so the request is still sent and the header
        // still drawn; with neither date present the period line reads " s.d ".
        val nisn = intent.getStringExtra("NISN") ?: ""
        val nama = intent.getStringExtra("NAMA") ?: ""
        val tglAwal = intent.getStringExtra("TGL_AWAL") ?: ""
        val tglAkhir = intent.getStringExtra("TGL_AKHIR") ?: ""

        tvNama.text = nama
        tvPeriode.text = "$tglAwal s.d $tglAkhir"

        loadDetail(nisn, tglAwal, tglAkhir)
    }

    override fun onDestroy() {
        requestQueue.stop()
        super.onDestroy()
    }

    private fun loadDetail(nisn: String, tglAwal: String, tglAkhir: String) {
        val url = "https://school.example/api/kepsek/api_detail_absen_siswa.php"

        // Volley builds the URL-encoded form body of this POST from getParams below, and it runs
        // both listeners on the main thread, so they can touch views directly.
        val req = object : StringRequest(Method.POST, url,
            Response.Listener { response ->
                try {
                    // A body that is not JSON, or lacks a "data" array, is logged and reported
                    // with a toast. Network errors show a toast too, so neither looks like no
                    // records.
                    val json = JSONObject(response)
                    val data = json.getJSONArray("data")
                    // A new adapter is attached for each successful reply; it keeps the parsed
                    // JSONArray itself rather than copying its rows into objects.
                    rvDetail.adapter = DetailAdapter(data)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(this@DetailAbsenSiswaActivity, "Gagal memuat data", Toast.LENGTH_SHORT).show()
                }
            }, Response.ErrorListener {
                Toast.makeText(this@DetailAbsenSiswaActivity, "Gagal memuat data", Toast.LENGTH_SHORT).show()
            }) {
            // Sends the three values exactly as read from the extras, under the keys nisn,
            // tgl_awal and tgl_akhir.
            override fun getParams(): Map<String, String> = mapOf(
                "nisn" to nisn, "tgl_awal" to tglAwal, "tgl_akhir" to tglAkhir
            )
        }
        requestQueue.add(req)
    }

    /**
     * As an inner class it holds a reference to the activity, and it reads rows lazily from the
     * JSONArray instead of mapping them up front.
     */
    inner class DetailAdapter(private val data: JSONArray) : RecyclerView.Adapter<DetailAdapter.Holder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            return Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_detail_siswa_row, parent, false))
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            // Each row object must carry hari, tanggal_fmt, masuk, pulang, status and badge_color;
            // getString throws JSONException for any absent key.
            val item = data.getJSONObject(position)
            holder.tvHari.text = item.getString("hari")
            holder.tvTgl.text = item.getString("tanggal_fmt")
            holder.tvMasuk.text = item.getString("masuk")
            holder.tvPulang.text = item.getString("pulang")

            val status = item.getString("status")
            val color = item.getString("badge_color")

            holder.tvStatus.text = status

            // Every branch sets both the background and the text color, because a recycled Holder
            // would otherwise keep the badge style of the row it showed before. "orange" and any
            // unmatched value share the bg_badge_status drawable and differ only in text color;
            // for example "red" lands in else and gets dark red text.
            when(color) {
                "green" -> {
                    holder.tvStatus.setBackgroundResource(R.drawable.bg_badge_status_green)
                    holder.tvStatus.setTextColor(Color.parseColor("#1B5E20"))
                }
                "blue" -> {
                    holder.tvStatus.setBackgroundResource(R.drawable.bg_badge_status_blue)
                    holder.tvStatus.setTextColor(Color.parseColor("#0D47A1"))
                }
                "orange" -> {
                    holder.tvStatus.setBackgroundResource(R.drawable.bg_badge_status)
                    holder.tvStatus.setTextColor(Color.parseColor("#E65100"))
                }
                else -> {
                    holder.tvStatus.setBackgroundResource(R.drawable.bg_badge_status)
                    holder.tvStatus.setTextColor(Color.parseColor("#D32F2F"))
                }
            }
        }

        /**
         * An empty "data" array gives zero rows, so the list is simply blank.
         */
        override fun getItemCount() = data.length()

        /**
         * Looks up the five row views once per inflated row, so onBindViewHolder only assigns text
         * and colors.
         */
        inner class Holder(v: View) : RecyclerView.ViewHolder(v) {
            val tvHari: TextView = v.findViewById(R.id.tvHari)
            val tvTgl: TextView = v.findViewById(R.id.tvTanggal)
            val tvMasuk: TextView = v.findViewById(R.id.tvJamMasuk)
            val tvPulang: TextView = v.findViewById(R.id.tvJamPulang)
            val tvStatus: TextView = v.findViewById(R.id.tvStatus)
        }
    }
}
