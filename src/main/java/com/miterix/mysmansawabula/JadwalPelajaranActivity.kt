/*
 * Shows a student's weekly lesson schedule one day at a time. loadData posts the stored NISN to
 * the server and parses the reply into one list per day in rawDataMap. It then redraws the day
 * pills and shows the list for selectedHari. selectedHari is the shared state: determineDefaultDay
 * sets it before the first load, pill clicks change it, and displayJadwalByHari copies that day's
 * entries into listData and notifies the adapter. initViews and setupRecyclerView must run before
 * loadData, because the response callbacks use the views and the adapter.
 */
package com.miterix.mysmansawabula

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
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
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import org.json.JSONObject

class JadwalPelajaranActivity : AppCompatActivity() {

    private lateinit var rvJadwal: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var tvKelas: TextView
    private lateinit var tvEmpty: TextView

    private lateinit var containerDays: LinearLayout

    private lateinit var adapter: JadwalAdapter
    /**
     * Passed to JadwalAdapter at setup; displayJadwalByHari clears and refills this same instance,
     * then notifies the adapter, so the field should not be reassigned.
     */
    private var listData = ArrayList<JadwalModel>()

    /**
     * Holds the per-day lists from the last successful load. Each day in listHari gets a key,
     * possibly with an empty list. The map stays empty until the first success.
     */
    private var rawDataMap = HashMap<String, ArrayList<JadwalModel>>()
    private val listHari = listOf("Senin", "Selasa", "Rabu", "Kamis", "Jumat", "Sabtu")
    /**
     * The day whose pill is highlighted and whose entries are listed; it must equal an entry of
     * listHari exactly for both the styling and the map lookup to match.
     */
    private var selectedHari: String = ""

    /**
     * Created on the first load and released in onDestroy.
     */
    private var requestQueue: RequestQueue? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_jadwal_pelajaran)

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#0D47A1")

        // Pads only the bottom of the root by the system bar inset, so the top is left to sit
        // under the colored status bar.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainRoot)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(0, 0, 0, systemBars.bottom)
            insets
        }

        initViews()
        setupRecyclerView()

        // Logika Hari Ini
        determineDefaultDay()

        loadData()
    }

    override fun onDestroy() {
        // Cancelling pending requests keeps response callbacks from touching views after the
        // activity is destroyed.
        requestQueue?.cancelAll { true }
        requestQueue?.stop()
        requestQueue = null
        super.onDestroy()
    }

    private fun determineDefaultDay() {
        // Uses the device's default time zone and locale to decide what today is.
        val calendar = Calendar.getInstance()
        // Minggu=1, Senin=2, ..., Sabtu=7

        val dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK)

        // Aturan:
        // Jika Hari ini Senin (2) -> Buka Senin
        // Jika Hari ini Selasa (3) -> Buka Selasa ... dst
        // Jika Hari ini Minggu (1) -> Buka Senin
        // Jadi, kita default ke Senin dulu, kecuali dia Selasa-Sabtu.

        selectedHari = when(dayOfWeek) {
            Calendar.TUESDAY -> "Selasa"
            Calendar.WEDNESDAY -> "Rabu"
            Calendar.THURSDAY -> "Kamis"
            Calendar.FRIDAY -> "Jumat"
            Calendar.SATURDAY -> "Sabtu"
            else -> "Senin" // Default untuk Minggu & Senin
        }
    }

    private fun initViews() {
        rvJadwal = findViewById(R.id.rvJadwal)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        progressBar = findViewById(R.id.progressBar)
        tvKelas = findViewById(R.id.tvKelas)
        tvEmpty = findViewById(R.id.tvEmpty)
        containerDays = findViewById(R.id.containerDays)

        swipeRefresh.setOnRefreshListener { loadData() }
    }

    private fun setupRecyclerView() {
        adapter = JadwalAdapter(listData)
        rvJadwal.layoutManager = LinearLayoutManager(this)
        rvJadwal.adapter = adapter
    }

    private fun renderDayButtons() {
        // Every pill is rebuilt from scratch, so only the current selectedHari gets the selected
        // style.
        containerDays.removeAllViews()

        for (hari in listHari) {
            val btn = TextView(this)
            btn.text = hari
            btn.textSize = 14f

            val paddingHori = dpToPx(16)
            val paddingVert = dpToPx(8)

            val marginRight = dpToPx(8)

            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            params.setMargins(0, 0, marginRight, 0)
            btn.layoutParams = params
            btn.setPadding(paddingHori, paddingVert, paddingHori, paddingVert)
            btn.gravity = Gravity.CENTER

            // Logic Warna (Pill Style)
            if (hari == selectedHari) {
                btn.setTextColor(Color.parseColor("#1565C0"))
                btn.setBackgroundResource(R.drawable.bg_card_white)
                btn.typeface = Typeface.DEFAULT_BOLD
                btn.elevation = dpToPx(4).toFloat()

                // Posted so the scroll runs after layout, when the pill's left and width are
                // known.
                btn.post { autoScrollToDay(btn) }
            } else {
                btn.setTextColor(Color.parseColor("#B3E5FC"))
                btn.setBackgroundColor(Color.TRANSPARENT)
                btn.typeface = Typeface.DEFAULT
                btn.elevation = 0f
            }

            btn.setOnClickListener {
                // Tapping the day that is already selected does nothing, which avoids a needless
                // rebuild.
                if (selectedHari != hari) {
                    selectedHari = hari
                    renderDayButtons()
                    displayJadwalByHari(hari)
                }
            }
            containerDays.addView(btn)
        }
    }

    private fun autoScrollToDay(view: View) {
        val scrollDays = findViewById<android.widget.HorizontalScrollView>(R.id.scrollDays)
        val screenWidth = resources.displayMetrics.widthPixels
        val viewX = view.left
        val viewWidth = view.width
        // Centers the pill on screen; e.g. screen width 1080, left 500 and width 120 give 500 -
        // 540 + 60 = 20. Early pills give negative targets, which the scroll view clamps to its
        // start.
        val targetScrollX = viewX - (screenWidth / 2) + (viewWidth / 2)
        scrollDays.smoothScrollTo(targetScrollX, 0)
    }

    private fun dpToPx(dp: Int): Int {
        val scale = resources.displayMetrics.density
        // Truncates toward zero; e.g. 4 dp at density 2.625 is 10.5, which becomes 10 px.
        return (dp * scale).toInt()
    }

    private fun loadData() {
        // Turns both loading indicators on; each of the two callbacks below turns them off again.
        swipeRefresh.isRefreshing = true
        progressBar.visibility = View.VISIBLE
        tvEmpty.visibility = View.GONE
        val prefs = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        // A missing key yields an empty string, which is still sent as nisn.
        val nisn = prefs.getString("NIP_USERNAME", "")
        val url = "https://school.example/api/siswa/api_jadwal_siswa.php"

        val request = object : StringRequest(Method.POST, url,
            Response.Listener { response ->
                swipeRefresh.isRefreshing = false
                progressBar.visibility = View.GONE
                try {
                    val json = JSONObject(response)
                    // Any other status only shows the server's message, so the previous schedule
                    // stays on screen.
                    if (json.getString("status") == "success") {
                        tvKelas.text = "Kelas: ${json.getString("nama_kelas")}"
                        val dataObj = json.getJSONObject("data")

                        // Cleared only after the reply reports success, so a non-success status
                        // keeps the earlier data.
                        rawDataMap.clear()

                        for (hari in listHari) {
                            val tempList = ArrayList<JadwalModel>()
                            // A day absent from data gets an empty list, which displayJadwalByHari
                            // shows as the holiday text.
                            if (dataObj.has(hari)) {
                                val arr = dataObj.getJSONArray(hari)
                                // getString throws if an item lacks jam, mapel, guru or ruang, and
                                // the exception lands in the catch below.
                                for (i in 0 until arr.length()) {
                                    val item = arr.getJSONObject(i)
                                    tempList.add(JadwalModel(
                                        type = "ITEM",
                                        jam = item.getString("jam"),
                                        mapel = item.getString("mapel"),
                                        guru = item.getString("guru"),
                                        ruang = item.getString("ruang")
                                    ))
                                }
                            }
                            rawDataMap[hari] = tempList
                        }

                        // Render ulang tombol agar hari ini terpilih
                        renderDayButtons()
                        // Uses selectedHari rather than today, so a swipe refresh keeps the day
                        // the user picked.
                        displayJadwalByHari(selectedHari)

                    } else {
                        Toast.makeText(this, json.getString("message"), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Also reached when the reply is not JSON or lacks status, nama_kelas, data or
                    // message.
                    Toast.makeText(this, "Gagal memproses data", Toast.LENGTH_SHORT).show()
                }
            },
            Response.ErrorListener {
                // Reached on network or HTTP errors; the data already shown stays as it was.
                swipeRefresh.isRefreshing = false
                progressBar.visibility = View.GONE
                Toast.makeText(this, "Gagal terhubung ke server", Toast.LENGTH_SHORT).show()
            }) {
            override fun getParams(): Map<String, String> {
                // Sent as form fields in the POST body; a null stored NISN is sent as an empty
                // value.
                return mapOf("mode" to "get_jadwal", "nisn" to (nisn ?: ""))
            }
        }
        // One queue is reused for every load, including each swipe refresh.
        val queue = requestQueue ?: Volley.newRequestQueue(this).also { requestQueue = it }
        queue.add(request)
    }

    private fun displayJadwalByHari(hari: String) {
        listData.clear()
        // Null before any successful load or for an unknown day, and handled the same as an empty
        // day.
        val kegiatan = rawDataMap[hari]

        if (kegiatan.isNullOrEmpty()) {
            tvEmpty.visibility = View.VISIBLE
            tvEmpty.text = "Libur / Tidak ada jadwal hari $hari"
        } else {
            listData.addAll(kegiatan)
            tvEmpty.visibility = View.GONE
        }
        // A full refresh, because the whole list content is replaced on each call.
        adapter.notifyDataSetChanged()
    }
}
