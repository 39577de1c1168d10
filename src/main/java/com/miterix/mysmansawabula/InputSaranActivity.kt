/*
 * Collects a category and suggestion text from the user, validates them, and posts them as form
 * fields to a server endpoint with Volley. onCreate binds the views, picks the endpoint once, then
 * wires the listeners, so targetUrl is set before any send can happen. Each tap on the send button
 * reruns validation. If validation passes, the button is disabled and the progress bar shown until
 * the response or error callback restores them. A success status closes the screen, while any
 * other outcome leaves the input in place for another try.
 */
package com.miterix.mysmansawabula

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONObject

class InputSaranActivity : AppCompatActivity() {

    private lateinit var etKategori: TextInputEditText
    private lateinit var etIsi: TextInputEditText
    private lateinit var tvCounter: TextView
    private lateinit var btnKirim: Button
    private lateinit var progressBar: ProgressBar

    // Variable untuk menyimpan URL yang dipilih secara dinamis
    private var targetUrl: String = ""

    /**
     * Created lazily on the first send and reused for later sends; onDestroy stops it and clears
     * the reference.
     */
    private var requestQueue: RequestQueue? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_input_saran)

        // Setup Tampilan Status Bar
        val window = window
        // The status bar color set on the next line only takes effect while the window draws
        // system bar backgrounds, so this flag comes first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#0097A7")

        initViews()
        // Must run before setupListeners, since a send reads targetUrl and targetUrl stays empty
        // until this sets it.
        determineApiUrl() // Penentuan URL Otomatis
        setupListeners()
    }

    override fun onDestroy() {
        requestQueue?.stop()
        requestQueue = null
        super.onDestroy()
    }

    private fun initViews() {
        etKategori = findViewById(R.id.etKategori)
        etIsi = findViewById(R.id.etIsiSaran)
        tvCounter = findViewById(R.id.tvCounter)
        btnKirim = findViewById(R.id.btnKirimSaran)
        progressBar = findViewById(R.id.progressBarSaran)
    }

    // =========================================================
    //  LOGIKA PEMILIHAN API
    // =========================================================
    private fun determineApiUrl() {
        // 1. Cek apakah mode dikirim manual lewat Intent
        val modeIntent = intent.getStringExtra("MODE_API")

        // An explicit MODE_API extra wins over the saved session; any other value, or no extra at
        // all, falls through to the session check.
        if (modeIntent == "ortu") {
            targetUrl = "https://sekolah.example/api/ortu/api_input_saran.php"
        } else if (modeIntent == "siswa") {
            targetUrl = "https://sekolah.example/api/siswa/api_input_saran.php"
        } else {
            // 2. Jika tidak ada Intent, cek Sesi Login (Fallback)
            val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
            // Missing keys default to an empty profile type and role 0, which both fail the parent
            // test and so select the student endpoint. Example: profileType "siswa" with ROLE_ID 3
            // still picks the parent endpoint, because either condition is enough.
            val profileType = sharedPref.getString("PROFILE_TYPE", "") ?: ""
            val roleId = sharedPref.getInt("ROLE_ID", 0)

            // Jika Ortu (profileType ortu atau roleId 3) -> Ortu, Selain itu -> Siswa
            targetUrl = if (profileType == "ortu" || roleId == 3) {
                "https://sekolah.example/api/ortu/api_input_saran.php"
            } else {
                "https://sekolah.example/api/siswa/api_input_saran.php"
            }
        }
    }

    private fun setupListeners() {
        // Counter 500 Huruf
        etIsi.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val length = s?.length ?: 0
                tvCounter.text = "$length/500"
                // Red appears only at a length of exactly 500; every other length, including
                // longer text, shows grey.
                if (length == 500) {
                    tvCounter.setTextColor(Color.RED)
                } else {
                    tvCounter.setTextColor(Color.parseColor("#90A4AE"))
                }
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        btnKirim.setOnClickListener {
            kirimSaran()
        }
    }

    private fun kirimSaran() {
        // Both fields are trimmed before checking, so "  hello  " counts as 5 characters and fails
        // the 10-character minimum below.
        val kategori = etKategori.text.toString().trim()
        val isi = etIsi.text.toString().trim()

        // Ambil Username (Wajib)
        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        val username = sharedPref.getString("NIP_USERNAME", "")

        // Checks run in order and stop at the first failure, so only one error is flagged at a
        // time and field errors show before the username check.
        if (kategori.isEmpty()) {
            etKategori.error = "Kategori wajib diisi"
            etKategori.requestFocus()
            return
        }
        if (isi.isEmpty()) {
            etIsi.error = "Isi saran tidak boleh kosong"
            etIsi.requestFocus()
            return
        }
        if (isi.length < 10) {
            etIsi.error = "Saran terlalu pendek"
            etIsi.requestFocus()
            return
        }

        if (username.isNullOrEmpty()) {
            Toast.makeText(this, "Sesi Username tidak valid. Silakan Logout & Login lagi.", Toast.LENGTH_LONG).show()
            return
        }

        // UI Loading
        progressBar.visibility = View.VISIBLE
        // Disabling the button keeps a second tap from queuing a duplicate request while this one
        // is pending; both callbacks re-enable it.
        btnKirim.isEnabled = false
        btnKirim.text = "MENGIRIM..."

        // Using applicationContext ties the queue to the application rather than to this activity.
        val queue = requestQueue ?: Volley.newRequestQueue(applicationContext).also { requestQueue = it }

        // GUNAKAN targetUrl YANG SUDAH DITENTUKAN TADI
        val stringRequest = object : StringRequest(Method.POST, targetUrl,
            Response.Listener { response ->
                progressBar.visibility = View.GONE
                btnKirim.isEnabled = true
                btnKirim.text = "KIRIM SEKARANG"

                try {
                    val jsonObject = JSONObject(response)
                    // getString throws if either key is absent, which, like a non-JSON body, lands
                    // in the catch and shows the raw response text.
                    val status = jsonObject.getString("status")
                    val message = jsonObject.getString("message")

                    if (status == "success") {
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                        // The screen closes only for the exact status "success".
                        finish()
                    } else {
                        Toast.makeText(this, "Gagal: $message", Toast.LENGTH_LONG).show()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(this, "Error respon: $response", Toast.LENGTH_SHORT).show()
                }
            },
            Response.ErrorListener { error ->
                progressBar.visibility = View.GONE
                btnKirim.isEnabled = true
                btnKirim.text = "KIRIM SEKARANG"
                // Every Volley failure, including non-2xx server responses and timeouts, gets this
                // same connection message.
                Toast.makeText(this, "Gagal koneksi internet", Toast.LENGTH_SHORT).show()
            }) {

            // Volley calls this when building the request body and sends the values captured at
            // click time as form-encoded fields. Username was already checked non-empty, so the
            // fallback to an empty string is not reached.
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["username"] = username ?: ""
                params["kategori"] = kategori
                params["isi_saran"] = isi
                return params
            }
        }

        queue.add(stringRequest)
    }
}
