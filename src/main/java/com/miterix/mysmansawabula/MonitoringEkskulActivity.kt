/*
 * Loads a list of extracurricular filters from one POST endpoint, selects the first one and
 * fetches its activities, then lets the user narrow those activities by date and open a bottom
 * sheet with per-student attendance. All three requests go to the same URL and differ only in the
 * "mode" form parameter. Activities are held twice: listKegiatanMaster keeps what the server
 * returned, and listKegiatanDisplay, which the activity adapter shares, holds the date-filtered
 * subset rebuilt from it. Each activity load rebuilds the date spinner, and swipe-to-refresh
 * reloads either the current selection's activities or, if nothing is selected yet, the filters.
 */
package com.miterix.mysmansawabula

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.json.JSONObject

class MonitoringEkskulActivity : AppCompatActivity() {

    private lateinit var rvFilter: RecyclerView
    private lateinit var rvKegiatan: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var tvEmpty: TextView

    // UI untuk Filter Tanggal
    private lateinit var layoutFilterTanggal: LinearLayout
    private lateinit var spFilterTanggal: Spinner

    private lateinit var adapterFilter: FilterEkskulAdapter
    private lateinit var adapterKegiatan: KegiatanEkskulAdapter

    /**
     * This list is handed to adapterFilter by reference, so it is cleared and refilled in place
     * and never reassigned.
     */
    private val listFilter = ArrayList<FilterEkskul>()

    // List untuk menyimpan data master (utuh dari server) dan data tampil (hasil filter)
    private val listKegiatanMaster = ArrayList<KegiatanEkskul>()
    /**
     * This is the same instance the activity adapter renders, so filtering must mutate it in
     * place; replacing the object would leave the adapter showing a stale list.
     */
    private val listKegiatanDisplay = ArrayList<KegiatanEkskul>()

    /**
     * Stays empty until a filter is chosen or loaded, and swipe-to-refresh uses that emptiness to
     * decide whether to reload filters or activities.
     */
    private var selectedEkskulId = ""
    private val URL_API = "https://sekolah.example/api/kepsek/api_ekskul_kepsek.php"
    private val requestQueue by lazy { Volley.newRequestQueue(applicationContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_monitoring_ekskul)

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#00695C")

        // initViews must run first because the network callbacks started by loadFilters touch the
        // lateinit views and adapters it assigns.
        initViews()
        loadFilters()
    }

    override fun onDestroy() {
        requestQueue.stop()
        super.onDestroy()
    }

    private fun initViews() {
        rvFilter = findViewById(R.id.rvFilterEkskul)
        rvKegiatan = findViewById(R.id.rvKegiatan)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        tvEmpty = findViewById(R.id.tvEmpty)

        // Init UI Filter Tanggal
        layoutFilterTanggal = findViewById(R.id.layoutFilterTanggal)
        spFilterTanggal = findViewById(R.id.spFilterTanggal)

        // The id is stored before loading so a later swipe refresh reloads the same
        // extracurricular.
        adapterFilter = FilterEkskulAdapter(listFilter) { item ->
            selectedEkskulId = item.id
            loadKegiatan(item.id)
        }
        rvFilter.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvFilter.adapter = adapterFilter

        // Inisialisasi Adapter Kegiatan dengan DISPLAY List
        adapterKegiatan = KegiatanEkskulAdapter(listKegiatanDisplay) { item ->
            showBottomSheetDetail(item.id, item.materi)
        }
        rvKegiatan.layoutManager = LinearLayoutManager(this)
        rvKegiatan.adapter = adapterKegiatan

        // A refresh with no selection falls back to fetching the filters, which then picks the
        // first one again.
        swipeRefresh.setOnRefreshListener {
            if (selectedEkskulId.isNotEmpty()) loadKegiatan(selectedEkskulId)
            else loadFilters()
        }

        // Listener Spinner Tanggal
        spFilterTanggal.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // filterListByDate always rebuilds from the master list, so a repeated selection event
            // for the same date gives the same result.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val selectedDate = spFilterTanggal.selectedItem.toString()
                filterListByDate(selectedDate)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    // FUNGSI SETUP FILTER TANGGAL
    private fun setupDateFilter() {
        // With no activities the date row is hidden and the spinner keeps whatever adapter it had
        // before.
        if (listKegiatanMaster.isEmpty()) {
            layoutFilterTanggal.visibility = View.GONE
            return
        }

        layoutFilterTanggal.visibility = View.VISIBLE

        // 1. Ambil Tanggal Unik (Distinct) agar tidak double
        val uniqueDates = listKegiatanMaster.map { it.tanggal }.distinct()

        // 2. Buat List String untuk Spinner
        val dateList = ArrayList<String>()
        // Index 0 is the "all dates" entry; loadKegiatan selects index 0 and filterListByDate
        // compares against this same literal, so the three strings must match.
        dateList.add("Semua Tanggal")
        dateList.addAll(uniqueDates)

        // 3. Pasang ke Adapter
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, dateList)
        spFilterTanggal.adapter = adapter
    }

    // FUNGSI FILTERING
    private fun filterListByDate(date: String) {
        // The display list is always rebuilt from scratch, so narrowing or widening the filter
        // never depends on the previous result.
        listKegiatanDisplay.clear()

        if (date == "Semua Tanggal") {
            listKegiatanDisplay.addAll(listKegiatanMaster)
        } else {
            // Exact string match on the formatted date, keeping the server's order.
            for (item in listKegiatanMaster) {
                if (item.tanggal == date) {
                    listKegiatanDisplay.add(item)
                }
            }
        }

        adapterKegiatan.notifyDataSetChanged()

        // Toggle Empty View saat filter
        if (listKegiatanDisplay.isEmpty()) {
            tvEmpty.visibility = View.VISIBLE
            tvEmpty.text = "Tidak ada kegiatan pada tanggal ini."
        } else {
            tvEmpty.visibility = View.GONE
        }
    }

    // --- LOAD FILTERS ---
    private fun loadFilters() {
        // Returns filter entries when posted with mode get_filter_ekskul; a status other than
        // "success" leaves listFilter untouched.
        val request = object : StringRequest(Method.POST, URL_API, Response.Listener { response ->
            swipeRefresh.isRefreshing = false
            try {
                val json = JSONObject(response)
                if (json.getString("status") == "success") {
                    listFilter.clear()
                    val arr = json.getJSONArray("data")
                    for (i in 0 until arr.length()) {
                        val o = arr.getJSONObject(i)
                        listFilter.add(FilterEkskul(o.getString("ekskul_id"), o.getString("nama_ekskul")))
                    }
                    // Every reload of the filters resets the selection to the first entry and
                    // fetches its activities, discarding any earlier choice.
                    if (listFilter.isNotEmpty()) {
                        listFilter[0].isSelected = true
                        selectedEkskulId = listFilter[0].id
                        loadKegiatan(selectedEkskulId)
                    }
                    adapterFilter.notifyDataSetChanged()
                }
            } catch (e: Exception) { e.printStackTrace() }
        }, Response.ErrorListener {
            swipeRefresh.isRefreshing = false
        }) {
            override fun getParams(): Map<String, String> {
                return mapOf("mode" to "get_filter_ekskul")
            }
        }
        // All requests share one Volley request queue owned by this activity.
        requestQueue.add(request)
    }

    // --- LOAD KEGIATAN ---
    private fun loadKegiatan(ekskulId: String) {
        // Empty text and date row are hidden until the response decides their state again.
        swipeRefresh.isRefreshing = true
        tvEmpty.visibility = View.GONE
        layoutFilterTanggal.visibility = View.GONE // Sembunyikan filter saat loading

        val request = object : StringRequest(Method.POST, URL_API, Response.Listener { response ->
            if (ekskulId != selectedEkskulId) return@Listener
            swipeRefresh.isRefreshing = false
            try {
                // A body beginning with "<" is treated as a server error page rather than JSON: it
                // is logged and toasted, and both lists keep their previous content.
                if (response.trim().startsWith("<")) {
                    Log.e("PHP_ERROR", response)
                    Toast.makeText(this, "Kesalahan Server", Toast.LENGTH_SHORT).show()
                } else {
                    val json = JSONObject(response)
                    if (json.getString("status") == "success") {
                        val arr = json.getJSONArray("data")

                        // Bersihkan List Lama
                        listKegiatanMaster.clear()

                        for (i in 0 until arr.length()) {
                            val o = arr.getJSONObject(i)
                            // Start and end times are joined as "start - end"; nama_kelompok and
                            // nama_guru fall back to "-" and "Guru", while any other missing key
                            // throws JSONException and ends in the catch below.
                            listKegiatanMaster.add(KegiatanEkskul(
                                o.getString("kegiatan_id"),
                                o.getString("tanggal_format"),
                                "${o.getString("jam_mulai")} - ${o.getString("jam_selesai")}",
                                o.getString("materi"),
                                o.optString("nama_kelompok", "-"),
                                o.optString("nama_guru", "Guru"),
                                o.getString("hadir"), o.getString("sakit"),
                                o.getString("izin"), o.getString("alpa")
                            ))
                        }

                        // Setup dan Filter
                        setupDateFilter()
                        // Secara default pilih "Semua Tanggal" (Index 0)
                        spFilterTanggal.setSelection(0)
                        // Called directly so the display list is rebuilt right away instead of
                        // waiting for a spinner selection event.
                        filterListByDate("Semua Tanggal")

                    } else {
                        // A non-success status empties both lists and shows a "no activities"
                        // message instead of the date-specific one.
                        listKegiatanMaster.clear()
                        listKegiatanDisplay.clear()
                        adapterKegiatan.notifyDataSetChanged()
                        tvEmpty.visibility = View.VISIBLE
                        tvEmpty.text = "Belum ada kegiatan."
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Parse failures show a generic error text; the lists are not cleared here.
                tvEmpty.visibility = View.VISIBLE
                tvEmpty.text = "Error data."
            }
        }, Response.ErrorListener {
            // Network errors only stop the indicator, leaving the previous list on screen.
            swipeRefresh.isRefreshing = false
        }) {
            override fun getParams(): Map<String, String> {
                // ekskulId is captured by the request object, so the body sent matches the id this
                // call was made with.
                return mapOf("mode" to "get_kegiatan_by_ekskul", "ekskul_id" to ekskulId)
            }
        }
        requestQueue.add(request)
    }

    /**
     * Opens a bottom sheet with the activity title and fills its list asynchronously from mode
     * get_absensi_detail; the dialog is shown immediately and its rows appear when the response
     * arrives.
     */
    private fun showBottomSheetDetail(kegiatanId: String, materi: String) {
        val dialog = BottomSheetDialog(this)
        // Inflated without a parent because the dialog supplies the container when setContentView
        // is called.
        val view = layoutInflater.inflate(R.layout.layout_bottom_sheet_absensi, null)

        val tvTitle = view.findViewById<TextView>(R.id.tvDetailTitle)
        val rvDetail = view.findViewById<RecyclerView>(R.id.rvDetailAbsen)

        tvTitle.text = "Detail: $materi"

        // Each opening creates a fresh list and adapter owned by this dialog only, so rows from an
        // earlier activity never mix in.
        val listDetail = ArrayList<DetailAbsensi>()
        val adapterDetail = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                // Uses the platform's two-line list item, with text1 for the name and text2 for
                // class and status.
                val v = LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false)
                return object : RecyclerView.ViewHolder(v) {}
            }
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val item = listDetail[position]
                val t1 = holder.itemView.findViewById<TextView>(android.R.id.text1)
                val t2 = holder.itemView.findViewById<TextView>(android.R.id.text2)

                t1.text = item.nama
                t1.setTextColor(Color.BLACK)
                t1.setTypeface(null, Typeface.BOLD)
                t2.text = "${item.kelas} - ${item.status}"
                // Colors match only these exact status strings; any other status leaves the color
                // unchanged.
                when (item.status) {
                    "Hadir" -> t2.setTextColor(Color.parseColor("#2E7D32"))
                    "Izin" -> t2.setTextColor(Color.parseColor("#F9A825"))
                    "Sakit" -> t2.setTextColor(Color.parseColor("#009688"))
                    "Alpa" -> t2.setTextColor(Color.RED)
                }
            }
            override fun getItemCount(): Int = listDetail.size
        }
        rvDetail.layoutManager = LinearLayoutManager(this)
        rvDetail.adapter = adapterDetail

        // The request is queued after the adapter is attached, so notifyDataSetChanged in the
        // callback updates a list already on screen.
        val request = object : StringRequest(Method.POST, URL_API, Response.Listener { response ->
            try {
                val json = JSONObject(response)
                if (json.getString("status") == "success") {
                    val arr = json.getJSONArray("data")
                    for (i in 0 until arr.length()) {
                        val o = arr.getJSONObject(i)
                        listDetail.add(DetailAbsensi(
                            o.getString("nama_lengkap"), o.optString("nama_kelas","-"),
                            o.getString("status_kehadiran"), o.optString("keterangan","")
                        ))
                    }
                    adapterDetail.notifyDataSetChanged()
                } else {
                    // A non-success status produces feedback; network failures
                    // leave the sheet empty without a message.
                    Toast.makeText(this, "Belum ada data absensi", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Log.e("ABSENSI_DETAIL", "Gagal membaca data absensi", e)
                Toast.makeText(this, "Error data.", Toast.LENGTH_SHORT).show()
            }
        }, Response.ErrorListener { }) {
            override fun getParams(): Map<String, String> {
                return mapOf("mode" to "get_absensi_detail", "kegiatan_id" to kegiatanId)
            }
        }
        requestQueue.add(request)

        dialog.setContentView(view)
        dialog.show()
    }
}
