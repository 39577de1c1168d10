/*
 * Fetches the extracurriculars for the NIP stored in the USER_SESSION preferences by POSTing it to
 * a server, turns the JSON reply into EkskulModel items and lists them in a RecyclerView. Tapping
 * an item opens DetailEkskulActivity with its id, name, role and group. onCreate sets up the
 * status bar and views and then calls getDataEkskul once. The Volley queue is created on the first
 * request and is cancelled, stopped and released in onDestroy. EkskulAdapter binds each item and
 * picks an icon from keywords in its name.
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
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import org.json.JSONObject
import java.util.ArrayList

class EkskulActivity : AppCompatActivity() {

    private lateinit var rvEkskul: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvEmpty: TextView

    private val URL_GET_EKSKUL = "https://school.example/api/guru/api_get_ekskul_guru.php"

    /**
     * Shared state: getDataEkskul clears and refills this list, and the adapter is handed this
     * same instance rather than a copy.
     */
    private val listEkskul = ArrayList<EkskulModel>()

    /**
     * Stays null until the first request. It is kept so that later loads reuse one queue, and it
     * is set back to null in onDestroy.
     */
    private var requestQueue: RequestQueue? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ekskul) // Pastikan layout namanya ini

        // --- Setting Status Bar Biru ---
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // statusBarColor only takes effect with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and the
        // translucent flag cleared. Setting systemUiVisibility to 0 drops the light-status-bar
        // flag, so the icons draw light on the dark blue.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.statusBarColor = Color.parseColor("#0D47A1")
        window.decorView.systemUiVisibility = 0

        rvEkskul = findViewById(R.id.rvEkskul)
        progressBar = findViewById(R.id.progressBar)
        tvEmpty = findViewById(R.id.tvEmpty)

        rvEkskul.layoutManager = LinearLayoutManager(this)

        // Panggil Data
        getDataEkskul()
    }

    override fun onDestroy() {
        // Cancels every queued request (the predicate always returns true) before stopping, so
        // that Volley delivers no response to the views of a destroyed activity.
        requestQueue?.cancelAll { true }
        requestQueue?.stop()
        requestQueue = null
        super.onDestroy()
    }

    private fun getDataEkskul() {
        progressBar.visibility = View.VISIBLE
        tvEmpty.visibility = View.GONE
        // Cleared before each request so that a reload does not duplicate items; items are added
        // only once a success response arrives.
        listEkskul.clear()

        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        // When no NIP is stored, an empty string is still sent as the "nip" parameter.
        val nip = sharedPref.getString("NIP_USERNAME", "") ?: ""

        // An anonymous subclass is used so that getParams can supply the form field; nip is
        // captured when the request is built.
        val stringRequest = object : StringRequest(Request.Method.POST, URL_GET_EKSKUL,
            Response.Listener { response ->
                progressBar.visibility = View.GONE
                try {
                    val json = JSONObject(response)
                    // A missing "status" key throws into the catch below, which prints the
                    // trace and shows an error message. Any status other than "success" shows the
                    // server's message or "Data kosong".
                    if (json.getString("status") == "success") {
                        val dataArray = json.getJSONArray("data")
                        for (i in 0 until dataArray.length()) {
                            // ekskul_id, nama_ekskul, peran and metode_absensi are required, and a
                            // missing one throws into the catch. nama_kelompok falls back to "".
                            // On Android, optString turns a JSON null into the text "null", which
                            // bind filters out.
                            val item = dataArray.getJSONObject(i)

                            // Ambil data: ekskul_id, nama_ekskul, peran, nama_kelompok, metode_absensi
                            val model = EkskulModel(
                                ekskulId = item.getString("ekskul_id"),
                                namaEkskul = item.getString("nama_ekskul"),
                                peran = item.getString("peran"),
                                namaKelompok = item.optString("nama_kelompok", ""),
                                metodeAbsensi = item.getString("metode_absensi")
                            )
                            listEkskul.add(model)
                        }

                        // A new adapter wrapping the same list is built on each successful load.
                        // Only four fields go into the Intent extras; metodeAbsensi stays in the
                        // model.
                        val adapter = EkskulAdapter(listEkskul) { item ->
                            val intent = Intent(this@EkskulActivity, DetailEkskulActivity::class.java)
                            intent.putExtra("EKSKUL_ID", item.ekskulId)
                            intent.putExtra("NAMA_EKSKUL", item.namaEkskul)
                            intent.putExtra("PERAN", item.peran)
                            intent.putExtra("KELOMPOK", item.namaKelompok)
                            startActivity(intent)
                        }
                        rvEkskul.adapter = adapter

                    } else {
                        tvEmpty.visibility = View.VISIBLE
                        tvEmpty.text = json.optString("message", "Data kosong")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    tvEmpty.visibility = View.VISIBLE
                    tvEmpty.text = "Gagal memuat data"
                }
            },
            Response.ErrorListener {
                progressBar.visibility = View.GONE
            }) {
            override fun getParams(): Map<String, String> {
                return mapOf("nip" to nip)
            }
        }
        // Reuses the stored queue, or creates one and stores it for later calls and for cleanup in
        // onDestroy.
        val queue = requestQueue ?: Volley.newRequestQueue(this).also { requestQueue = it }
        queue.add(stringRequest)
    }

    // --- ADAPTER EKSTRAKURIKULER ---
    class EkskulAdapter(
        private val list: List<EkskulModel>,
        private val onItemClick: (EkskulModel) -> Unit
    ) : RecyclerView.Adapter<EkskulAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_ekskul, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = list[position]
            holder.bind(item)
        }

        override fun getItemCount() = list.size

        /**
         * An inner class, so that bind can call the enclosing adapter's onItemClick.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvNama: TextView = itemView.findViewById(R.id.tvNamaEkskul)
            val tvPeran: TextView = itemView.findViewById(R.id.tvPeran)
            val tvKelompok: TextView = itemView.findViewById(R.id.tvKelompokBadge)
            val imgIcon: ImageView = itemView.findViewById(R.id.imgIconEkskul)

            fun bind(e: EkskulModel) {
                tvNama.text = e.namaEkskul
                tvPeran.text = e.peran

                // Logic Tampilkan Kelompok
                if (e.namaKelompok.isNotEmpty() && e.namaKelompok != "null") {
                    tvKelompok.visibility = View.VISIBLE
                    tvKelompok.text = "Kelompok: ${e.namaKelompok}"
                } else {
                    tvKelompok.visibility = View.GONE
                }

                // Logic Ikon Otomatis berdasarkan Nama Ekskul
                val namaLower = e.namaEkskul.lowercase()

                // Checks run top-down and the first match wins. For example, "Bola Voli"
                // lowercases to "bola voli", which hits "voli" before "bola", so it gets the
                // volleyball icon rather than the soccer one.
                val iconRes = when {
                    namaLower.contains("pramuka") -> R.drawable.ic_scout
                    namaLower.contains("basket") -> R.drawable.ic_basketball_ball
                    namaLower.contains("voli") || namaLower.contains("volley") -> R.drawable.ic_volleyball
                    namaLower.contains("futsal") || namaLower.contains("bola") || namaLower.contains("soccer") -> R.drawable.ic_soccer
                    namaLower.contains("tpq") || namaLower.contains("rohis") || namaLower.contains("baca tulis") || namaLower.contains("quran") -> R.drawable.ic_book_quran
                    else -> R.drawable.ic_star // Default icon
                }

                // If setting the chosen drawable throws, the row falls back to the star icon.
                try { imgIcon.setImageResource(iconRes) } catch (e: Exception) { imgIcon.setImageResource(R.drawable.ic_star) }

                itemView.setOnClickListener { onItemClick(e) }
            }
        }
    }

    /**
     * Every field is a String, including the id, which is kept exactly as the server sends it and
     * is passed on as text in the Intent.
     */
    data class EkskulModel(
        val ekskulId: String,
        val namaEkskul: String,
        val peran: String,
        val namaKelompok: String,
        val metodeAbsensi: String
    )
}
