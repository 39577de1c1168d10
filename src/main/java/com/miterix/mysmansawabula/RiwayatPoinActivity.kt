/*
 * Shows a student's point history pulled from a web service in a refreshable list. onCreate binds
 * the views, attaches the adapter to listData and then calls loadData, which runs again on each
 * swipe-to-refresh. loadData sends a form POST carrying the stored session ID and parses the JSON
 * reply. It then refills listData in place and notifies the adapter, because the adapter reads
 * that same list instance. Loading, empty-state and error feedback are set from the Volley
 * callbacks.
 */
package com.miterix.mysmansawabula

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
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

class RiwayatPoinActivity : AppCompatActivity() {

    private lateinit var rvRiwayat: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var tvEmpty: TextView
    private lateinit var tvPeriode: TextView
    
    /**
     * This instance is handed to the adapter, so it must only be cleared and refilled, never
     * reassigned, or the adapter would keep showing a stale list.
     */
    private lateinit var listData: ArrayList<RiwayatPoinModel>
    private lateinit var adapter: RiwayatPoinAdapter
    /**
     * Created on first use; onDestroy touches it too, so a queue exists by then even if no request
     * was ever sent.
     */
    private val requestQueue by lazy { Volley.newRequestQueue(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_riwayat_poin)

        val window = window; window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS); window.statusBarColor = Color.parseColor("#0D47A1")
        // Pads only the bottom by the system-bar inset and returns the insets unconsumed, so other
        // listeners still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainRoot)) { v, i -> v.setPadding(0, 0, 0, i.getInsets(WindowInsetsCompat.Type.systemBars()).bottom); i }

        // Order matters: setupRecyclerView needs rvRiwayat from initViews, and loadData reads
        // listData, which is lateinit until setupRecyclerView runs.
        initViews()
        setupRecyclerView()
        loadData()
    }

    private fun initViews() {
        rvRiwayat = findViewById(R.id.rvRiwayat)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        progressBar = findViewById(R.id.progressBar)
        tvEmpty = findViewById(R.id.tvEmpty)
        tvPeriode = findViewById(R.id.tvPeriode)

        swipeRefresh.setOnRefreshListener { loadData() }
    }

    private fun setupRecyclerView() {
        listData = ArrayList()
        adapter = RiwayatPoinAdapter(listData)
        rvRiwayat.layoutManager = LinearLayoutManager(this)
        rvRiwayat.adapter = adapter
        rvRiwayat.clipToPadding = false
        rvRiwayat.setPadding(0, 0, 0, 150)
    }

    private fun loadData() {
        swipeRefresh.isRefreshing = true
        // The full progress bar appears only when no rows are shown yet; on a refresh with
        // existing rows the swipe spinner alone signals loading.
        if (listData.isEmpty()) progressBar.visibility = View.VISIBLE
        tvEmpty.visibility = View.GONE

        val pref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        // A missing key yields an empty string, which is then sent as the nisn parameter.
        val nisn = pref.getString("NIP_USERNAME", "")

        val url = "https://school.example/api/siswa/api_riwayat_poin_siswa.php"

        val request = object : StringRequest(Method.POST, url,
            { response ->
                swipeRefresh.isRefreshing = false
                progressBar.visibility = View.GONE
                
                try {
                    val json = JSONObject(response)
                    // Any other status leaves the current rows untouched and toasts the server's
                    // message; if that key is absent, getString throws and the generic catch
                    // message shows instead.
                    if (json.getString("status") == "success") {
                        // Set Teks Periode
                        val periode = json.getString("periode")
                        tvPeriode.text = "Periode: $periode"

                        val arr = json.getJSONArray("data")
                        // Cleared before filling so a refresh replaces the rows instead of
                        // appending duplicates.
                        listData.clear()
                        
                        if (arr.length() > 0) {
                            for (i in 0 until arr.length()) {
                                val o = arr.getJSONObject(i)
                                
                                listData.add(RiwayatPoinModel(
                                    o.getString("tgl"),
                                    o.getString("tgl_display"),
                                    o.getString("waktu_input"),
                                    o.getString("desc"),
                                    o.getString("skor"),
                                    o.getString("kategori"),
                                    o.getString("tanda")
                                ))
                            }
                            adapter.notifyDataSetChanged()
                        } else {
                            // Notifying even when the array is empty removes rows left over from a
                            // previous load before the empty text appears.
                            adapter.notifyDataSetChanged()
                            tvEmpty.visibility = View.VISIBLE
                            tvEmpty.text = "Belum ada catatan poin."
                        }
                    } else {
                        Toast.makeText(this, json.getString("message"), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    // Catches non-JSON replies and missing keys, since every getString or
                    // getJSONArray here throws on an absent field.
                    e.printStackTrace()
                    Toast.makeText(this, "Gagal memproses data", Toast.LENGTH_SHORT).show()
                }
            },
            {
                // Network or HTTP failures land here, so both loading indicators must be reset
                // just as in the success path.
                swipeRefresh.isRefreshing = false
                progressBar.visibility = View.GONE
                Toast.makeText(this, "Gagal terhubung ke server", Toast.LENGTH_SHORT).show()
            }) {
            // Volley encodes these pairs as the form body of the POST request.
            override fun getParams(): Map<String, String> = mapOf("mode" to "get_riwayat", "nisn" to (nisn ?: ""))
        }
        // Every load shares one request queue, which is stopped when the screen is destroyed.
        requestQueue.add(request)
    }

    override fun onDestroy() {
        // Stopping the queue prevents queued requests from being dispatched once the activity is
        // being destroyed.
        requestQueue.stop()
        super.onDestroy()
    }
}
