/*
 * Shows a daily attendance recap for one date and one class. The date and class are posted to a
 * server endpoint, and the JSON answer fills a master list of student rows and eight summary count
 * boxes. A status filter (picked by tapping a box) and a name search then narrow that list into
 * the one the RecyclerView shows. The class list loads first: choosing a class in the spinner
 * starts each recap load, and the date picker and swipe-to-refresh start further loads. Successful
 * answers are cached in SharedPreferences and replayed when the network fails. When the date is
 * today, unsynced local scans are merged in and the boxes are recounted on the device.
 */
package com.miterix.mysmansawabula

import android.app.DatePickerDialog
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import androidx.appcompat.app.AppCompatActivity

import org.json.JSONObject

class RekapAbsensiPiketActivity : AppCompatActivity() {

    private lateinit var tvTanggal: TextView
    private lateinit var btnPilihTanggal: LinearLayout
    private lateinit var spFilterKelas: Spinner
    private lateinit var etSearch: EditText
    private lateinit var rvRekap: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout

    private lateinit var dbHelper: DatabaseHelper

    /**
     * Each box is a CardView (setBoxData and resetBoxColors cast it) holding a count TextView and
     * a label TextView. Its count is written by updateSummaryBoxes, by mergeWithOfflineData or by
     * setBoxZero.
     */
    private lateinit var boxHadir: View;           private lateinit var boxBelumMasuk: View
    private lateinit var boxPulangCepat: View;     private lateinit var boxAlpa: View
    private lateinit var boxIzin: View;            private lateinit var boxSakit: View
    private lateinit var boxTerlambat: View;       private lateinit var boxBelumPulang: View

    /**
     * Holds the date as year-month-day digits. It is sent to the server, used in cache keys and
     * compared with today's date. It stays empty until setupDateAndListeners runs.
     */
    private var selectedDate = ""
    /**
     * An empty string means the "Semua Kelas" entry at spinner index 0. The value is also part of
     * both cache keys.
     */
    var selectedKelasID = ""
    /**
     * Set only by box clicks to ALL or one of eight uppercase codes. applyFilter branches on these
     * exact strings.
     */
    private var currentFilterMode = "ALL"
    /**
     * Stored lowercased so applyFilter can compare it with lowercased names.
     */
    private var currentSearchText = ""

    private val URL_API = "https://school-portal.example/api/guru/api_piket_rekap.php"
    private val PREF_ROSTER = "OFFLINE_ROSTER_PREF"

    /**
     * masterList holds every row for the current class and date. displayList is the filtered
     * subset and is the same instance handed to RekapAdapter, so it is cleared and refilled in
     * place and never replaced.
     */
    private val masterList = ArrayList<RekapSiswaModel>()
    private val displayList = ArrayList<RekapSiswaModel>()

    /**
     * Parallel lists: spinner name i belongs to class ID i, with index 0 being the empty ID for
     * all classes.
     */
    val listKelasID = ArrayList<String>()
    private val listKelasNama = ArrayList<String>()

    private val requestQueue by lazy { Volley.newRequestQueue(this) }

    /**
     * One student row. The string "-" marks a missing scan time throughout. The status text drives
     * counts, filters and colors, sometimes by exact match and sometimes by substring.
     */
    data class RekapSiswaModel(
        val nisn: String, val kodeQr: String, val nama: String, val kelas: String,
        val status: String, val jamMasuk: String, val jamPulang: String, val ket: String
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_rekap_absensi_piket)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#D81B60")

        /**
         * The order matters. dbHelper must exist before any load, because mergeWithOfflineData
         * reads it. initViews assigns tvTanggal, which setupDateAndListeners writes. loadKelas
         * goes last because its callbacks use the views and selectedDate.
         */
        dbHelper = DatabaseHelper(this)
        initViews()
        setupDateAndListeners()
        loadKelas()
    }

    override fun onDestroy() {
        // The filter accepts every request, so all pending calls are dropped and none of their
        // listeners touch views after the activity is gone.
        requestQueue.cancelAll(RequestQueue.RequestFilter { true })
        requestQueue.stop()
        super.onDestroy()
    }

    private fun initViews() {
        tvTanggal = findViewById(R.id.tvTanggalFilter)
        btnPilihTanggal = findViewById(R.id.btnPilihTanggal)
        spFilterKelas = findViewById(R.id.spFilterKelas)
        etSearch = findViewById(R.id.etSearchNama)
        rvRekap = findViewById(R.id.rvRekap)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        // This field is declared at the bottom of the class and must be assigned here before
        // applyFilter first runs.
        tvFilterStatus = findViewById(R.id.tvFilterStatus)

        rvRekap.layoutManager = LinearLayoutManager(this)

        boxHadir = findViewById(R.id.boxHadir); boxBelumMasuk = findViewById(R.id.boxBelumMasuk)
        boxTerlambat = findViewById(R.id.boxTerlambat); boxIzin = findViewById(R.id.boxIzin)
        boxSakit = findViewById(R.id.boxSakit); boxPulangCepat = findViewById(R.id.boxPulangCepat)
        boxAlpa = findViewById(R.id.boxAlpa); boxBelumPulang = findViewById(R.id.boxBelumPulang)

        // Each box starts at zero and receives its label, its number color and a click handler in
        // one call.
        setBoxData(boxHadir, "Hadir", "0", "#2E7D32"); setBoxData(boxBelumMasuk, "Belum Masuk", "0", "#757575")
        setBoxData(boxTerlambat, "Terlambat", "0", "#F57C00"); setBoxData(boxIzin, "Izin", "0", "#1976D2")
        setBoxData(boxSakit, "Sakit", "0", "#00897B"); setBoxData(boxPulangCepat, "Pulang Cepat", "0", "#7B1FA2")
        setBoxData(boxAlpa, "Alpa", "0", "#C62828"); setBoxData(boxBelumPulang, "Belum Pulang", "0", "#0288D1")

        swipeRefresh.setOnRefreshListener { loadRekap() }

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Each keystroke refilters the current masterList locally, without a network call.
                currentSearchText = s.toString().lowercase()
                applyFilter()
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    /**
     * The view must be a CardView, or the cast throws. The label doubles as the key of the click
     * mapping, so a label that is not listed in the when falls back to ALL. For example, "Pulang
     * Cepat" becomes PULANG_CEPAT.
     */
    private fun setBoxData(view: View, label: String, count: String, colorHex: String) {
        val tvCount = view.findViewById<TextView>(R.id.tvCountBox)
        val tvLabel = view.findViewById<TextView>(R.id.tvLabelBox)
        val card = view as androidx.cardview.widget.CardView

        tvCount.text = count
        tvCount.setTextColor(Color.parseColor(colorHex))
        tvLabel.text = label

        view.setOnClickListener {
            // All cards are reset to white before the tapped one turns grey, so only one box looks
            // selected at a time.
            resetBoxColors()
            card.setCardBackgroundColor(Color.parseColor("#E0E0E0"))
            currentFilterMode = when(label) {
                "Hadir" -> "HADIR"
                "Belum Masuk" -> "BELUM_MASUK"
                "Belum Pulang" -> "BELUM_PULANG"
                "Terlambat" -> "TERLAMBAT"
                "Pulang Cepat" -> "PULANG_CEPAT"
                "Alpa" -> "ALPA"
                "Sakit" -> "SAKIT"
                "Izin" -> "IZIN"
                else -> "ALL"
            }
            applyFilter()
        }
    }

    private fun resetBoxColors() {
        listOf(boxHadir, boxBelumMasuk, boxBelumPulang, boxTerlambat, boxPulangCepat, boxSakit, boxIzin, boxAlpa).forEach {
            (it as androidx.cardview.widget.CardView).setCardBackgroundColor(Color.WHITE)
        }
    }

    private fun setupDateAndListeners() {
        val calendar = Calendar.getInstance()
        // The display format uses Indonesian month abbreviations. The server format uses the US
        // locale so the digits stay plain ASCII for the API and the cache keys.
        val sdfDisplay = SimpleDateFormat("dd MMM yyyy", Locale("id", "ID"))
        val sdfServer = SimpleDateFormat("yyyy-MM-dd", Locale.US)

        tvTanggal.text = sdfDisplay.format(calendar.time)
        selectedDate = sdfServer.format(calendar.time)

        // The picker always opens at the moment captured when the screen was created, not at the
        // last picked date. Confirming a date updates both strings and reloads the recap.
        btnPilihTanggal.setOnClickListener {
            val datePicker = DatePickerDialog(this, { _, year, month, day ->
                val newCal = Calendar.getInstance()
                // The DatePicker month is zero-based, as Calendar's is, so it is passed through
                // unchanged.
                newCal.set(year, month, day)
                tvTanggal.text = sdfDisplay.format(newCal.time)
                selectedDate = sdfServer.format(newCal.time)

                loadRekap()
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
            datePicker.show()
        }
    }

    /**
     * Posts mode get_kelas. On success it fills the parallel lists and installs the spinner, whose
     * selection listener then drives loadRekap. A network error goes straight to loadRekap with
     * the empty class ID (all classes). A non-success status or a parse error is only logged, and
     * no spinner adapter is set.
     */
    private fun loadKelas() {
        val request = object : StringRequest(Method.POST, URL_API, Response.Listener { response ->
            try {
                val json = JSONObject(response)
                if (json.getString("status") == "success") {
                    val arr = json.getJSONArray("data")
                    // The all-classes entry is added before the server classes so that it sits at
                    // index 0 of both lists.
                    listKelasID.add(""); listKelasNama.add("Semua Kelas")
                    for (i in 0 until arr.length()) {
                        val obj = arr.getJSONObject(i)
                        listKelasID.add(obj.getString("kelas_id")); listKelasNama.add(obj.getString("nama_kelas"))
                    }
                    val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listKelasNama)
                    spFilterKelas.adapter = adapter
                    spFilterKelas.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                            // The position indexes listKelasID directly, because both lists were
                            // built in step.
                            selectedKelasID = listKelasID[position]
                            loadRekap()
                        }
                        override fun onNothingSelected(parent: AdapterView<*>?) {}
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }, Response.ErrorListener { loadRekap() }) {
            override fun getParams() = mapOf("mode" to "get_kelas")
        }
        requestQueue.add(request)
    }

    /**
     * Loads the recap for the current class and date, and shows the refresh spinner until the
     * answer or the error arrives. An answer that passes the freshness check is parsed, cached,
     * merged or summarized, and then filtered for display.
     */
    fun loadRekap() {
        swipeRefresh.isRefreshing = true
        // The answer belongs to the class and date asked for now: one that arrives after another class or date was
        // picked is dropped, not cached under (and shown for) the new choice.
        val kelasReq = selectedKelasID; val tanggalReq = selectedDate
        val request = object : StringRequest(Method.POST, URL_API, Response.Listener { response ->
            if (kelasReq != selectedKelasID || tanggalReq != selectedDate) return@Listener
            swipeRefresh.isRefreshing = false
            try {
                // A response starting with "<" is treated as an HTML error page. The method
                // returns before any parsing, so masterList and the cache keep their previous
                // contents.
                if (response.trim().startsWith("<")) {
                    Toast.makeText(this, "Error Server", Toast.LENGTH_SHORT).show(); return@Listener
                }
                val json = JSONObject(response)
                // The old rows are cleared only after the JSON parsed. A malformed response
                // therefore leaves the previous list in place.
                masterList.clear()

                val sharedPref = getSharedPreferences(PREF_ROSTER, MODE_PRIVATE)
                // The raw response is stored twice. The class-plus-date key allows an exact replay
                // of that day. The class-only key is a roster base that each newer load for the
                // class overwrites. handleOfflineRoster tries the first and falls back to the
                // second.
                sharedPref.edit().putString("REKAP_V3_${selectedKelasID}_$selectedDate", response).apply()
                sharedPref.edit().putString("ROSTER_BASE_V3_${selectedKelasID}", response).apply()

                val summary = json.optJSONObject("summary")
                val dataArr = json.optJSONArray("data")

                // A missing or empty data array leaves masterList empty, and the boxes then come
                // only from the summary or from local scans.
                if (dataArr != null && dataArr.length() > 0) {
                    for (i in 0 until dataArr.length()) {
                        val obj = dataArr.getJSONObject(i)
                        // Missing fields get placeholders, so a student without scans keeps "-"
                        // times and the status "Belum Absen".
                        val nisn = obj.optString("nisn", "")
                        val kodeQr = obj.optString("kode_qr", "")
                        val nama = obj.optString("nama_lengkap", "Siswa")
                        val kelas = obj.optString("nama_kelas", "-")
                        val status = obj.optString("status", "Belum Absen")
                        val jamMasuk = obj.optString("jam_masuk", "-")
                        val jamPulang = obj.optString("jam_pulang", "-")

                        val ket = obj.optString("keterangan", "")
                        masterList.add(RekapSiswaModel(nisn, kodeQr, nama, kelas, status, jamMasuk, jamPulang, ket))
                    }
                }

                val todayCal = Calendar.getInstance()
                val sdfToday = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                // Local unsynced scans are merged only when the selected date equals today's date
                // in the same format.
                val isToday = (selectedDate == sdfToday.format(todayCal.time))

                if (isToday) {
                    mergeWithOfflineData(summary)
                } else {
                    // For other dates the server summary is shown verbatim, or zeros when no
                    // summary object is present.
                    if (summary != null) updateSummaryBoxes(summary) else setBoxZero()
                }

                applyFilter()

            } catch (e: Exception) {
                e.printStackTrace()
                // The exception message is shown to the user. masterList may hold only the rows
                // parsed before the failure.
                Toast.makeText(this, "Gagal data: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }, Response.ErrorListener {
            // The same freshness check as the success path, so a failure for an earlier choice
            // does not replace the current list with cached data.
            if (kelasReq != selectedKelasID || tanggalReq != selectedDate) return@ErrorListener
            swipeRefresh.isRefreshing = false
            Toast.makeText(this, "Mode Offline - Menampilkan Memori Tersimpan", Toast.LENGTH_SHORT).show()
            handleOfflineRoster()
        }) {
            override fun getParams() = mapOf(
                "mode" to "get_rekap_harian",
                "tanggal" to selectedDate,
                "kelas_id" to selectedKelasID)
        }
        requestQueue.add(request)
    }

    /**
     * Rebuilds masterList from the cache when the request failed. With an exact class-and-date
     * copy, statuses and times are replayed as stored. With only the roster base, which may come
     * from another date, every student is reset to "Belum Absen" with "-" times, and only the
     * identity fields and keterangan are kept.
     */
    private fun handleOfflineRoster() {
        masterList.clear()
        val sharedPref = getSharedPreferences(PREF_ROSTER, MODE_PRIVATE)

        var cachedResponse = sharedPref.getString("REKAP_V3_${selectedKelasID}_$selectedDate", null)

        // This flag is true only while the exact class-and-date copy is in use; the fallback
        // clears it.
        var isDataAsli = true

        if (cachedResponse == null) {
            cachedResponse = sharedPref.getString("ROSTER_BASE_V3_${selectedKelasID}", null)
            isDataAsli = false
        }

        var cachedSummary: JSONObject? = null

        // With neither key present, masterList stays empty. The boxes then show zeros, or for
        // today only the counts of local scans.
        if (cachedResponse != null) {
            try {
                val json = JSONObject(cachedResponse)
                cachedSummary = json.optJSONObject("summary")
                val dataArr = json.optJSONArray("data")

                if (dataArr != null && dataArr.length() > 0) {
                    for (i in 0 until dataArr.length()) {
                        val obj = dataArr.getJSONObject(i)

                        var statAsli = "Belum Absen"
                        var jamM = "-"
                        var jamP = "-"

                        if(isDataAsli) {
                            statAsli = obj.optString("status", "Belum Absen")
                            jamM = obj.optString("jam_masuk", "-")
                            jamP = obj.optString("jam_pulang", "-")
                        }

                        val nisn = obj.optString("nisn", "")
                        val kodeQr = obj.optString("kode_qr", "")
                        val nama = obj.optString("nama_lengkap", "Siswa")
                        val kelas = obj.optString("nama_kelas", "-")
                        val ket = obj.optString("keterangan", "")
                        masterList.add(RekapSiswaModel(nisn, kodeQr, nama, kelas, statAsli, jamM, jamP, ket))
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        val todayCal = Calendar.getInstance()
        val sdfToday = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val isToday = (selectedDate == sdfToday.format(todayCal.time))

        if (isToday) {
            // Saring ulang offline merge dari API/Memory Asli
            mergeWithOfflineData(if(isDataAsli) cachedSummary else null)
        } else {
            // Jika kembali ke masa lalu, jangan sentuh sisa data offline dan view ulang persis API
            if(isDataAsli && cachedSummary != null) {
                updateSummaryBoxes(cachedSummary)
            } else {
                setBoxZero()
            }
        }

        applyFilter()
    }

    // OFFLINE KALKULATOR PINTAR
    private fun mergeWithOfflineData(serverSummary: JSONObject?) {
        // Walks every unsynced local scan and applies it to the first master row whose trimmed
        // nisn or kode_qr equals the scanned value. Every box is then recounted from the merged
        // list, so the local counts replace the server summary.
        val unsyncedData = dbHelper.getUnsyncedData()

        while (unsyncedData.moveToNext()) {
            val offScannedData = unsyncedData.getString(unsyncedData.getColumnIndexOrThrow("nisn")).trim()
            val offType = unsyncedData.getString(unsyncedData.getColumnIndexOrThrow("scan_type")).lowercase().trim()
            val offTimeFull = unsyncedData.getString(unsyncedData.getColumnIndexOrThrow("waktu_scan"))
            // This takes characters 11 to 15, the HH:MM part of a timestamp stored as "YYYY-MM-DD
            // HH:MM:SS".
            val offJam = offTimeFull.substring(11, 16)

            var isSiswaDitemukan = false
            for (i in masterList.indices) {
                val currentSiswa = masterList[i]

                // A scan may carry either the NISN or the QR code, so both identifiers are tried.
                val isMatch = currentSiswa.nisn.trim() == offScannedData || currentSiswa.kodeQr.trim() == offScannedData

                if (isMatch) {
                    isSiswaDitemukan = true

                    var updatedStatus = currentSiswa.status
                    var updatedJamMasuk = currentSiswa.jamMasuk
                    var updatedJamPulang = currentSiswa.jamPulang

                    // An entry scan fills only an empty entry time, so the first time is kept and
                    // later duplicates change nothing. Any status on such a row, including Sakit,
                    // becomes "Hadir (Offline)".
                    if (offType == "masuk") {
                        if (currentSiswa.jamMasuk == "-") {
                            updatedJamMasuk = offJam
                            updatedStatus = "Hadir (Offline)"
                        }
                    }
                    else if (offType == "pulang") {
                        // An exit scan fills only an empty exit time. If an entry time exists, the
                        // status becomes "Hadir" but a "Terlambat" status is kept. For example, a
                        // Terlambat row with exit time "-" plus an offline exit at 14:00 gets
                        // jamPulang 14:00 and stays Terlambat. Without an entry time the row
                        // becomes "Pulang Cepat (Offline)".
                        if (currentSiswa.jamPulang == "-") {
                            updatedJamPulang = offJam

                            if (currentSiswa.jamMasuk != "-") {
                                if (!updatedStatus.contains("Terlambat")) {
                                    updatedStatus = "Hadir"
                                }
                            } else {
                                updatedStatus = "Pulang Cepat (Offline)"
                            }
                        }
                    }

                    // The model is immutable, so the updated row replaces the old one at the same
                    // index.
                    masterList[i] = RekapSiswaModel(
                        currentSiswa.nisn, currentSiswa.kodeQr, currentSiswa.nama, currentSiswa.kelas,
                        updatedStatus, updatedJamMasuk, updatedJamPulang, currentSiswa.ket
                    )
                    // Only the first matching row is updated, even if duplicates share the
                    // identifier.
                    break
                }
            }

            // A scan matching no row is appended as a placeholder whose identifiers are the
            // scanned value. A later scan of the same value in this loop then matches that
            // placeholder. For example, an unmatched entry scan followed by an exit scan yields
            // one row with both times and the status "Hadir".
            if (!isSiswaDitemukan) {
                val newStatus = if (offType == "masuk") "Hadir (Offline)" else "Pulang (Offline)"
                masterList.add(RekapSiswaModel(
                    offScannedData, offScannedData, "Siswa -" + offScannedData, "Offline",
                    newStatus, if (offType == "masuk") offJam else "-", if (offType == "pulang") offJam else "-", "Data Tertunda"
                ))
            }
        }
        // The cursor is closed only after every row has been consumed.
        unsyncedData.close()

        var cHadir = 0; var cBelumMasuk = 0; var cBelumPulang = 0; var cTelat = 0; var cPulangCepat = 0; var cSakit = 0; var cIzin = 0; var cAlpa = 0

        for (item in masterList) {
            val s = item.status; val jM = item.jamMasuk; val jP = item.jamPulang

            // The counts can overlap. A "Terlambat" row counts in both Hadir and Terlambat, and
            // any "Hadir (Offline)" row counts in Hadir by substring. A "Pulang (Offline)"
            // placeholder falls into no box.
            if (s.contains("Hadir") || s.contains("Terlambat")) cHadir++
            if (s == "Sakit") cSakit++
            if (s == "Izin") cIzin++
            if (s == "Alpa") cAlpa++
            if (s.contains("Terlambat")) cTelat++
            if (s.contains("Pulang Cepat")) cPulangCepat++

            // Belum Masuk hanya dihitung untuk status absen reguler, Izin/Sakit tidak ikut
            if (jM == "-" && s == "Belum Absen") cBelumMasuk++

            // Belum Pulang tidak menghitung siswa Sakit/Izin
            if (jM != "-" && jP == "-" && s != "Sakit" && s != "Izin") cBelumPulang++
        }

        // These locally computed counts overwrite whatever the boxes showed before.
        boxHadir.findViewById<TextView>(R.id.tvCountBox).text = cHadir.toString()
        boxBelumMasuk.findViewById<TextView>(R.id.tvCountBox).text = cBelumMasuk.toString()
        boxBelumPulang.findViewById<TextView>(R.id.tvCountBox).text = cBelumPulang.toString()
        boxTerlambat.findViewById<TextView>(R.id.tvCountBox).text = cTelat.toString()
        boxPulangCepat.findViewById<TextView>(R.id.tvCountBox).text = cPulangCepat.toString()
        boxSakit.findViewById<TextView>(R.id.tvCountBox).text = cSakit.toString()
        boxIzin.findViewById<TextView>(R.id.tvCountBox).text = cIzin.toString()
        boxAlpa.findViewById<TextView>(R.id.tvCountBox).text = cAlpa.toString()
    }

    private fun setBoxZero() {
        listOf(boxHadir, boxBelumMasuk, boxBelumPulang, boxTerlambat, boxPulangCepat, boxSakit, boxIzin, boxAlpa).forEach {
            it.findViewById<TextView>(R.id.tvCountBox).text = "0"
        }
    }

    /**
     * Shows the server counts as strings, without recounting, and uses "0" for any missing key.
     */
    private fun updateSummaryBoxes(sum: JSONObject) {
        boxHadir.findViewById<TextView>(R.id.tvCountBox).text = sum.optString("hadir", "0")
        boxBelumMasuk.findViewById<TextView>(R.id.tvCountBox).text = sum.optString("belum_scan_masuk", "0")
        boxBelumPulang.findViewById<TextView>(R.id.tvCountBox).text = sum.optString("belum_scan_pulang", "0")
        boxTerlambat.findViewById<TextView>(R.id.tvCountBox).text = sum.optString("terlambat", "0")
        boxPulangCepat.findViewById<TextView>(R.id.tvCountBox).text = sum.optString("pulang_cepat", "0")
        boxSakit.findViewById<TextView>(R.id.tvCountBox).text = sum.optString("sakit", "0")
        boxIzin.findViewById<TextView>(R.id.tvCountBox).text = sum.optString("izin", "0")
        boxAlpa.findViewById<TextView>(R.id.tvCountBox).text = sum.optString("alpa", "0")
    }

    /**
     * The status conditions mirror the counting rules in mergeWithOfflineData. With a merged list,
     * the number of rows shown under a box therefore equals its count. A row must satisfy both the
     * status and the name condition.
     */
    private fun applyFilter() {
        displayList.clear()
        // Underscores become spaces, so BELUM_PULANG displays as "Status: BELUM PULANG".
        tvFilterStatus.text = "Status: ${currentFilterMode.replace("_", " ")}"

        for (item in masterList) {
            var isStatusMatch = false
            if (currentFilterMode == "ALL") isStatusMatch = true
            else {
                isStatusMatch = when (currentFilterMode) {
                    "HADIR" -> item.status.contains("Hadir") || item.status.contains("Terlambat")
                    // Filter Belum Masuk memakai syarat yang sama dengan hitungan di kotak
                    "BELUM_MASUK" -> item.jamMasuk == "-" && item.status == "Belum Absen"
                    "BELUM_PULANG" -> item.jamMasuk != "-" && item.jamPulang == "-" && item.status != "Sakit" && item.status != "Izin"
                    "TERLAMBAT" -> item.status.contains("Terlambat")
                    "PULANG_CEPAT" -> item.status.contains("Pulang Cepat")
                    "SAKIT" -> item.status == "Sakit"
                    "IZIN" -> item.status == "Izin"
                    "ALPA" -> item.status == "Alpa"
                    else -> false
                }
            }

            var isNameMatch = true
            if (currentSearchText.isNotEmpty()) {
                isNameMatch = item.nama.lowercase().contains(currentSearchText)
            }

            if (isStatusMatch && isNameMatch) displayList.add(item)
        }

        // The adapter is created once around displayList. Later calls only notify, which works
        // because the same list is mutated in place.
        if(rvRekap.adapter == null) rvRekap.adapter = RekapAdapter(displayList) else rvRekap.adapter?.notifyDataSetChanged()
    }

    /**
     * Binds rows from the list it was given, which is the displayList instance, so it sees every
     * refill without being recreated.
     */
    inner class RekapAdapter(private val list: ArrayList<RekapSiswaModel>) : RecyclerView.Adapter<RekapAdapter.Holder>() {
        inner class Holder(v: View) : RecyclerView.ViewHolder(v) {
            val tvInitial: TextView = v.findViewById(R.id.tvInitial)
            val tvNama: TextView = v.findViewById(R.id.tvNama)
            val tvKelas: TextView = v.findViewById(R.id.tvKelas)
            val tvStatus: TextView = v.findViewById(R.id.tvStatus)
            val tvJamMasuk: TextView = v.findViewById(R.id.tvJamMasuk)
            val tvJamPulang: TextView = v.findViewById(R.id.tvJamPulang)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            return Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_rekap_absen_piket, parent, false))
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = list[position]
            holder.tvNama.text = item.nama
            holder.tvKelas.text = item.kelas
            // The initial is the first character of the name and is set only when the name is
            // non-empty.
            if(item.nama.isNotEmpty()) holder.tvInitial.text = item.nama.substring(0, 1)

            holder.tvJamMasuk.text = "M: ${item.jamMasuk}"
            holder.tvJamPulang.text = "P: ${item.jamPulang}"
            holder.tvStatus.text = item.status.uppercase()

            val s = item.status
            // Any status containing "Hadir", including the offline variants, takes the green style
            // first. Other statuses must match exactly, so "Pulang Cepat (Offline)" and "Pulang
            // (Offline)" fall to the grey else branch.
            if (s.contains("Hadir")) {
                holder.tvStatus.setTextColor(Color.parseColor("#2E7D32")); holder.tvStatus.setBackgroundColor(Color.parseColor("#E8F5E9"))
            } else when(s) {
                "Belum Absen" -> { holder.tvStatus.setTextColor(Color.parseColor("#C62828")); holder.tvStatus.setBackgroundColor(Color.parseColor("#FFEBEE")) }
                "Sakit" -> { holder.tvStatus.setTextColor(Color.parseColor("#F9A825")); holder.tvStatus.setBackgroundColor(Color.parseColor("#FFFDE7")) }
                "Izin" -> { holder.tvStatus.setTextColor(Color.parseColor("#F9A825")); holder.tvStatus.setBackgroundColor(Color.parseColor("#FFFDE7")) }
                "Alpa" -> { holder.tvStatus.setTextColor(Color.parseColor("#C62828")); holder.tvStatus.setBackgroundColor(Color.parseColor("#FFEBEE")) }
                "Terlambat" -> { holder.tvStatus.setTextColor(Color.parseColor("#E65100")); holder.tvStatus.setBackgroundColor(Color.parseColor("#FFF3E0")) }
                "Pulang Cepat" -> { holder.tvStatus.setTextColor(Color.parseColor("#4A148C")); holder.tvStatus.setBackgroundColor(Color.parseColor("#F3E5F5")) }
                else -> { holder.tvStatus.setTextColor(Color.GRAY); holder.tvStatus.setBackgroundColor(Color.parseColor("#F5F5F5")) }
            }
        }
        override fun getItemCount() = list.size
    }

    /**
     * This field is assigned in initViews. applyFilter writes it on every call.
     */
    private lateinit var tvFilterStatus: TextView
}
