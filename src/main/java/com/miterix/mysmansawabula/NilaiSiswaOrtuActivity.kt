/*
 * Shows a parent one student's subject grades. The student's name, class, NISN and photo URL
 * arrive as Intent extras, and the NISN drives a single GET request whose JSON answer fills a
 * RecyclerView. onCreate binds the views first, then setupDataSiswa sets nisnSiswa, then
 * setupRecyclerView wires NilaiAdapter to listMapel, and loadNilaiSiswa runs only when nisnSiswa
 * is not empty. The response handler appends to listMapel and the adapter reads that same list, so
 * a notifyDataSetChanged call makes new rows appear. One Volley queue is created on first use and
 * stopped in onDestroy.
 */
package com.miterix.mysmansawabula

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.bumptech.glide.Glide

import de.hdodenhof.circleimageview.CircleImageView

import org.json.JSONObject

class NilaiSiswaOrtuActivity : AppCompatActivity() {

    private lateinit var rvNilaiSiswa: RecyclerView
    private lateinit var imgProfilSiswa: CircleImageView
    private lateinit var tvNamaSiswa: TextView
    private lateinit var tvKelasSiswa: TextView
    private lateinit var tvSemesterInfo: TextView
    private lateinit var tvEmptyState: TextView
    private lateinit var progressBar: ProgressBar

    /**
     * Backing list handed to NilaiAdapter by reference, since the adapter keeps no copy of its
     * own; rows added here show only after a notify call.
     */
    private val listMapel = ArrayList<MapelNilai>()
    private lateinit var nilaiAdapter: NilaiAdapter
    /**
     * Stays empty when the NISN_SISWA extra is missing, which makes onCreate skip the grade
     * request.
     */
    private var nisnSiswa: String = ""

    /**
     * Null until the first load creates it, and set back to null in onDestroy after being stopped.
     */
    private var requestQueue: RequestQueue? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // ==========================================
        // 1. STATUS BAR TERANG DENGAN IKON GELAP
        // ==========================================
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        window.statusBarColor = Color.parseColor("#F8F9FA")

        // Sembunyikan Action Bar bawaan HP
        supportActionBar?.hide()
        // ==========================================

        setContentView(R.layout.activity_nilai_siswa_ortu)

        // Views must be bound before setupDataSiswa and setupRecyclerView run, because both write
        // to them.
        rvNilaiSiswa = findViewById(R.id.rvNilaiSiswa)
        imgProfilSiswa = findViewById(R.id.imgProfilSiswa)
        tvNamaSiswa = findViewById(R.id.tvNamaSiswa)
        tvKelasSiswa = findViewById(R.id.tvKelasSiswa)
        tvSemesterInfo = findViewById(R.id.tvSemesterInfo)
        tvEmptyState = findViewById(R.id.tvEmptyState)
        progressBar = findViewById(R.id.progressBar)

        // Ambil Data dari Intent
        setupDataSiswa()

        // Setup RecyclerView
        setupRecyclerView()

        // Panggil Data Nilai
        if (nisnSiswa.isNotEmpty()) {
            loadNilaiSiswa(nisnSiswa)
        }
    }

    private fun setupDataSiswa() {
        // Ambil data yang dikirim lewat Intent
        val nama = intent.getStringExtra("NAMA_SISWA") ?: "Siswa"
        val kelas = intent.getStringExtra("KELAS_SISWA") ?: "-"
        // A missing extra becomes an empty string rather than null, so the isNotEmpty check in
        // onCreate covers both cases.
        val nisn = intent.getStringExtra("NISN_SISWA") ?: ""
        val urlFoto = intent.getStringExtra("FOTO_SISWA") ?: ""

        nisnSiswa = nisn
        tvNamaSiswa.text = nama
       tvKelasSiswa.text = kelas

        // Muat Foto Profil
        if (urlFoto.isNotEmpty()) {
            // Without a URL no Glide load starts, so the image keeps whatever the layout assigns
            // it.
            Glide.with(this)
                .load(urlFoto)
                .placeholder(R.mipmap.ic_launcher_round)
                .into(imgProfilSiswa)
        }
    }

    private fun setupRecyclerView() {
        nilaiAdapter = NilaiAdapter(listMapel)
        rvNilaiSiswa.layoutManager = LinearLayoutManager(this)
        rvNilaiSiswa.adapter = nilaiAdapter
        rvNilaiSiswa.setHasFixedSize(true)
    }

    private fun loadNilaiSiswa(nisn: String) {
        // Shows the spinner and hides any earlier message before the request starts; both
        // callbacks hide the spinner again.
        progressBar.visibility = View.VISIBLE
        tvEmptyState.visibility = View.GONE
        listMapel.clear()

        // SESUAIKAN URL DOMAIN HOSTING KAMU!
        val url = "https://sekolah.example/api/ortu/api_nilai_siswa.php?nisn=${Uri.encode(nisn)}"

        // Volley delivers both callbacks on the main thread, so they can update views directly.
        val stringRequest = StringRequest(
            Request.Method.GET, url,
            { response ->
                progressBar.visibility = View.GONE
                try {
                    val jsonObject = JSONObject(response)

                    // Any status other than "success" shows the server's message field; a missing
                    // status or message key throws and ends in the catch below.
                    if (jsonObject.getString("status") == "success") {
                        // Ambil Info Semester (Dikirim dari API)
                        val semesterInfo = jsonObject.optString("semester_info", "Semester Aktif")
                        tvSemesterInfo.text = semesterInfo

                        val jsonData = jsonObject.getJSONArray("data")

                        // Each element of data becomes one MapelNilai; a missing nama_mapel, kkm
                        // or detail_nilai key throws and stops the loop in the catch.
                        for (i in 0 until jsonData.length()) {
                            val obj = jsonData.getJSONObject(i)

                            val namaMapel = obj.getString("nama_mapel")
                            val kkm = obj.getString("kkm")

                            // Gabungkan semua nilai (Misal: "UH: 90,  UTS: 85")
                            val detailArray = obj.getJSONArray("detail_nilai")
                            val builder = StringBuilder()
                            for (j in 0 until detailArray.length()) {
                                val detailObj = detailArray.getJSONObject(j)
                                val jenis = detailObj.getString("jenis")
                                // Removes every ".00" occurrence so whole scores print without
                                // decimals, e.g. "85.00" becomes "85" while "85.50" stays as it
                                // is.
                                val nilai = detailObj.getString("nilai").replace(".00", "")

                                // The separator goes before every entry except the first, so there
                                // is no trailing comma; an empty detail_nilai array gives an empty
                                // string.
                                if (j > 0) builder.append(",  ")
                                builder.append("$jenis: $nilai")
                            }

                            listMapel.add(MapelNilai(namaMapel, kkm, builder.toString()))
                        }

                        // An empty data array counts as having no grades yet, not as an error.
                        if (listMapel.isEmpty()) {
                            tvEmptyState.visibility = View.VISIBLE
                            tvEmptyState.text = "Belum ada data nilai semester ini."
                        } else {
                            nilaiAdapter.notifyDataSetChanged()
                        }
                    } else {
                        tvEmptyState.visibility = View.VISIBLE
                        tvEmptyState.text = jsonObject.getString("message")
                    }
                } catch (e: Exception) {
                    // Any malformed JSON, wrong value type or missing key ends here.
                    e.printStackTrace()
                    tvEmptyState.visibility = View.VISIBLE
                    tvEmptyState.text = "Format Data Salah"
                }
            },
            {
                // Volley calls this on network failures and on HTTP error codes; the error object
                // itself is not inspected.
                progressBar.visibility = View.GONE
                tvEmptyState.visibility = View.VISIBLE
                tvEmptyState.text = "Gagal terhubung ke server"
            }
        )
        // One Volley queue is shared by this Activity and stopped in onDestroy.
        val queue = requestQueue ?: Volley.newRequestQueue(applicationContext).also { requestQueue = it }
        queue.add(stringRequest)
    }

    override fun onDestroy() {
        // The queue is stopped before super.onDestroy, and the field is cleared so a later load
        // would build a new queue.
        requestQueue?.stop()
        requestQueue = null
        super.onDestroy()
    }

    // --- ADAPTER INTERNAL ---
    class NilaiAdapter(private val listData: List<MapelNilai>) : RecyclerView.Adapter<NilaiAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_nilai_siswa, parent, false)
            return ViewHolder(view)
        }

        /**
         * Reads listData by position on every bind, so each row shows what the shared list held at
         * the last notify.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = listData[position]
            holder.tvMapel.text = item.namaMapel
            holder.tvNilai.text = item.listNilai
            // KKM is shown as the raw string from the API, with a label in front.
            holder.tvKkm.text = "KKM: ${item.kkm}"
        }

        override fun getItemCount() = listData.size

        /**
         * Looks up the three TextViews once per inflated row, so binding does not search the view
         * tree again.
         */
        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvMapel: TextView = view.findViewById(R.id.tvMapel)
            val tvNilai: TextView = view.findViewById(R.id.tvNilaiAngka)
            val tvKkm: TextView = view.findViewById(R.id.tvKkm)
        }
    }
}
