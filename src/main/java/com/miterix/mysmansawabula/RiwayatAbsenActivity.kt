/*
 * Shows the signed-in student's attendance history, fetched from a server, in a list with
 * pull-to-refresh. onCreate wires the views and binds an adapter to listData, then calls loadData;
 * a swipe calls loadData again. loadData POSTs the mode and the stored nisn through a Volley
 * queue. On success it refills the same listData object in place and notifies the adapter, because
 * the adapter keeps that reference. onDestroy stops the queue.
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
import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import org.json.JSONObject

class RiwayatAbsenActivity : AppCompatActivity() {

    private lateinit var rvAbsen: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var tvEmpty: TextView
    private lateinit var tvPeriode: TextView

    private lateinit var listData: ArrayList<RiwayatAbsenModel>
    private lateinit var adapter: RiwayatAbsenAdapter

    // Sesuaikan URL
    private val urlRiwayat = "https://school.example/api/siswa/api_riwayat_absen_siswa.php"

    /**
     * Created on first access, which is the loadData call at the end of onCreate, so onDestroy
     * always finds an existing queue.
     */
    private val requestQueue: RequestQueue by lazy { Volley.newRequestQueue(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_riwayat_absen)

        window.apply {
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = Color.parseColor("#0D47A1") // Warna Navy
        }

        // Only the bottom system-bar inset becomes padding, so the content clears the navigation
        // bar while the top stays at zero.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainRoot)) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(0, 0, 0, bars.bottom)
            insets
        }

        // Order matters: loadData uses swipeRefresh, listData and adapter, which are lateinit, so
        // calling it earlier would throw UninitializedPropertyAccessException.
        initViews()
        setupRecyclerView()
        loadData()
    }

    private fun initViews() {
        rvAbsen = findViewById(R.id.rvAbsen)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        progressBar = findViewById(R.id.progressBar)
        tvEmpty = findViewById(R.id.tvEmpty)
        tvPeriode = findViewById(R.id.tvPeriode)

        swipeRefresh.setOnRefreshListener { loadData() }
    }

    private fun setupRecyclerView() {
        // The adapter is given this exact ArrayList, so listData must be mutated in place and
        // never reassigned, or the list would stop updating.
        listData = ArrayList()
        adapter = RiwayatAbsenAdapter(listData)
        rvAbsen.layoutManager = LinearLayoutManager(this)
        rvAbsen.adapter = adapter
    }

    private fun loadData() {
        swipeRefresh.isRefreshing = true
        // The full-screen spinner appears only when nothing is shown yet; later refreshes rely on
        // the swipe indicator alone.
        if (listData.isEmpty()) progressBar.visibility = View.VISIBLE
        tvEmpty.visibility = View.GONE

        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        // Returns the empty string when the key is absent; a null result is turned into the empty
        // string again in getParams.
        val nisn = sharedPref.getString("NIP_USERNAME", "")

        val request = object : StringRequest(Method.POST, urlRiwayat, { response ->
            swipeRefresh.isRefreshing = false
            progressBar.visibility = View.GONE

            try {
                val json = JSONObject(response)
                // A missing status, periode or data key makes getString or getJSONArray throw,
                // which lands in the catch below with the old rows still in place.
                if (json.getString("status") == "success") {

                    // 1. Ambil String Periode dari respon API
                    val periodeStr = json.getString("periode")
                    tvPeriode.text = "Periode: $periodeStr"

                    val dataArray = json.getJSONArray("data")
                    // Clearing happens only after a success status and readable periode and data,
                    // so a failed or non-success reply leaves the previous rows visible.
                    listData.clear()

                    // An empty array still needs the notify below, because the clear may have
                    // removed rows that are on screen.
                    if (dataArray.length() > 0) {
                        for (i in 0 until dataArray.length()) {
                            val obj = dataArray.getJSONObject(i)
                            // tgl, tgl_display and tipe_absensi are required, and one missing key
                            // stops the parsing there; the catch shows the rows read so far. The
                            // other fields fall back to "", "-" or grey "#999999".
                            listData.add(
                                RiwayatAbsenModel(
                                    obj.getString("tgl"),
                                    obj.getString("tgl_display"),
                                    obj.getString("tipe_absensi"),
                                    obj.optString("status_manual", ""),
                                    obj.optString("ket_manual", ""),
                                    obj.optString("jam_masuk", "-"),
                                    obj.optString("status_masuk", "-"),
                                    obj.optString("color_masuk", "#999999"),
                                    obj.optString("jam_pulang", "-"),
                                    obj.optString("status_pulang", "-"),
                                    obj.optString("color_pulang", "#999999")
                                )
                            )
                        }
                        adapter.notifyDataSetChanged() // Refresh Adapter
                    } else {
                        adapter.notifyDataSetChanged()
                        tvEmpty.visibility = View.VISIBLE
                    }
                } else {
                    // If message is also absent, this getString throws and the catch shows the
                    // generic toast instead.
                    Toast.makeText(this, json.getString("message"), Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // The list may already be cleared or partly filled when parsing fails, so the
                // adapter is told to redraw whatever it now holds.
                adapter.notifyDataSetChanged()
                Toast.makeText(this, "Gagal memproses data", Toast.LENGTH_SHORT).show()
            }
        }, { error ->
            swipeRefresh.isRefreshing = false
            progressBar.visibility = View.GONE
            // A network failure leaves listData and the period label as they were.
            Toast.makeText(this, "Gagal terhubung ke server", Toast.LENGTH_SHORT).show()
        }) {
            // Volley sends these pairs as the form-encoded body of the POST.
            override fun getParams(): Map<String, String> {
                return mapOf(
                    "mode" to "get_absen",
                    "nisn" to (nisn ?: "")
                )
            }
        }

        requestQueue.add(request)
    }

    override fun onDestroy() {
        // Stopping the queue halts its dispatchers before the activity is torn down.
        requestQueue.stop()
        super.onDestroy()
    }
}
