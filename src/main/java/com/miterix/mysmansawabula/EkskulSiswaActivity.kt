/*
 * Shows the logged-in student's extracurricular list and refreshes it on swipe. onCreate binds the
 * views and starts the first loadData, which POSTs the session's stored user id in form mode
 * get_my_ekskul through one lazily built Volley queue. The success callback refills listData and
 * attaches an adapter that reads that same list when rows bind. Tapping a row opens
 * DetailAbsenEkskulActivity with the item's id and name. Each request is tagged with the activity,
 * so onDestroy can cancel any pending load before it stops the queue.
 */
package com.miterix.mysmansawabula

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import org.json.JSONObject

class EkskulSiswaActivity : AppCompatActivity() {

    private lateinit var rvEkskul: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var tvEmpty: TextView

    /**
     * Endpoint that every load posts to.
     */
    private val URL_API = "https://school.example/api/siswa/api_ekskul_siswa.php"
    /**
     * Filled only by the success callback in loadData and read by the adapter at bind time, so the
     * rows always show its current contents.
     */
    internal val listData = ArrayList<MyEkskul>()
    /**
     * Built on the first loadData call from the application context, then reused for every later
     * load.
     */
    private val requestQueue by lazy { Volley.newRequestQueue(applicationContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 1. Sembunyikan ActionBar Bawaan
        supportActionBar?.hide()
        setContentView(R.layout.activity_ekskul_siswa)

        // 2. Atur Warna Status Bar (Biru Gelap)
        val window = window
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#0D47A1")

        // 3. Atur Navigation Bar (Agar list tidak tertutup grip HP di bawah)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainRoot)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Only the bottom inset is applied, so the last rows stay above the navigation bar
            // while the top and sides keep no padding.
            v.setPadding(0, 0, 0, systemBars.bottom)
            insets
        }

        // 4. Inisialisasi View
        initViews()

        // 5. Setup List & Load Data
        rvEkskul.layoutManager = LinearLayoutManager(this)
        // initViews must run before this, because loadData touches swipeRefresh, progressBar and
        // tvEmpty straight away.
        loadData()

        swipeRefresh.setOnRefreshListener { loadData() }
    }

    private fun initViews() {
        rvEkskul = findViewById(R.id.rvMyEkskul)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        progressBar = findViewById(R.id.progressBar)
        tvEmpty = findViewById(R.id.tvEmpty)
    }

    private fun loadData() {
        swipeRefresh.isRefreshing = true
        // The full-screen progress bar appears only when nothing has been loaded yet; later
        // refreshes show just the swipe spinner over the old rows.
        if(listData.isEmpty()) progressBar.visibility = View.VISIBLE
        tvEmpty.visibility = View.GONE

        val session = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        // The stored NIP_USERNAME value is sent as "nisn"; if it is missing, an empty string is
        // sent.
        val nisn = session.getString("NIP_USERNAME", "") ?: ""

        val request = object : StringRequest(Method.POST, URL_API,
            { response ->
                swipeRefresh.isRefreshing = false
                progressBar.visibility = View.GONE
                try {
                    val json = JSONObject(response)
                    // Any status other than "success" shows the empty label and leaves the
                    // previous rows as they were.
                    if (json.getString("status") == "success") {
                        val arr = json.getJSONArray("data")
                        // Cleared before the loop so repeated refreshes replace the rows rather
                        // than append duplicates.
                        listData.clear()
                        for (i in 0 until arr.length()) {
                            val obj = arr.getJSONObject(i)
                            listData.add(MyEkskul(
                                obj.getString("ekskul_id"),
                                obj.getString("nama_ekskul"),
                                obj.optString("nama_kelompok", "-"),
                                obj.getString("nama_pembina"),
                                obj.getString("jumlah_hadir")
                            ))
                        }
                        // A new adapter is attached on each successful load, so the list redraws
                        // from the refilled listData.
                        rvEkskul.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                                val v = LayoutInflater.from(parent.context).inflate(R.layout.item_my_ekskul, parent, false)
                                return object : RecyclerView.ViewHolder(v){}
                            }
                            override fun getItemCount() = listData.size
                            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                                val item = listData[position]
                                holder.itemView.findViewById<TextView>(R.id.tvNamaEkskul).apply {
                                    text = item.nama
                                    // For nama "X" and kelompok "Y", the title reads "X (Y)". The
                                    // suffix is dropped for the "-" fallback and for the text
                                    // "null".
                                    if (item.kelompok != "-" && item.kelompok != "null") {
                                        append(" (${item.kelompok})")
                                    }
                                }

                                holder.itemView.findViewById<TextView>(R.id.tvPembina).text = item.pembina
                                holder.itemView.findViewById<TextView>(R.id.tvCountHadir).text = item.totalHadir

                                holder.itemView.setOnClickListener {
                                    // Masukkan ID dan Nama Ekskul ke dalam Intent
                                    val intent = Intent(this@EkskulSiswaActivity, DetailAbsenEkskulActivity::class.java)
                                    // The detail screen receives the extracurricular's id under
                                    // "ID" and its name under "NAMA".
                                    intent.putExtra("ID", item.id)
                                    intent.putExtra("NAMA", item.nama)
                                    startActivity(intent)
                                }
                            }
                        }
                    } else {
                        tvEmpty.visibility = View.VISIBLE
                    }
                } catch (e: Exception) {
                    // A malformed response or a missing required field lands here and only shows a
                    // toast.
                    e.printStackTrace()
                    Toast.makeText(this, "Error memuat data", Toast.LENGTH_SHORT).show()
                }
            },
            {
                // On a network or server failure, both loading indicators are cleared so the
                // screen does not stay in a loading state.
                swipeRefresh.isRefreshing = false
                progressBar.visibility = View.GONE
                Toast.makeText(this, "Gagal koneksi", Toast.LENGTH_SHORT).show()
            }) {
            // The values are sent as form fields in the POST body.
            override fun getParams(): Map<String, String> {
                // Mode get_my_ekskul
                return mapOf("mode" to "get_my_ekskul", "nisn" to nisn)
            }
        }
        // Every load goes through the one request queue of this screen.
        request.tag = this
        requestQueue.add(request)
    }

    override fun onDestroy() {
        // Cancelling by the activity tag means a response that arrives after destruction is not
        // delivered to callbacks that touch views.
        requestQueue.cancelAll(this)
        requestQueue.stop()
        super.onDestroy()
    }
}
