/*
 * Shows a server activity log that can be filtered by date, keyword and action type, in a list
 * that loads more pages as the user scrolls. onCreate wires the views and listeners, then
 * loadData(true) fetches page 1 over Volley. Each response is appended to dataList, which
 * LogAdapter reads directly, so the list and the adapter always share one backing list. The fields
 * page, isLoading and currentReq tie the scroll trigger, the search button and the response
 * handlers together: a reset cancels the pending request and starts again from page 1.
 */
package com.miterix.mysmansawabula

import android.app.DatePickerDialog
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

class LogAktivitasActivity : AppCompatActivity() {

    private lateinit var etKeyword: EditText
    private lateinit var btnDate: TextView
    private lateinit var spAksi: Spinner
    private lateinit var btnCari: Button
    private lateinit var rvLog: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var adapter: LogAdapter
    
    // Filter Data
    private var selectedDate = ""
    /**
     * Holds the empty string when "Semua Aksi" is chosen, so the server gets an empty tipe_aksi.
     */
    private var selectedAksi = ""
    private var page = 1
    /**
     * Set before each request and cleared in both response paths, so the scroll listener cannot
     * queue a second page while one is still loading.
     */
    private var isLoading = false
    private val dataList = ArrayList<JSONObject>()
    /**
     * Kept so that a new search can cancel the page request that is still in flight.
     */
    private var currentReq: StringRequest? = null
    private val requestQueue by lazy { Volley.newRequestQueue(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_log_aktivitas)

        window.statusBarColor = Color.parseColor("#00695C")

        // initViews must run before loadData, because loadData calls notifyDataSetChanged on the
        // adapter that initViews creates.
        initViews()
        setupListeners()
        loadData(true)
    }

    override fun onDestroy() {
        // Stops the queue's dispatchers when the screen goes away; the first loadData in onCreate
        // has already created the lazy queue.
        requestQueue.stop()
        super.onDestroy()
    }

    private fun initViews() {
        etKeyword = findViewById(R.id.etKeyword)
        btnDate = findViewById(R.id.btnDate)
        spAksi = findViewById(R.id.spAksi)
        btnCari = findViewById(R.id.btnCari)
        rvLog = findViewById(R.id.rvLog)
        tvEmpty = findViewById(R.id.tvEmpty)

        // Setup Spinner
        val aksiList = arrayOf("Semua Aksi", "tambah", "ubah", "hapus", "login", "logout")
        val adapterAksi = ArrayAdapter(this, android.R.layout.simple_spinner_item, aksiList)
        adapterAksi.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spAksi.adapter = adapterAksi

        // Setup RecyclerView
        val layoutManager = LinearLayoutManager(this)
        rvLog.layoutManager = layoutManager
        adapter = LogAdapter(dataList)
        rvLog.adapter = adapter

        // Infinite Scroll
        rvLog.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (!isLoading) {
                    // Loads the next page once the last row is fully visible. For example, with 20
                    // rows loaded, index 19 coming into view raises page to 2 and appends that
                    // page.
                    if (layoutManager.findLastCompletelyVisibleItemPosition() == dataList.size - 1) {
                        page++
                        loadData(false)
                    }
                }
            }
        })
    }

    private fun setupListeners() {
        btnDate.setOnClickListener {
            val calendar = Calendar.getInstance()
            // DatePickerDialog passes a 0-based month, which matches what Calendar.set expects, so
            // m is used unchanged.
            val datePicker = DatePickerDialog(this, { _, y, m, d ->
                calendar.set(y, m, d)
                val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                selectedDate = sdf.format(calendar.time)
                btnDate.text = selectedDate
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
            datePicker.show()
        }
        
        // Returning true consumes the long press, so the date picker from the normal click does
        // not open as well.
        btnDate.setOnLongClickListener {
            selectedDate = ""
            btnDate.text = "Semua Tanggal"
            true
        }

        // Changing the action only updates selectedAksi; nothing is fetched until Cari is pressed
        // or the list is scrolled.
        spAksi.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, pos: Int, p3: Long) {
                selectedAksi = if (pos == 0) "" else spAksi.selectedItem.toString()
            }
            override fun onNothingSelected(p0: AdapterView<*>?) {}
        }

        btnCari.setOnClickListener {
            loadData(true)
        }
    }

    private fun loadData(reset: Boolean) {
        if (reset) {
            // Volley does not deliver a response for a cancelled request, so rows from the old
            // search cannot be added after the list is cleared.
            currentReq?.cancel()
            page = 1
            dataList.clear()
            // Clears the visible rows right away instead of waiting for the new response.
            adapter.notifyDataSetChanged()
        }
        
        isLoading = true
        val url = "https://api-host.example/api/kepsek/api_log_aktivitas.php"

        val req = object : StringRequest(Request.Method.POST, url,
            Response.Listener { res ->
                isLoading = false
                try {
                    val json = JSONObject(res)
                    // Any status other than "success" leaves the list and the empty view as they
                    // were, apart from clearing isLoading.
                    if (json.getString("status") == "success") {
                        val arr = json.getJSONArray("data")
                        for (i in 0 until arr.length()) {
                            // Appends to the same list object that the adapter holds, so the
                            // single notify below is enough to show the new rows.
                            dataList.add(arr.getJSONObject(i))
                        }
                        adapter.notifyDataSetChanged()
                        
                        // The empty view is updated here on "success", and by a parse or network
                        // error that leaves the list empty.
                        if (dataList.isEmpty()) {
                            tvEmpty.visibility = View.VISIBLE
                            rvLog.visibility = View.GONE
                        } else {
                            tvEmpty.visibility = View.GONE
                            rvLog.visibility = View.VISIBLE
                        }
                    }
                } catch(e: Exception) {
                    e.printStackTrace()
                    // Rolls back the page that just failed, so the next scroll asks for it again:
                    // if page 3 fails, page returns to 2 and the next scroll requests 3 again.
                    if (!reset) page--
                    if (dataList.isEmpty()) { tvEmpty.visibility = View.VISIBLE; rvLog.visibility = View.GONE }
                }
            },
            Response.ErrorListener {
                isLoading = false
                if (!reset) page--
                if (dataList.isEmpty()) { tvEmpty.visibility = View.VISIBLE; rvLog.visibility = View.GONE }
            }) {
            
            // Volley calls this when it builds the request body, so the filters are read when the
            // request is sent, not when loadData ran.
            override fun getParams(): Map<String, String> {
                return mapOf(
                    "tanggal" to selectedDate,
                    "keyword" to etKeyword.text.toString(),
                    "tipe_aksi" to selectedAksi,
                    "page" to page.toString()
                )
            }
        }
        currentReq = req
        requestQueue.add(req)
    }

    // --- ADAPTERS ---
    inner class LogAdapter(val list: ArrayList<JSONObject>) : RecyclerView.Adapter<LogAdapter.VH>() {
        /**
         * Caches the row's views once per inflated layout, so binding a row does not repeat the
         * findViewById lookups.
         */
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tvUser: TextView = v.findViewById(R.id.tvUser)
            val tvTime: TextView = v.findViewById(R.id.tvTime)
            val tvDeskripsi: TextView = v.findViewById(R.id.tvDeskripsi)
            val tvAksi: TextView = v.findViewById(R.id.tvAksi)
            val tvModul: TextView = v.findViewById(R.id.tvModul)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_log_aktivitas, parent, false)
            return VH(v)
        }

        override fun getItemCount() = list.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = list[position]
            holder.tvUser.text = item.optString("nama_pengguna", "Sistem")
            // When nama_pengguna holds JSON null, optString returns the text "null" and not the
            // fallback, so that case is also replaced with "Sistem".
            if(holder.tvUser.text == "null") holder.tvUser.text = "Sistem"
            
            holder.tvDeskripsi.text = item.getString("deskripsi")
            holder.tvModul.text = "Modul: " + item.getString("modul")
            
            // Format Waktu (yyyy-MM-dd HH:mm:ss -> dd MMM HH:mm), falls back to the raw value
            val rawTime = item.getString("timestamp")
            try {
                val sdfIn = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                // Locale.US keeps the month abbreviation in English whatever the device language
                // is.
                val sdfOut = SimpleDateFormat("dd MMM HH:mm", Locale.US)
                holder.tvTime.text = sdfOut.format(sdfIn.parse(rawTime)!!)
            } catch (e: Exception) { holder.tvTime.text = rawTime }

            // Color Coding Badge
            val aksi = item.getString("tipe_aksi").uppercase()
            holder.tvAksi.text = aksi
            // mutate gives this row its own copy of the drawable, so tinting one badge does not
            // change the badges on other rows that share the same background.
            val bg = holder.tvAksi.background.mutate()
            // Matches on the lowercased text, so the server's casing does not matter. login and
            // logout share the same blue, and any unknown type falls through to amber.
            when(aksi.lowercase()) {
                "tambah" -> bg.setTint(Color.parseColor("#388E3C")) // Green
                "ubah" -> bg.setTint(Color.parseColor("#00BCD4")) // Cyan
                "hapus" -> bg.setTint(Color.parseColor("#D32F2F")) // Red
                "login" -> bg.setTint(Color.parseColor("#1976D2")) // Blue
                "logout" -> bg.setTint(Color.parseColor("#1976D2"))
                else -> bg.setTint(Color.parseColor("#FFC107")) // Amber
            }
        }
    }
}
