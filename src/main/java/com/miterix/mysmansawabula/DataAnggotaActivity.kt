/*
 * Loads and lists the members of one extracurricular group for the ids passed in the launching
 * intent. onCreate reads the intent extras, fills the header and calls loadAnggota once.
 * loadAnggota posts the ids to the server, parses the JSON reply into AnggotaEkskulModel rows and
 * hands them to a new AnggotaEkskulAdapter. The Volley queue is created on the first load and kept
 * in requestQueue, and onDestroy cancels and releases it.
 */
package com.miterix.mysmansawabula

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import org.json.JSONObject

class DataAnggotaActivity : AppCompatActivity() {

    private val URL_ANGGOTA = "https://school-portal.example/api/guru/api_get_anggota_ekskul.php"
    
    /**
     * Missing extras become empty strings, so these fields are never null when getParams sends
     * them.
     */
    private var ekskulId: String = ""
    private var namaEkskul: String = ""
    private var namaKelompok: String = ""

    private lateinit var rvAnggota: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvEmpty: TextView
    private lateinit var tvHeader: TextView
    private lateinit var tvSubHeader: TextView

    /**
     * The adapter is given this same list, so it must hold the finished rows before the adapter is
     * attached.
     */
    private val listData = ArrayList<AnggotaEkskulModel>()

    /**
     * Stays null until the first load and is set back to null in onDestroy, so each access goes
     * through the safe-call operator.
     */
    private var requestQueue: RequestQueue? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_data_anggota)
        setupStatusBar()

        // Ambil Data Lempar
        ekskulId = intent.getStringExtra("EKSKUL_ID") ?: ""
        namaEkskul = intent.getStringExtra("NAMA_EKSKUL") ?: ""
        namaKelompok = intent.getStringExtra("KELOMPOK") ?: ""

        rvAnggota = findViewById(R.id.rvAnggota)
        progressBar = findViewById(R.id.progressBar)
        tvEmpty = findViewById(R.id.tvEmpty)
        tvHeader = findViewById(R.id.tvHeaderAnggota)
        tvSubHeader = findViewById(R.id.tvSubHeader)

        // Setup Header
        tvHeader.text = "Anggota: $namaEkskul"
        // The sub-header is only set for a real group name: an empty extra or the literal text
        // "null" leaves the layout's own text, while "A" shows "Kelompok: A".
        if (namaKelompok.isNotEmpty() && namaKelompok != "null") {
            tvSubHeader.text = "Kelompok: $namaKelompok"
        }

        rvAnggota.layoutManager = LinearLayoutManager(this)
        
        // Called last, after the views and fields it reads have been set up.
        loadAnggota()
    }

    override fun onDestroy() {
        // The predicate accepts every request, so any load still in flight is dropped and its
        // listeners do not touch views of a destroyed activity.
        requestQueue?.cancelAll { true }
        requestQueue?.stop()
        requestQueue = null
        super.onDestroy()
    }

    /**
     * Paints the status bar dark blue and clears the light-status-bar appearance so the icons show
     * light on that background; any exception is printed and ignored.
     */
    private fun setupStatusBar() {
        try {
            val window = window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.parseColor("#0D47A1") // Biru

            // From Android 11 the appearance is cleared through the insets controller; older
            // versions clear the same bit in the deprecated systemUiVisibility flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.insetsController?.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
            } else {
                window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * The progress bar shows until either listener runs, and each listener hides it before it
     * changes anything else.
     */
    private fun loadAnggota() {
        progressBar.visibility = View.VISIBLE
        tvEmpty.visibility = View.GONE
        // Clearing before the request keeps rows from an earlier load from being shown twice.
        listData.clear()

        val stringRequest = object : StringRequest(Request.Method.POST, URL_ANGGOTA,
            Response.Listener { response ->
                progressBar.visibility = View.GONE
                try {
                    val json = JSONObject(response)
                    if (json.getString("status") == "success") {
                        val arr = json.getJSONArray("data")
                        // An empty array shows the empty label and attaches no adapter.
                        if (arr.length() == 0) {
                            tvEmpty.visibility = View.VISIBLE
                        } else {
                            for (i in 0 until arr.length()) {
                                val obj = arr.getJSONObject(i)
                                // getString throws when a required key is missing, which sends the
                                // whole reply to the catch block, while nama_kelas and foto_profil
                                // fall back to "-" and a default photo file name.
                                listData.add(
                                    AnggotaEkskulModel(
                                        obj.getString("anggota_id"),
                                        obj.getString("nisn"),
                                        obj.getString("nama_lengkap"),
                                        obj.optString("nama_kelas", "-"),
                                        obj.getString("jenis_kelamin"),
                                        obj.getString("status_anggota"),
                                        obj.optString("foto_profil", "user_default_photo.png")
                                    )
                                )
                            }
                            // A new adapter is attached only after the loop ends, so the list
                            // never shows a half-filled batch.
                            val adapter = AnggotaEkskulAdapter(this@DataAnggotaActivity, listData)
                            rvAnggota.adapter = adapter
                        }
                    } else {
                        // Any status other than "success" shows the server's message and the empty
                        // label, and the reply must then carry a "message" key.
                        Toast.makeText(this@DataAnggotaActivity, json.getString("message"), Toast.LENGTH_SHORT).show()
                        tvEmpty.visibility = View.VISIBLE
                    }
                } catch (e: Exception) { 
                    // Bad JSON or a missing key lands here and swaps the empty label's text for an
                    // error text.
                    e.printStackTrace() 
                    tvEmpty.text = "Error Data"
                    tvEmpty.visibility = View.VISIBLE
                }
            },
            Response.ErrorListener {
                progressBar.visibility = View.GONE
                // Network failures, timeouts and HTTP error codes reach this listener and show a
                // load-failure text.
                tvEmpty.text = "Gagal memuat."
                tvEmpty.visibility = View.VISIBLE
            }) {
            // The body is sent as form fields, with an empty group name when the intent gave none.
            override fun getParams(): Map<String, String> {
                return mapOf(
                    "ekskul_id" to ekskulId,
                    "nama_kelompok" to namaKelompok
                )
            }
        }
        
        // A 10000 ms timeout with one retry means at most two attempts before the error listener
        // runs.
        stringRequest.retryPolicy = DefaultRetryPolicy(10000, 1, 1.0f)
        // Reuses the stored queue if there is one, or creates it and saves it for onDestroy.
        val queue = requestQueue ?: Volley.newRequestQueue(this).also { requestQueue = it }
        queue.add(stringRequest)
    }
}
