/*
 * Shows a parent the point history of one student. onCreate reads the student's name, NISN and
 * photo from the intent into the header, attaches the inner PoinAdapter to listPoin, and requests
 * the history only when a NISN is present. The POST response becomes PoinModel rows with a signed
 * score and an HH:mm time. A non-success status or an error puts a message into tvEmptyState
 * instead. The request queue is made on the first load and stopped and dropped in onDestroy.
 */
package com.miterix.mysmansawabula

import android.graphics.Color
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

/**
 * A parent's view of the child's point history. Started from DashboardOrtuActivity with the extras
 * NISN_SISWA, NAMA_SISWA and FOTO_SISWA; it reads the history RiwayatPoinActivity reads, for the
 * child's NISN.
 */
class RiwayatPoinOrtuActivity : AppCompatActivity() {

    private lateinit var rvRiwayatPoin: RecyclerView
    private lateinit var imgProfilSiswa: CircleImageView
    private lateinit var tvNamaSiswa: TextView
    private lateinit var tvNisnSiswa: TextView
    private lateinit var tvPeriode: TextView
    private lateinit var tvEmptyState: TextView
    private lateinit var progressBar: ProgressBar

    /**
     * Shared by reference with poinAdapter, which reads it on every bind.
     */
    private val listPoin = ArrayList<PoinModel>()
    private lateinit var poinAdapter: PoinAdapter

    /**
     * Set only by setupDataSiswa. It stays empty when the NISN_SISWA extra is missing.
     */
    private var nisnSiswa: String = ""

    /**
     * Null until the first loadRiwayatPoin call, and null again after onDestroy.
     */
    private var requestQueue: RequestQueue? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Status bar terang dengan ikon gelap, seperti layar orang tua lainnya
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        window.statusBarColor = Color.parseColor("#F4F7FB")

        supportActionBar?.hide()
        setContentView(R.layout.activity_riwayat_poin_ortu)

        rvRiwayatPoin = findViewById(R.id.rvRiwayatPoin)
        imgProfilSiswa = findViewById(R.id.imgProfilSiswa)
        tvNamaSiswa = findViewById(R.id.tvNamaSiswa)
        tvNisnSiswa = findViewById(R.id.tvNisnSiswa)
        tvPeriode = findViewById(R.id.tvPeriode)
        tvEmptyState = findViewById(R.id.tvEmptyState)
        progressBar = findViewById(R.id.progressBar)

        // Must run before the NISN check below, because it is what fills nisnSiswa.
        setupDataSiswa()

        poinAdapter = PoinAdapter(listPoin)
        rvRiwayatPoin.layoutManager = LinearLayoutManager(this)
        rvRiwayatPoin.adapter = poinAdapter

        // Without a NISN no request is sent and the list stays empty.
        if (nisnSiswa.isNotEmpty()) {
            loadRiwayatPoin(nisnSiswa)
        }

        findViewById<View>(R.id.btnBack)?.setOnClickListener { finish() }
    }

    private fun setupDataSiswa() {
        val nama = intent.getStringExtra("NAMA_SISWA") ?: "Siswa"
        val nisn = intent.getStringExtra("NISN_SISWA") ?: ""
        val fotoUrl = intent.getStringExtra("FOTO_SISWA") ?: ""

        nisnSiswa = nisn
        tvNamaSiswa.text = nama
        tvNisnSiswa.text = nisn

        // A missing or empty photo URL skips Glide, so the layout's own image stays.
        if (fotoUrl.isNotEmpty()) {
            Glide.with(this)
                .load(fotoUrl)
                .placeholder(R.mipmap.ic_launcher_round)
                .into(imgProfilSiswa)
        }
    }

    private fun loadRiwayatPoin(nisn: String) {
        progressBar.visibility = View.VISIBLE
        tvEmptyState.visibility = View.GONE
        // Cleared at the start of each load so the response refills the list from scratch.
        listPoin.clear()

        val url = "https://school.example/api/siswa/api_riwayat_poin_siswa.php"

        val request = object : StringRequest(Request.Method.POST, url,
            { response ->
                progressBar.visibility = View.GONE
                try {
                    val json = JSONObject(response)
                    if (json.getString("status") == "success") {
                        // A success response without "periode" throws here and ends in the
                        // format-error message, with no rows added.
                        tvPeriode.text = "Periode: ${json.getString("periode")}"

                        val arr = json.getJSONArray("data")
                        for (i in 0 until arr.length()) {
                            val o = arr.getJSONObject(i)
                            // Jam dari waktu_input "yyyy-MM-dd HH:mm:ss", seperti RiwayatPoinAdapter
                            val jam = try {
                                // The date and time are split on the space, and the first five
                                // characters of the time are kept: "… 07:45:12" gives "07:45". A
                                // value without a space, or one that is too short, throws and
                                // becomes "-".
                                o.getString("waktu_input").split(" ")[1].substring(0, 5)
                            } catch (e: Exception) {
                                "-"
                            }
                            // "+" menandai pelanggaran (poin bertambah), selain itu kebaikan
                            val tanda = if (o.getString("tanda") == "+") "+" else "-"
                            // The score is the sign plus skor. skor "10" with tanda "+" gives
                            // "+10", and any other tanda gives "-10".
                            listPoin.add(PoinModel(
                                o.getString("tgl_display"),
                                jam,
                                o.getString("desc"),
                                o.optString("catatan", ""),
                                o.optString("pencatat", "-"),
                                tanda + o.getString("skor"),
                                o.getString("kategori")
                            ))
                        }

                        // The empty view appears only when the server returns zero rows. Its text
                        // is whatever it already holds.
                        if (listPoin.isEmpty()) {
                            tvEmptyState.visibility = View.VISIBLE
                        }
                        poinAdapter.notifyDataSetChanged()
                    } else {
                        // A non-success response shows the server's message. If "message" is
                        // missing, getString throws and the format error is shown instead.
                        tvEmptyState.visibility = View.VISIBLE
                        tvEmptyState.text = json.getString("message")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    tvEmptyState.visibility = View.VISIBLE
                    tvEmptyState.text = "Gagal memuat data (Format Error)"
                }
            },
            {
                progressBar.visibility = View.GONE
                tvEmptyState.visibility = View.VISIBLE
                tvEmptyState.text = "Gagal terhubung ke server"
            }) {
            override fun getParams(): Map<String, String> = mapOf("mode" to "get_riwayat", "nisn" to nisn)
        }

        // The queue is reused across loads and created only when none exists yet.
        val queue = requestQueue ?: Volley.newRequestQueue(this).also { requestQueue = it }
        queue.add(request)
    }

    override fun onDestroy() {
        requestQueue?.stop()
        requestQueue = null
        super.onDestroy()
    }

    // --- ADAPTER INTERNAL ---
    class PoinAdapter(private val listData: List<PoinModel>) : RecyclerView.Adapter<PoinAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_riwayat_poin_ortu, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = listData[position]
            holder.tvTanggal.text = item.tanggal
            holder.tvJam.text = item.jam
            holder.tvDeskripsi.text = item.deskripsi
            holder.tvPoin.text = item.poinDisplay
            // Merah untuk pelanggaran, hijau untuk kebaikan
            holder.tvPoin.setTextColor(
                if (item.poinDisplay.startsWith("+") || item.jenis.contains("Pelanggaran", ignoreCase = true))
                    Color.parseColor("#C62828") else Color.parseColor("#2E7D32")
            )
            // Visibility is set in both branches because recycled holders keep the previous row's
            // state.
            if (item.catatan.isNotEmpty()) {
                holder.tvCatatan.visibility = View.VISIBLE
                holder.tvCatatan.text = item.catatan
            } else {
                holder.tvCatatan.visibility = View.GONE
            }
            holder.tvPencatat.text = "Dicatat oleh: ${item.pencatat}"
        }

        override fun getItemCount() = listData.size

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTanggal: TextView = view.findViewById(R.id.tvItemTanggal)
            val tvJam: TextView = view.findViewById(R.id.tvItemJam)
            val tvPoin: TextView = view.findViewById(R.id.tvItemPoin)
            val tvDeskripsi: TextView = view.findViewById(R.id.tvItemDeskripsi)
            val tvCatatan: TextView = view.findViewById(R.id.tvItemCatatan)
            val tvPencatat: TextView = view.findViewById(R.id.tvItemPencatat)
        }
    }
}
