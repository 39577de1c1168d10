/*
 * Records one student violation through a single endpoint, using a different POST "mode" for each
 * call. It loads the class list and a master list of violation categories with their point items,
 * then loads the students of whichever class is picked. Picking a category or typing in the search
 * box redraws a hand-built list of cards, and tapping a card sets or clears the one selected item.
 * The parallel lists and the selected* fields carry state between the spinner listeners, the card
 * renderer and simpanData, which posts the chosen student, item, date, note and the stored NIP,
 * then closes the screen on success.
 */
package com.miterix.mysmansawabula

import android.app.DatePickerDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.json.JSONObject

class InputPelanggaranActivity : AppCompatActivity() {

    private lateinit var spinnerKelas: Spinner
    private lateinit var spinnerSiswa: Spinner
    private lateinit var spinnerKategori: Spinner
    private lateinit var layoutDaftarPoin: LinearLayout
    private lateinit var etKeterangan: EditText
    private lateinit var etTanggal: EditText
    private lateinit var etSearchPoin: EditText
    private lateinit var btnSimpan: Button
    private lateinit var tvSelectedPoin: TextView

    /**
     * listKelas and listKelasId are parallel: the name at index i belongs to the id at index i, so
     * a spinner position maps straight to an id. loadKelas clears and refills both together.
     */
    private val listKelas = ArrayList<String>()
    private val listKelasId = ArrayList<String>()
    /**
     * Same pairing for student names and NISNs, refilled on every class change by loadSiswa.
     */
    private val listSiswa = ArrayList<String>()
    private val listNisn = ArrayList<String>()
    
    // Data Poin Master
    private val listKategori = ArrayList<String>()
    /**
     * Keyed by the category name exactly as received. If a name repeats in the response, the later
     * items overwrite the earlier ones, while the name still appears twice in listKategori.
     */
    private val mapPoin = HashMap<String, ArrayList<PoinItem>>() // Grouping poin by kategori

    /**
     * An empty string means nothing is chosen; simpanData refuses to submit while selectedNisn or
     * selectedPoinId is empty.
     */
    private var selectedKelasId = ""
    private var selectedNisn = ""
    private var selectedKategori = ""
    /**
     * Holds at most one item id, set and cleared only by the card click handler; selectedPoinNama
     * changes with it but is not sent on submit.
     */
    private var selectedPoinId = ""
    private var selectedPoinNama = ""

    /**
     * Lazy, so the queue is only built on first use, after the activity has a context; onDestroy
     * stops its dispatchers.
     */
    private val requestQueue by lazy { Volley.newRequestQueue(applicationContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_input_pelanggaran)

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#D32F2F") // Merah Tua
        window.navigationBarColor = Color.WHITE 

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
             // Assigning systemUiVisibility replaces any other flags with just this one, giving
             // dark navigation icons on the white bar; the flag only exists from API 26.
             window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }

        // Views must be bound before listeners attach and before the loads, whose callbacks write
        // to the spinners. The two loads run independently, so their responses can arrive in
        // either order.
        initViews()
        setupListeners()
        loadKelas()
        loadMasterPoin() // Load DB Pelanggaran
    }

    override fun onDestroy() {
        requestQueue.stop()
        super.onDestroy()
    }

    private fun initViews() {
        spinnerKelas = findViewById(R.id.spinnerKelas)
        spinnerSiswa = findViewById(R.id.spinnerSiswa)
        spinnerKategori = findViewById(R.id.spinnerKategori)
        layoutDaftarPoin = findViewById(R.id.layoutDaftarPoin)
        etKeterangan = findViewById(R.id.etKeterangan)
        etTanggal = findViewById(R.id.etTanggal)
        etSearchPoin = findViewById(R.id.etSearchPoin)
        btnSimpan = findViewById(R.id.btnSimpan)
        tvSelectedPoin = findViewById(R.id.tvSelectedPoin)

        // Set Default Date
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        // Today's date in yyyy-MM-dd, the same format the picker writes and the value sent as
        // "tanggal".
        etTanggal.setText(sdf.format(Date()))
    }

    private fun setupListeners() {
        etTanggal.setOnClickListener {
            val c = Calendar.getInstance()
            // The picker always opens on today, not on the date already in the field. Its month is
            // zero-based, hence m + 1: picking 5 March gives m = 2 and the text "…-03-05".
            val dpd = DatePickerDialog(this, { _, y, m, d ->
                etTanggal.setText(String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, d))
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
            dpd.show()
        }

        // Search Filter Pelanggaran (Smart Search)
        etSearchPoin.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Every keystroke rebuilds the whole card list from mapPoin.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                renderListPoin(s.toString())
            }
        })

        spinnerKelas.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // Guards against callbacks before any data has loaded. Setting an adapter makes
                // the spinner select position 0 and fire this, so loading classes also loads the
                // first class's students.
                if (listKelasId.isNotEmpty()) {
                    selectedKelasId = listKelasId[pos]
                    loadSiswa(selectedKelasId)
                }
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }

        spinnerSiswa.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // loadSiswa already sets selectedNisn to the first NISN, so a submit works even
                // before this callback runs.
                if (listNisn.isNotEmpty()) {
                    selectedNisn = listNisn[pos]
                }
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }

        spinnerKategori.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                if (listKategori.isNotEmpty()) {
                    selectedKategori = listKategori[pos]
                    // Render ulang list berdasarkan kategori ini (kecuali sedang searching)
                    if (etSearchPoin.text.toString().isEmpty()) {
                        renderListPoin("") // Tampilkan list kategori ini
                    }
                }
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }

        btnSimpan.setOnClickListener {
            simpanData()
        }
    }

    // --- FUNGSI RENDER CUSTOM LIST ---
    private fun renderListPoin(query: String) {
        // Cleared first so each call fully replaces the shown cards, including a previous empty
        // notice.
        layoutDaftarPoin.removeAllViews()
        val lowerQuery = query.lowercase(Locale.getDefault())

        // Filter Logic:
        // 1. Jika query kosong: Tampilkan poin di Kategori yang dipilih Spinner.
        // 2. Jika query ada: Cari di SEMUA kategori (Global Search).
        val displayList = ArrayList<PoinItem>()

        // With an empty query only selectedKategori's items show; if that key is absent, for
        // example before categories load, the list is empty. With a query, all categories are
        // scanned for a case-insensitive substring match, in HashMap iteration order, not spinner
        // order.
        if (lowerQuery.isEmpty()) {
            // Tampilkan hanya kategori terpilih
            mapPoin[selectedKategori]?.let { displayList.addAll(it) }
        } else {
            // Global Search
            for ((_, items) in mapPoin) {
                for (item in items) {
                    if (item.nama.lowercase().contains(lowerQuery)) {
                        displayList.add(item)
                    }
                }
            }
        }

        // A single centred notice stands in for the cards when nothing matches, and the method
        // stops there.
        if (displayList.isEmpty()) {
            val tvKosong = TextView(this)
            tvKosong.text = "Tidak ada pelanggaran ditemukan."
            tvKosong.setPadding(20, 20, 20, 20)
            tvKosong.gravity = android.view.Gravity.CENTER
            layoutDaftarPoin.addView(tvKosong)
            return
        }

        // Buat View Manual satu per satu
        for (item in displayList) {
            val cardItem = CardView(this)
            val cardParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            cardParams.setMargins(0, 5, 0, 15) // Spasi bawah
            cardItem.layoutParams = cardParams
            cardItem.radius = 10f
            cardItem.cardElevation = 2f
            
            // Highlight jika terpilih
            if (selectedPoinId == item.id) {
                cardItem.setCardBackgroundColor(Color.parseColor("#FFEBEE")) // Merah muda
            } else {
                cardItem.setCardBackgroundColor(Color.WHITE)
            }

            val container = LinearLayout(this)
            container.orientation = LinearLayout.HORIZONTAL
            container.setPadding(25, 25, 25, 25)
            container.gravity = android.view.Gravity.CENTER_VERTICAL

            val tvNama = TextView(this)
            tvNama.text = item.nama
            tvNama.textSize = 14f
            tvNama.setTextColor(Color.BLACK)
            // Zero width with weight 1 gives the name all space left after the points label, so
            // long names wrap instead of pushing the points off the card.
            val paramsNama = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            tvNama.layoutParams = paramsNama

            val tvPoin = TextView(this)
            // poin is shown as the raw string from the server, prefixed with "+".
            tvPoin.text = "+${item.poin}"
            tvPoin.textSize = 14f
            tvPoin.setTypeface(null, Typeface.BOLD)
            tvPoin.setTextColor(Color.RED)

            container.addView(tvNama)
            container.addView(tvPoin)
            cardItem.addView(container)

            // Klik Event
            cardItem.setOnClickListener {
                // Tapping the selected card clears the choice and tapping any other replaces it,
                // so at most one item is ever selected. The re-render uses the query captured when
                // this card was drawn; since every keystroke redraws, that equals the current
                // search text.
                if (selectedPoinId == item.id) {
                    // Uncheck
                    selectedPoinId = ""
                    selectedPoinNama = ""
                    tvSelectedPoin.text = "Belum ada pelanggaran dipilih"
                    tvSelectedPoin.setTextColor(Color.GRAY)
                    tvSelectedPoin.setBackgroundColor(Color.LTGRAY)
                } else {
                    // Select
                    selectedPoinId = item.id
                    selectedPoinNama = item.nama
                    
                    // Update Label & Warna
                    tvSelectedPoin.text = "TERPILIH: ${item.nama} (${item.poin} Poin)"
                    tvSelectedPoin.setBackgroundColor(Color.parseColor("#FFEBEE")) // Soft Red
                    tvSelectedPoin.setTextColor(Color.parseColor("#D32F2F"))
                }
                // Refresh List untuk update highlight warna
                renderListPoin(query)
            }

            layoutDaftarPoin.addView(cardItem)
        }
    }

    private fun loadKelas() {
        val url = "https://school-portal.example/api/guru/api_pelanggaran_siswa.php"
        // Expects {"status":"success","data":[{"nama_kelas","kelas_id"},…]}. Any other status
        // leaves the old lists and spinner untouched; a parse error shows its message and a
        // network error shows a generic toast.
        object : StringRequest(Request.Method.POST, url, { res ->
            try {
                val json = JSONObject(res)
                if (json.getString("status") == "success") {
                    val arr = json.getJSONArray("data")
                    listKelas.clear(); listKelasId.clear()
                    for (i in 0 until arr.length()) {
                        val obj = arr.getJSONObject(i)
                        listKelas.add(obj.getString("nama_kelas"))
                        listKelasId.add(obj.getString("kelas_id"))
                    }
                    // Setting the adapter selects position 0, which starts loadSiswa for the first
                    // class.
                    spinnerKelas.adapter = ArrayAdapter(this@InputPelanggaranActivity, android.R.layout.simple_spinner_dropdown_item, listKelas)
                }
            } catch(e:Exception){ Toast.makeText(this@InputPelanggaranActivity, "Error: ${e.message}", Toast.LENGTH_SHORT).show() }
        }, { Toast.makeText(this@InputPelanggaranActivity, "Koneksi Gagal", Toast.LENGTH_SHORT).show() }) {
            // Volley sends these params as a form-encoded POST body.
            override fun getParams() = mapOf("mode" to "get_kelas")
        }.let { requestQueue.add(it) }
    }

    private fun loadSiswa(kid: String) {
        val url = "https://school-portal.example/api/guru/api_pelanggaran_siswa.php"
        object : StringRequest(Request.Method.POST, url, { res ->
            try {
                val json = JSONObject(res)
                if (json.getString("status") == "success") {
                    val arr = json.getJSONArray("data")
                    listSiswa.clear(); listNisn.clear()
                    for (i in 0 until arr.length()) {
                        val obj = arr.getJSONObject(i)
                        listSiswa.add(obj.getString("nama_lengkap"))
                        listNisn.add(obj.getString("nisn"))
                    }
                    spinnerSiswa.adapter = ArrayAdapter(this@InputPelanggaranActivity, android.R.layout.simple_spinner_dropdown_item, listSiswa)
                    // Set here so the first student counts as chosen immediately, without waiting
                    // for the spinner callback.
                    selectedNisn = listNisn.firstOrNull() ?: ""
                } else {
                    // A non-success reply empties the list and the spinner, so a student from the
                    // previously selected class cannot be submitted.
                    listSiswa.clear(); listNisn.clear(); selectedNisn = ""
                    spinnerSiswa.adapter = ArrayAdapter(this@InputPelanggaranActivity, android.R.layout.simple_spinner_dropdown_item, listSiswa)
                }
            } catch(e:Exception){ Toast.makeText(this@InputPelanggaranActivity, "Error: ${e.message}", Toast.LENGTH_SHORT).show() }
        }, { Toast.makeText(this@InputPelanggaranActivity, "Koneksi Gagal", Toast.LENGTH_SHORT).show() }) {
            override fun getParams() = mapOf("mode" to "get_siswa", "kelas_id" to kid)
        }.let { requestQueue.add(it) }
    }

    // Load Kategori & Poin sekaligus
    private fun loadMasterPoin() {
        // Each data element is a category with a name and an "items" array of {id, nama, poin},
        // all read as strings.
        val url = "https://school-portal.example/api/guru/api_pelanggaran_siswa.php"
        
        object : StringRequest(Request.Method.POST, url, { res ->
            try {
                val json = JSONObject(res)
                if (json.getString("status") == "success") {
                    val arr = json.getJSONArray("data")
                    
                    // Cleared only after a success status, so a failed request keeps the previous
                    // data. A missing key later in the loop throws after this clear, leaving only
                    // the categories parsed so far and the spinner on its old adapter.
                    listKategori.clear()
                    mapPoin.clear()
                    
                    for (i in 0 until arr.length()) {
                        val catObj = arr.getJSONObject(i)
                        val catName = catObj.getString("kategori")
                        
                        listKategori.add(catName)
                        
                        // Masukkan Items ke Map
                        val itemsArr = catObj.getJSONArray("items")
                        val childItems = ArrayList<PoinItem>()
                        for (j in 0 until itemsArr.length()) {
                            val itemObj = itemsArr.getJSONObject(j)
                            childItems.add(PoinItem(
                                itemObj.getString("id"),
                                itemObj.getString("nama"),
                                itemObj.getString("poin")
                            ))
                        }
                        mapPoin[catName] = childItems
                    }
                    
                    // Render awal dipicu oleh onItemSelected spinner kategori
                    spinnerKategori.adapter = ArrayAdapter(this@InputPelanggaranActivity, android.R.layout.simple_spinner_dropdown_item, listKategori)
                }
            } catch(e:Exception){ Toast.makeText(this@InputPelanggaranActivity, "Error: ${e.message}", Toast.LENGTH_SHORT).show() }
        }, { Toast.makeText(this@InputPelanggaranActivity, "Koneksi Gagal", Toast.LENGTH_SHORT).show() }) {
            override fun getParams() = mapOf("mode" to "get_poin_master")
        }.let { requestQueue.add(it) }
    }

    private fun simpanData() {
        // Only student and item are required; date and note are not checked, so an empty note is
        // sent as "".
        if (selectedNisn.isEmpty() || selectedPoinId.isEmpty()) {
            Toast.makeText(this, "Pilih siswa & jenis pelanggaran!", Toast.LENGTH_SHORT).show()
            return
        }
        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        // The NIP comes from the session preferences; when it is absent, "" is sent.
        val nipGuru = sharedPref.getString("NIP_USERNAME", "") ?: ""

        // Disabled to block duplicate submits while the request is pending; the success and error
        // callbacks both re-enable it.
        btnSimpan.isEnabled = false
        btnSimpan.text = "MENYIMPAN..."

        val url = "https://school-portal.example/api/guru/api_pelanggaran_siswa.php"
        object : StringRequest(Request.Method.POST, url, { res ->
            btnSimpan.isEnabled = true
            btnSimpan.text = "SIMPAN PELANGGARAN"
            try {
                val json = JSONObject(res)
                if (json.getString("status") == "success") {
                    Toast.makeText(this@InputPelanggaranActivity, "Berhasil Disimpan!", Toast.LENGTH_LONG).show()
                    // finish closes the screen only on success. Otherwise the server's "message"
                    // is shown and the form stays filled; if that key is missing, the catch shows
                    // an Error toast instead.
                    finish()
                } else {
                    Toast.makeText(this@InputPelanggaranActivity, json.getString("message"), Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) { Toast.makeText(this@InputPelanggaranActivity, "Error: ${e.message}", Toast.LENGTH_SHORT).show() }
        }, { 
            btnSimpan.isEnabled = true
            btnSimpan.text = "SIMPAN PELANGGARAN"
            Toast.makeText(this@InputPelanggaranActivity, "Koneksi Gagal", Toast.LENGTH_SHORT).show() 
        }) {
            // Volley calls this when it builds the request body, so the fields and the date text
            // are read at send time, not at the moment of the click.
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["mode"] = "submit_pelanggaran"
                params["nisn"] = selectedNisn
                params["poin_id"] = selectedPoinId
                params["tanggal"] = etTanggal.text.toString()
                params["keterangan"] = etKeterangan.text.toString()
                params["nip"] = nipGuru
                return params
            }
        }.let { requestQueue.add(it) }
    }
}
