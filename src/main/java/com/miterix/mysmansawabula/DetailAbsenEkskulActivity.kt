/*
 * Loads and shows one student's attendance history for one extracurricular as a vertical list.
 * onCreate reads the ID and NAMA extras, puts the name in the header and calls loadHistory.
 * loadHistory posts the session number and that ID. On a success reply it refills listData and
 * attaches an adapter that reads from that list. The request queue is created on first use and
 * stopped in onDestroy.
 */
package com.miterix.mysmansawabula

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import org.json.JSONObject

class DetailAbsenEkskulActivity : AppCompatActivity() {

    private lateinit var rvTimeline: RecyclerView
    private lateinit var tvHeader: TextView
    /**
     * Filled only by the response handler and read by the adapter on each bind, so rows show
     * whatever the list holds when the RecyclerView asks for them.
     */
    val listData = ArrayList<RiwayatAbsenEkskul>()
    private val URL_API = "https://school.example/api/siswa/api_ekskul_siswa.php"
    private val requestQueue by lazy { Volley.newRequestQueue(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_detail_absen_ekskul)

        window.apply {
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = Color.parseColor("#0D47A1")
        }

        // Pads only the bottom by the system bar inset, so the last rows are not drawn under the
        // navigation bar; the other sides stay at zero.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainRoot)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(0, 0, 0, systemBars.bottom)
            insets
        }

        tvHeader = findViewById(R.id.tvHeaderNamaEkskul)
        rvTimeline = findViewById(R.id.rvTimeline)
        rvTimeline.layoutManager = LinearLayoutManager(this)

        // A missing ID becomes an empty string and is still sent as ekskul_id, while the header
        // falls back to a fixed title.
        val idEkskul = intent.getStringExtra("ID") ?: ""
        val namaEkskul = intent.getStringExtra("NAMA") ?: "Detail Ekskul"

        tvHeader.text = namaEkskul
        loadHistory(idEkskul)
    }

    private fun loadHistory(idEkskul: String) {
        val pref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        // With no saved session the number is an empty string, and it is still sent with the
        // request.
        val nisn = pref.getString("NIP_USERNAME", "") ?: ""

        val req = object : StringRequest(Method.POST, URL_API,
            { response ->
                try {
                    val json = JSONObject(response)
                    // Any status other than success only shows a toast; the list and any adapter
                    // already set are left as they were.
                    if (json.getString("status") == "success") {
                        val arr = json.getJSONArray("data")
                        // Clearing first stops rows from an earlier response from being kept
                        // beside the new ones.
                        listData.clear()
                        for (i in 0 until arr.length()) {
                            // A missing key throws and skips the adapter assignment; the catch
                            // logs it and shows a toast.
                            val obj = arr.getJSONObject(i)
                            // The time column joins start and end with a dash, so 07:00 and 08:30
                            // become 07:00 - 08:30.
                            listData.add(RiwayatAbsenEkskul(
                                obj.getString("tanggal_format"),
                                obj.getString("materi"),
                                obj.getString("jam_mulai")+" - "+obj.getString("jam_selesai"),
                                obj.getString("status_kehadiran")
                            ))
                        }
                        // A new adapter is attached on each successful reply, so the list redraws
                        // without a separate change notification.
                        rvTimeline.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                            override fun onCreateViewHolder(p: ViewGroup, v: Int): RecyclerView.ViewHolder {
                                return object : RecyclerView.ViewHolder(LayoutInflater.from(p.context).inflate(R.layout.item_timeline_absen, p, false)) {}
                            }
                            override fun onBindViewHolder(h: RecyclerView.ViewHolder, p: Int) {
                                val item = listData[p]
                                // Each space in the date becomes a line break, so a date made of
                                // three words fills three lines.
                                h.itemView.findViewById<TextView>(R.id.tvTanggalItem).text = item.tanggal.replace(" ", "\n")
                                h.itemView.findViewById<TextView>(R.id.tvMateriItem).text = item.materi
                                h.itemView.findViewById<TextView>(R.id.tvJamItem).text = item.jam

                                val tv = h.itemView.findViewById<TextView>(R.id.tvStatusAbsen)
                                tv.text = item.status.uppercase()
                                // Matching uses the status exactly as received, while the label
                                // shows it in capitals, so a lowercase hadir falls to the grey
                                // case. Every branch sets both colours, so a recycled row never
                                // keeps the previous row's colours.
                                when(item.status) {
                                    "Hadir" -> { tv.setTextColor(Color.parseColor("#2E7D32")); tv.setBackgroundColor(Color.parseColor("#E8F5E9")) }
                                    "Alpa" -> { tv.setTextColor(Color.parseColor("#C62828")); tv.setBackgroundColor(Color.parseColor("#FFEBEE")) }
                                    "Izin", "Sakit" -> { tv.setTextColor(Color.parseColor("#F9A825")); tv.setBackgroundColor(Color.parseColor("#FFFDE7")) }
                                    else -> { tv.setTextColor(Color.GRAY); tv.setBackgroundColor(Color.parseColor("#EEEEEE")) }
                                }
                            }
                            override fun getItemCount() = listData.size
                        }
                    } else {
                        Toast.makeText(this, "Belum ada riwayat.", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(this, "Gagal memuat riwayat.", Toast.LENGTH_SHORT).show()
                }
            },
            { Toast.makeText(this, "Gagal memuat riwayat. Periksa koneksi dan coba lagi.", Toast.LENGTH_SHORT).show() }
        ) {
            // Sent as POST form fields; mode is fixed, and nisn comes from the session read above.
            override fun getParams() = mapOf("mode" to "get_riwayat_absen", "nisn" to nisn, "ekskul_id" to idEkskul)
        }
        requestQueue.add(req)
    }

    override fun onDestroy() {
        // Stopping the queue halts its dispatchers, so requests still waiting are not processed
        // after the activity is destroyed.
        requestQueue.stop()
        super.onDestroy()
    }
}
