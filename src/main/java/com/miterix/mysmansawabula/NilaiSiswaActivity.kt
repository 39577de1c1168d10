/*
 * Shows a student's grades for each subject, fetched from a server with a Volley POST keyed by the
 * student ID kept in the USER_SESSION preferences. onCreate wires the views, the shared grade list
 * and its adapter, then starts the first load; pull-to-refresh repeats the same load.
 * loadDataNilai shows the loading indicators, and its response callback parses the JSON, sets the
 * academic-year label, rebuilds listNilai in place and notifies the adapter. getSubNilai turns up
 * to five assignment and five test entries per subject into strings, with "-" for absent slots.
 */
package com.miterix.mysmansawabula

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import org.json.JSONArray
import org.json.JSONObject

class NilaiSiswaActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: NilaiAdapter
    /**
     * The adapter holds this same list object, so it is cleared and refilled in place rather than
     * replaced, and every change must be followed by a notify call.
     */
    private val listNilai = ArrayList<NilaiModel>()
    private lateinit var requestQueue: RequestQueue

    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var layoutEmpty: LinearLayout
    private lateinit var tvTahunAjaran: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_nilai_siswa)

        // --- KODE WARNA STATUS BAR (STATIC BLUE) ---
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#0D47A1")
        // -------------------------------------------

        // Padding bawah mengikuti tinggi navigation bar
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainRoot)) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Only the bottom edge is padded, and the insets are returned unconsumed so child
            // views still receive them.
            view.setPadding(0, 0, 0, systemBars.bottom)
            insets
        }

        recyclerView = findViewById(R.id.recyclerview_nilai)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        progressBar = findViewById(R.id.progressBar)
        layoutEmpty = findViewById(R.id.layoutEmpty)
        tvTahunAjaran = findViewById(R.id.tvTahunAjaran)

        // The queue lives as long as this screen and is stopped in onDestroy.
        requestQueue = Volley.newRequestQueue(applicationContext)
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = NilaiAdapter(this, listNilai)
        recyclerView.adapter = adapter

        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        // A missing key and a stored null both become an empty string, which the check below
        // treats as no session.
        val nisn = sharedPref.getString("NIP_USERNAME", "") ?: ""

        // With an empty ID no request is made here, but the refresh listener below is still
        // registered with that empty value.
        if (nisn.isEmpty()) {
            Toast.makeText(this, "Sesi habis. Silakan login ulang.", Toast.LENGTH_LONG).show()
        } else {
            loadDataNilai(nisn)
        }

        // The ID is read once in onCreate, so every refresh sends the same value.
        swipeRefresh.setOnRefreshListener {
            loadDataNilai(nisn)
        }
    }

    private fun loadDataNilai(nisn: String) {
        swipeRefresh.isRefreshing = true
        // The centre spinner appears only while the list has no rows; on later refreshes the swipe
        // indicator alone shows progress.
        if (listNilai.isEmpty()) progressBar.visibility = View.VISIBLE
        layoutEmpty.visibility = View.GONE

        val url = "https://school.example/api/siswa/api_nilai_siswa.php"

        val request = object : StringRequest(Request.Method.POST, url,
            Response.Listener { response ->
                swipeRefresh.isRefreshing = false
                progressBar.visibility = View.GONE
                try {
                    val jsonResponse = JSONObject(response)
                    // getString throws if "status" is absent; that lands in the catch below, as
                    // does any other missing required key.
                    if (jsonResponse.getString("status") == "success") {

                        // --- 1. AMBIL DAN TAMPILKAN TAHUN AJARAN ---
                        val periode = jsonResponse.getString("periode")
                        tvTahunAjaran.text = periode
                        // -------------------------------------------

                        val dataArray = jsonResponse.getJSONArray("data")
                        // The list is cleared only after the status and the data array have been
                        // read, so a failed or rejected response leaves the old rows shown.
                        listNilai.clear()

                        if (dataArray.length() > 0) {
                            for (i in 0 until dataArray.length()) {
                                val obj = dataArray.getJSONObject(i)
                                val tugasArr = obj.getJSONArray("tugas")
                                val uhArr = obj.getJSONArray("uh")

                                // Each subject fills exactly five assignment and five test slots;
                                // with a "tugas" array of two entries, slots three to five become
                                // "-".
                                val nilaiModel = NilaiModel(
                                    obj.getString("nama_mapel"),
                                    obj.optString("guru", "-"),
                                    obj.optString("kkm", "75"),

                                    getSubNilai(tugasArr, 0),
                                    getSubNilai(tugasArr, 1),
                                    getSubNilai(tugasArr, 2),
                                    getSubNilai(tugasArr, 3),
                                    getSubNilai(tugasArr, 4),

                                    getSubNilai(uhArr, 0),
                                    getSubNilai(uhArr, 1),
                                    getSubNilai(uhArr, 2),
                                    getSubNilai(uhArr, 3),
                                    getSubNilai(uhArr, 4),

                                    obj.optString("uts", "-"),
                                    obj.optString("uas", "-"),
                                    obj.optString("nilai_akhir", "-")
                                )
                                listNilai.add(nilaiModel)
                            }
                            adapter.notifyDataSetChanged()
                        } else {
                            // Notifying here matters even with no rows, because the list was just
                            // cleared and stale rows would otherwise stay on screen.
                            adapter.notifyDataSetChanged()
                            layoutEmpty.visibility = View.VISIBLE
                        }
                    } else {
                        // On a non-success status the list and the year label are left as they
                        // were.
                        Toast.makeText(this, jsonResponse.getString("message"), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(this, "Gagal memproses data", Toast.LENGTH_SHORT).show()
                }
            },
            Response.ErrorListener {
                // On a network error both indicators are reset and the existing rows stay.
                swipeRefresh.isRefreshing = false
                progressBar.visibility = View.GONE
                Toast.makeText(this, "Gagal terhubung ke server", Toast.LENGTH_SHORT).show()
            }) {
            // Volley encodes these pairs as the form body of the POST.
            override fun getParams(): Map<String, String> {
                return mapOf("mode" to "get_nilai", "nisn" to nisn)
            }
        }

        requestQueue.add(request)
    }

    override fun onDestroy() {
        // Stopping the queue halts its dispatchers so queued requests are not started after the
        // screen is gone.
        requestQueue.stop()
        super.onDestroy()
    }

    /**
     * Returns the "nilai" field of the object at index, "-" when that field is missing, or "-"
     * when index is past the array end; index 4 on a three-element array gives "-".
     */
    private fun getSubNilai(arr: JSONArray, index: Int): String {
        if (index < arr.length()) {
            return arr.getJSONObject(index).optString("nilai", "-")
        }
        return "-"
    }
}
