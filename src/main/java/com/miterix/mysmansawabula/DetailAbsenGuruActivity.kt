/*
 * Shows one teacher's daily attendance over a date range. onCreate takes the NIP, name and both
 * dates from the intent extras, fills the header and calls loadDetail, which posts those three
 * values. loadDetail hands the reply's data array straight to DetailAdapter. The adapter reads
 * each JSON row only when binding it and derives the time text and badge colours from its status.
 * tvEmpty covers the empty, unparseable and failed-connection cases. The request queue is created
 * on the first request, then stopped and released in onDestroy.
 */
package com.miterix.mysmansawabula

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import org.json.JSONArray
import org.json.JSONObject

class DetailAbsenGuruActivity : AppCompatActivity() {

    private lateinit var tvNama: TextView
    private lateinit var tvPeriode: TextView
    private lateinit var rvDetail: RecyclerView
    private lateinit var tvEmpty: TextView
    /**
     * Null until the first request, and null again after onDestroy.
     */
    private var queue: RequestQueue? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_detail_absen_guru)
        window.statusBarColor = Color.parseColor("#00695C")

        tvNama = findViewById(R.id.tvNamaGuruHeader)
        tvPeriode = findViewById(R.id.tvPeriode)
        rvDetail = findViewById(R.id.rvDetail)
        tvEmpty = findViewById(R.id.tvEmpty)

        rvDetail.layoutManager = LinearLayoutManager(this)

        val nip = intent.getStringExtra("NIP") ?: ""
        val nama = intent.getStringExtra("NAMA") ?: ""
        val tglAwal = intent.getStringExtra("TGL_AWAL") ?: ""
        val tglAkhir = intent.getStringExtra("TGL_AKHIR") ?: ""

        tvNama.text = nama
        // Both dates are shown as passed in; with missing extras the text still reads Periode: s.d
        // with blank ends.
        tvPeriode.text = "Periode: $tglAwal s.d $tglAkhir"

        loadDetail(nip, tglAwal, tglAkhir)
    }

    override fun onDestroy() {
        queue?.stop()
        queue = null
        super.onDestroy()
    }

    private fun loadDetail(nip: String, tglAwal: String, tglAkhir: String) {
        val url = "https://school.example/api/kepsek/api_detail_absen_guru.php"

        val req = object : StringRequest(Request.Method.POST, url,
            { response ->
                try {
                    val json = JSONObject(response)
                    // The status field is not checked; a reply without a data array throws and
                    // lands in the catch below.
                    val data = json.getJSONArray("data")

                    // On an empty array no adapter is set, so the list stays empty and tvEmpty
                    // shows the text from its layout.
                    if (data.length() > 0) {
                        rvDetail.adapter = DetailAdapter(data)
                        tvEmpty.visibility = View.GONE
                    } else {
                        tvEmpty.visibility = View.VISIBLE
                    }
                } catch (e: Exception) {
                    tvEmpty.text = "Error Data"
                    tvEmpty.visibility = View.VISIBLE
                }
            },
            { error -> tvEmpty.text = "Gagal Koneksi"; tvEmpty.visibility = View.VISIBLE }
        ) {
            override fun getParams(): Map<String, String> {
                // A LinkedHashMap keeps the form fields in insertion order.
                val params = LinkedHashMap<String, String>()
                params["nip"] = nip
                params["tgl_awal"] = tglAwal
                params["tgl_akhir"] = tglAkhir
                return params
            }
        }
        // Reuses the queue if one exists; otherwise it creates one and stores it so onDestroy can
        // stop it.
        val q = queue ?: Volley.newRequestQueue(this).also { queue = it }
        q.add(req)
    }

    /**
     * Keeps the reply's JSONArray as is, so each bind parses its row again. Every row must have
     * hari and tanggal_fmt, because getString throws without them.
     */
    inner class DetailAdapter(private val data: JSONArray) : RecyclerView.Adapter<DetailAdapter.Holder>() {
        /**
         * Looks the four views up once per inflated row, not on every bind.
         */
        inner class Holder(v: View) : RecyclerView.ViewHolder(v) {
            val tvHari: TextView = v.findViewById(R.id.tvHari)
            val tvTgl: TextView = v.findViewById(R.id.tvTanggal)
            val tvJam: TextView = v.findViewById(R.id.tvJam)
            val tvStatus: TextView = v.findViewById(R.id.tvStatus)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_detail_absen_row, parent, false)
            return Holder(v)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = data.getJSONObject(position)

            holder.tvHari.text = item.getString("hari")
            holder.tvTgl.text = item.getString("tanggal_fmt")

            // A row without a status key counts as Alfa, which then blanks the time and gets the
            // red badge.
            val status = item.optString("status", "Alfa")
            holder.tvStatus.text = status

            // LOGIKA TAMPILAN JAM
            val jamMasuk = item.optString("jam_masuk", "-")
            // Missing keys default to a dash, but a JSON null comes back as the word null, which
            // the check below also turns into a dash.
            val jamKeluar = item.optString("jam_keluar", "-")

            // Example: status Izin shows just -, while Hadir with jam_masuk 07:10 and jam_keluar
            // null shows 07:10 - -.
            if (status == "Alfa" || status == "Izin" || status == "Sakit") {
                // Kalau Tidak Hadir, Jam WAJIB Strip
                holder.tvJam.text = "-"
            } else {
                // Kalau Hadir/Selesai/Masuk, Tampilkan Waktu
                // Jika jamMasuk null/kosong, pakai strip. Jika ada, tampilkan.
                val textMasuk = if (jamMasuk == "null" || jamMasuk.isEmpty()) "-" else jamMasuk
                val textPulang = if (jamKeluar == "null" || jamKeluar.isEmpty()) "-" else jamKeluar

                holder.tvJam.text = "$textMasuk - $textPulang"
            }

            // WARNA BADGE
            when (status) {
                "Selesai" -> {
                    // Every branch sets both background and text colour, so a recycled holder
                    // never keeps the previous row's badge. Izin and Sakit share the blue badge
                    // but use white text.
                    holder.tvStatus.setBackgroundResource(R.drawable.bg_badge_status_green)
                    holder.tvStatus.setTextColor(Color.parseColor("#1B5E20"))
                }
                "Hadir" -> {
                    holder.tvStatus.setBackgroundResource(R.drawable.bg_badge_status_blue)
                    holder.tvStatus.setTextColor(Color.parseColor("#0D47A1"))
                }
                "Masuk" -> {
                    holder.tvStatus.setBackgroundResource(R.drawable.bg_badge_status_blue)
                    holder.tvStatus.setTextColor(Color.parseColor("#0D47A1")) }
                "Izin" -> {
                    holder.tvStatus.setBackgroundResource(R.drawable.bg_badge_status_blue)
                    holder.tvStatus.setTextColor(Color.WHITE)
                }
                "Sakit" -> {
                    holder.tvStatus.setBackgroundResource(R.drawable.bg_badge_status_blue)
                    holder.tvStatus.setTextColor(Color.WHITE)
                }
                else -> { // Alfa dan status lain
                    holder.tvStatus.setBackgroundResource(R.drawable.bg_badge_status)
                    holder.tvStatus.setTextColor(Color.RED)
                }
            }
        }

        /**
         * The row count is the array length, which stays fixed for the life of this adapter.
         */
        override fun getItemCount() = data.length()
    }
}
