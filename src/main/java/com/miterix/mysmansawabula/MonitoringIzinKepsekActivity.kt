/*
 * Shows the list of permission records for one day, starting with today. The date lives in
 * selectedDateAPI. The date picker updates it and then calls loadData. loadData posts that date to
 * the monitoring endpoint, refills dataList in place and notifies the adapter, which was built on
 * that same list object. Pull-to-refresh repeats the request for the date currently held. The
 * screen's own request queue is stopped when the activity is destroyed.
 */
package com.miterix.mysmansawabula

import android.app.DatePickerDialog
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class MonitoringIzinKepsekActivity : AppCompatActivity() {

    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: MonitoringIzinAdapter
    /**
     * Shared by reference with the adapter and never reassigned, so every change to it must be
     * followed by a notify call on the adapter.
     */
    private val dataList = ArrayList<JSONObject>()

    // Filter Tanggal
    private lateinit var btnFilter: CardView
    private lateinit var tvTanggal: TextView
    /**
     * Request date in server format, starting at the device's current date. Locale.US keeps the
     * digits ASCII whatever the device locale is.
     */
    private var selectedDateAPI = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    /**
     * Header format with Indonesian day and month names, used for both the initial date and any
     * picked date.
     */
    private val sdfDisplay = SimpleDateFormat("EEEE, dd MMMM yyyy", Locale("id", "ID"))

    private val URL_API_KEPSEK = "https://sekolah.example/api/kepsek/api_monitoring_izin.php"
    /**
     * Created on first use, which is the loadData call at the end of onCreate; it belongs to this
     * screen only.
     */
    private val requestQueue by lazy { Volley.newRequestQueue(applicationContext) }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_monitoring_izin_keluar)

        // 0. WARNA STATUS BAR
        try {
            val window = window

            // Set Warna Status Bar
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.parseColor("#00695C")

            // On API 30 and up, passing 0 under the light-status-bar mask clears that flag, so the
            // icons draw light over the dark teal bar. Any exception in this block is swallowed,
            // and the default bar stays.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val windowInsetsController = window.insetsController
                windowInsetsController?.setSystemBarsAppearance(
                    0,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                )
            }
        } catch (e: Exception) {
        }

        // Inisialisasi View
        swipeRefresh = findViewById(R.id.swipeRefresh)
        recyclerView = findViewById(R.id.rvMonitoring)
        btnFilter = findViewById(R.id.btnFilterTanggal)
        tvTanggal = findViewById(R.id.tvTanggalFilter)

        adapter = MonitoringIzinAdapter(dataList)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        // Set Tanggal Hari Ini di Header
        tvTanggal.text = sdfDisplay.format(Date())

        swipeRefresh.setOnRefreshListener { loadData() }
        btnFilter.setOnClickListener { showDatePicker() }

        loadData()
    }

    private fun showDatePicker() {
        val cal = Calendar.getInstance()
        // The dialog opens at the current date each time, not at the last picked one. Its month is
        // zero-based like Calendar.MONTH, so it is passed straight through: a dialog month of 2
        // formats as "03".
        val dpd = DatePickerDialog(this, { _, year, month, day ->
            cal.set(Calendar.YEAR, year)
            cal.set(Calendar.MONTH, month)
            cal.set(Calendar.DAY_OF_MONTH, day)

            // Update Variabel API (yyyy-MM-dd)
            val sdfAPI = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            selectedDateAPI = sdfAPI.format(cal.time)

            // Update Text Tanggal
            tvTanggal.text = sdfDisplay.format(cal.time)

            // Reload Data
            loadData()

        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
        dpd.show()
    }

    /**
     * Shows the spinner first, so the pull gesture and the filter button give the same feedback.
     * On any server response the list is cleared before parsing, so a non-success status or a
     * parse error leaves an empty list with a toast. A network error keeps the previous rows and
     * only shows a connection toast.
     */
    private fun loadData() {
        swipeRefresh.isRefreshing = true

        val url = URL_API_KEPSEK
        val requestData = object : StringRequest(Request.Method.POST, url, { response ->
            swipeRefresh.isRefreshing = false
            dataList.clear()
            try {
                val json = JSONObject(response)
                // Cek Status-nya apa?
                if (json.getString("status") == "success") {
                    val array = json.getJSONArray("data")
                    // Rows are kept as raw JSONObject entries in the order the server sent them.
                    for (i in 0 until array.length()) { dataList.add(array.getJSONObject(i)) }
                } else {
                    Toast.makeText(this@MonitoringIzinKepsekActivity, "Tidak ada data pada tanggal ini", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) { Toast.makeText(this@MonitoringIzinKepsekActivity, "Error: ${e.message}", Toast.LENGTH_SHORT).show() }
            // Runs after both the success and failure branches, so the cleared or refilled list is
            // redrawn either way.
            adapter.notifyDataSetChanged()
        }, {
            swipeRefresh.isRefreshing = false
            Toast.makeText(this@MonitoringIzinKepsekActivity, "Gagal koneksi", Toast.LENGTH_SHORT).show()
        }) {
            // Volley reads these when building the POST body, so the request uses whatever
            // selectedDateAPI holds at send time.
            override fun getParams(): Map<String, String> {
                return mapOf(
                    "mode" to "get_today_list",
                    "tanggal" to selectedDateAPI
                )
            }
        }

        requestQueue.add(requestData)
    }

    override fun onDestroy() {
        // Halts this screen's queue dispatchers before the activity goes away.
        requestQueue.stop()
        super.onDestroy()
    }
}
