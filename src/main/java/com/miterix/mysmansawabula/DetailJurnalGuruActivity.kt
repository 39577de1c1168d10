/*
 * Shows one teacher's journal entries for the Monday-to-Saturday week containing a given date.
 * onCreate binds the views, reads the NIP, NAMA and TANGGAL extras, shows the name and the
 * computed week range, then calls loadDetail. loadDetail posts a form request, and its response
 * callback either fills the RecyclerView with a DetailAdapter over the returned JSON array or
 * shows the empty/error text. The views must be bound before loadDetail runs because the callback
 * writes to rvDetail and tvEmpty.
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
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class DetailJurnalGuruActivity : AppCompatActivity() {

    private lateinit var rvDetail: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var tvNamaGuru: TextView
    private lateinit var tvPeriode: TextView
    private val requestQueue by lazy { Volley.newRequestQueue(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_detail_jurnal_guru)
        window.statusBarColor = Color.parseColor("#00695C")

        rvDetail = findViewById(R.id.rvDetail)
        tvEmpty = findViewById(R.id.tvEmpty)
        tvNamaGuru = findViewById(R.id.tvNamaGuru)
        tvPeriode = findViewById(R.id.tvPeriode)

        rvDetail.layoutManager = LinearLayoutManager(this)

        // Missing extras become empty strings, so an empty TANGGAL makes parsing throw and
        // getWeekRange returns "-".
        val nip = intent.getStringExtra("NIP") ?: ""
        val nama = intent.getStringExtra("NAMA") ?: ""
        val tanggal = intent.getStringExtra("TANGGAL") ?: ""

        tvNamaGuru.text = nama
        val rangePeriode = getWeekRange(tanggal)
        tvPeriode.text = "Periode: $rangePeriode"

        loadDetail(nip, tanggal)
    }

    private fun getWeekRange(dateStr: String): String {
        return try {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            val sdfOut = SimpleDateFormat("dd-MM-yyyy", Locale.US)
            val date = sdf.parse(dateStr) ?: return "-"

            val cal = Calendar.getInstance()
            cal.time = date

            // Logika Hari (1=Minggu, 2=Senin, ..., 7=Sabtu)
            val dayOfWeek = cal.get(Calendar.DAY_OF_WEEK)
            // Moves back to the Monday of the same week. Wednesday (4) gives 2 - 4 = -2, which is
            // Monday. Sunday (1) gives -6, so a Sunday counts as the end of the week that began
            // the previous Monday.
            val offsetToMonday = if (dayOfWeek == Calendar.SUNDAY) -6 else 2 - dayOfWeek

            cal.add(Calendar.DAY_OF_MONTH, offsetToMonday)
            val tglSenin = sdfOut.format(cal.time)

            // The range ends on Saturday, so Sunday is never shown even when the input date is a
            // Sunday.
            cal.add(Calendar.DAY_OF_MONTH, 5) // +5 hari dari Senin = Sabtu
            val tglSabtu = sdfOut.format(cal.time)

            "$tglSenin s/d $tglSabtu"
        } catch (e: Exception) { "-" }
    }

    private fun loadDetail(nip: String, tanggal: String) {
        // URL endpoint API untuk laporan jurnal kepala sekolah
        val url = "https://school.example/api/kepsek/api_laporan_jurnal.php"
        // Any status other than "success" leaves the screen unchanged. An empty array only makes
        // tvEmpty visible and keeps any earlier adapter. A parse failure changes only tvEmpty's
        // text, not its visibility.
        val req = object : StringRequest(Method.POST, url, { res ->
            try {
                val json = JSONObject(res)
                if (json.getString("status") == "success") {
                    val arr = json.getJSONArray("data")
                    if (arr.length() > 0) {
                        rvDetail.adapter = DetailAdapter(arr)
                        tvEmpty.visibility = View.GONE
                    } else {
                        tvEmpty.visibility = View.VISIBLE
                    }
                }
            } catch (e: Exception) { tvEmpty.text = "Error Data" }
        }, { tvEmpty.text = "Gagal Koneksi" }) {
            // These values are sent as POST form fields, with the date passed in the same
            // yyyy-MM-dd text the activity received.
            override fun getParams(): MutableMap<String, String> = mutableMapOf(
                "mode" to "detail_mingguan_guru",
                "nip" to nip,
                "tanggal" to tanggal
            )
        }
        // The screen's one request queue is stopped when the screen is destroyed.
        requestQueue.add(req)
    }

    override fun onDestroy() {
        requestQueue.stop()
        super.onDestroy()
    }

    /**
     * Reads rows straight from the JSONArray by index, so the item count always equals the array
     * length at construction.
     */
    inner class DetailAdapter(val data: JSONArray) : RecyclerView.Adapter<DetailAdapter.VH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_detail_jurnal_guru, parent, false))

        override fun getItemCount(): Int = data.length()

        override fun onBindViewHolder(h: VH, i: Int) {
            val item = data.getJSONObject(i)

            // Mengambil tanggal spesifik dari server
            val tglRaw = item.getString("tanggal_konkret")

            // Formatting tanggal ke bentuk "dd MMM"
            var tglFmt = tglRaw
            try {
                val inFmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                val outFmt = SimpleDateFormat("dd MMM", Locale.US)
                // Locale.US gives English month abbreviations, for example "2024-03-05" becomes
                // "05 Mar". If parsing fails, the raw server text is shown unchanged.
                tglFmt = outFmt.format(inFmt.parse(tglRaw)!!)
            } catch (e: Exception) {}

            // Isi data ke TextView
            h.tvHariTanggal.text = item.getString("hari") + ", " + tglFmt
            h.tvJamKelas.text = item.getString("jam_pelajaran") + " \u2022 " + item.getString("nama_kelas")
            h.tvMapel.text = item.getString("nama_mapel")

            val status = item.getString("status_final")
            h.tvStatus.text = status

            // Memberi warna pada Badge Status
            val bg = h.tvStatus.background.mutate()
            // Matching is case-insensitive, so "Hadir" and "HADIR" both turn green. Unrecognised
            // statuses get gray. Every branch sets a tint, so a recycled row never keeps an old
            // colour.
            when (status.lowercase()) {
                "hadir" -> bg.setTint(Color.parseColor("#388E3C")) // Hijau
                "sakit", "izin" -> bg.setTint(Color.parseColor("#FBC02D")) // Kuning
                "alfa", "jadwal belum tiba" -> bg.setTint(Color.parseColor("#D32F2F")) // Merah
                else -> bg.setTint(Color.GRAY)
            }

            // Logika Jam Input: tampilkan jam input jika nilainya bukan "-"
            val jamInput = item.getString("jam_input")
            // Both branches set visibility because view holders are reused; otherwise a hidden
            // label could stay hidden, or a stale time could stay shown, on another row.
            if (jamInput != "-") {
                h.tvJamInput.text = "Diinput pukul: $jamInput WITA"
                h.tvJamInput.visibility = View.VISIBLE
            } else {
                h.tvJamInput.visibility = View.GONE
            }
        }

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tvHariTanggal: TextView = v.findViewById(R.id.tvHariTanggal)
            val tvJamKelas: TextView = v.findViewById(R.id.tvJamKelas)
            val tvMapel: TextView = v.findViewById(R.id.tvMapel)
            val tvStatus: TextView = v.findViewById(R.id.tvStatus)
            val tvJamInput: TextView = v.findViewById(R.id.tvJamInput)
        }
    }
}
