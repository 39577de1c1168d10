/*
 * Shows a form for one invigilation room and session of an exam, then loads, edits and saves its
 * report through POST requests to a school API. The list of schedule and room options comes from
 * the JSON passed in the intent, or else from the server, and fills the spinner. Choosing a row
 * triggers a detail load that fills the count fields, the status badge and the save button label.
 * Saving sends the form for the row selected at click time, and on success reloads that row's
 * detail. listOpsiJadwal stays index-aligned with the spinner, and isAutoUpdatingCount must wrap
 * any code that fills the count fields.
 */
package com.miterix.mysmansawabula

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import org.json.JSONObject

class BeritaAcaraActivity : AppCompatActivity() {

    /**
     * One spinner option: jadwalId and ruangId identify the pair sent to the server, labelSpinner
     * is the spinner text, and detailText and mapelText fill the two info TextViews when the row
     * is selected.
     */
    data class JadwalRuangItem(
        val jadwalId: Int,
        val ruangId: Int,
        val labelSpinner: String,
        val detailText: String,
        val mapelText: String
    )

    /**
     * The adapter is built from this list in the same order, so a spinner position is used
     * directly as an index here; each successful parse rebuilds it.
     */
    private val listOpsiJadwal = mutableListOf<JadwalRuangItem>()

    private lateinit var scrollViewBa: android.widget.ScrollView

    private lateinit var spinnerJadwalRuang: Spinner
    private lateinit var tvInfoDetailRuang: TextView
    private lateinit var tvDaftarMapelSesi: TextView
    private lateinit var tvStatusBaBadge: TextView

    private lateinit var etJumlahSeharusnya: EditText
    lateinit var etJumlahHadir: EditText
    lateinit var etJumlahTidakHadir: EditText
    lateinit var etDaftarTidakHadir: EditText
    lateinit var etCatatanKejadian: EditText

    private lateinit var btnSimpanBeritaAcara: CardView
    private lateinit var tvBtnSimpanBa: TextView

    /**
     * Starts from the intent extra, and parseOpsiJadwal may replace it with "ujian_id" from the
     * response; each request reads it inside getParams, so the value current when Volley builds
     * the body is sent.
     */
    var ujianId: Int = 0
    /**
     * Together with preselectedRuangId, picks the initial spinner row; both default to 0 when the
     * extra is absent.
     */
    private var preselectedJadwalId: Int = 0
    private var preselectedRuangId: Int = 0
    /**
     * True while code fills the count fields, so the hadir watcher does not write its own
     * difference into tidak hadir in the middle of a server load.
     */
    private var isAutoUpdatingCount: Boolean = false
    private val requestQueue by lazy { Volley.newRequestQueue(applicationContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The window resizes for the keyboard, and the insets listener below then pads the scroll
        // view so focused fields can be scrolled above it.
        window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        setContentView(R.layout.activity_berita_acara)

        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = android.graphics.Color.parseColor("#0D47A1")
        // False gives light status bar icons on the dark blue bar.
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = false

        val rootLayoutBa = findViewById<RelativeLayout>(R.id.rootLayoutBa)
        val topBarBa = findViewById<RelativeLayout>(R.id.topBarBa)
        scrollViewBa = findViewById(R.id.scrollViewBa)
        spinnerJadwalRuang = findViewById(R.id.spinnerJadwalRuang)
        tvInfoDetailRuang = findViewById(R.id.tvInfoDetailRuang)
        tvDaftarMapelSesi = findViewById(R.id.tvDaftarMapelSesi)
        tvStatusBaBadge = findViewById(R.id.tvStatusBaBadge)

        etJumlahSeharusnya = findViewById(R.id.etJumlahSeharusnya)
        etJumlahHadir = findViewById(R.id.etJumlahHadir)
        etJumlahTidakHadir = findViewById(R.id.etJumlahTidakHadir)
        etDaftarTidakHadir = findViewById(R.id.etDaftarTidakHadir)
        etCatatanKejadian = findViewById(R.id.etCatatanKejadian)

        btnSimpanBeritaAcara = findViewById(R.id.btnSimpanBeritaAcara)
        tvBtnSimpanBa = findViewById(R.id.tvBtnSimpanBa)

        val density = resources.displayMetrics.density
        // Top padding is absolute, not added to the old value, so repeated inset passes do not
        // accumulate; at density 2.0 a 48px status bar gives 48+20=68px, and a zero inset falls
        // back to 80px.
        ViewCompat.setOnApplyWindowInsetsListener(rootLayoutBa) { _, windowInsets ->
            val statusBars = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars())
            val navBars = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars())
            val imeBars = windowInsets.getInsets(WindowInsetsCompat.Type.ime())

            if (statusBars.top > 0) {
                topBarBa.setPadding(topBarBa.paddingLeft, statusBars.top + (10 * density).toInt(), topBarBa.paddingRight, topBarBa.paddingBottom)
            } else {
                topBarBa.setPadding(topBarBa.paddingLeft, (40 * density).toInt(), topBarBa.paddingRight, topBarBa.paddingBottom)
            }

            val extraPadding = (36 * density).toInt()
            // Only the larger of keyboard and navigation bar is used because the keyboard already
            // covers the bar; with ime 600px, nav 48px and density 2.0 the bottom padding is
            // 600+72=672px.
            val activeBottomInsets = Math.max(imeBars.bottom, navBars.bottom)
            scrollViewBa.setPadding(
                scrollViewBa.paddingLeft,
                scrollViewBa.paddingTop,
                scrollViewBa.paddingRight,
                activeBottomInsets + extraPadding
            )

            // Insets are returned unconsumed, so child views still receive them.
            windowInsets
        }

        findViewById<TextView>(R.id.btnBackBa).setOnClickListener { finish() }

        ujianId = intent.getIntExtra("UJIAN_ID", 0)
        preselectedJadwalId = intent.getIntExtra("JADWAL_ID", 0)
        preselectedRuangId = intent.getIntExtra("RUANG_ID", 0)
        // An empty string means no cached list was passed, which selects the network fetch at the
        // end of onCreate.
        val cachedJson = intent.getStringExtra("DATA_JSON") ?: ""

        // Fills tidak hadir with seharusnya minus hadir: 30 and 27 give 3, a blank or non-numeric
        // hadir counts as 0 and gives 30, and hadir 35 or seharusnya 0 leave the field as it is.
        etJumlahHadir.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (isAutoUpdatingCount) return
                val seharusnya = etJumlahSeharusnya.text.toString().toIntOrNull() ?: 0
                val hadir = s.toString().toIntOrNull() ?: 0

                if (seharusnya > 0 && hadir <= seharusnya) {
                    isAutoUpdatingCount = true
                    val tidakHadir = seharusnya - hadir
                    etJumlahTidakHadir.setText(tidakHadir.toString())
                    isAutoUpdatingCount = false
                }
            }
        })

        // The 250 ms delay lets the keyboard resize the window before the scroll view moves to the
        // field's bottom edge.
        val autoScrollToField = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                scrollViewBa.postDelayed({
                    scrollViewBa.smoothScrollTo(0, v.bottom)
                }, 250)
            }
        }

        etDaftarTidakHadir.onFocusChangeListener = autoScrollToField
        etCatatanKejadian.onFocusChangeListener = autoScrollToField

        // Focus listeners fire only when focus changes, so tapping the already focused notes
        // field, for example after the keyboard was closed, still scrolls it into view.
        etCatatanKejadian.setOnClickListener {
            scrollViewBa.postDelayed({
                scrollViewBa.smoothScrollTo(0, etCatatanKejadian.bottom)
            }, 250)
        }

        btnSimpanBeritaAcara.setOnClickListener { simpanBeritaAcara() }

        // The cached text is parsed the same way as a server response, with no request made.
        if (cachedJson.isNotEmpty()) {
            parseOpsiJadwal(cachedJson)
        } else {
            fetchDaftarMengawas()
        }
    }

    override fun onDestroy() {
        requestQueue.stop()
        super.onDestroy()
    }

    /**
     * Posts the session nip and ujianId; on failure only a toast is shown, the list stays empty
     * and the save button does nothing.
     */
    private fun fetchDaftarMengawas() {
        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        val nip = sharedPref.getString("NIP_USERNAME", "") ?: ""
        val urlApi = "https://sekolah.example/api/guru/api_get_info_sumatif.php"

        val stringRequest = object : StringRequest(Method.POST, urlApi,
            Response.Listener { response -> parseOpsiJadwal(response) },
            Response.ErrorListener {
                Toast.makeText(this, "Gagal memuat daftar ruang mengawas.", Toast.LENGTH_SHORT).show()
            }) {
            override fun getParams(): Map<String, String> {
                return mapOf("nip" to nip, "ujian_id" to ujianId.toString())
            }
            // Returning null keeps Volley from serving a cached copy instead of the current list.
            override fun getCacheEntry(): com.android.volley.Cache.Entry? {
                return null
            }
        }
        requestQueue.add(stringRequest)
    }

    /**
     * Nothing changes when status is not "success"; a missing "ujian" object or "mengawas" array
     * throws into the catch, which shows the format error toast.
     */
    private fun parseOpsiJadwal(rawJson: String) {
        try {
            val json = JSONObject(rawJson)
            if (json.optString("status") == "success") {
                val ujianObj = json.getJSONObject("ujian")
                ujianId = ujianObj.optInt("ujian_id", ujianId)

                // The list is cleared before "mengawas" is read. A response without that array
                // therefore leaves the list empty, and an error message is shown.
                listOpsiJadwal.clear()
                val mengawasArr = json.getJSONArray("mengawas")
                var defaultIndex = 0

                for (i in 0 until mengawasArr.length()) {
                    val item = mengawasArr.getJSONObject(i)
                    val jId = item.optInt("jadwal_id", 0)
                    val rId = item.optInt("ruang_id", 0)
                    val ruang = item.optString("nama_ruangan", "-")
                    val mapel = item.optString("nama_mapel", "-")
                    // Prefers tanggal_indo, then tanggal_ujian, then "-".
                    val tgl = item.optString("tanggal_indo", item.optString("tanggal_ujian", "-"))
                    val sesi = item.optInt("sesi", 1)
                    val jam = "${item.optString("jam_mulai", "-")} - ${item.optString("jam_selesai", "-")}"

                    // When no row matches, defaultIndex stays 0; when several match, the last one
                    // wins.
                    if (jId == preselectedJadwalId && rId == preselectedRuangId) defaultIndex = i

                    // A room "A", session 2 and date value D give the spinner label "A  •  Sesi 2
                    // (D)"; sesi defaults to 1 when absent.
                    listOpsiJadwal.add(JadwalRuangItem(jId, rId, "$ruang  •  Sesi $sesi ($tgl)", "$tgl  •  Pukul $jam WITA  •  $ruang", mapel))
                }

                if (listOpsiJadwal.isEmpty()) {
                    tvInfoDetailRuang.text = "Anda tidak memiliki jadwal mengawas ruangan pada ujian ini."
                    tvDaftarMapelSesi.text = "-"
                    // The card is disabled and greyed, and simpanBeritaAcara also returns early on
                    // an empty list.
                    btnSimpanBeritaAcara.isEnabled = false
                    btnSimpanBeritaAcara.setCardBackgroundColor(android.graphics.Color.GRAY)
                } else {
                    val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, listOpsiJadwal.map { it.labelSpinner })
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    spinnerJadwalRuang.adapter = adapter

                    // The listener is attached before setSelection, so the selection the spinner
                    // reports starts the detail load for the default row.
                    spinnerJadwalRuang.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(parent: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                            val selectedItem = listOpsiJadwal[pos]
                            tvInfoDetailRuang.text = selectedItem.detailText
                            tvDaftarMapelSesi.text = selectedItem.mapelText
                            loadDetailBeritaAcara(selectedItem.jadwalId, selectedItem.ruangId)
                        }
                        override fun onNothingSelected(parent: AdapterView<*>?) {}
                    }
                    spinnerJadwalRuang.setSelection(defaultIndex)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Kesalahan format data dari server.", Toast.LENGTH_SHORT).show()
        }
    }

    private fun loadDetailBeritaAcara(jadwalId: Int, ruangId: Int) {
        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        val nip = sharedPref.getString("NIP_USERNAME", "") ?: ""
        val urlApi = "https://sekolah.example/api/guru/api_berita_acara_sumatif.php"

        // Only the text changes here; colour and background keep the previous row's style until
        // the response arrives.
        tvStatusBaBadge.text = "Memuat data ruangan..."

        val stringRequest = object : StringRequest(Method.POST, urlApi,
            Response.Listener { response ->
                val terpilih = listOpsiJadwal.getOrNull(spinnerJadwalRuang.selectedItemPosition)
                // Responses for a row that is no longer selected are ignored.
                if (terpilih == null || terpilih.jadwalId != jadwalId || terpilih.ruangId != ruangId) return@Listener
                try {
                    val json = JSONObject(response)
                    if (json.optString("status") == "success") {
                        // Memakai mapel otomatis server jika tersedia
                        val mapelServer = json.optString("daftar_mapel", "")
                        // The server's subject list replaces the row's mapelText unless it is
                        // empty or "-".
                        if (mapelServer.isNotEmpty() && mapelServer != "-") {
                            tvDaftarMapelSesi.text = mapelServer
                        }

                        // Without the flag, setting hadir would make the watcher compute tidak
                        // hadir from the just-set seharusnya before the server value is written.
                        isAutoUpdatingCount = true
                        etJumlahSeharusnya.setText(json.optInt("jumlah_seharusnya", 0).toString())
                        etJumlahHadir.setText(json.optInt("jumlah_hadir", 0).toString())
                        etJumlahTidakHadir.setText(json.optInt("jumlah_tidak_hadir", 0).toString())
                        isAutoUpdatingCount = false

                        etDaftarTidakHadir.setText(json.optString("daftar_tidak_hadir", "-"))
                        etCatatanKejadian.setText(json.optString("catatan_kejadian", ""))

                        // is_saved chooses between the green saved badge with the filler's name
                        // and the pending badge, and sets the button label to update or save.
                        if (json.optBoolean("is_saved", false)) {
                            val pengisi = json.optString("nama_pengisi", "")
                            tvStatusBaBadge.text = "Sudah Diisi ($pengisi)"
                            tvStatusBaBadge.setTextColor(android.graphics.Color.WHITE)
                            tvStatusBaBadge.setBackgroundResource(R.drawable.bg_badge_status_green)
                            tvBtnSimpanBa.text = "PERBARUI BERITA ACARA"
                        } else {
                            tvStatusBaBadge.text = "Belum Disimpan (Data Otomatis dari DB)"
                            tvStatusBaBadge.setTextColor(android.graphics.Color.parseColor("#856404"))
                            tvStatusBaBadge.setBackgroundResource(R.drawable.bg_badge_status)
                            tvBtnSimpanBa.text = "SIMPAN BERITA ACARA"
                        }
                    } else {
                        Toast.makeText(this, json.optString("message", "Gagal memuat detail"), Toast.LENGTH_LONG).show()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(this, "Kesalahan format data dari server.", Toast.LENGTH_SHORT).show()
                }
            },
            Response.ErrorListener { error ->
                val code = error.networkResponse?.statusCode
                val msg = if (code != null) "Gagal memuat detail berita acara (HTTP $code)." else "Gagal memuat detail berita acara. Periksa koneksi internet."
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
            }) {
            override fun getParams(): Map<String, String> {
                return mapOf(
                    "mode" to "load_detail",
                    "nip" to nip,
                    "ujian_id" to ujianId.toString(),
                    "jadwal_id" to jadwalId.toString(),
                    "ruang_id" to ruangId.toString()
                )
            }
            override fun getCacheEntry(): com.android.volley.Cache.Entry? {
                return null
            }
        }
        requestQueue.add(stringRequest)
    }

    /**
     * Sends the form for the row selected at click time; selectedItem is captured here, so the
     * request and the reload after it target that row even if the spinner changes meanwhile.
     */
    private fun simpanBeritaAcara() {
        if (listOpsiJadwal.isEmpty()) return
        val selectedPos = spinnerJadwalRuang.selectedItemPosition
        val selectedItem = listOpsiJadwal[selectedPos]

        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        val nip = sharedPref.getString("NIP_USERNAME", "") ?: ""
        val urlApi = "https://sekolah.example/api/guru/api_berita_acara_sumatif.php"

        // Disabling the card blocks a second submit while the request is in flight; labelSebelum
        // restores the label on a response.
        btnSimpanBeritaAcara.isEnabled = false
        val labelSebelum = tvBtnSimpanBa.text.toString()
        tvBtnSimpanBa.text = "MENYIMPAN..."

        val stringRequest = object : StringRequest(Method.POST, urlApi,
            Response.Listener { response ->
                btnSimpanBeritaAcara.isEnabled = true
                tvBtnSimpanBa.text = labelSebelum
                try {
                    val json = JSONObject(response)
                    // The server message is shown whether or not the save succeeded, with
                    // "Tersimpan" when the message is absent.
                    Toast.makeText(this, json.optString("message", "Tersimpan"), Toast.LENGTH_SHORT).show()
                    if (json.optString("status") == "success") {
                        tvBtnSimpanBa.text = "PERBARUI BERITA ACARA"
                        // Reloading refreshes the badge and counts from the server; its own guard
                        // drops the result if another row is selected by then.
                        loadDetailBeritaAcara(selectedItem.jadwalId, selectedItem.ruangId)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(this, "Kesalahan format data dari server.", Toast.LENGTH_SHORT).show()
                }
            },
            Response.ErrorListener {
                btnSimpanBeritaAcara.isEnabled = true
                tvBtnSimpanBa.text = "SIMPAN BERITA ACARA"
                Toast.makeText(this, "Gagal terhubung ke server.", Toast.LENGTH_SHORT).show()
            }) {
            // Only the hadir and tidak hadir counts are sent, and an empty count field is sent as
            // "0"; the two text fields are sent as typed, even when empty.
            override fun getParams(): Map<String, String> {
                return mapOf(
                    "mode" to "simpan",
                    "nip" to nip,
                    "ujian_id" to ujianId.toString(),
                    "jadwal_id" to selectedItem.jadwalId.toString(),
                    "ruang_id" to selectedItem.ruangId.toString(),
                    "jumlah_hadir" to (etJumlahHadir.text.toString().ifEmpty { "0" }),
                    "jumlah_tidak_hadir" to (etJumlahTidakHadir.text.toString().ifEmpty { "0" }),
                    "daftar_tidak_hadir" to etDaftarTidakHadir.text.toString(),
                    "catatan_kejadian" to etCatatanKejadian.text.toString()
                )
            }
            override fun getCacheEntry(): com.android.volley.Cache.Entry? {
                return null
            }
        }
        requestQueue.add(stringRequest)
    }
}
