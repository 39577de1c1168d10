/*
 * Shows a student's extracurricular attendance history. onCreate reads a NISN from the intent and
 * sets up the list, and only if the NISN is non-empty does it fetch JSON over HTTP with Volley.
 * The response callback fills listEkskul in place. That is the same list object the adapter reads,
 * so the callback then either notifies the adapter or shows a message in tvEmptyState. Tapping a
 * row flips that model's expanded flag and rebinds just that row. The request queue is created on
 * the first load and stopped in onDestroy.
 */
package com.miterix.mysmansawabula

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.android.volley.RequestQueue
import org.json.JSONObject

class RiwayatEkskulSiswaActivity : AppCompatActivity() {

    private lateinit var rvEkskul: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvEmptyState: TextView

    /**
     * Passed by reference to the adapter, so it must be changed in place and followed by a notify
     * call; assigning a new list here would leave the adapter reading the old one.
     */
    private val listEkskul = ArrayList<EkskulModel>()
    private lateinit var adapterEkskul: EkskulAdapter

    /**
     * Stays empty when the intent has no NISN; then no request is made and the screen shows
     * neither a spinner nor empty-state text.
     */
    private var nisnSiswa: String = ""

    /**
     * Null until the first load creates it; later loads reuse it, and onDestroy stops it and
     * clears the reference.
     */
    private var requestQueue: RequestQueue? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        window.statusBarColor = Color.parseColor("#F4F7FB")
        supportActionBar?.hide()

        setContentView(R.layout.activity_riwayat_ekskul_siswa)

        rvEkskul = findViewById(R.id.rvEkskul)
        progressBar = findViewById(R.id.progressBar)
        tvEmptyState = findViewById(R.id.tvEmptyState)
        
        // 🔥 INISIALISASI TOMBOL KEMBALI
        findViewById<View>(R.id.btnBack)?.setOnClickListener { finish() }

        // 🔥 AMBIL NISN YANG DIKIRIM LEWAT INTENT
        nisnSiswa = intent.getStringExtra("NISN_SISWA") ?: ""

        setupRecyclerView()

        if (nisnSiswa.isNotEmpty()) {
            loadDataEkskul(nisnSiswa)
        }
    }

    override fun onDestroy() {
        requestQueue?.stop()
        requestQueue = null
        super.onDestroy()
    }

    private fun setupRecyclerView() {
        adapterEkskul = EkskulAdapter(listEkskul)
        rvEkskul.layoutManager = LinearLayoutManager(this)
        rvEkskul.adapter = adapterEkskul
    }

    private fun loadDataEkskul(nisn: String) {
        progressBar.visibility = View.VISIBLE
        tvEmptyState.visibility = View.GONE
        // Cleared before each fetch so a repeated load starts fresh instead of appending a second
        // copy of the rows.
        listEkskul.clear()

        // Menembak API riwayat ekskul siswa
        val url = "https://school-portal.example/api/guru/api_riwayat_ekskul_siswa.php?nisn=$nisn"

        val stringRequest = StringRequest(Request.Method.GET, url,
            { response ->
                progressBar.visibility = View.GONE
                try {
                    val jsonObject = JSONObject(response)
                    // Any status other than "success" shows the server's "message" field; if that
                    // key is absent, getString throws and the catch shows the format error
                    // instead.
                    if (jsonObject.getString("status") == "success") {
                        val dataArray = jsonObject.getJSONArray("data")
                        // Every element needs all seven keys as strings; a missing key throws,
                        // which aborts the loop and lands in the catch block below.
                        for (i in 0 until dataArray.length()) {
                            val obj = dataArray.getJSONObject(i)
                            listEkskul.add(EkskulModel(
                                obj.getString("ekskul_id"),
                                obj.getString("nama_ekskul"),
                                obj.getString("kelompok"),
                                obj.getString("hadir"),
                                obj.getString("sakit"),
                                obj.getString("izin"),
                                obj.getString("alpa")
                            ))
                        }

                        // A success with an empty data array is reported as "not registered"
                        // rather than as an error.
                        if (listEkskul.isEmpty()) {
                            tvEmptyState.visibility = View.VISIBLE
                            tvEmptyState.text = "Siswa ini belum terdaftar di Ekstrakurikuler manapun."
                        } else {
                            adapterEkskul.notifyDataSetChanged()
                        }
                    } else {
                        tvEmptyState.visibility = View.VISIBLE
                        tvEmptyState.text = jsonObject.getString("message")
                    }
                } catch (e: Exception) {
                    tvEmptyState.visibility = View.VISIBLE
                    tvEmptyState.text = "Format Data Error"
                }
            },
            {
                // Network and HTTP failures land here, so the spinner is hidden and a connection
                // message is shown without touching the list.
                progressBar.visibility = View.GONE
                tvEmptyState.visibility = View.VISIBLE
                tvEmptyState.text = "Gagal terhubung ke server"
            })

        // On the first call the queue is created and stored, and later calls reuse that stored
        // queue.
        val queue = requestQueue ?: Volley.newRequestQueue(this).also { requestQueue = it }
        queue.add(stringRequest)
    }

    /**
     * Holds the activity's list without copying it, so row count and contents follow whatever the
     * activity puts in that list.
     */
    class EkskulAdapter(private val listData: List<EkskulModel>) :
        RecyclerView.Adapter<EkskulAdapter.ViewHolder>() {

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvNamaEkskul: TextView = view.findViewById(R.id.tvNamaEkskul)
            val tvKelompok: TextView = view.findViewById(R.id.tvKelompok)
            val imgExpand: ImageView = view.findViewById(R.id.imgExpand)
            val layoutRekapEkskul: LinearLayout = view.findViewById(R.id.layoutRekapEkskul)
            val tvTotalHadir: TextView = view.findViewById(R.id.tvTotalHadir)
            val tvTotalSakit: TextView = view.findViewById(R.id.tvTotalSakit)
            val tvTotalIzin: TextView = view.findViewById(R.id.tvTotalIzin)
            val tvTotalAlpa: TextView = view.findViewById(R.id.tvTotalAlpa)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_ekskul_siswa, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = listData[position]

            holder.tvNamaEkskul.text = item.nama
            holder.tvKelompok.text = "Kelompok: ${item.kelompok}"
            holder.tvTotalHadir.text = item.hadir
            holder.tvTotalSakit.text = item.sakit
            holder.tvTotalIzin.text = item.izin
            holder.tvTotalAlpa.text = item.alpa

            // Tampilkan rekap dan animasi panah dropdown
            if (item.isExpanded) {
                holder.layoutRekapEkskul.visibility = View.VISIBLE
                holder.imgExpand.animate().rotation(270f).setDuration(200).start()
            } else {
                holder.layoutRekapEkskul.visibility = View.GONE
                holder.imgExpand.animate().rotation(90f).setDuration(200).start()
            }

            // Klik untuk expand
            holder.itemView.setOnClickListener {
                item.isExpanded = !item.isExpanded
                notifyItemChanged(position)
            }
        }

        override fun getItemCount() = listData.size
    }
}
