/*
 * Records one entry for a student on a school server. The class list and the grouped point
 * catalogue are fetched over HTTP POST as soon as the screen opens. Picking a class fetches that
 * class's students. The point list below the category spinner is rebuilt as view objects whenever
 * the category, the search text or the tapped item changes. Tapping save sends the chosen student,
 * point item, date, note and the logged-in teacher's identifier, then closes the screen on
 * success. The spinners and the tapped card write into a few selection fields, which the save
 * request reads.
 */
package com.miterix.mysmansawabula

import android.app.DatePickerDialog
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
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

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale

import org.json.JSONObject

/**
 * State is kept in pairs of parallel lists, one for labels shown in a spinner and one for the ids
 * sent to the server. It is also kept in selection strings that stay empty until the user picks
 * something. All network callbacks run on the main thread through one shared Volley queue.
 */
class InputKebaikanActivity : AppCompatActivity() {

    private lateinit var spinnerKelas: Spinner
    private lateinit var spinnerSiswa: Spinner
    private lateinit var spinnerKategori: Spinner
    private lateinit var etSearchPoin: EditText // Kolom pencarian poin
    private lateinit var layoutDaftarPoin: LinearLayout // Tempat render item poin
    lateinit var etTanggal: EditText
    lateinit var etKeterangan: EditText
    private lateinit var btnSimpan: Button
    private lateinit var tvSelectedPoin: TextView // Tampilan yg dipilih

    /**
     * Shown in spinnerKelas, and index-aligned with listKelasId so a spinner position maps
     * straight to an id.
     */
    private val listKelas = ArrayList<String>()
    private val listKelasId = ArrayList<String>()
    /**
     * Shown in spinnerSiswa, and index-aligned with listNisn. Both lists are cleared and refilled
     * together on every student load.
     */
    private val listSiswa = ArrayList<String>()
    private val listNisn = ArrayList<String>()

    // Key: Kategori, Value: List Poin
    private val mapPoin = HashMap<String, ArrayList<PoinItem>>()
    /**
     * Category names in server order, matching spinnerKategori positions. Each name is also a key
     * into mapPoin.
     */
    private val listKategori = ArrayList<String>()

    /**
     * Empty until a class is selected. It is passed to loadSiswa.
     */
    private var selectedKelasId = ""
    /**
     * Empty means no student is chosen, and simpanData refuses to submit in that case.
     */
    var selectedNisn = ""
    /**
     * Drives which mapPoin entry renderListPoin shows when the search box is empty.
     */
    private var selectedKategori = ""

    // Variabel untuk menyimpan pilihan poin
    var selectedPoinId = ""
    private var selectedPoinNama = ""

    /**
     * Created on first use and shared by all four requests, so stopping it in onDestroy covers
     * each of them.
     */
    private val requestQueue by lazy { Volley.newRequestQueue(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()

        setContentView(R.layout.activity_input_kebaikan)

        // Status Bar Setup
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // The green matches the highlight and point-label colours used in renderListPoin.
        window.statusBarColor = Color.parseColor("#388E3C")
        window.navigationBarColor = Color.WHITE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The light-navigation-bar flag exists only from API 26. It switches to dark icons so
            // they stay visible on the white navigation bar.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }

        // Views must be bound before listeners are attached. The two loads are asynchronous and
        // may finish in either order.
        initViews()
        setupListeners()
        loadKelas()
        loadMasterPoin()
    }

    override fun onDestroy() {
        // Halts the queue's dispatchers so no further queued requests are processed once the
        // screen is gone.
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
        tvSelectedPoin = findViewById(R.id.tvSelectedPoin) // TextView hasil pilihan

        // Default tanggal hari ini
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        etTanggal.setText(sdf.format(Date()))
    }

    private fun setupListeners() {
        etTanggal.setOnClickListener {
            val c = Calendar.getInstance()
            // The picker always opens on today's date rather than on the date already in the
            // field.
            val dpd = DatePickerDialog(this, { _, year, month, day ->
                val strDate = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day)
                etTanggal.setText(strDate)
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
            dpd.show()
        }

        // --- LOGIKA PENCARIAN POIN ---
        etSearchPoin.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Every keystroke rebuilds the whole list from mapPoin. A non-empty query switches
                // to searching all categories.
                renderListPoin(s.toString()) // Panggil fungsi gambar ulang
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        spinnerKelas.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, position: Int, p3: Long) {
                // Guards the callback that can fire before any class has loaded.
                if (listKelasId.isNotEmpty()) {
                    selectedKelasId = listKelasId[position]
                    // Each class selection starts a new student request. The student spinner is
                    // replaced only when that response arrives.
                    loadSiswa(selectedKelasId)
                }
            }
            override fun onNothingSelected(p0: AdapterView<*>?) {}
        }

        spinnerSiswa.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, position: Int, p3: Long) {
                // Only this listener sets selectedNisn to a real value. It fires when the student
                // adapter is set and its first row gets selected.
                if (listNisn.isNotEmpty()) selectedNisn = listNisn[position]
            }
            override fun onNothingSelected(p0: AdapterView<*>?) {}
        }

        // Saat Kategori ganti, gambar ulang list poin jika pencarian kosong
        spinnerKategori.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, position: Int, p3: Long) {
                if (listKategori.isNotEmpty()) {
                    selectedKategori = listKategori[position]
                    // While search text is present, changing the category leaves the
                    // cross-category search results on screen.
                    if (etSearchPoin.text.toString().isEmpty()) {
                        renderListPoin("")
                    }
                }
            }
            override fun onNothingSelected(p0: AdapterView<*>?) {}
        }

        btnSimpan.setOnClickListener { simpanData() }
    }

    // --- GAMBAR LIST POIN + SEARCH ---
    private fun renderListPoin(query: String) {
        // Each render starts from an empty container, so cards never accumulate across calls.
        layoutDaftarPoin.removeAllViews() // Bersihkan list lama

        // Ambil list berdasarkan kategori yang dipilih di spinner
        // Jika query ada isinya, kita cari di SEMUA kategori
        val displayList = ArrayList<PoinItem>()
        val queryLower = query.lowercase(Locale.getDefault())

        // Before categories load, selectedKategori is empty and the map lookup yields nothing, so
        // the "not found" text is shown.
        if (queryLower.isEmpty()) {
            // Jika search kosong, tampilkan sesuai Kategori Spinner saja
            mapPoin[selectedKategori]?.let { displayList.addAll(it) }
        } else {
            // Jika user mengetik, cari di SEMUA kategori (Global Search)
            for ((_, listItems) in mapPoin) {
                // Matching is a case-insensitive substring test. For example, query "Ban"
                // lowercases to "ban" and matches any item whose name contains it, in any
                // category.
                for (item in listItems) {
                    if (item.nama.lowercase().contains(queryLower)) {
                        displayList.add(item)
                    }
                }
            }
        }

        // A single centred message replaces the list when nothing matches or nothing is loaded
        // yet.
        if (displayList.isEmpty()) {
            val tvKosong = TextView(this)
            tvKosong.text = "Tidak ada poin kebaikan ditemukan."
            tvKosong.setPadding(20,20,20,20)
            tvKosong.gravity = Gravity.CENTER
            layoutDaftarPoin.addView(tvKosong)
            return
        }

        // Generate View secara manual (Looping)
        for (item in displayList) {
            // Card UI
            val cardItem = CardView(this)
            val cardParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // Margins are raw pixels, giving 5 px above and 15 px below each card.
            cardParams.setMargins(0, 5, 0, 15)
            cardItem.layoutParams = cardParams
            cardItem.radius = 10f
            cardItem.cardElevation = 2f

            // Highlight jika sudah dipilih (selectedPoinId sama dengan item ini)
            if (selectedPoinId == item.id) {
                // The card whose id equals selectedPoinId gets the light green background, so at
                // most one card is highlighted per render.
                cardItem.setCardBackgroundColor(Color.parseColor("#E8F5E9")) // Hijau Muda
            } else {
                cardItem.setCardBackgroundColor(Color.WHITE)
            }

            // Isi Konten Card
            val innerLayout = LinearLayout(this)
            innerLayout.orientation = LinearLayout.HORIZONTAL
            innerLayout.setPadding(25, 25, 25, 25)
            innerLayout.gravity = Gravity.CENTER_VERTICAL

            val tvNama = TextView(this)
            tvNama.text = item.nama
            tvNama.textSize = 14f
            tvNama.setTextColor(Color.BLACK)
            // Zero width with weight 1 lets the name take all leftover width, pushing the points
            // label to the right edge.
            val paramText = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            tvNama.layoutParams = paramText

            val tvPoin = TextView(this)
            tvPoin.text = "${item.poin} Poin"
            tvPoin.textSize = 14f
            tvPoin.setTypeface(null, Typeface.BOLD)
            tvPoin.setTextColor(Color.parseColor("#388E3C"))

            innerLayout.addView(tvNama)
            innerLayout.addView(tvPoin)
            cardItem.addView(innerLayout)

            // Logic Klik Item
            cardItem.setOnClickListener {
                // Tapping the selected card clears the selection, and tapping another card
                // replaces it. Afterwards the list is rebuilt with the same query captured at
                // render time, so highlighting updates without losing search results.
                if (selectedPoinId == item.id) {
                    // Kalau diklik lagi -> Uncheck
                    selectedPoinId = ""
                    selectedPoinNama = ""
                    tvSelectedPoin.text = "Belum ada kebaikan dipilih"
                    tvSelectedPoin.setTextColor(Color.GRAY)
                    tvSelectedPoin.setBackgroundColor(Color.LTGRAY) // ganti style jadi abu2
                } else {
                    // Pilih Item Baru
                    selectedPoinId = item.id
                    selectedPoinNama = item.nama

                    // Update Tampilan Header
                    tvSelectedPoin.text = "TERPILIH: ${item.nama} (${item.poin} Poin)"
                    tvSelectedPoin.setBackgroundColor(Color.parseColor("#E8F5E9"))
                    tvSelectedPoin.setTextColor(Color.parseColor("#1B5E20"))
                }

                // Refresh list agar visual "terpilih" update
                renderListPoin(query)
            }

            // Cards are added in displayList order: map iteration order for searches, server order
            // for a single category.
            layoutDaftarPoin.addView(cardItem)
        }
    }

    // --- LOAD DATA KELAS ---
    private fun loadKelas() {
        // All four requests post to this one URL and pick the server operation through the "mode"
        // parameter.
        val url = "https://sekolah.example/api/guru/api_kebaikan_siswa.php"
        val request = object : StringRequest(Method.POST, url, Response.Listener { response ->
            try {
                val json = JSONObject(response)
                // A non-success status leaves the previous class list untouched and shows no
                // message.
                if (json.getString("status") == "success") {
                    val arr = json.getJSONArray("data")
                    listKelas.clear()
                    listKelasId.clear()
                    for (i in 0 until arr.length()) {
                        val obj = arr.getJSONObject(i)
                        listKelas.add(obj.getString("nama_kelas"))
                        listKelasId.add(obj.getString("kelas_id"))
                    }
                    // Setting a new adapter makes the spinner select its first row. The listener
                    // then loads students for the first class without user action.
                    spinnerKelas.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listKelas)
                }
            } catch (e: Exception) {
                Toast.makeText(this@InputKebaikanActivity, "Gagal memuat data kelas", Toast.LENGTH_SHORT).show()
            }
        }, Response.ErrorListener {
            Toast.makeText(this@InputKebaikanActivity, "Gagal memuat data kelas", Toast.LENGTH_SHORT).show()
        }) {
            // Volley sends these pairs as a form-encoded POST body.
            override fun getParams(): MutableMap<String, String> = hashMapOf("mode" to "get_kelas")
        }
        requestQueue.add(request)
    }

    // --- LOAD SISWA ---
    private fun loadSiswa(kid: String) {
        val url = "https://sekolah.example/api/guru/api_kebaikan_siswa.php"

        val request = object : StringRequest(Method.POST, url, Response.Listener { response ->
            try {
                val json = JSONObject(response)

                // On success, both student lists are rebuilt together so positions stay aligned
                // with the spinner.
                if (json.getString("status") == "success") {
                    val arr = json.getJSONArray("data")
                    listSiswa.clear()
                    listNisn.clear()

                    for (i in 0 until arr.length()) {
                        val obj = arr.getJSONObject(i)
                        listSiswa.add(obj.getString("nama_lengkap"))
                        listNisn.add(obj.getString("nisn"))
                    }

                    // Replacing the adapter selects the first student, which refreshes
                    // selectedNisn through the spinner listener.
                    spinnerSiswa.adapter = ArrayAdapter(
                        this,
                        android.R.layout.simple_spinner_dropdown_item,
                        listSiswa
                    )

                } else {
                    // Status bukan success: kosongkan daftar siswa
                    selectedNisn = ""
                    // A class with no students, or a failed status, gets an empty spinner so a
                    // previous class's student names are not shown. selectedNisn was cleared above
                    // so saving is blocked.
                    listSiswa.clear()
                    listNisn.clear()

                    spinnerSiswa.adapter = ArrayAdapter(
                        this,
                        android.R.layout.simple_spinner_dropdown_item,
                        listSiswa
                    )
                }

            } catch (e: Exception) {
                // Any missing key or malformed JSON lands here. The lists may then be partly
                // filled from before the failure.
                Toast.makeText(this@InputKebaikanActivity, "Gagal memuat data siswa", Toast.LENGTH_SHORT).show()
            }

        }, Response.ErrorListener {
            Toast.makeText(this@InputKebaikanActivity, "Gagal memuat data siswa", Toast.LENGTH_SHORT).show()
        }) {
            override fun getParams(): MutableMap<String, String> =
                hashMapOf("mode" to "get_siswa", "kelas_id" to kid)
        }

        requestQueue.add(request)
    }

    // --- LOAD MASTER POIN (GROUPING) ---
    private fun loadMasterPoin() {
        val url = "https://sekolah.example/api/guru/api_kebaikan_siswa.php"
        val request = object : StringRequest(Method.POST, url, Response.Listener { response ->
            try {
                val json = JSONObject(response)
                if (json.getString("status") == "success") {
                    val arr = json.getJSONArray("data")
                    listKategori.clear()
                    mapPoin.clear()

                    // Each element must be an object with a "kategori" string and an "items" array
                    // of objects with "id", "nama" and "poin". A missing key aborts the whole load
                    // into the catch block.
                    for (i in 0 until arr.length()) {
                        val catObj = arr.getJSONObject(i)
                        val catName = catObj.getString("kategori")
                        listKategori.add(catName)

                        // Ambil Items dalam kategori ini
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
                        // If two categories share a name, the later items overwrite the earlier
                        // entry, while listKategori still holds the name twice.
                        mapPoin[catName] = childItems
                    }

                    // Setting the adapter selects the first category, which triggers the first
                    // renderListPoin call when the search box is empty.
                    spinnerKategori.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listKategori)
                }
            } catch (e: Exception) {
                Toast.makeText(this@InputKebaikanActivity, "Gagal memuat data poin", Toast.LENGTH_SHORT).show()
            }
        }, Response.ErrorListener {
            Toast.makeText(this@InputKebaikanActivity, "Gagal memuat data poin", Toast.LENGTH_SHORT).show()
        }) {
            override fun getParams(): MutableMap<String, String> = hashMapOf("mode" to "get_poin_master")
        }
        requestQueue.add(request)
    }

    // --- SIMPAN DATA ---
    private fun simpanData() {
        // Both a student and a point item must be chosen. The date and note may be empty and are
        // sent as-is.
        if (selectedNisn.isEmpty() || selectedPoinId.isEmpty()) {
            Toast.makeText(this, "Pilih siswa & jenis kebaikan!", Toast.LENGTH_SHORT).show()
            return
        }

        val sharedPref = getSharedPreferences("USER_SESSION", MODE_PRIVATE)
        // A missing session value becomes an empty string and is sent unchanged as "nip".
        val nipGuru = sharedPref.getString("NIP_USERNAME", "") ?: ""

        // Disabling the button until a response or error arrives stops repeated taps from queuing
        // duplicate submissions.
        btnSimpan.isEnabled = false
        btnSimpan.text = "MENYIMPAN..."

        val url = "https://sekolah.example/api/guru/api_kebaikan_siswa.php"
        val request = object : StringRequest(Method.POST, url, Response.Listener { response ->
            btnSimpan.isEnabled = true
            btnSimpan.text = "SIMPAN KEBAIKAN"
            try {
                val json = JSONObject(response)
                if (json.getString("status") == "success") {
                    Toast.makeText(this, "Berhasil Disimpan!", Toast.LENGTH_LONG).show()
                    // Closing the screen on success discards the current selections. A new entry
                    // starts from a fresh screen.
                    finish()
                } else {
                    // The server's own message is shown. If the response has no "message" key,
                    // getString throws and the catch shows the exception text instead.
                    Toast.makeText(this, json.getString("message"), Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }, Response.ErrorListener {
            // A network failure restores the button so the user can retry with the same
            // selections.
            btnSimpan.isEnabled = true
            btnSimpan.text = "SIMPAN KEBAIKAN"
            Toast.makeText(this, "Koneksi Gagal", Toast.LENGTH_SHORT).show()
        }) {
            // Builds the form body from the current selections and field texts. The nip value is
            // fixed from when the button was tapped.
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["mode"] = "submit_kebaikan"
                params["nisn"] = selectedNisn
                params["poin_id"] = selectedPoinId
                params["tanggal"] = etTanggal.text.toString()
                params["keterangan"] = etKeterangan.text.toString()
                params["nip"] = nipGuru
                return params
            }
        }
        requestQueue.add(request)
    }
}
