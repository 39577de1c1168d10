/*
 * Fetches and lists the server's records for one selected date, starting with today. onCreate
 * wires the views and calls loadData; swipe-to-refresh and the date picker call it again, the
 * picker first updating selectedDateAPI and the date label. loadData posts the date through
 * Volley, refills dataList (the same list instance the adapter holds) and then notifies the
 * adapter. The request queue lives as long as the screen and is stopped in onDestroy.
 */
package com.miterix.mysmansawabula

import android.app.DatePickerDialog
import android.graphics.Color
import android.os.Bundle
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class MonitoringIzinActivity : AppCompatActivity() {

    private val URL_API = "https://school.example/api/guru/api_izin_keluar.php"

    private lateinit var recyclerView: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var btnFilter: CardView
    private lateinit var tvTanggal: TextView

    /**
     * The adapter keeps a reference to this exact list, so it is cleared and refilled in place,
     * never reassigned, or new rows would not appear.
     */
    private val dataList = ArrayList<JSONObject>()
    private lateinit var adapter: MonitoringIzinAdapter
    private lateinit var requestQueue: RequestQueue

    /**
     * Date sent to the server as yyyy-MM-dd; Locale.US keeps the digits ASCII whatever the device
     * locale.
     */
    private var selectedDateAPI: String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    /**
     * Indonesian locale with full weekday and month names, used only for the on-screen label.
     */
    private val sdfDisplay = SimpleDateFormat("EEEE, dd MMMM yyyy", Locale("id", "ID"))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_monitoring_izin_keluar)

        // Any failure while colouring the status bar is swallowed so the screen still opens.
        try {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.parseColor("#455A64")
        } catch (e: Exception) {}

        requestQueue = Volley.newRequestQueue(this)

        swipeRefresh = findViewById(R.id.swipeRefresh)
        recyclerView = findViewById(R.id.rvMonitoring)
        btnFilter = findViewById(R.id.btnFilterTanggal)
        tvTanggal = findViewById(R.id.tvTanggalFilter)

        adapter = MonitoringIzinAdapter(dataList)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        tvTanggal.text = sdfDisplay.format(Date())

        swipeRefresh.setOnRefreshListener { loadData() }
        btnFilter.setOnClickListener { showDatePicker() }

        loadData()
    }

    private fun showDatePicker() {
        val cal = Calendar.getInstance()
        // A fresh Calendar is used, so the picker always opens on today rather than on the last
        // chosen date.
        val dpd = DatePickerDialog(this, { _, year, month, dayOfMonth ->
            cal.set(Calendar.YEAR, year)
            cal.set(Calendar.MONTH, month)
            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth)

            val sdfApi = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            selectedDateAPI = sdfApi.format(cal.time)
            tvTanggal.text = sdfDisplay.format(cal.time)

            loadData()
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
        dpd.show()
    }

    private fun loadData() {
        // Set here so the initial load shows the spinner too; both the success and error listeners
        // turn it off.
        swipeRefresh.isRefreshing = true
        val req = object : StringRequest(Request.Method.POST, URL_API, Response.Listener { response ->
            swipeRefresh.isRefreshing = false
            // Cleared before parsing, so a non-success status or a parse error leaves an empty
            // list instead of the previous date's rows.
            dataList.clear()
            try {
                val json = JSONObject(response)
                // getString throws when "status" is missing, which lands in the catch below.
                if (json.getString("status") == "success") {
                    val arr = json.getJSONArray("data")
                    for (i in 0 until arr.length()) {
                        dataList.add(arr.getJSONObject(i))
                    }
                } else {
                    Toast.makeText(this, "Tidak ada data pada tanggal ini", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(this, "Error parsing: ${e.message}", Toast.LENGTH_SHORT).show()
            }
            // Runs after success, non-success and parse errors alike; on a network error dataList
            // is untouched, so the previous rows stay shown.
            adapter.notifyDataSetChanged()
        }, Response.ErrorListener {
            swipeRefresh.isRefreshing = false
            Toast.makeText(this, "Gagal koneksi", Toast.LENGTH_SHORT).show()
        }) {
            override fun getParams(): Map<String, String> {
                // Sent as form fields: a fixed mode plus whatever selectedDateAPI holds when
                // Volley builds the body.
                return mapOf("mode" to "get_today_list", "tanggal" to selectedDateAPI)
            }
        }
        // One request queue is shared by every load and stopped when the screen is destroyed.
        requestQueue.add(req)
    }

    override fun onDestroy() {
        // The check avoids an UninitializedPropertyAccessException if onCreate never reached the
        // queue; stopping it halts further dispatching.
        if (::requestQueue.isInitialized) requestQueue.stop()
        super.onDestroy()
    }
}
