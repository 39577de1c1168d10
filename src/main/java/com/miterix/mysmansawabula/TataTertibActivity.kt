/*
 * Fetches entries from a server, each with a description, points and a type, and shows them in a
 * list with two tabs, one for "PELANGGARAN" entries and one for "PRESTASI" entries. loadData posts
 * a form request, parses the JSON reply into listMaster, then selects the first tab. Tab clicks
 * call updateTabUI and filterData, which copy the matching rows from listMaster into listData, the
 * same list object the adapter reads. Pull-to-refresh reruns the whole load.
 */
package com.miterix.mysmansawabula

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

import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import org.json.JSONObject

class TataTertibActivity : AppCompatActivity() {

    private lateinit var rvRules: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var tvPeriode: TextView
    private lateinit var adapter: TataTertibAdapter

    private lateinit var tvInfoBerat: TextView
    private lateinit var btnPelanggaran: TextView
    private lateinit var btnKebaikan: TextView

    /**
     * Holds only the current tab's rows. The adapter is given this same instance, so it is changed
     * in place and never reassigned, and each change must be followed by a notify call.
     */
    private val listData = ArrayList<TataTertibModel>()
    /**
     * Cleared and refilled on each successful response, while filterData only reads it, so
     * switching tabs needs no new request.
     */
    private val listMaster = ArrayList<TataTertibModel>() // Simpan data asli dari server

    // State Filter
    private var currentTab = "PELANGGARAN"

    /**
     * Created on the first loadData call and reused for every refresh. onDestroy stops its
     * dispatchers.
     */
    private val requestQueue by lazy { Volley.newRequestQueue(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_tata_tertib)

        window.apply {
            // The flag lets the window paint its own status bar background, without which
            // statusBarColor has no effect.
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = Color.parseColor("#0D47A1")
        }
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainRoot)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Only the bottom system bar inset becomes padding. The insets are returned unconsumed
            // so child views still receive them.
            v.setPadding(0, 0, 0, systemBars.bottom)
            insets
        }

        // Order matters: the lateinit views must be bound before the listeners and the adapter use
        // them, and the adapter must exist before loadData's callbacks call notifyDataSetChanged.
        initViews()
        setupListeners()
        setupRecyclerView()
        loadData()
    }

    override fun onDestroy() {
        requestQueue.stop()
        super.onDestroy()
    }

    private fun initViews() {
        rvRules = findViewById(R.id.rvRules)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        progressBar = findViewById(R.id.progressBar)
        tvPeriode = findViewById(R.id.tvPeriode)
        tvInfoBerat = findViewById(R.id.tvInfoBerat)
        btnPelanggaran = findViewById(R.id.btnTabPelanggaran)
        btnKebaikan = findViewById(R.id.btnTabKebaikan)
    }

    private fun setupListeners() {
        // A swipe repeats the full server load rather than refiltering local data.
        swipeRefresh.setOnRefreshListener { loadData() }

        // Klik Tab Pelanggaran
        btnPelanggaran.setOnClickListener {
            updateTabUI("PELANGGARAN")
            filterData("PELANGGARAN")
        }

        // Klik Tab Kebaikan
        btnKebaikan.setOnClickListener {
            updateTabUI("PRESTASI")
            filterData("PRESTASI")
        }
    }

    /**
     * Only styles the tab buttons and toggles the weight info text; it never touches the list, so
     * callers pair it with filterData using the same string.
     */
    private fun updateTabUI(tipe: String) {
        currentTab = tipe

        // Any value other than "PELANGGARAN" gets the second tab's styling.
        if (tipe == "PELANGGARAN") {
            // Style Tab Merah Aktif
            btnPelanggaran.background.setTint(Color.parseColor("#D32F2F"))
            btnPelanggaran.setTextColor(Color.WHITE)
            btnPelanggaran.elevation = 8f

            // Style Tab Hijau Mati
            btnKebaikan.background.setTint(Color.WHITE)
            btnKebaikan.setTextColor(Color.parseColor("#90A4AE"))
            btnKebaikan.elevation = 0f

            tvInfoBerat.visibility = View.VISIBLE

        } else {
            // Style Tab Hijau Aktif
            btnKebaikan.background.setTint(Color.parseColor("#4CAF50"))
            btnKebaikan.setTextColor(Color.WHITE)
            btnKebaikan.elevation = 8f

            // Style Tab Merah Mati
            btnPelanggaran.background.setTint(Color.WHITE)
            btnPelanggaran.setTextColor(Color.parseColor("#90A4AE"))
            btnPelanggaran.elevation = 0f

            tvInfoBerat.visibility = View.GONE
        }
    }

    private fun setupRecyclerView() {
        adapter = TataTertibAdapter(listData)
        rvRules.layoutManager = LinearLayoutManager(this)
        rvRules.adapter = adapter
    }

    // Filter Data Lokal
    private fun filterData(tipeFilter: String) {
        // Matching on tipe is exact and case-sensitive. With master types PELANGGARAN, PRESTASI,
        // PELANGGARAN, filtering on PELANGGARAN leaves two rows in server order, and a row of any
        // other type appears in neither tab.
        listData.clear()
        for (item in listMaster) {
            if (item.tipe == tipeFilter) {
                listData.add(item)
            }
        }
        adapter.notifyDataSetChanged()

        // The list is already cleared before this toast, so rows from the other tab never stay
        // visible.
        if (listData.isEmpty()) {
            Toast.makeText(this, "Tidak ada data kategori ini", Toast.LENGTH_SHORT).show()
        }
    }

    private fun loadData() {
        // Both the pull indicator and the progress bar are shown; each callback below hides both.
        swipeRefresh.isRefreshing = true
        progressBar.visibility = View.VISIBLE
        val url = "https://school.example/api/siswa/api_tata_tertib_siswa.php"
        val queue = requestQueue

        val stringRequest = object : StringRequest(Request.Method.POST, url,
            { response ->
                swipeRefresh.isRefreshing = false
                progressBar.visibility = View.GONE

                try {
                    // A malformed body or a missing key throws here or in later getString calls
                    // and lands in the catch with a generic message.
                    val jsonObject = JSONObject(response)
                    val status = jsonObject.getString("status")

                    if (status == "success") {
                        tvPeriode.text = jsonObject.getString("periode")
                        val jsonArray = jsonObject.getJSONArray("data")

                        // Cleared only once status is success, so a failure status keeps the
                        // previous rows.
                        listMaster.clear()

                        if (jsonArray.length() > 0) {
                            for (i in 0 until jsonArray.length()) {
                                val data = jsonArray.getJSONObject(i)
                                val item = TataTertibModel(
                                    deskripsi = data.getString("deskripsi"),
                                    poin = data.getString("poin"),
                                    tipe = data.getString("tipe")
                                )
                                listMaster.add(item)
                            }
                            // Default tampilkan Pelanggaran dulu
                            updateTabUI("PELANGGARAN")
                            filterData("PELANGGARAN")
                        } else {
                            // The tab styling is left unchanged here; only the visible list is
                            // emptied.
                            listData.clear()
                            adapter.notifyDataSetChanged()
                            Toast.makeText(this, "Data Tata Tertib Kosong", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        val msg = jsonObject.getString("message")
                        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    // If parsing fails part way through the array, listMaster holds only the rows
                    // read so far, while listData keeps its earlier contents.
                    e.printStackTrace()
                    Toast.makeText(this, "Gagal memproses data", Toast.LENGTH_SHORT).show()
                }
            },
            { error ->
                swipeRefresh.isRefreshing = false
                progressBar.visibility = View.GONE
                Toast.makeText(this, "Gagal koneksi ke server", Toast.LENGTH_SHORT).show()
            }) {

            // Volley sends these as the POST body; mode is the only parameter.
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["mode"] = "get_rules"
                return params
            }
        }
        queue.add(stringRequest)
    }
}
