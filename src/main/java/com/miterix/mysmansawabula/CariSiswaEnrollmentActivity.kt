/*
 * Shows a searchable list of students loaded from a server, marks whether each one is already
 * enrolled, and opens FaceEnrollmentActivity for the student tapped. Each onResume calls
 * loadDataSiswa, which clears both lists and sends a Volley GET. A success answer is parsed into
 * listOriginal, and the current search text then picks which entries are copied into listFiltered.
 * The adapter holds that same listFiltered instance. Both the TextWatcher and the response handler
 * refill that list in place and must then call notifyDataSetChanged. The request queue is created
 * in onCreate and stopped in onDestroy.
 */
package com.miterix.mysmansawabula

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import kotlin.text.Charsets
import org.json.JSONObject

class CariSiswaEnrollmentActivity : AppCompatActivity() {

    private lateinit var rvSiswa: RecyclerView
    private lateinit var etSearch: EditText
    private lateinit var progressBar: ProgressBar
    private lateinit var tvEmpty: TextView
    private lateinit var adapter: SiswaAdapter
    private lateinit var requestQueue: RequestQueue

    private val URL_API = "https://school.example/api/guru/api_get_siswa_enrollment.php"

    /**
     * Holds every student from the last success answer. The search always filters from here, so
     * deleting text brings hidden rows back without a new request.
     */
    private val listOriginal = ArrayList<SiswaModel>()
    /**
     * This exact instance is handed to SiswaAdapter, so it is only cleared and refilled, never
     * reassigned. A new list object would not be seen by the adapter.
     */
    private val listFiltered = ArrayList<SiswaModel>()

    /**
     * One row of the answer. isEnrolled is true only when the server's is_enrolled field equals 1.
     */
    data class SiswaModel(
        val nisn: String,
        val nama: String,
        val kelas: String,
        val isEnrolled: Boolean
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // SEMBUNYIKAN ACTION BAR
        supportActionBar?.hide()

        setContentView(R.layout.activity_cari_siswa_enrollment)

        // --- KODE MAGIC STATUS BAR ---
        try {
            val window = window
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = android.graphics.Color.parseColor("#0D47A1") // Biru Tua

            // From API 30 on, a value of 0 under the LIGHT_STATUS_BARS mask clears that
            // appearance. Older versions mask the same bit out of systemUiVisibility with
            // and/inv(). Either way the status bar icons are drawn light on the dark blue bar.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                val insetsController = window.insetsController
                insetsController?.setSystemBarsAppearance(
                    0,
                    android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                )
            } else {
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and
                        android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
        } catch (e: Exception) {
            // Any failure while styling the status bar is only logged, so the screen still
            // finishes setting up.
            e.printStackTrace()
        }

        rvSiswa = findViewById(R.id.rvSiswaEnroll)
        etSearch = findViewById(R.id.etSearchSiswa)
        progressBar = findViewById(R.id.progressBar)
        tvEmpty = findViewById(R.id.tvEmpty)

        rvSiswa.layoutManager = LinearLayoutManager(this)
        // The tapped student's NISN and NAMA go to the next screen as string extras under those
        // keys.
        adapter = SiswaAdapter(listFiltered) { siswa ->
            val intent = Intent(this, FaceEnrollmentActivity::class.java)
            intent.putExtra("NISN", siswa.nisn)
            intent.putExtra("NAMA", siswa.nama)
            startActivity(intent)
        }
        rvSiswa.adapter = adapter
        requestQueue = Volley.newRequestQueue(this)

        setupSearch()
    }

    /**
     * Reloads on every resume, not just the first, so coming back from FaceEnrollmentActivity
     * shows the current enrolled status.
     */
    override fun onResume() { super.onResume(); loadDataSiswa() }

    override fun onDestroy() { requestQueue.stop(); super.onDestroy() }

    private fun setupSearch() {
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The keyword is trimmed and lowercased. It matches the name as a case-insensitive
                // substring and the NISN as a plain substring. For example, " Budi " becomes
                // "budi" and matches the name "BUDI SANTOSO". A keyword of "0012" matches the NISN
                // "0012345678".
                val keyword = s.toString().trim().lowercase()
                listFiltered.clear()
                // Blank or whitespace-only input shows the whole list.
                if (keyword.isEmpty()) {
                    listFiltered.addAll(listOriginal)
                } else {
                    for (siswa in listOriginal) {
                        if (siswa.nama.lowercase().contains(keyword) || siswa.nisn.contains(keyword)) {
                            listFiltered.add(siswa)
                        }
                    }
                }
                adapter.notifyDataSetChanged()
                if (listFiltered.isEmpty()) {
                    tvEmpty.visibility = View.VISIBLE
                    tvEmpty.text = "Siswa tidak ditemukan"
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
        // Both lists are emptied before the request and again when a success answer arrives, so
        // each reload replaces the data instead of appending to it, even when two loads overlap.
        listOriginal.clear(); listFiltered.clear()
        adapter.notifyDataSetChanged()

        val request = object : StringRequest(Method.GET, URL_API,
            StringRequest@{ response ->
                progressBar.visibility = View.GONE
                try {
                    // An answer starting with "<" is treated as an HTML page from the server and
                    // shown as an error without being parsed as JSON.
                    if(response.trim().startsWith("<")) {
                        tvEmpty.visibility = View.VISIBLE
                        tvEmpty.text = "Error Server (Bukan JSON). Cek Log PHP."
                        return@StringRequest
                    }

                    val json = JSONObject(response)
                    // A missing "status" key makes getString throw. That exception lands in the
                    // catch below and its message is shown.
                    if (json.getString("status") == "success") {
                        val arr = json.getJSONArray("data")
                        listOriginal.clear(); listFiltered.clear()
                        for (i in 0 until arr.length()) {
                            val obj = arr.getJSONObject(i)

                            // getString or getInt on a missing or non-numeric field throws, which
                            // stops the loop and sends control to the catch. In that case the
                            // adapter is not notified for this answer.
                            listOriginal.add(SiswaModel(
                                obj.getString("nisn"),
                                obj.getString("nama"),
                                obj.getString("kelas"),
                                obj.getInt("is_enrolled") == 1
                            ))
                        }

                        // Applies the same match rule as the TextWatcher, so text typed before the
                        // answer arrived still filters the new data.
                        val keyword = etSearch.text.toString().trim().lowercase()
                        if (keyword.isEmpty()) listFiltered.addAll(listOriginal)
                        else { for(s in listOriginal) if(s.nama.lowercase().contains(keyword) || s.nisn.contains(keyword)) listFiltered.add(s) }

                        adapter.notifyDataSetChanged()
                        if(listFiltered.isEmpty()) tvEmpty.visibility = View.VISIBLE
                    }
                    else {
                        tvEmpty.visibility = View.VISIBLE
                        // Shows the server's "message" field, or "Error Database" when there is
                        // none.
                        tvEmpty.text = json.optString("message", "Error Database")
                    }
                } catch (e: Exception) {
                    tvEmpty.visibility = View.VISIBLE
                    tvEmpty.text = "Error Parsing Data: ${e.message}"
                }
            },
            { error ->
                progressBar.visibility = View.GONE
                tvEmpty.visibility = View.VISIBLE

                // statusCode is 0 when Volley got no HTTP response at all, such as on a timeout or
                // with no connection.
                val statusCode = error.networkResponse?.statusCode ?: 0
                val dataResponse = if (error.networkResponse != null && error.networkResponse.data != null) {
                    String(error.networkResponse.data, Charsets.UTF_8)
                } else ""

                // Picks the message by status code. For example, a 403 falls to else and shows
                // "Error Jaringan: 403" followed by the response body decoded as UTF-8.
                tvEmpty.text = when (statusCode) {
                    404 -> "File API tidak ditemukan di server (404)!\nPastikan Anda sudah mengupload 'api_get_siswa_enrollment.php'."
                    500 -> "Server Error (500)!\nAda kesalahan ketik di script PHP."
                    else -> "Error Jaringan: $statusCode\n$dataResponse"
                }
            }) {}

        // Sets a 10000 ms timeout with one retry. Volley grows the timeout by timeout × multiplier
        // before the retry, so the second attempt waits 20000 ms.
        request.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
        requestQueue.add(request)
    }

    /**
     * Renders the list it was given, by reference, and shows rows until list.size. Whoever changes
     * that list must call notifyDataSetChanged.
     */
    class SiswaAdapter(private val list: ArrayList<SiswaModel>, private val onClick: (SiswaModel) -> Unit) : RecyclerView.Adapter<SiswaAdapter.Holder>() {
        override fun onCreateViewHolder(p: ViewGroup, t: Int) = Holder(LayoutInflater.from(p.context).inflate(R.layout.item_siswa_enrollment, p, false))
        override fun onBindViewHolder(h: Holder, pos: Int) {
            val data = list[pos]

            h.tvNama.text = data.nama
            // Name and NISN/class are separate lines, e.g. "NISN: 123  |  XI IPA 1".
            h.tvNisnKelas.text = "NISN: ${data.nisn}  |  ${data.kelas}"

            // Both branches set every styled view. A recycled row that was green can therefore
            // never keep its color when it is rebound for a student who is not enrolled.
            if (data.isEnrolled) {
                // Status: SUDAH REKAM
                h.tvStatus.text = "Sudah Direkam"
                h.cvStatusBadge.setCardBackgroundColor(Color.parseColor("#10B981")) // Hijau
                h.cvIconProfile.setCardBackgroundColor(Color.parseColor("#D1FAE5")) // Hijau Muda
                h.tvIconStatus.text = "✔"
                h.tvIconStatus.setTextColor(Color.parseColor("#10B981"))
            } else {
                // Status: BELUM REKAM
                h.tvStatus.text = "Belum Direkam"
                h.cvStatusBadge.setCardBackgroundColor(Color.parseColor("#EF4444")) // Merah
                h.cvIconProfile.setCardBackgroundColor(Color.parseColor("#FEE2E2")) // Merah Muda
                h.tvIconStatus.text = "✖"
                h.tvIconStatus.setTextColor(Color.parseColor("#EF4444"))
            }

            // The listener captures the SiswaModel bound at this position, and each rebind
            // replaces it with the current one.
            h.root.setOnClickListener { onClick(data) }
        }
        override fun getItemCount() = list.size

        /**
         * Looks up the row's views once per inflated row, so onBindViewHolder only assigns values.
         */
        class Holder(v: View) : RecyclerView.ViewHolder(v) {
            val root = v
            val tvNama: TextView = v.findViewById<TextView>(R.id.tvNamaSiswa)
            val tvNisnKelas: TextView = v.findViewById<TextView>(R.id.tvNisnKelas)

            val cvStatusBadge: CardView = v.findViewById<CardView>(R.id.cvStatusBadge)
            val tvStatus: TextView = v.findViewById<TextView>(R.id.tvStatusEnroll)

            val cvIconProfile: CardView = v.findViewById<CardView>(R.id.cvIconProfile)
            val tvIconStatus: TextView = v.findViewById<TextView>(R.id.tvIconStatus)
        }
    }
}
