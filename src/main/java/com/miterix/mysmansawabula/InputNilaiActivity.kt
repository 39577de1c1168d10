/*
 * Lets a teacher enter grades for one class. It reads the session from shared preferences, then
 * fetches school years, the teaching schedule and grade types from a single endpoint. Those fill
 * spinners where choosing a subject narrows the class list. It then loads the students for the
 * chosen filters and posts the edited grades back. All three requests go to the same URL and are
 * told apart only by the "mode" parameter. The year, subject, class and grade type are captured
 * when students are loaded, and the save request reuses those captured values.
 */
package com.miterix.mysmansawabula

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

class InputNilaiActivity : AppCompatActivity() {

    // UI Components
    private lateinit var spTahun: Spinner
    private lateinit var spJenisNilai: Spinner
    private lateinit var spMapel: Spinner
    private lateinit var spKelas: Spinner
    private lateinit var btnLoadSiswa: Button
    private lateinit var rvSiswa: RecyclerView
    private lateinit var etKetGlobal: EditText
    private lateinit var btnSimpan: Button

    // Data Holders
    private val listSiswa = ArrayList<SiswaNilaiModel>()
    /**
     * Built on the same listSiswa instance, so clearing or filling listSiswa followed by
     * notifyDataSetChanged is what refreshes the rows on screen.
     */
    private lateinit var adapter: InputNilaiAdapter

    // State Variables
    private var sessionNip = ""
    /**
     * Holds the stored integer as text; the preference default of 0 becomes "0", which loadFilters
     * treats as having no user id.
     */
    private var sessionUserId = ""
    /**
     * Year and grade type are set only inside loadDataSiswa, so they always describe the list
     * currently loaded rather than the spinners' current state.
     */
    private var selectedTahunId = ""
    private var selectedMapelId = ""
    private var selectedKelasId = ""
    private var selectedJenisNilai = ""
    /**
     * These are copies of the selected subject and class, taken when students are loaded. Both
     * get_siswa and submit_nilai send these copies, so changing the spinners after loading does
     * not redirect the save.
     */
    private var loadedMapelId = ""
    private var loadedKelasId = ""

    /**
     * Created on first use; calling stop in onDestroy creates the queue if no request was ever
     * sent.
     */
    private val requestQueue by lazy { Volley.newRequestQueue(applicationContext) }

    // Raw Data for Spinner helper
    private val listTahun = ArrayList<org.json.JSONObject>()
    /**
     * Each schedule row is read for mapel_id, nama_mapel, kelas_id and nama_kelas, and it feeds
     * both the subject and class spinners.
     */
    private val listJadwal = ArrayList<org.json.JSONObject>() // Menyimpan semua jadwal mengajar guru

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_input_nilai)

        // Warna latar status bar
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = android.graphics.Color.parseColor("#0D47A1")

        val sharedPref = getSharedPreferences("USER_SESSION", MODE_PRIVATE)
        sessionNip = sharedPref.getString("NIP_USERNAME", "") ?: ""
        // getInt assumes USER_ID was stored as an int.
        sessionUserId = sharedPref.getInt("USER_ID", 0).toString()

        initViews()
        // Runs after initViews because its response handler writes into the spinners that
        // initViews binds.
        loadFilters() // Load Tahun & Jadwal
    }

    override fun onDestroy() {
        requestQueue.stop()
        super.onDestroy()
    }

    private fun initViews() {
        spTahun = findViewById(R.id.spTahun)
        spJenisNilai = findViewById(R.id.spJenisNilai)
        spMapel = findViewById(R.id.spMapel)
        spKelas = findViewById(R.id.spKelas)
        btnLoadSiswa = findViewById(R.id.btnLoadSiswa)
        rvSiswa = findViewById(R.id.rvInputNilai)
        etKetGlobal = findViewById(R.id.etKeteranganGlobal)
        btnSimpan = findViewById(R.id.btnSimpanNilai)

        rvSiswa.layoutManager = LinearLayoutManager(this)
        adapter = InputNilaiAdapter(listSiswa)
        rvSiswa.adapter = adapter

        // Event Listeners
        btnLoadSiswa.setOnClickListener {
            loadDataSiswa()
        }

        btnSimpan.setOnClickListener {
            simpanSemuaNilai()
        }
    }

    // --- 1. LOAD FILTERS (TAHUN & JADWAL) ---
    private fun loadFilters() {
        // The request still goes out when only one of the two identifiers is present; it is
        // skipped only when the NIP is empty and the user id is empty or "0".
        if (sessionNip.isEmpty() && (sessionUserId == "0" || sessionUserId.isEmpty())) {
            Toast.makeText(this, "Gagal mengambil Data Sesi. Harap Login Ulang.", Toast.LENGTH_LONG).show()
            return
        }

        val url = "https://school.example/api/guru/api_input_nilai.php"

        val request = object : StringRequest(Method.POST, url,
            Response.Listener { response ->
                try {
                    val json = org.json.JSONObject(response)
                    // A success response carries data.tahun (objects with display, is_aktif,
                    // tahun_id), data.jadwal and data.jenis_nilai (plain strings). Any missing key
                    // throws and is reported by the catch below.
                    if (json.getString("status") == "success") {
                        val data = json.getJSONObject("data")

                        // 1. Setup Spinner Tahun
                        val arrTahun = data.getJSONArray("tahun")
                        listTahun.clear()
                        val strTahun = ArrayList<String>()
                        for (i in 0 until arrTahun.length()) {
                            val item = arrTahun.getJSONObject(i)
                            listTahun.add(item)
                            strTahun.add(item.getString("display"))
                        }
                        // The spinner entries are in the same order as listTahun, which lets
                        // loadDataSiswa map the selected position straight to a year object.
                        spTahun.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, strTahun)

                        // Seleksi tahun aktif otomatis
                        for (i in 0 until listTahun.size) {
                            // The first year with is_aktif == 1 is preselected. If no year is
                            // active, the spinner stays on index 0.
                            if (listTahun[i].getInt("is_aktif") == 1) {
                                spTahun.setSelection(i)
                                break
                            }
                        }

                        // 2. Simpan Data Jadwal (Mapel & Kelas)
                        val arrJadwal = data.getJSONArray("jadwal")
                        listJadwal.clear()
                        for (i in 0 until arrJadwal.length()) {
                            listJadwal.add(arrJadwal.getJSONObject(i))
                        }
                        // Setup Spinner Mapel (Unique)
                        setupSpinnerMapel()

                        // 3. Setup Spinner Jenis Nilai
                        val arrJenis = data.getJSONArray("jenis_nilai")
                        val strJenis = ArrayList<String>()
                        for (i in 0 until arrJenis.length()) strJenis.add(arrJenis.getString(i))
                        spJenisNilai.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, strJenis)

                    } else {
                        Toast.makeText(this, json.getString("message"), Toast.LENGTH_LONG).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(this, "Gagal load filter: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            },
            Response.ErrorListener {
                Toast.makeText(this, "Koneksi Error", Toast.LENGTH_SHORT).show()
            }) {
            // Volley form-encodes these params into the POST body.
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["mode"] = "get_filters"
                params["nip"] = sessionNip
                params["user_id"] = sessionUserId
                return params
            }
        }
        requestQueue.add(request)
    }

    // --- 2. LOGIKA SPINNER CASCADE (MAPEL -> KELAS) ---
    private fun setupSpinnerMapel() {
        // Ambil nama mapel unik saja dari jadwal
        val mapelUnik = HashMap<String, String>()
        for (item in listJadwal) {
            // Keying by mapel_id collapses a subject taught in several classes into one entry. For
            // example, rows (M1,Math,X-1) and (M1,Math,X-2) give one "Math". HashMap order is not
            // insertion order, so spinner order does not follow the schedule.
            mapelUnik[item.getString("mapel_id")] = item.getString("nama_mapel")
        }

        val listMapelIds = ArrayList(mapelUnik.keys)
        val listMapelNames = ArrayList(mapelUnik.values)
        if (listMapelNames.isEmpty()) {
            // No listener is attached here, so selectedMapelId keeps its previous value and the
            // class spinner is never filled.
            spMapel.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, arrayOf("Tidak ada Jadwal"))
            return
        }

        spMapel.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listMapelNames)
        spMapel.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val selectedMapelName = listMapelNames[position]
                // The id is found again by matching the displayed name. With {M1=Math, M2=Bio},
                // picking "Bio" yields M2.
                selectedMapelId = mapelUnik.entries.find { it.value == selectedMapelName }?.key ?: ""

                // Saat Mapel dipilih, filter Kelas yang sesuai
                setupSpinnerKelas(selectedMapelId)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    /**
     * Rebuilt on every subject selection. listKelasFilter and listKelasNames are filled together,
     * so a spinner position indexes the matching schedule row.
     */
    fun setupSpinnerKelas(mapelId: String) {
        val listKelasFilter = ArrayList<org.json.JSONObject>()
        val listKelasNames = ArrayList<String>()

        for (item in listJadwal) {
            if (item.getString("mapel_id") == mapelId) {
                listKelasFilter.add(item)
                listKelasNames.add(item.getString("nama_kelas"))
            }
        }

        spKelas.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listKelasNames)
        spKelas.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // If the filtered list is empty, this never fires and selectedKelasId keeps
                // whatever class was chosen earlier.
                selectedKelasId = listKelasFilter[position].getString("kelas_id")
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    // --- 3. LOAD DATA SISWA ---
    private fun loadDataSiswa() {
        // Nothing is loaded until loadFilters has filled the years.
        if (listTahun.isEmpty()) return

        // Ambil ID tahun yang dipilih
        val posTahun = spTahun.selectedItemPosition
        selectedTahunId = listTahun[posTahun].getString("tahun_id")
        selectedJenisNilai = spJenisNilai.selectedItem.toString()
        loadedMapelId = selectedMapelId
        loadedKelasId = selectedKelasId

        val url = "https://school.example/api/guru/api_input_nilai.php"

        // Reset List sebelum load
        listSiswa.clear()
        adapter.notifyDataSetChanged()

        val request = object : StringRequest(Method.POST, url,
            Response.Listener { response ->
                try {
                    val json = org.json.JSONObject(response)
                    if (json.getString("status") == "success") {
                        val arrData = json.getJSONArray("data")

                        // Ambil Keterangan Global
                        val ketGlobal = json.optString("keterangan_global", "")
                        etKetGlobal.setText(ketGlobal)

                        // The list is cleared again on arrival so the response replaces the list
                        // even if another load response already filled it.
                        listSiswa.clear()
                        for (i in 0 until arrData.length()) {
                            val obj = arrData.getJSONObject(i)
                            // Every field, grade included, is read as a string, so an empty or
                            // non-numeric grade from the server is kept as it is.
                            listSiswa.add(SiswaNilaiModel(
                                obj.getString("nisn"),
                                obj.getString("nama_lengkap"),
                                obj.getString("nilai"))
                            )
                        }
                        adapter.notifyDataSetChanged()

                        if (listSiswa.isEmpty()) {
                            Toast.makeText(this, "Tidak ada siswa di kelas ini", Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(this, "Data Loaded", Toast.LENGTH_SHORT).show()
                        }

                    } else {
                        Toast.makeText(this, json.getString("message"), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(this, "Error parsing data", Toast.LENGTH_SHORT).show()
                }
            },
            Response.ErrorListener {
                Toast.makeText(this, "Gagal koneksi", Toast.LENGTH_SHORT).show()
            }) {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["mode"] = "get_siswa"
                params["nip"] = sessionNip
                params["user_id"] = sessionUserId
                params["tahun_id"] = selectedTahunId
                params["mapel_id"] = loadedMapelId
                params["kelas_id"] = loadedKelasId
                params["jenis_nilai"] = selectedJenisNilai
                return params
            }
        }
        requestQueue.add(request)
    }

    // --- 4. SIMPAN NILAI ---
    private fun simpanSemuaNilai() {
        // Saving is only possible after a load returned at least one student.
        if (listSiswa.isEmpty()) {
            Toast.makeText(this, "Tidak ada data untuk disimpan", Toast.LENGTH_SHORT).show()
            return
        }

        // Nonaktifkan tombol selama menyimpan
        btnSimpan.isEnabled = false
        btnSimpan.text = "MENYIMPAN..."

        // Konversi List Siswa ke JSON Array String
        val jsonArray = org.json.JSONArray()
        val allData = adapter.getAllData() // Ambil data terbaru dari adapter

        for (item in allData) {
            val obj = org.json.JSONObject()
            obj.put("nisn", item.nisn)
            obj.put("nilai", item.nilai)
            // Each student becomes an object such as {"nisn":"123","nilai":"85"}; names are not
            // sent.
            jsonArray.put(obj)
        }

        val url = "https://school.example/api/guru/api_input_nilai.php"

        val request = object : StringRequest(Method.POST, url,
            Response.Listener { response ->
                btnSimpan.isEnabled = true
                btnSimpan.text = "SIMPAN SEMUA NILAI"
                try {
                    val json = org.json.JSONObject(response)
                    if (json.getString("status") == "success") {
                        Toast.makeText(this, json.getString("message"), Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(this, "Gagal: ${json.getString("message")}", Toast.LENGTH_LONG).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(this, "Error respons server", Toast.LENGTH_SHORT).show()
                }
            },
            Response.ErrorListener {
                btnSimpan.isEnabled = true
                btnSimpan.text = "SIMPAN SEMUA NILAI"
                Toast.makeText(this, "Gagal koneksi", Toast.LENGTH_SHORT).show()
            }) {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["mode"] = "submit_nilai"
                params["nip"] = sessionNip
                params["user_id"] = sessionUserId

                // Data Konteks
                params["tahun_id"] = selectedTahunId
                params["mapel_id"] = loadedMapelId
                params["kelas_id"] = loadedKelasId
                params["jenis_nilai"] = selectedJenisNilai

                // Data Input
                params["keterangan_global"] = etKetGlobal.text.toString()
                // The whole grade array is sent as one form field holding a JSON string.
                params["data_nilai_json"] = jsonArray.toString()

                return params
            }
        }
        requestQueue.add(request)
    }
}
