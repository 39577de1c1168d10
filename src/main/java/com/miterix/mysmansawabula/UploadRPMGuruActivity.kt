/*
 * Lets a teacher, identified by the NIP saved in the session preferences, pick a subject and a
 * class and upload six fixed planning documents plus any number of extra RPM documents to one PHP
 * endpoint, whose `mode` form field selects the action. Loading runs as a chain: the subject list
 * fills the first spinner, choosing a subject fetches its classes, and choosing a class fetches
 * the stored upload record. That record decides the colours, the open buttons and which pickers
 * are locked. Picked files are read through the content resolver, capped at 10 MB, Base64-encoded
 * and held in maps keyed by field code or slot index until submit sends them all in one form POST.
 * Each selection change and each successful upload clears those maps and rebuilds the extra slots
 * from the server's answer.
 */
package com.miterix.mysmansawabula

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import org.json.JSONObject

import java.io.ByteArrayOutputStream
import java.io.InputStream

/**
 * All state is read and written on the main thread, with no locking. Volley delivers its responses
 * there, and the file picker result arrives through onActivityResult.
 */
class UploadRPMGuruActivity : AppCompatActivity() {

    /**
     * Sent as `nip` with every request. It is filled from the session preferences in onCreate
     * before any request is queued.
     */
    private var nipGuru = ""
    /**
     * Single endpoint for five actions: get_mapel, get_kelas_by_mapel, get_data, upload and
     * delete_multi_rpm. The `mode` form field tells the server which one to run.
     */
    private val apiUrl = "https://school.example/api/guru/api_rpm_guru.php"

    // Komponen UI
    private lateinit var spinnerMapel: Spinner
    /**
     * Disabled whenever the chosen subject has no classes, so no stale class can be chosen.
     */
    private lateinit var spinnerKelas: Spinner
    /**
     * Made visible by loadDataRPM as soon as any response parses, and never hidden again
     * afterwards.
     */
    private lateinit var cardStatusValidasi: CardView
    /**
     * Also read back by btnTambahRpm's listener, which passes the current status text into
     * addMultiRpmSlot.
     */
    private lateinit var tvStatusValidasi: TextView
    private lateinit var tvTglUpload: TextView
    /**
     * Shown only when the record is past 'Belum Diperiksa' and carries a non-empty catatan_kepsek
     * note.
     */
    private lateinit var layoutCatatan: LinearLayout
    private lateinit var tvCatatanKepsek: TextView
    /**
     * Message inside layoutDataKosong, reused for both the no-subject case and the no-class case.
     */
    private lateinit var tvKosongText: TextView
    /**
     * Holds the six cards built by generateUploadForms. These views stay for the activity's
     * lifetime and are only restyled later.
     */
    private lateinit var layoutFormUpload: LinearLayout
    /**
     * Holds the extra RPM cards. It is emptied by resetFileSelections and refilled from server
     * data and from the add button.
     */
    private lateinit var layoutMultiRpm: LinearLayout
    private lateinit var btnTambahRpm: Button

    /**
     * layoutAreaUpload and layoutDataKosong are toggled as a pair: one is visible whenever the
     * other is gone.
     */
    private lateinit var layoutAreaUpload: LinearLayout
    private lateinit var layoutDataKosong: LinearLayout
    private lateinit var btnSubmit: Button

    // Layout Progress Bar
    private lateinit var layoutLoading: RelativeLayout
    /**
     * Only uploadFiles drives this bar. The other requests reuse tvProgressPercent as a plain text
     * label on the overlay.
     */
    private lateinit var progressBarUpload: ProgressBar
    private lateinit var tvProgressPercent: TextView

    // Data & State
    private val mapelList = ArrayList<MapelGuru>()
    /**
     * Backs spinnerKelas. Spinner positions map directly to indices here, just as mapelList does
     * for spinnerMapel.
     */
    private val kelasList = ArrayList<KelasGuru>()
    /**
     * Both ids stay empty until a spinner reports a selection. Submit and loadDataRPM refuse to
     * run while either one is empty.
     */
    private var selectedMapelId = ""
    private var selectedKelasId = ""
    /**
     * True for 'Belum Diperiksa' and 'Disetujui' records. It blocks new extra slots, the main
     * pickers outside Revisi, and submit.
     */
    private var isLockedStatus = false

    // Pilihan RPM Tambahan
    private var multiRpmCount = 0
    /**
     * Parallel to fileLabels: index i gives the form field name, its label and, in loadDataRPM,
     * btnPickers[i]. Both lists must keep the same length and order.
     */
    private val fileFields = listOf("file_analisis_minggu", "file_cp", "file_atp", "file_prota", "file_promes", "file_promes_genap")
    private val fileLabels = listOf("Analisis Minggu Efektif", "Capaian Pembelajaran (CP)", "Alur Tujuan Pembelajaran", "Program Tahunan", "Program Semester (GANJIL)", "Program Semester (GENAP)")

    /**
     * Keyed by field code. A code is present only after a file for it was picked, so submit sends
     * only the fields that changed.
     */
    private val selectedFilesBase64 = HashMap<String, String>()
    private val selectedFilesExt = HashMap<String, String>()
    /**
     * Keyed by the slot index from addMultiRpmSlot. That index keeps growing even when slots are
     * removed, so the keys can have gaps.
     */
    private val multiRpmBase64 = HashMap<Int, String>()
    private val multiRpmExt = HashMap<Int, String>()
    private val tvMultiRpmNames = HashMap<Int, TextView>()

    /**
     * tvFileNames, containerForms and btnBukaMap are keyed by field code and filled once by
     * generateUploadForms.
     */
    private val tvFileNames = HashMap<String, TextView>()
    private val containerForms = HashMap<String, LinearLayout>()
    /**
     * Filled in fileFields order. loadDataRPM relies on that order to match each picker to its
     * field.
     */
    private val btnPickers = ArrayList<Button>()
    private val btnBukaMap = HashMap<String, Button>()
    /**
     * Tells onActivityResult where the picked file belongs: either a field code, or MULTI_RPM for
     * an extra slot.
     */
    private var currentActiveCode = ""
    /**
     * Read by onActivityResult only when currentActiveCode is MULTI_RPM. It keeps pointing at the
     * last picked slot afterwards.
     */
    private var currentMultiIndexId = -1 // Melacak tombol RPM mana yang sedang dipilih

    // Variabel UX Progress Bar Biasa
    private val progressHandler = Handler(Looper.getMainLooper())
    /**
     * Held so the tick can be cancelled on a response, on an error or in onDestroy.
     */
    private var progressRunnable: Runnable? = null
    /**
     * Percent shown by the simulated bar. It climbs by 3 per tick and stops at 90 until a response
     * sets it to 100.
     */
    private var progressStatus = 0

    /**
     * Created on first use and stopped in onDestroy.
     */
    private val requestQueue by lazy { Volley.newRequestQueue(this) }

    /**
     * Order matters here. Views must be bound before generateUploadForms fills them and before
     * loadMapelGuru shows the overlay, and nipGuru must be read before the first request is
     * queued.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_upload_rpm_guru)

        window.statusBarColor = android.graphics.Color.parseColor("#0D47A1")

        val prefs = getSharedPreferences("USER_SESSION", MODE_PRIVATE)
        nipGuru = prefs.getString("NIP_USERNAME", "") ?: ""

        initViews()
        generateUploadForms()
        loadMapelGuru()

        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }

        // Adding slots is refused while the record is locked. The status text is passed along, but
        // it only changes a slot's look when isDbLoaded is true, which it never is from here.
        btnTambahRpm.setOnClickListener {
            if (!isLockedStatus) {
                addMultiRpmSlot(statValidasi = tvStatusValidasi.text.toString())
            }
        }

        // Submit checks the subject, then the class, then that at least one new file is held in
        // either map. A record whose files are all stored already cannot be resent without picking
        // something new.
        btnSubmit.setOnClickListener {
            if (selectedMapelId.isEmpty()) {
                Toast.makeText(this, "Mata Pelajaran belum dipilih!", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (selectedKelasId.isEmpty()) {
                Toast.makeText(this, "Kelas belum dipilih!", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Jika gurunya tidak memilih file satu pun, tolak submit-nya.
            if (selectedFilesBase64.isEmpty() && multiRpmBase64.isEmpty()) {
                Toast.makeText(this, "Anda belum memilih file baru satupun untuk diunggah!", Toast.LENGTH_SHORT).show()
            } else {
                uploadFiles()
            }
        }
    }

    private fun initViews() {
        spinnerMapel = findViewById(R.id.spinnerMapel)
        spinnerKelas = findViewById(R.id.spinnerKelas)
        cardStatusValidasi = findViewById(R.id.cardStatusValidasi)
        tvStatusValidasi = findViewById(R.id.tvStatusValidasi)
        tvTglUpload = findViewById(R.id.tvTglUpload)
        layoutCatatan = findViewById(R.id.layoutCatatan)
        tvCatatanKepsek = findViewById(R.id.tvCatatanKepsek)
        tvKosongText = findViewById(R.id.tvKosongText)

        layoutFormUpload = findViewById(R.id.layoutFormUpload)
        layoutMultiRpm = findViewById(R.id.layoutMultiRpm)
        btnTambahRpm = findViewById(R.id.btnTambahRpm)

        layoutAreaUpload = findViewById(R.id.layoutAreaUpload)
        layoutDataKosong = findViewById(R.id.layoutDataKosong)
        btnSubmit = findViewById(R.id.btnSubmit)

        layoutLoading = findViewById(R.id.layoutLoading)
        progressBarUpload = findViewById(R.id.progressBarUpload)
        tvProgressPercent = findViewById(R.id.tvProgressPercent)
    }

    /**
     * Shows the overlay with a text label and posts mode get_mapel. On success it rebuilds
     * mapelList and its spinner. Any non-success status is treated as the teacher having no
     * subjects, and the form is hidden.
     */
    private fun loadMapelGuru() {
        layoutLoading.visibility = View.VISIBLE
        tvProgressPercent.text = "Memuat data mapel..."

        val request = object : StringRequest(Request.Method.POST, apiUrl,
            { response ->
                layoutLoading.visibility = View.GONE
                try {
                    val json = JSONObject(response)
                    if (json.getString("status") == "success") {
                        mapelList.clear()
                        val arr = json.getJSONArray("data")
                        for (i in 0 until arr.length()) {
                            val obj = arr.getJSONObject(i)
                            // Each entry needs mapel_id and nama_mapel. A missing key throws into
                            // the catch below, so setupSpinnerMapel is not called.
                            mapelList.add(MapelGuru(obj.getString("mapel_id"), obj.getString("nama_mapel")))
                        }
                        setupSpinnerMapel()
                    } else {
                        // ==========================================
                        // JIKA GURU BLM PUNYA MAPEL, SEMBUNYIKAN SPINNER & FORM
                        // ==========================================
                        layoutAreaUpload.visibility = View.GONE
                        layoutDataKosong.visibility = View.VISIBLE
                        tvKosongText.text = "Tidak ada mapel yang diajarkan"

                        // Matikan spinner biar gak bisa diklik
                        spinnerMapel.isEnabled = false
                        spinnerKelas.isEnabled = false
                    }
                } catch (e: Exception) { e.printStackTrace(); Toast.makeText(this, "Gagal memuat data mapel", Toast.LENGTH_SHORT).show() }
            },
            { layoutLoading.visibility = View.GONE; Toast.makeText(this, "Gagal memuat data mapel", Toast.LENGTH_SHORT).show() }) {
            override fun getParams(): Map<String, String> {
                return mapOf("mode" to "get_mapel", "nip" to nipGuru)
            }
        }
        // 15000 ms timeout and 0 retries: a slow server gives one error toast instead of a
        // repeated POST.
        request.retryPolicy = DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        requestQueue.add(request)
    }

    /**
     * The adapter shows each item through its toString(). Setting an adapter makes the spinner
     * report its first item as selected, which starts the class load without any tap; each later
     * change does the same.
     */
    private fun setupSpinnerMapel() {
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, mapelList)
        spinnerMapel.adapter = adapter
        spinnerMapel.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) {
                selectedMapelId = mapelList[position].id
                // Clearing before the class load means files picked for the old subject are never
                // sent under the new one.
                resetFileSelections()
                loadKelasGuru() // Ambil kelas dinamis berdasarkan mapel yang dipilih
            }
            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
        }
    }

    /**
     * Same pattern as loadMapelGuru, with mode get_kelas_by_mapel. selectedMapelId is read when
     * Volley builds the params, so it reflects the selection at send time.
     */
    private fun loadKelasGuru() {
        layoutLoading.visibility = View.VISIBLE
        tvProgressPercent.text = "Memuat data kelas..." // Pesan loading spesifik

        val request = object : StringRequest(Request.Method.POST, apiUrl,
            { response ->
                layoutLoading.visibility = View.GONE
                try {
                    val json = JSONObject(response)
                    if (json.getString("status") == "success") {

                        // Tampilkan kembali form upload ketika kelas tersedia
                        layoutAreaUpload.visibility = View.VISIBLE
                        layoutDataKosong.visibility = View.GONE

                        kelasList.clear()
                        val arr = json.getJSONArray("data")
                        for (i in 0 until arr.length()) {
                            val obj = arr.getJSONObject(i)
                            kelasList.add(KelasGuru(obj.getString("kelas_id"), obj.getString("nama_kelas")))
                        }
                        setupSpinnerKelas()
                    } else {
                        // JIKA DI MAPEL INI GAK ADA KELAS
                        kelasList.clear()
                        setupSpinnerKelas() // Kosongkan datanya

                        // The success branch shows the form again, so the two branches together
                        // tie the form's visibility to whether the subject has classes.
                        layoutAreaUpload.visibility = View.GONE
                        layoutDataKosong.visibility = View.VISIBLE
                        tvKosongText.text = "Tidak ada kelas untuk mapel ini."
                    }
                } catch (e: Exception) { e.printStackTrace(); Toast.makeText(this, "Gagal memuat data kelas", Toast.LENGTH_SHORT).show() }
            },
            { layoutLoading.visibility = View.GONE; Toast.makeText(this, "Gagal memuat data kelas", Toast.LENGTH_SHORT).show() }) {
            override fun getParams(): Map<String, String> {
                return mapOf("mode" to "get_kelas_by_mapel", "nip" to nipGuru, "mapel_id" to selectedMapelId)
            }
        }
        request.retryPolicy = DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        requestQueue.add(request)
    }

    /**
     * With classes, it enables the spinner and installs the listener that starts loadDataRPM. With
     * none, it disables the spinner and clears selectedKelasId, so submit and loadDataRPM stop at
     * their empty-id checks.
     */
    private fun setupSpinnerKelas() {
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, kelasList)
        spinnerKelas.adapter = adapter

        // Pastikan dropdown ini tetap bisa diklik dan berfungsi normal
        if (kelasList.isNotEmpty()) {
            spinnerKelas.isEnabled = true
            spinnerKelas.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) {
                    selectedKelasId = kelasList[position].id
                    // Reset runs before the record load, so the extra slots redrawn by loadDataRPM
                    // start from an empty layoutMultiRpm.
                    resetFileSelections()
                    loadDataRPM() // Hanya memuat data RPM jika kelas benar-benar terpilih
                }
                override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
            }
        } else {
            spinnerKelas.isEnabled = false
            // Kosongkan kelas terpilih
            selectedKelasId = ""
            resetFileSelections()
        }
    }

    /**
     * Drops every picked file and every extra slot, restarts slot numbering at 0, and restores the
     * six main cards to neutral text and colour. It leaves picker enabled state, status text and
     * submit alone; loadDataRPM sets those afterwards.
     */
    private fun resetFileSelections() {
        selectedFilesBase64.clear()
        selectedFilesExt.clear()
        multiRpmBase64.clear()
        multiRpmExt.clear()
        // Back to 0, so the next slots read 'Dokumen RPM 1', 'Dokumen RPM 2' and so on.
        multiRpmCount = 0
        layoutMultiRpm.removeAllViews()
        tvMultiRpmNames.clear()

        for (code in fileFields) {
            tvFileNames[code]?.text = "Belum ada file baru dipilih."
            tvFileNames[code]?.setTextColor(android.graphics.Color.GRAY)
            containerForms[code]?.setBackgroundColor(android.graphics.Color.WHITE)
            // Open buttons are hidden here. loadDataRPM shows them again only for fields the
            // server reports as stored.
            btnBukaMap[code]?.visibility = View.GONE
        }
    }

    /**
     * Builds one card per entry of fileFields, each with a label, a picker, a file-name text and a
     * hidden open button, and records these views in the code-keyed maps. Called once from
     * onCreate; the clear calls make a repeat call rebuild the cards instead of duplicating them.
     */
    private fun generateUploadForms() {
        btnPickers.clear()
        layoutFormUpload.removeAllViews()

        for (i in fileFields.indices) {
            val code = fileFields[i]

            val card = CardView(this)
            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.setMargins(0, 0, 0, 20)
            card.layoutParams = params
            card.radius = 8f
            card.cardElevation = 2f

            val layout = LinearLayout(this)
            layout.orientation = LinearLayout.VERTICAL
            layout.setPadding(30, 30, 30, 30)
            layout.setBackgroundColor(android.graphics.Color.WHITE)
            containerForms[code] = layout

            val tvLabel = TextView(this)
            tvLabel.text = fileLabels[i]
            tvLabel.textSize = 14f
            tvLabel.setTextColor(android.graphics.Color.parseColor("#333333"))
            tvLabel.setTypeface(null, android.graphics.Typeface.BOLD)

            val btnPick = Button(this)
            btnPick.text = "Pilih Dokumen"
            btnPick.setBackgroundColor(android.graphics.Color.parseColor("#E0E0E0"))
            btnPick.setTextColor(android.graphics.Color.BLACK)
            // The lambda captures this card's code, so the picker result is filed under the button
            // that was pressed. Request code 101 is the value onActivityResult checks for.
            btnPick.setOnClickListener {
                currentActiveCode = code
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.type = "*/*"
                intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("application/pdf", "application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"))
                startActivityForResult(intent, 101)
            }
            btnPickers.add(btnPick)

            val tvFileName = TextView(this)
            tvFileName.text = "Belum ada file baru dipilih."
            tvFileName.textSize = 12f
            tvFileName.setTextColor(android.graphics.Color.GRAY)
            tvFileName.setPadding(0, 10, 0, 0)
            tvFileNames[code] = tvFileName

            val btnBuka = Button(this)
            btnBuka.text = "BUKA BERKAS TERSIMPAN"
            btnBuka.setBackgroundColor(android.graphics.Color.parseColor("#E3F2FD"))
            btnBuka.setTextColor(android.graphics.Color.parseColor("#0D47A1"))
            // Hidden until loadDataRPM finds a stored file for this field.
            btnBuka.visibility = View.GONE
            val lpBuka = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            lpBuka.setMargins(0, 15, 0, 0)
            btnBuka.layoutParams = lpBuka
            btnBukaMap[code] = btnBuka

            layout.addView(tvLabel)
            layout.addView(btnPick)
            layout.addView(tvFileName)
            layout.addView(btnBuka)

            card.addView(layout)
            layoutFormUpload.addView(card)
        }
    }

    // Generate Slot RPM (Bisa Tambahan atau DB Loaded)
    private fun addMultiRpmSlot(isDbLoaded: Boolean = false, filenameDb: String = "", idFile: String = "", statValidasi: String = "") {
        // Takes the next slot index and builds one extra RPM card. With isDbLoaded, the card shows
        // a stored file: green background, no picker, a delete that calls the server, and an open
        // button whose state follows statValidasi. Without it, the card is a fresh slot whose
        // picker fills multiRpmBase64 under this index. Example: two stored files plus one added
        // slot give indices 0, 1 and 2, labelled 'Dokumen RPM 1' to 'Dokumen RPM 3'.
        val index = multiRpmCount
        multiRpmCount++

        val card = CardView(this)
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.setMargins(0, 0, 0, 20)
        card.layoutParams = params
        card.radius = 8f
        card.cardElevation = 2f

        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.setPadding(30, 30, 30, 30)
        layout.setBackgroundColor(if (isDbLoaded) android.graphics.Color.parseColor("#E8F5E9") else android.graphics.Color.WHITE)

        val headerLayout = LinearLayout(this)
        headerLayout.orientation = LinearLayout.HORIZONTAL
        headerLayout.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val tvLabel = TextView(this)
        tvLabel.text = "Dokumen RPM ${index + 1}"
        tvLabel.textSize = 14f
        tvLabel.setTextColor(android.graphics.Color.parseColor("#333333"))
        tvLabel.setTypeface(null, android.graphics.Typeface.BOLD)
        val lpLabel = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        tvLabel.layoutParams = lpLabel

        // Berkas tersimpan pada status Revisi selalu terkunci; selain itu ikut isLockedStatus
        val slotIsLocked = if (isDbLoaded && statValidasi == "Revisi") true else isLockedStatus

        // Delete is hidden whenever slotIsLocked. That covers a stored file under Revisi, and any
        // slot while the record is Disetujui or Belum Diperiksa.
        val btnHapus = TextView(this)
        btnHapus.text = "✖ HAPUS"
        btnHapus.textSize = 12f
        btnHapus.setTypeface(null, android.graphics.Typeface.BOLD)
        btnHapus.setTextColor(android.graphics.Color.parseColor("#E53935"))
        btnHapus.setPadding(20, 0, 0, 10)
        btnHapus.visibility = if (slotIsLocked) View.GONE else View.VISIBLE

        btnHapus.setOnClickListener {
            // Stored files are deleted on the server after confirmation and leave the layout only
            // if it answers success. Unsent slots are removed at once together with their map
            // entries, so submit no longer sends them.
            if (isDbLoaded) {
                AlertDialog.Builder(this)
                    .setTitle("Hapus Permanen?")
                    .setMessage("Berkas ini sudah tersimpan di server. Apakah Anda yakin ingin menghapusnya?")
                    .setPositiveButton("Ya, Hapus") { _, _ -> deleteMultiRpmFromServer(idFile, card) }
                    .setNegativeButton("Batal", null)
                    .show()
            } else {
                layoutMultiRpm.removeView(card)
                multiRpmBase64.remove(index)
                multiRpmExt.remove(index)
                tvMultiRpmNames.remove(index)
            }
        }

        headerLayout.addView(tvLabel)
        headerLayout.addView(btnHapus)

        val btnPick = Button(this)
        btnPick.text = "Pilih Dokumen RPM"
        btnPick.setBackgroundColor(android.graphics.Color.parseColor("#00897B"))
        btnPick.setTextColor(android.graphics.Color.WHITE)
        // isEnabled and alpha move together, so a locked picker also looks dimmed.
        btnPick.isEnabled = !slotIsLocked
        btnPick.alpha = if (slotIsLocked) 0.5f else 1.0f
        val lpBtn = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lpBtn.setMargins(0, 10, 0, 0)
        btnPick.layoutParams = lpBtn

        // SINGKIRKAN TOMBOL PILIH DOKUMEN JIKA SUDAH PERNAH ADA FILE DI DALAM DB
        if (isDbLoaded) {
            btnPick.visibility = View.GONE
        }

        btnPick.setOnClickListener {
            // Both fields are set before launching, so onActivityResult can route the file to this
            // slot's index.
            currentActiveCode = "MULTI_RPM"
            currentMultiIndexId = index
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "*/*"
            intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("application/pdf", "application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"))
            startActivityForResult(intent, 101)
        }

        val tvFileName = TextView(this)
        // filenameDb is the server's file_path. It is shown as-is and appended to the asset URL
        // for opening.
        tvFileName.text = if (isDbLoaded) "Sudah terupload: $filenameDb" else "Belum ada file dipilih."
        tvFileName.textSize = 12f
        tvFileName.setTextColor(if (isDbLoaded) android.graphics.Color.parseColor("#2E7D32") else android.graphics.Color.GRAY)
        tvFileName.setPadding(0, 10, 0, 0)
        // Registered under the same index used for multiRpmBase64, so the picker result can update
        // this text.
        tvMultiRpmNames[index] = tvFileName

        layout.addView(headerLayout)
        layout.addView(btnPick)
        layout.addView(tvFileName)

        // Jika berkas tersimpan, tambahkan juga tombol buka berkas
        if (isDbLoaded) {
            val btnBukaMulti = Button(this)
            val lpBukaMulti = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            lpBukaMulti.setMargins(0, 15, 0, 0)
            btnBukaMulti.layoutParams = lpBukaMulti

            if (statValidasi == "Disetujui" || statValidasi == "Revisi") {
                // Berkas bisa dibuka di status Disetujui maupun Revisi
                btnBukaMulti.text = if (statValidasi == "Revisi") "BERKAS SUDAH BENAR (Terkunci)" else "BUKA / DOWNLOAD BERKAS"
                btnBukaMulti.setBackgroundColor(android.graphics.Color.parseColor("#E8F5E9")) // Warna Hijau muda khas multi-rpm
                btnBukaMulti.setTextColor(android.graphics.Color.parseColor("#1B5E20"))
                btnBukaMulti.isEnabled = true
                btnBukaMulti.setOnClickListener {
                    // Opens the stored file through whichever app handles ACTION_VIEW for this
                    // URL.
                    val urlFile = "https://school.example/assets/file_rpm/" + filenameDb
                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(urlFile))
                    startActivity(browserIntent)
                }
            } else {
                // Any status other than Disetujui and Revisi shows a disabled waiting button
                // instead.
                btnBukaMulti.text = "MENUNGGU DISETUJUI KEPSEK"
                btnBukaMulti.setBackgroundColor(android.graphics.Color.parseColor("#EEEEEE"))
                btnBukaMulti.setTextColor(android.graphics.Color.GRAY)
                btnBukaMulti.isEnabled = false
            }
            layout.addView(btnBukaMulti)
        }

        card.addView(layout)
        layoutMultiRpm.addView(card)
    }

    // Hapus Berkas Multi RPM DB
    private fun deleteMultiRpmFromServer(idFile: String, cardView: CardView) {
        // Posts mode delete_multi_rpm with the file id, with a 30 s timeout and no retry, and
        // removes the given card only on success. A failure keeps the card and shows the server
        // message. The slot counter is not rewound, so later slots keep their numbers.
        layoutLoading.visibility = View.VISIBLE
        tvProgressPercent.text = "Menghapus berkas..." // Ganti text loading

        val request = object : StringRequest(Request.Method.POST, apiUrl,
            { response ->
                layoutLoading.visibility = View.GONE
                try {
                    val json = JSONObject(response)
                    if (json.getString("status") == "success") {
                        Toast.makeText(this, "Berkas RPM berhasil dihapus", Toast.LENGTH_SHORT).show()
                        layoutMultiRpm.removeView(cardView)
                    } else { Toast.makeText(this, json.getString("message"), Toast.LENGTH_SHORT).show() }
                } catch (e: Exception) { Toast.makeText(this, "Error parsing response", Toast.LENGTH_SHORT).show() }
            },
            { layoutLoading.visibility = View.GONE; Toast.makeText(this, "Koneksi Gagal/Timeout", Toast.LENGTH_SHORT).show() }) {
            override fun getParams(): Map<String, String> { return mapOf("mode" to "delete_multi_rpm", "nip" to nipGuru, "id_file" to idFile) }
        }
        request.retryPolicy = DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        requestQueue.add(request)
    }

    /**
     * Handles only request code 101 with RESULT_OK and a URI. It reads the name and at most a
     * little over 10 MB, rejects anything above 10 MB, Base64-encodes the bytes and stores them
     * with the extension under the target chosen by currentActiveCode. Picking again for the same
     * target replaces the earlier file.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 101 && resultCode == Activity.RESULT_OK && data != null) {
            val uri = data.data

            if (uri != null) {
                try {
                    val fileName = getFileName(uri)
                    // Falls back to pdf when the name has no dot. For example, 'rpm.final.docx'
                    // gives 'docx' and 'laporan' gives 'pdf'.
                    val extension = fileName.substringAfterLast('.', "pdf")
                    val inputStream = contentResolver.openInputStream(uri)
                    // use closes the stream even if reading throws. The limit keeps memory near 10
                    // MB even for oversized files.
                    val bytes = inputStream?.use { readBytesLimited(it, 10 * 1024 * 1024) }

                    // 10 * 1024 * 1024 is 10485760. A file of exactly that size reads to 10485760
                    // bytes and passes; one byte more pushes the buffer past the limit, and the
                    // file is rejected.
                    if (bytes != null && bytes.size > 10 * 1024 * 1024) {
                        Toast.makeText(this, "Ukuran file terlalu besar! Maks 10MB.", Toast.LENGTH_SHORT).show()
                        return
                    }

                    // DEFAULT flags insert line breaks every 76 characters, and the form field
                    // carries them as they are.
                    val base64 = Base64.encodeToString(bytes, Base64.DEFAULT)

                    if (currentActiveCode == "MULTI_RPM") {
                        multiRpmBase64[currentMultiIndexId] = base64
                        multiRpmExt[currentMultiIndexId] = extension
                        tvMultiRpmNames[currentMultiIndexId]?.text = "Siap Diupload: $fileName"
                        tvMultiRpmNames[currentMultiIndexId]?.setTextColor(android.graphics.Color.parseColor("#10B981"))
                    } else {
                        selectedFilesBase64[currentActiveCode] = base64
                        selectedFilesExt[currentActiveCode] = extension
                        tvFileNames[currentActiveCode]?.text = "Siap Diupload: $fileName"
                        tvFileNames[currentActiveCode]?.setTextColor(android.graphics.Color.parseColor("#10B981"))
                    }
                } catch (e: Exception) {
                    // One toast covers an unreadable URI, a missing display-name column and an
                    // encoding failure. Nothing is stored in any of these cases.
                    Toast.makeText(this, "Gagal membaca file", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Returns the display name for content URIs and the last path segment for file URIs. It
     * returns 'document.pdf' for other schemes or when the cursor is empty. getColumnIndexOrThrow
     * throws if the provider lacks the column, and onActivityResult's catch turns that into a
     * toast.
     */
    private fun getFileName(uri: Uri): String {
        var result = "document.pdf"
        if (uri.scheme == "content") {
            contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME))
                }
            }
        } else if (uri.scheme == "file") {
            result = uri.lastPathSegment ?: "document.pdf"
        }
        return result
    }

    /**
     * Reads in 8 KB chunks while the collected size is at most limit, so it stops at end of stream
     * or right after passing limit. The result can therefore reach limit + 8192 bytes, and callers
     * detect oversize by size > limit. With limit 10485760 and a 20 MB file, reading stops just
     * past 10 MB instead of loading the whole file.
     */
    private fun readBytesLimited(input: InputStream, limit: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        while (out.size() <= limit) {
            val n = input.read(buf)
            if (n < 0) break
            out.write(buf, 0, n)
        }
        return out.toByteArray()
    }

    /**
     * Fetches the stored record for the chosen subject and class with mode get_data and applies it
     * to the views. That means the status text and colour, each main card's name, colour, open
     * button and picker lock, the stored extra slots, the add and submit buttons, and the note. A
     * non-success status means no record exists, and everything resets to an open, empty state. It
     * runs without the overlay.
     */
    private fun loadDataRPM() {
        if (selectedMapelId.isEmpty() || selectedKelasId.isEmpty()) return

        // Request ini berjalan tanpa menampilkan layar loading

        val request = object : StringRequest(Request.Method.POST, apiUrl,
            { response ->
                try {
                    val json = JSONObject(response)
                    // Shown in both branches, so the card appears once any parseable answer
                    // arrives.
                    cardStatusValidasi.visibility = View.VISIBLE

                    if (json.getString("status") == "success") {
                        val data = json.getJSONObject("data")
                        val statusServer = data.getString("status_validasi")

                        // Validasi Kunci State Dasar
                        isLockedStatus = (statusServer == "Belum Diperiksa" || statusServer == "Disetujui")
                        tvStatusValidasi.text = statusServer
                        tvTglUpload.text = "Upload Terakhir: ${data.getString("tanggal_upload")}"

                        // Statuses other than these three keep whatever colour the text had
                        // before.
                        when (statusServer) {
                            "Revisi" -> tvStatusValidasi.setTextColor(android.graphics.Color.parseColor("#F57F17"))
                            "Belum Diperiksa" -> tvStatusValidasi.setTextColor(android.graphics.Color.parseColor("#212121"))
                            "Disetujui" -> tvStatusValidasi.setTextColor(android.graphics.Color.parseColor("#2E7D32"))
                        }

                        for (i in fileFields.indices) {
                            val code = fileFields[i]
                            // optString gives an empty string for a missing key. The literal text
                            // 'null' is also treated as no file below.
                            val filename = data.optString(code, "")
                            val container = containerForms[code]
                            val tvName = tvFileNames[code]
                            // Matched by position, which relies on btnPickers being built in
                            // fileFields order.
                            val btnPick = btnPickers[i]

                            val isAvailable = filename.isNotEmpty() && filename != "null"

                            if (isAvailable) {
                                // Berkas sudah tersimpan di server
                                container?.setBackgroundColor(android.graphics.Color.WHITE)
                                tvName?.text = "Sudah terupload: $filename"
                                tvName?.setTextColor(android.graphics.Color.parseColor("#2E7D32"))
                                btnBukaMap[code]?.visibility = View.VISIBLE

                                // Guru hanya bisa membuka berkas jika statusnya "Disetujui" atau "Revisi"
                                if (statusServer == "Disetujui") {
                                    btnBukaMap[code]?.text = "BUKA / DOWNLOAD BERKAS"
                                    btnBukaMap[code]?.setBackgroundColor(android.graphics.Color.parseColor("#E3F2FD"))
                                    btnBukaMap[code]?.setTextColor(android.graphics.Color.parseColor("#0D47A1"))
                                    btnBukaMap[code]?.isEnabled = true
                                    btnBukaMap[code]?.setOnClickListener {
                                        val urlFile = "https://school.example/assets/file_rpm/" + filename
                                        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(urlFile))
                                        startActivity(browserIntent)
                                    }
                                } else if (statusServer == "Revisi") {
                                    btnBukaMap[code]?.text = "BERKAS SUDAH BENAR (Terkunci)"
                                    btnBukaMap[code]?.setBackgroundColor(android.graphics.Color.parseColor("#E8F5E9"))
                                    btnBukaMap[code]?.setTextColor(android.graphics.Color.parseColor("#1B5E20"))
                                    btnBukaMap[code]?.isEnabled = true
                                    btnBukaMap[code]?.setOnClickListener {
                                        val urlFile = "https://school.example/assets/file_rpm/" + filename
                                        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(urlFile))
                                        startActivity(browserIntent)
                                    }
                                } else {
                                    // STATUS BELUM DIPERIKSA
                                    btnBukaMap[code]?.text = "MENUNGGU DISETUJUI KEPSEK"
                                    btnBukaMap[code]?.setBackgroundColor(android.graphics.Color.parseColor("#EEEEEE"))
                                    btnBukaMap[code]?.setTextColor(android.graphics.Color.GRAY)
                                    btnBukaMap[code]?.isEnabled = false
                                }
                            } else {
                                // The open button is hidden for any field with no stored file,
                                // whatever the status.
                                btnBukaMap[code]?.visibility = View.GONE
                                if (statusServer == "Revisi") {
                                    // Kepsek menghapus file tersebut -> Merah dan Wajib Upload
                                    container?.setBackgroundColor(android.graphics.Color.parseColor("#FFEBEE"))
                                    tvName?.text = "❌ Dihapus Kepsek, Wajib Diupload Ulang!"
                                    tvName?.setTextColor(android.graphics.Color.parseColor("#C62828"))
                                } else {
                                    container?.setBackgroundColor(android.graphics.Color.WHITE)
                                    tvName?.text = "Belum ada file di server."
                                    tvName?.setTextColor(android.graphics.Color.GRAY)
                                }
                            }

                            // Jika Revisi, hanya berkas yang belum ada di server yang bisa dipilih ulang
                            val slotLocked = if (statusServer == "Revisi") isAvailable else isLockedStatus
                            // Worked cases: Revisi with a stored file is locked, and Revisi
                            // without one is open. Disetujui or Belum Diperiksa is locked either
                            // way, and any other status is open.
                            btnPick.isEnabled = !slotLocked
                            btnPick.alpha = if (slotLocked) 0.5f else 1.0f
                        }

                        // Muat Daftar Multi Berkas RPM Tambahan ke UI
                        val multiArr = data.optJSONArray("multi_rpm_files")
                        // Each entry needs file_path and id_file, or the answer falls into the
                        // catch after the earlier views were already updated. The status is passed
                        // so each slot decides its own lock and open button.
                        if (multiArr != null) {
                            for (x in 0 until multiArr.length()) {
                                val rpmObj = multiArr.getJSONObject(x)
                                addMultiRpmSlot(true, rpmObj.getString("file_path"), rpmObj.getString("id_file"), statusServer)
                            }
                        }

                        // Kunci seluruh tombol multi rpm hanya jika statusnya locked AND BUKAN Revisi
                        val allowMultiAdd = !isLockedStatus
                        // Revisi and unknown statuses allow new extra slots, while Belum Diperiksa
                        // and Disetujui do not.
                        btnTambahRpm.isEnabled = allowMultiAdd
                        btnTambahRpm.alpha = if (allowMultiAdd) 1.0f else 0.5f

                        // Penanganan Tombol Submit Utama
                        if (isLockedStatus) {
                            // The locked label includes the status, for example 'TERKUNCI
                            // (Disetujui)'.
                            btnSubmit.isEnabled = false
                            btnSubmit.setBackgroundColor(android.graphics.Color.GRAY)
                            btnSubmit.text = "TERKUNCI ($statusServer)"
                        } else {
                            btnSubmit.isEnabled = true
                            btnSubmit.setBackgroundColor(android.graphics.Color.parseColor("#0D47A1"))
                            btnSubmit.text = if (statusServer == "Revisi") "UPLOAD BERKAS REVISI & TAMBAHAN" else "UPLOAD BERKAS TERPILIH"
                        }

                        val approveMsg = data.optString("catatan_kepsek", "")
                        // The note is ignored while the record waits for review, even if the
                        // server sends one.
                        if (statusServer != "Belum Diperiksa" && approveMsg.isNotEmpty() && approveMsg != "null") {
                            layoutCatatan.visibility = View.VISIBLE
                            tvCatatanKepsek.text = approveMsg
                        } else {
                            layoutCatatan.visibility = View.GONE
                        }

                    } else {
                        // No record: everything is unlocked and reset. The extra-slot layout is
                        // left as resetFileSelections cleared it.
                        isLockedStatus = false
                        tvStatusValidasi.text = "Belum Pernah Upload"
                        tvStatusValidasi.setTextColor(android.graphics.Color.GRAY)
                        tvTglUpload.text = "-"
                        layoutCatatan.visibility = View.GONE

                        btnSubmit.isEnabled = true
                        btnSubmit.setBackgroundColor(android.graphics.Color.parseColor("#0D47A1"))
                        btnSubmit.text = "UPLOAD BERKAS TERPILIH"
                        btnTambahRpm.isEnabled = true
                        btnTambahRpm.alpha = 1.0f

                        // All six pickers are re-enabled, undoing any lock left from the previous
                        // class's record.
                        for (btn in btnPickers) {
                            btn.isEnabled = true
                            btn.alpha = 1.0f
                        }

                        for (code in fileFields) {
                            containerForms[code]?.setBackgroundColor(android.graphics.Color.WHITE)
                            tvFileNames[code]?.text = "Belum ada file di server."
                            tvFileNames[code]?.setTextColor(android.graphics.Color.GRAY)
                            btnBukaMap[code]?.visibility = View.GONE
                        }
                    }
                } catch (e: Exception) { e.printStackTrace(); Toast.makeText(this, "Gagal memuat data RPM", Toast.LENGTH_SHORT).show() }
            },
            { Toast.makeText(this, "Gagal memuat data RPM", Toast.LENGTH_SHORT).show() }) {
            override fun getParams(): Map<String, String> {
                return mapOf("mode" to "get_data", "nip" to nipGuru, "mapel_id" to selectedMapelId, "kelas_id" to selectedKelasId)
            }
        }
        // 30 s timeout and no retry. The error toast is the only feedback, since no overlay was
        // shown.
        request.retryPolicy = DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        requestQueue.add(request)
    }

    /**
     * Shows the overlay, starts a simulated progress tick, and posts every picked file in one form
     * request. The bar is not tied to bytes sent: it climbs to 90% on a timer, jumps to 100% when
     * a response arrives, and the answer is handled 300 ms later. On success, the picks are
     * cleared and the record reloaded, so the UI shows what the server now holds.
     */
    private fun uploadFiles() {
        layoutLoading.visibility = View.VISIBLE
        progressStatus = 0
        progressBarUpload.progress = 0
        tvProgressPercent.text = "Mengunggah berkas... 0%"

        // Simulasi loading bar dari 0 ke 90 persen (UX biar terasa cepat & mulus meskipun file berat)
        progressRunnable = object : Runnable {
            override fun run() {
                // Starting from 0 in steps of 3 every 100 ms, it reaches 90 after 30 ticks, about
                // 3 s, and then stops rescheduling.
                if (progressStatus < 90) {
                    progressStatus += 3
                    progressBarUpload.progress = progressStatus
                    tvProgressPercent.text = "Mengunggah berkas... ${progressStatus}%"
                    progressHandler.postDelayed(this, 100)
                }
            }
        }
        // Posted rather than run directly, so the first tick happens on the next pass of the main
        // loop.
        progressHandler.post(progressRunnable!!)

        val request = object : StringRequest(Request.Method.POST, apiUrl,
            { response ->
                progressRunnable?.let { progressHandler.removeCallbacks(it) }

                progressBarUpload.progress = 100
                tvProgressPercent.text = "Mengunggah selesai... 100%"

                // Proses respons setelah progres mencapai 100%
                Handler(Looper.getMainLooper()).postDelayed({
                    layoutLoading.visibility = View.GONE

                    try {
                        val json = JSONObject(response)
                        if (json.getString("status") == "success") {
                            Toast.makeText(this, "Berhasil Terupload!", Toast.LENGTH_SHORT).show()
                            // Clearing before the reload lets the re-fetched record repopulate the
                            // extra slots without leftover sent slots.
                            resetFileSelections()
                            loadDataRPM()
                        } else {
                            Toast.makeText(this, json.getString("message"), Toast.LENGTH_LONG).show()
                        }
                    } catch (e: Exception) {
                        Toast.makeText(this, "Kesalahan Format Respon Server", Toast.LENGTH_SHORT).show()
                    }
                }, 300) // Jeda jalan 300ms agar user sempat liat progres bar 100%
            },
            {
                // On a network error or timeout the picks are kept, so submit can be pressed again
                // without re-picking.
                progressRunnable?.let { progressHandler.removeCallbacks(it) }
                layoutLoading.visibility = View.GONE
                Toast.makeText(this, "Koneksi Gagal/Timeout. Jaringan tidak stabil.", Toast.LENGTH_SHORT).show()
            }) {
            // Volley calls this when it encodes the body, so it reads the maps as they are at send
            // time.
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["mode"] = "upload"
                params["nip"] = nipGuru
                params["mapel_id"] = selectedMapelId
                params["kelas_id"] = selectedKelasId

                // Entry Dokumen Utama Minggu, CP, ATP, PROTA, PROMES
                for ((code, base64) in selectedFilesBase64) {
                    // The field name is the code itself and its extension goes in code_ext, for
                    // example file_cp and file_cp_ext.
                    params[code] = base64
                    params[code + "_ext"] = selectedFilesExt[code] ?: "pdf"
                }

                // Entry Dokumen RPM Ekstra / Multi-file
                var rpmTotalIndex = 0
                // Slot indices are renumbered densely: picks held for slots 0 and 2 become
                // rpm_file_0 and rpm_file_1, with rpm_count 2. The order follows HashMap
                // iteration, not slot number.
                for ((id, base64) in multiRpmBase64) {
                    params["rpm_file_$rpmTotalIndex"] = base64
                    params["rpm_ext_$rpmTotalIndex"] = multiRpmExt[id] ?: "pdf"
                    rpmTotalIndex++
                }
                params["rpm_count"] = rpmTotalIndex.toString() // Informasi jumlah total file RPM ekstra yang didaftarkan

                return params
            }
        }

        // 120000 ms is 2 minutes, with no retry, so Volley never sends a large upload twice.
        request.retryPolicy = DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        requestQueue.add(request)
    }

    /**
     * Cancels pending progress ticks and stops the request queue's dispatchers.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Hentikan simulasi progres saat activity dihancurkan
        progressRunnable?.let { progressHandler.removeCallbacks(it) }
        // The queue always exists by this point, because onCreate queues the subject request
        // through it.
        requestQueue.stop()
    }
}
