/*
 * Shows a paged, searchable list of students fetched from a server endpoint, with a class filter
 * spinner. onCreate creates a Volley queue, wires the views and requests page 1. The search button
 * restarts from page 1, and scrolling to the last fully visible row requests the next page. Each
 * successful response appends its "data" rows to dataList, which the activity and SiswaAdapter
 * share by reference, so every change is followed by a notify call. The first successful response
 * also fills the class spinner, whose choice is sent only with later requests.
 */
package com.miterix.mysmansawabula

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import org.json.JSONObject

@Suppress("DEPRECATION")
class DataSiswaActivity : AppCompatActivity() {

    private lateinit var etSearch: EditText
    private lateinit var btnCari: Button
    private lateinit var spKelas: Spinner
    private lateinit var rvSiswa: RecyclerView
    private lateinit var tvEmpty: TextView

    /**
     * Rows are kept as raw JSON objects, and this same list instance is handed to SiswaAdapter.
     */
    private val dataList = ArrayList<JSONObject>()
    /**
     * kelasNames and kelasIds are parallel lists, so spinner position i maps to kelasIds[i].
     * Position 0 is the "all classes" entry, whose id is empty.
     */
    private val kelasNames = ArrayList<String>()
    private val kelasIds = ArrayList<String>()

    /**
     * A 1-based page number sent to the server. It is raised before a next-page request and
     * lowered again if that request fails.
     */
    private var page = 1
    /**
     * Guards the scroll listener so that only one next-page request is in flight at a time.
     */
    private var isLoading = false
    private var selectedKelasId = ""

    private lateinit var adapter: SiswaAdapter
    private lateinit var requestQueue: RequestQueue

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_data_siswa)
        window.statusBarColor = Color.parseColor("#1976D2")

        requestQueue = Volley.newRequestQueue(this)
        initViews()
        loadData(true)
    }

    override fun onDestroy() {
        // Stopping the queue halts dispatch of pending requests once the activity is destroyed.
        requestQueue.stop()
        super.onDestroy()
    }

    private fun initViews() {
        etSearch = findViewById(R.id.etSearch)
        btnCari = findViewById(R.id.btnCari)
        spKelas = findViewById(R.id.spKelas)
        rvSiswa = findViewById(R.id.rvSiswa)
        tvEmpty = findViewById(R.id.tvEmpty)

        rvSiswa.layoutManager = LinearLayoutManager(this)
        adapter = SiswaAdapter(dataList)
        rvSiswa.adapter = adapter

        btnCari.setOnClickListener { loadData(true) }

        rvSiswa.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val lm = recyclerView.layoutManager as LinearLayoutManager
                // Fires only when the last loaded row is fully on screen. With 20 rows loaded,
                // that is position 19.
                if (!isLoading && lm.findLastCompletelyVisibleItemPosition() == dataList.size - 1) {
                    page++
                    loadData(false)
                }
            }
        })
    }

    private fun loadData(reset: Boolean) {
        // Tagged requests are cancelled first so that an older page cannot append to the freshly
        // cleared list.
        if (reset) { requestQueue.cancelAll(this); page = 1; dataList.clear(); adapter.notifyDataSetChanged() }
        isLoading = true

        val url = "https://sekolah.example/api/kepsek/api_data_siswa.php"
        val request = object : StringRequest(Request.Method.POST, url,
            Response.Listener { res ->
                isLoading = false
                // isLoading is already cleared here, so a response that fails to parse is
                // logged, its page is requested again, and it does not block later paging.
                try {
                    val json = JSONObject(res)
                    // Any other status is ignored. Nothing is appended and the empty label keeps
                    // its current state.
                    if (json.getString("status") == "success") {
                        // The class list is read only once, from the first successful response.
                        // Later responses skip it even if they carry it.
                        if (kelasIds.isEmpty()) {
                            val arrK = json.getJSONArray("list_kelas")
                            kelasNames.add("-- Semua Kelas --")
                            kelasIds.add("")
                            for (i in 0 until arrK.length()) {
                                arrK.getJSONObject(i).also {
                                    kelasNames.add(it.getString("nama_kelas"))
                                    kelasIds.add(it.getString("kelas_id"))
                                }
                            }
                            val sAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, kelasNames)
                            sAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                            spKelas.adapter = sAdapter
                            spKelas.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                                override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                                    // This only records the choice. The list is not reloaded until
                                    // the next search or page request sends the new kelas_id.
                                    selectedKelasId = kelasIds[pos]
                                }
                                override fun onNothingSelected(parent: AdapterView<*>?) {}
                            }
                        }
                        val arr = json.getJSONArray("data")
                        for (i in 0 until arr.length()) dataList.add(arr.getJSONObject(i))
                        adapter.notifyDataSetChanged()
                        tvEmpty.visibility = if (dataList.isEmpty()) View.VISIBLE else View.GONE
                    }
                } catch (e: Exception) {
                    // Rolling page back makes the next scroll to the end ask for the same page
                    // again. For example, a failed page 3 sets page to 2, and the next scroll
                    // raises it to 3 again. A reset request leaves page at 1.
                    e.printStackTrace(); if (!reset) page--
                    tvEmpty.visibility = if (dataList.isEmpty()) View.VISIBLE else View.GONE
                }
            },
            Response.ErrorListener {
                // Network and HTTP errors get the same page rollback and empty-label update as
                // parse failures.
                isLoading = false; if (!reset) page--
                tvEmpty.visibility = if (dataList.isEmpty()) View.VISIBLE else View.GONE
            }
        ) {
            // Volley calls this when it builds the POST body. The keyword, class and page sent are
            // therefore the values current at that moment, not when loadData ran.
            override fun getParams() = mapOf(
                "keyword" to etSearch.text.toString(),
                "kelas_id" to selectedKelasId,
                "page" to page.toString()
            )
        }
        // The activity itself is the tag that cancelAll(this) in loadData matches.
        request.setTag(this)
        requestQueue.add(request)
    }

    /**
     * The adapter reads the activity's dataList directly, so it sees every append or clear once
     * notified.
     */
    inner class SiswaAdapter(val list: ArrayList<JSONObject>) :
        RecyclerView.Adapter<SiswaAdapter.VH>() {

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tvNama: TextView = v.findViewById(R.id.tvNama)
            val tvNISN: TextView = v.findViewById(R.id.tvNISN)
            val tvTTL: TextView = v.findViewById(R.id.tvTTL)
            val tvKelas: TextView = v.findViewById(R.id.tvKelas)
            val tvStatus: TextView = v.findViewById(R.id.tvStatus)
            val imgSiswa: ImageView = v.findViewById(R.id.imgSiswa)
            val imgGender: ImageView = v.findViewById(R.id.imgGender)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_data_siswa, parent, false))

        override fun getItemCount() = list.size

        override fun onBindViewHolder(h: VH, pos: Int) {
            val obj = list[pos]

            h.tvNama.text = obj.optString("nama_lengkap", "-")
            h.tvNISN.text = "NISN: ${obj.optString("nisn", "-")}"
            // No fallbacks are given here, so a missing birth place or date becomes empty text,
            // leaving only the comma.
            h.tvTTL.text = "${obj.optString("tempat_lahir")}, ${obj.optString("tanggal_lahir")}"

            h.tvKelas.text = obj.optString("nama_kelas", "N/A")

            // LOGIKA STATUS: AKTIF VS NONAKTIF
            val statusAkun = obj.optString("status_akun", "Aktif")
            // Both branches set visibility and color because a recycled holder keeps the previous
            // row's state. Matching ignores case, and a missing status counts as active.
            if (statusAkun.equals("Nonaktif", ignoreCase = true)) {
                h.tvStatus.visibility = View.VISIBLE
                h.tvNama.setTextColor(Color.GRAY) // Nama jadi abu-abu jika nonaktif
            } else {
                h.tvStatus.visibility = View.GONE
                h.tvNama.setTextColor(Color.BLACK)
            }

            val gender = obj.optString("jenis_kelamin", "L")
            // Only the exact value "L" gets the male icon and blue tint. Any other value,
            // including an empty string, gets the female icon and pink.
            h.imgGender.setImageResource(if (gender == "L") R.drawable.ic_male else R.drawable.ic_female)
            h.imgGender.setColorFilter(Color.parseColor(if (gender == "L") "#1976D2" else "#E91E63"))

            // GLIDE: Load Foto Langsung
            h.imgSiswa.clearColorFilter()
            // The photo's color filter is cleared before loading. Glide shows ic_students while
            // loading and on failure, caches on disk, and crops the image to a circle.
            Glide.with(this@DataSiswaActivity)
                .load(obj.optString("foto_url"))
                .placeholder(R.drawable.ic_students)
                .error(R.drawable.ic_students)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .circleCrop()
                .into(h.imgSiswa)
        }
    }
}
