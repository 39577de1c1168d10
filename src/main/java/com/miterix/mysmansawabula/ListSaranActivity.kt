/*
 * Shows a list of suggestion records that are fetched by POSTing form parameters to one endpoint.
 * loadData sends mode get_all with the viewer role, parses the JSON reply into listData and
 * attaches an adapter over that list. Each row's buttons post mark_read or delete to the same
 * endpoint, and on success call loadData again so the list redraws from the server. All three
 * requests share one Volley queue, which is created on first use and stopped in onDestroy.
 */
package com.miterix.mysmansawabula

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import org.json.JSONObject

class ListSaranActivity : AppCompatActivity() {

    private lateinit var rvSaran: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var tvEmpty: TextView
    private lateinit var progressBar: ProgressBar

    /**
     * One list instance lives for the whole activity: loadData clears and refills it in place, and
     * every adapter wraps this same reference.
     */
    private val listData = ArrayList<SaranModel>()
    private val URL_API = "https://sekolah.example/api/umum/api_saran_manager.php"
    /**
     * Created on first access, which is the loadData call from onCreate.
     */
    private val requestQueue by lazy { Volley.newRequestQueue(this) }

    // Model Data
    data class SaranModel(
        val id: String, val nama: String, val info: String,
        val kategori: String, val isi: String, val tanggal: String, val status: String
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_list_saran)

        initViews()
        loadData()
    }

    override fun onDestroy() {
        // Stopping the queue halts its dispatchers, so no further queued requests are processed
        // after the screen is gone.
        requestQueue.stop()
        super.onDestroy()
    }

    private fun initViews() {
        rvSaran = findViewById(R.id.rvSaran)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        tvEmpty = findViewById(R.id.tvEmpty)
        progressBar = findViewById(R.id.progressBar)
        rvSaran.layoutManager = LinearLayoutManager(this)

        // Pull-to-refresh reuses loadData, and both of its listeners reset isRefreshing, so the
        // spinner clears on success and on failure.
        swipeRefresh.setOnRefreshListener { loadData() }
    }

    // Membaca Role untuk digunakan di API
    internal fun getMyRole(): String {
        // A missing ROLE_ID reads as 0, so a session without a role is sent as kepsek. For
        // example, 4 gives "bk", while 0 or 2 gives "kepsek".
        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        val roleId = sharedPref.getInt("ROLE_ID", 0)
        // Role ID 4 = BK, selain itu dianggap Kepsek
        return if (roleId == 4) "bk" else "kepsek"
    }

    private fun loadData() {
        progressBar.visibility = View.VISIBLE
        tvEmpty.visibility = View.GONE

        val request = object : StringRequest(Request.Method.POST, URL_API, Response.Listener { response ->
            progressBar.visibility = View.GONE
            swipeRefresh.isRefreshing = false
            try {
                val json = JSONObject(response)
                // The list is cleared and the view notified before the status check, so an
                // unsuccessful reply still empties the screen.
                listData.clear()
                rvSaran.adapter?.notifyDataSetChanged()
                // getString and getJSONArray throw if a key is missing; the catch below handles
                // that.
                if (json.getString("status") == "success") {
                    val arr = json.getJSONArray("data")
                    for (i in 0 until arr.length()) {
                        val obj = arr.getJSONObject(i)
                        listData.add(SaranModel(
                            obj.getString("saran_id"),
                            obj.getString("nama_pengirim"),
                            obj.getString("info_tambahan"),
                            obj.getString("kategori"),
                            obj.getString("isi_saran"),
                            obj.getString("tanggal_formatted"),
                            obj.getString("status_baca")
                        ))
                    }
                    // A successful reply with an empty array shows tvEmpty without setting its
                    // text, unlike the non-success branch below.
                    if (listData.isEmpty()) {
                        tvEmpty.visibility = View.VISIBLE
                    } else {
                        // A new adapter is built on each non-empty load, wrapping the same
                        // listData.
                        rvSaran.adapter = SaranAdapter(listData)
                    }
                } else {
                    tvEmpty.visibility = View.VISIBLE
                    tvEmpty.text = "Data Kosong"
                }
            } catch (e: Exception) {
                // Progress and refresh indicators were already reset at the top of the listener,
                // so only the toast is needed here.
                e.printStackTrace()
                Toast.makeText(this, "Error parsing data", Toast.LENGTH_SHORT).show()
            }
        }, Response.ErrorListener {
            progressBar.visibility = View.GONE
            swipeRefresh.isRefreshing = false
            Toast.makeText(this, "Gagal koneksi", Toast.LENGTH_SHORT).show()
        }) {
            // Volley calls this when it builds the form-encoded POST body, so getMyRole is read at
            // send time rather than when the request is created.
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["mode"] = "get_all"
                params["viewer_role"] = getMyRole()
                return params
            }
        }
        requestQueue.add(request)
    }

    fun tandaiBaca(saranId: String) {
        // The response body is ignored; success reloads the whole list, so the row's unread label
        // and button disappear on the next bind.
        val request = object : StringRequest(Request.Method.POST, URL_API, { loadData() }, { Toast.makeText(this, "Gagal update status", Toast.LENGTH_SHORT).show() }) {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["mode"] = "mark_read"
                params["saran_id"] = saranId
                params["viewer_role"] = getMyRole()
                return params
            }
        }
        requestQueue.add(request)
    }

    fun hapusSaran(saranId: String) {
        // Unlike get_all and mark_read, this request sends no viewer_role.
        val request = object : StringRequest(Request.Method.POST, URL_API, { Toast.makeText(this, "Saran dihapus", Toast.LENGTH_SHORT).show(); loadData() }, { Toast.makeText(this, "Gagal menghapus", Toast.LENGTH_SHORT).show() }) {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["mode"] = "delete"
                params["saran_id"] = saranId
                return params
            }
        }
        requestQueue.add(request)
    }

    inner class SaranAdapter(private val list: ArrayList<SaranModel>) : RecyclerView.Adapter<SaranAdapter.Holder>() {
        inner class Holder(v: View) : RecyclerView.ViewHolder(v) {
            val tvNama: TextView = v.findViewById(R.id.tvPengirim)
            val tvInfo: TextView = v.findViewById(R.id.tvInfoPengirim)
            val tvKategori: TextView = v.findViewById(R.id.tvKategori)
            val tvIsi: TextView = v.findViewById(R.id.tvIsiSaran)
            val tvTanggal: TextView = v.findViewById(R.id.tvTanggal)
            val tvLabelBaru: TextView = v.findViewById(R.id.tvLabelBaru)
            val btnBaca: Button = v.findViewById(R.id.btnTandaiBaca)
            val btnHapus: ImageView = v.findViewById(R.id.btnHapus)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_saran, parent, false)
            return Holder(v)
        }

        override fun onBindViewHolder(h: Holder, position: Int) {
            val item = list[position]
            h.tvNama.text = item.nama
            h.tvInfo.text = item.info
            h.tvKategori.text = "Kategori: ${item.kategori}"
            h.tvIsi.text = item.isi
            h.tvTanggal.text = item.tanggal

            // Only the exact value "unread" shows the label and button. Both visibility branches
            // are set explicitly because recycled rows keep the previous item's state.
            if (item.status == "unread") {
                h.tvLabelBaru.visibility = View.VISIBLE
                h.btnBaca.visibility = View.VISIBLE
            } else {
                h.tvLabelBaru.visibility = View.GONE
                h.btnBaca.visibility = View.GONE
            }

            // Listeners are reassigned on every bind, so the captured id always matches the row's
            // current item.
            h.btnBaca.setOnClickListener { tandaiBaca(item.id) }

            // Deletion runs only after the dialog's positive button; "Batal" has no listener and
            // just closes the dialog.
            h.btnHapus.setOnClickListener {
                AlertDialog.Builder(this@ListSaranActivity)
                    .setTitle("Hapus Saran")
                    .setMessage("Yakin ingin menghapus saran ini?")
                    .setPositiveButton("Hapus") { _, _ -> hapusSaran(item.id) }
                    .setNegativeButton("Batal", null)
                    .show()
            }
        }
        /**
         * The count reflects the shared list, which loadData mutates in place before notifying.
         */
        override fun getItemCount() = list.size
    }
}
