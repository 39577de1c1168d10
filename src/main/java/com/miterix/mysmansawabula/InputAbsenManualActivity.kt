/*
 * Shows the students of one activity session, lets the user filter them by name and sends each
 * attendance change to the server. The full list from the server is kept in listSiswaOriginal.
 * listSiswaFiltered is the adapter's backing list and is rebuilt in place on every keystroke in
 * the search field. onCreate has to create the views and the adapter before it wires the search
 * filter and starts the first load, because both of those touch the adapter and tvEmpty. Both POST
 * requests go through one Volley queue, which is stopped in onDestroy.
 */
package com.miterix.mysmansawabula

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import org.json.JSONObject

class InputAbsenManualActivity : AppCompatActivity() {

    private lateinit var rvSiswa: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvEmpty: TextView
    private lateinit var tvHeader: TextView
    private lateinit var tvMateri: TextView
    private lateinit var etSearchSiswa: EditText
    private lateinit var adapter: AbsenManualAdapter

    private val URL_GET_LIST = "https://school.example/api/guru/api_get_list_siswa_absensi.php"
    private val URL_UPDATE = "https://school.example/api/guru/api_update_absen_manual.php"

    /**
     * Created on the first use, which is the first loadDataSiswa call.
     */
    private val requestQueue by lazy { Volley.newRequestQueue(this) }

    /**
     * The filtered list holds the same model objects as the original list. A status written into
     * an original item is therefore also seen through the filtered list, as long as that item
     * passes the current filter.
     */
    private val listSiswaOriginal = ArrayList<SiswaAbsenModel>()
    /**
     * The adapter keeps a reference to this list, so it is only ever changed with clear/add/addAll
     * and never reassigned.
     */
    private val listSiswaFiltered = ArrayList<SiswaAbsenModel>()

    /**
     * These ids come from the intent, default to an empty string and are sent as POST fields in
     * both requests.
     */
    private var ekskulId = ""
    private var kegiatanId = ""
    private var namaKelompok = ""
    private var namaEkskul = ""
    private var materiKegiatan = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_input_absen_manual)

        // Setup Status Bar
        try {
            window.apply {
                addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                statusBarColor = android.graphics.Color.parseColor("#0D47A1")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    insetsController?.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
                } else {
                    decorView.systemUiVisibility = decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                }
            }
        } catch (e: Exception) { e.printStackTrace() }

        // Ambil Data Intent
        ekskulId = intent.getStringExtra("EKSKUL_ID") ?: ""
        kegiatanId = intent.getStringExtra("KEGIATAN_ID") ?: ""
        namaKelompok = intent.getStringExtra("KELOMPOK") ?: ""
        namaEkskul = intent.getStringExtra("NAMA_EKSKUL") ?: ""
        // MATERI defaults to "-", so a missing extra shows as "Kegiatan: -".
        materiKegiatan = intent.getStringExtra("MATERI") ?: "-"

        // Init Views
        rvSiswa = findViewById(R.id.rvSiswa)
        progressBar = findViewById(R.id.progressBar)
        tvEmpty = findViewById(R.id.tvEmpty)
        tvHeader = findViewById(R.id.tvHeaderManual)
        tvMateri = findViewById(R.id.tvMateriManual)
        etSearchSiswa = findViewById(R.id.etSearchSiswa)

        tvHeader.text = "Absensi: $namaEkskul"
        tvMateri.text = "Kegiatan: $materiKegiatan"

        // Setup RecyclerView & Adapter
        rvSiswa.layoutManager = LinearLayoutManager(this)

        // Adapter: klik untuk ubah status kehadiran di server
        adapter = AbsenManualAdapter(listSiswaFiltered) { siswa, newStatus ->
            updateAbsensiServer(siswa.nisn, newStatus)
        }
        rvSiswa.adapter = adapter

        // Setup Filter Pencarian
        setupSearchFilter()

        // Load Awal
        loadDataSiswa()
    }

    private fun setupSearchFilter() {
        etSearchSiswa.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The query is trimmed and lowercased, and the match is a substring test. For
                // example, "  budi " becomes "budi" and matches "Budi Santoso".
                val query = s.toString().trim().lowercase()
                listSiswaFiltered.clear()

                // An empty query restores every loaded student.
                if (query.isEmpty()) {
                    listSiswaFiltered.addAll(listSiswaOriginal)
                } else {
                    for (siswa in listSiswaOriginal) {
                        if (siswa.nama.lowercase().contains(query)) {
                            listSiswaFiltered.add(siswa)
                        }
                    }
                }

                adapter.notifyDataSetChanged()

                if (listSiswaFiltered.isEmpty()) {
                    tvEmpty.visibility = View.VISIBLE
                    tvEmpty.text = "Siswa '$query' tidak ditemukan."
                } else {
                    tvEmpty.visibility = View.GONE
                }
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private fun loadDataSiswa() {
        progressBar.visibility = View.VISIBLE
        tvEmpty.visibility = View.GONE
        // Both lists are reset so that reloading does not append duplicates to the previous
        // result.
        listSiswaOriginal.clear()
        listSiswaFiltered.clear()

        val request = object : StringRequest(Method.POST, URL_GET_LIST,
            { response ->
                progressBar.visibility = View.GONE
                try {
                    // A body that starts with "<" is an HTML page from the server rather than
                    // JSON, so it is reported without trying to parse it.
                    if (response.trim().startsWith("<")) {
                        tvEmpty.visibility = View.VISIBLE
                        tvEmpty.text = "Server Error (PHP Crash). Cek Log."
                    } else {
                        val json = JSONObject(response)
                        // Any status other than "success" shows the server's message, or a
                        // fallback text if the response has no message.
                        if (json.getString("status") == "success") {
                            val data = json.getJSONArray("data")
                            if (data.length() == 0) {
                                tvEmpty.visibility = View.VISIBLE
                                tvEmpty.text = "Tidak ada siswa di kelompok ini."
                            } else {
                                for (i in 0 until data.length()) {
                                    val obj = data.getJSONObject(i)
                                    // The attendance status is stored exactly as the server sends
                                    // it.
                                    val statusRaw = obj.getString("status_kehadiran")

                                    val item = SiswaAbsenModel(
                                        nisn = obj.getString("nisn"),
                                        nama = obj.getString("nama_lengkap"),
                                        kelas = obj.getString("nama_kelas"),
                                        kelompok = obj.optString("nama_kelompok", ""),
                                        status = statusRaw
                                    )
                                    listSiswaOriginal.add(item)
                                }
                                // The filtered list receives every loaded student regardless of
                                // the text already typed in the search field. That text is only
                                // applied again on the next text change.
                                listSiswaFiltered.addAll(listSiswaOriginal)
                                adapter.notifyDataSetChanged()
                            }
                        } else {
                            tvEmpty.visibility = View.VISIBLE
                            tvEmpty.text = json.optString("message", "Gagal memuat data.")
                        }
                    }
                } catch (e: Exception) {
                    // This catches a missing key or malformed JSON, including a failure partway
                    // through the loop, and shows the exception text in the empty view.
                    e.printStackTrace()
                    tvEmpty.visibility = View.VISIBLE
                    tvEmpty.text = "Error Data: ${e.message}"
                }
            },
            { error ->
                progressBar.visibility = View.GONE
                tvEmpty.visibility = View.VISIBLE
                val msg = error.message ?: "Gagal terhubung ke server"
                // The status code can be missing when there is no HTTP response at all, for
                // example on a timeout. In that case the text "No Code" is shown instead.
                val code = error.networkResponse?.statusCode ?: "No Code"
                tvEmpty.text = "$msg ($code)"
            }) {
            // Volley sends this map as form-encoded POST fields.
            override fun getParams(): MutableMap<String, String> {
                return mutableMapOf(
                    "ekskul_id" to ekskulId,
                    "kegiatan_id" to kegiatanId,
                    "nama_kelompok" to namaKelompok
                )
            }
        }

        // The first attempt times out after 10 s and one retry is allowed. Volley adds timeout ×
        // multiplier to the timeout, so the retry waits 20 s.
        request.retryPolicy = DefaultRetryPolicy(10000, 1, 1.0f)
        requestQueue.add(request)
    }

    private fun updateAbsensiServer(nisn: String, status: String) {
        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        // The username is read from the saved session and is an empty string when it is absent.
        val nip = sharedPref.getString("NIP_USERNAME", "") ?: ""

        val request = object : StringRequest(Method.POST, URL_UPDATE,
            { response ->
                try {
                    val json = JSONObject(response)
                    if (json.getString("status") == "success") {
                        // The student is located by nisn in the full list. If the list was
                        // reloaded in the meantime and the student is gone, nothing is updated.
                        val index = listSiswaOriginal.indexOfFirst { it.nisn == nisn }
                        if (index != -1) {
                            listSiswaOriginal[index].status = status
                        }
                    } else {
                        // Inside these Kotlin lambdas, this refers to the activity, which is used
                        // as the Toast context.
                        Toast.makeText(this, json.getString("message"), Toast.LENGTH_LONG).show()
                    }
                } catch (e: Exception) { e.printStackTrace() }
            },
            { error ->
                val statusCode = error.networkResponse?.statusCode ?: 0
                // The error body is decoded with the platform default charset, which is UTF-8 on
                // Android.
                val data = error.networkResponse?.data?.let { String(it) } ?: ""
                // The fallback text carries the status code, which is 0 when no response arrived.
                var pesanAsli = "Gagal terhubung ($statusCode)"

                // A JSON error body with a message takes priority over the fallback text. A body
                // that cannot be parsed keeps the fallback, except that 404 and 500 get their own
                // messages.
                try {
                    val jsonError = org.json.JSONObject(data)
                    pesanAsli = jsonError.optString("message", pesanAsli)
                } catch (e: Exception) {
                    if (statusCode == 404) pesanAsli = "File API tidak ditemukan."
                    if (statusCode == 500) pesanAsli = "Server Error 500. Cek skrip PHP."
                }
                Toast.makeText(this, "Error: $pesanAsli", Toast.LENGTH_LONG).show()
            }) {
            override fun getParams(): MutableMap<String, String> {
                return mutableMapOf(
                    "nisn" to nisn,
                    "kegiatan_id" to kegiatanId,
                    "status" to status,
                    "nip" to nip
                )
            }
        }

        // Zero retries means a status change is posted at most once per click, even if the first
        // attempt times out.
        request.retryPolicy = DefaultRetryPolicy(10000, 0, 1.0f)
        requestQueue.add(request)
    }

    override fun onDestroy() {
        // Stopping the queue before super.onDestroy prevents further requests from being
        // dispatched, so their callbacks do not touch the views of a destroyed activity.
        requestQueue.stop()
        super.onDestroy()
    }
}
