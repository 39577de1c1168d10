/*
 * A settings screen that loads one user's profile from a server endpoint into a form and sends
 * edits back. onCreate wires the views, spinners, date pickers and keyboard padding, then
 * loadProfil fetches the profile with Volley, using the NIP stored in the USER_SESSION
 * preferences. The save button runs validateAndSave, which hands off to uploadData to build a
 * multipart POST on a background executor, with an optional photo taken from selectedImageUri.
 * After a successful save the profile is loaded again. The executor and the request queue live as
 * long as the activity and are stopped in onDestroy.
 */
package com.miterix.mysmansawabula

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.bumptech.glide.Glide
import com.google.android.material.textfield.TextInputEditText
import de.hdodenhof.circleimageview.CircleImageView
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import java.util.Scanner
import java.util.concurrent.Executors
import org.json.JSONObject

class PengaturanKepsekActivity : AppCompatActivity() {

    /**
     * One endpoint handles both reading and updating; the "mode" form field chooses which, for
     * both the Volley request and the raw HttpURLConnection upload.
     */
    private val URL_API = "https://school.example/api/kepsek/api_pengaturan_kepsek.php"
    /**
     * A single worker thread, so uploads run one at a time in the order they were submitted.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val requestQueue by lazy { Volley.newRequestQueue(this) }

    // Scroll & UI
    private lateinit var scrollView: NestedScrollView
    private lateinit var imgProfil: CircleImageView
    private lateinit var btnGantiFoto: ImageView
    /**
     * Shows the NIP returned by the server; updates send the NIP read from preferences, not this
     * text.
     */
    private lateinit var tvNip: TextView
    private lateinit var btnSimpan: Button

    // Inputs
    private lateinit var etNama: TextInputEditText
    private lateinit var etNuptk: TextInputEditText
    private lateinit var etTempatLahir: TextInputEditText
    private lateinit var etTglLahir: TextInputEditText
    private lateinit var spJk: Spinner
    private lateinit var spAgama: Spinner
    private lateinit var etJabatan: TextInputEditText
    private lateinit var spPangkat: Spinner
    private lateinit var etTmt: TextInputEditText
    private lateinit var etKarpeg: TextInputEditText
    private lateinit var etNpwp: TextInputEditText
    private lateinit var etAlamat: TextInputEditText
    private lateinit var etNoHp: TextInputEditText
    private lateinit var etEmail: TextInputEditText
    private lateinit var etPendidikan: TextInputEditText
    private lateinit var etJurusan: TextInputEditText
    private lateinit var etPassLama: TextInputEditText
    private lateinit var etPassBaru: TextInputEditText

    /**
     * Stays null until an image is picked; uploadData sends a file part only when it is non-null.
     */
    private var selectedImageUri: Uri? = null

    /**
     * The spinner text is sent as it stands, and loaded values are matched against these entries
     * ignoring case.
     */
    private val listJk = arrayOf("L", "P")
    private val listAgama = arrayOf("Islam", "Kristen", "Katolik", "Hindu", "Budha", "Konghucu")
    /**
     * Array order is spinner order, so index 0 stays selected when the server value matches no
     * entry.
     */
    private val listPangkat = arrayOf(
        "Pembina Utama (IV/e)",
        "Pembina Utama Madya (IV/d)",
        "Pembina Utama Muda (IV/c)",
        "Pembina Tingkat I (IV/b)",
        "Pembina (IV/a)",
        "Penata Tingkat I (III/d)",
        "Penata (III/c)",
        "Penata Muda Tingkat I (III/b)",
        "Penata Muda (III/a)",
        "IX (PNS Golongan II)",
        "- (Honorer/Non-PNS)"
    )

    /**
     * Registered as a field initializer so registration happens before the activity starts, as the
     * Activity Result API requires; a cancelled pick keeps the previous choice.
     */
    private val pickImageLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) {
            selectedImageUri = it.data?.data
            imgProfil.setImageURI(selectedImageUri)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_pengaturan_kepsek)

        window.statusBarColor = Color.parseColor("#00695C")

        // initViews must run first because the setup calls, the layout listener and loadProfil all
        // read its lateinit fields; otherwise they throw UninitializedPropertyAccessException.
        initViews()
        setupSpinners()
        setupDatePickers()

        // Pad the scroll view while the soft keyboard is visible
        val root = window.decorView
        // Runs on every layout pass; with a 2000 px root and a visible frame ending at 1400,
        // keypadHeight is 600, which exceeds 300 (15%), so 600 px of bottom padding is added; a
        // gap of only 50 px counts as no keyboard and resets the padding to 0.
        root.viewTreeObserver.addOnGlobalLayoutListener {
            val r = Rect()
            root.getWindowVisibleDisplayFrame(r)
            val screenHeight = root.rootView.height
            val keypadHeight = screenHeight - r.bottom

            if (keypadHeight > screenHeight * 0.15) {
                scrollView.setPadding(0, 0, 0, keypadHeight)
            } else {
                scrollView.setPadding(0, 0, 0, 0)
            }
        }

        // Asynchronous, so the fields stay empty until the response arrives.
        loadProfil()

        btnGantiFoto.setOnClickListener {
            // The picked item's content Uri comes back in the result's data and is handled by
            // pickImageLauncher.
            val intent = Intent(Intent.ACTION_PICK)
            intent.type = "image/*"
            pickImageLauncher.launch(intent)
        }

        btnSimpan.setOnClickListener { validateAndSave() }
    }

    /**
     * shutdown lets an upload that is already queued finish, while stop keeps the queue from
     * dispatching further requests.
     */
    override fun onDestroy() {
        executor.shutdown()
        requestQueue.stop()
        super.onDestroy()
    }

    private fun initViews() {
        scrollView = findViewById(R.id.mainScrollView)
        imgProfil = findViewById(R.id.imgProfil)
        btnGantiFoto = findViewById(R.id.btnGantiFoto)
        tvNip = findViewById(R.id.tvNipDisplay)
        btnSimpan = findViewById(R.id.btnSimpan)

        etNama = findViewById(R.id.etNama)
        etNuptk = findViewById(R.id.etNuptk)
        etTempatLahir = findViewById(R.id.etTempatLahir)
        etTglLahir = findViewById(R.id.etTglLahir)
        spJk = findViewById(R.id.spJk)
        spAgama = findViewById(R.id.spAgama)
        etJabatan = findViewById(R.id.etJabatan)
        spPangkat = findViewById(R.id.spPangkat)
        etTmt = findViewById(R.id.etTmt)
        etKarpeg = findViewById(R.id.etKarpeg)
        etNpwp = findViewById(R.id.etNpwp)
        etAlamat = findViewById(R.id.etAlamat)
        etNoHp = findViewById(R.id.etNoHp)
        etEmail = findViewById(R.id.etEmail)
        etPendidikan = findViewById(R.id.etPendidikan)
        etJurusan = findViewById(R.id.etJurusan)
        etPassLama = findViewById(R.id.etPassLama)
        etPassBaru = findViewById(R.id.etPassBaru)
    }

    private fun setupSpinners() {
        // Adapter positions equal array indices, which setSpinnerSelection relies on.
        spJk.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listJk)
        spAgama.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listAgama)
        spPangkat.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listPangkat)
    }

    private fun setupDatePickers() {
        // Shared by both date fields; the dialog opens on today, not on the field's current value,
        // and adds 1 to the zero-based month, so day 7 of month index 0 becomes YYYY-01-07.
        val dateListener = { editText: TextInputEditText ->
            val c = Calendar.getInstance()
            DatePickerDialog(this, { _, y, m, d ->
                editText.setText(String.format("%d-%02d-%02d", y, m + 1, d))
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
        }
        etTglLahir.setOnClickListener { dateListener(etTglLahir) }
        etTmt.setOnClickListener { dateListener(etTmt) }
    }

    /**
     * Sends the NIP as a form parameter (an empty string if none is stored); Volley delivers the
     * response on the main thread.
     */
    private fun loadProfil() {
        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        val nip = sharedPref.getString("NIP_USERNAME", "") ?: ""

        val request = object : StringRequest(Request.Method.POST, URL_API, { res ->
            try {
                val json = JSONObject(res)
                // Any status other than "success" leaves the form unchanged without a message.
                if (json.getString("status") == "success") {
                    val data = json.getJSONObject("data")
                    // nip, nama_lengkap and foto_url use getString, so a missing key throws into
                    // the catch after earlier fields may already be filled; optString fills absent
                    // keys with an empty string.
                    tvNip.text = "NIP. ${data.getString("nip")}"
                    etNama.setText(data.getString("nama_lengkap"))
                    etNuptk.setText(data.optString("nuptk"))
                    etTempatLahir.setText(data.optString("tempat_lahir"))
                    etTglLahir.setText(data.optString("tanggal_lahir"))
                    etJabatan.setText(data.optString("jabatan"))
                    etTmt.setText(data.optString("tmt_pengangkatan"))
                    etKarpeg.setText(data.optString("karpeg"))
                    etNpwp.setText(data.optString("npwp"))
                    etAlamat.setText(data.optString("alamat"))
                    etNoHp.setText(data.optString("nomor_telepon"))
                    etEmail.setText(data.optString("email_akun"))
                    etPendidikan.setText(data.optString("pendidikan_terakhir"))
                    etJurusan.setText(data.optString("jurusan_perguruan_tinggi"))

                    // The values are applied to the spinners after their adapters were set in
                    // onCreate.
                    setSpinnerSelection(spJk, listJk, data.optString("jenis_kelamin"))
                    setSpinnerSelection(spAgama, listAgama, data.optString("agama"))
                    setSpinnerSelection(spPangkat, listPangkat, data.optString("pangkat_golongan"))

                    // Glide shows the placeholder until the photo URL loads and keeps it if the
                    // load fails.
                    Glide.with(this).load(data.getString("foto_url"))
                        .placeholder(R.mipmap.ic_launcher_round)
                        .into(imgProfil)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(this, "Gagal memuat profil", Toast.LENGTH_SHORT).show()
            }
        }, { Toast.makeText(this, "Gagal memuat profil", Toast.LENGTH_SHORT).show() }) {
            // Overriding getParams makes Volley send these pairs as a form-encoded POST body.
            override fun getParams() = mapOf("mode" to "get_profil", "nip" to nip)
        }
        requestQueue.add(request)
    }

    private fun setSpinnerSelection(spinner: Spinner, list: Array<String>, value: String) {
        // Compares ignoring case, so "islam" selects index 0; an empty or unknown value leaves the
        // current selection.
        val index = list.indexOfFirst { it.equals(value, true) }
        if (index >= 0) spinner.setSelection(index)
    }

    /**
     * The name is checked untrimmed, so spaces alone pass. A password change is all or nothing: if
     * either field has text, the old one must be non-empty and the new one at least 6 characters
     * after trimming, so old "abc" with new "12345" fails on the new field.
     */
    private fun validateAndSave() {
        val pLama = etPassLama.text.toString().trim()
        val pBaru = etPassBaru.text.toString().trim()
        val nama = etNama.text.toString()

        if (nama.isEmpty()) { etNama.error = "Nama wajib diisi"; return }
        if (pLama.isNotEmpty() || pBaru.isNotEmpty()) {
            if (pLama.isEmpty()) { etPassLama.error = "Isi password lama"; return }
            if (pBaru.length < 6) { etPassBaru.error = "Min 6 karakter"; return }
        }
        uploadData()
    }

    private fun uploadData() {
        // Disabled until one of the three result branches below enables it again, which blocks
        // double submission.
        btnSimpan.isEnabled = false
        btnSimpan.text = "MENYIMPAN..."

        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        val nip = sharedPref.getString("NIP_USERNAME", "") ?: ""
        // A timestamp-based boundary keeps the delimiter unlikely to occur inside field values.
        val boundary = "Boundary-${System.currentTimeMillis()}"

        executor.execute {
            try {
                val url = URL(URL_API)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                val dos = DataOutputStream(conn.outputStream)

                // Each text part is a delimiter line, a disposition header, a blank line, the
                // value and CRLF, all encoded as UTF-8 so non-ASCII input survives; writeBytes is
                // used below only for ASCII header lines.
                fun addP(key: String, value: String) {
                    dos.write("--$boundary\r\nContent-Disposition: form-data; name=\"$key\"\r\n\r\n$value\r\n".toByteArray(Charsets.UTF_8))
                }

                addP("mode", "update_profil")
                addP("nip", nip)
                addP("nama_lengkap", etNama.text.toString())
                addP("nuptk", etNuptk.text.toString())
                addP("tempat_lahir", etTempatLahir.text.toString())
                addP("tanggal_lahir", etTglLahir.text.toString())
                addP("jenis_kelamin", spJk.selectedItem.toString())
                addP("agama", spAgama.selectedItem.toString())
                addP("jabatan", etJabatan.text.toString())
                addP("pangkat_golongan", spPangkat.selectedItem.toString())
                addP("tmt_pengangkatan", etTmt.text.toString())
                addP("karpeg", etKarpeg.text.toString())
                addP("npwp", etNpwp.text.toString())
                addP("alamat", etAlamat.text.toString())
                // Several keys differ from those read in loadProfil, for example no_hp instead of
                // nomor_telepon and email instead of email_akun.
                addP("no_hp", etNoHp.text.toString())
                addP("email", etEmail.text.toString())
                addP("pendidikan_terakhir", etPendidikan.text.toString())
                addP("jurusan_perguruan_tinggi", etJurusan.text.toString())

                // Password parts are added only when the old-password field has text, and they are
                // sent as typed, untrimmed.
                if (etPassLama.text.toString().trim().isNotEmpty()) {
                    addP("pass_lama", etPassLama.text.toString())
                    addP("pass_baru", etPassBaru.text.toString())
                }

                // The image is streamed in 4096-byte chunks under a fixed filename and JPEG
                // content type, whatever the actual file format.
                selectedImageUri?.let { uri ->
                    val stream = contentResolver.openInputStream(uri)
                    try {
                        dos.writeBytes("--$boundary\r\nContent-Disposition: form-data; name=\"foto_baru\"; filename=\"foto.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n")
                        val buffer = ByteArray(4096)
                        var read: Int
                        while (stream!!.read(buffer).also { read = it } != -1) { dos.write(buffer, 0, read) }
                        dos.writeBytes("\r\n")
                    } finally {
                        stream?.close()
                    }
                }

                // The closing delimiter with its trailing "--" must come after every part, or the
                // server cannot find the end of the body.
                dos.writeBytes("--$boundary--\r\n")
                dos.flush()
                dos.close()

                // Only HTTP 200 is parsed; the \A delimiter reads the whole body as one token, and
                // an empty body makes JSONObject throw into the catch below.
                if (conn.responseCode == 200) {
                    val s = Scanner(conn.inputStream).useDelimiter("\\A")
                    val resStr = if (s.hasNext()) s.next() else ""
                    s.close()
                    conn.disconnect()
                    val json = JSONObject(resStr)

                    // View changes must happen on the main thread, so the result is posted back
                    // there.
                    runOnUiThread {
                        btnSimpan.isEnabled = true
                        btnSimpan.text = "SIMPAN PERUBAHAN"
                        if (json.getString("status") == "success") {
                            Toast.makeText(this, "Berhasil disimpan!", Toast.LENGTH_SHORT).show()
                            etPassLama.text?.clear()
                            etPassBaru.text?.clear()
                            // Reloading shows the values as the server stored them, including any
                            // new photo URL.
                            loadProfil()
                        } else {
                            Toast.makeText(this, json.getString("message"), Toast.LENGTH_LONG).show()
                        }
                    }
                } else {
                    conn.disconnect()
                    runOnUiThread {
                        btnSimpan.isEnabled = true
                        btnSimpan.text = "SIMPAN PERUBAHAN"
                        Toast.makeText(this, "Server Error", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    btnSimpan.isEnabled = true
                    btnSimpan.text = "SIMPAN PERUBAHAN"
                    Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
