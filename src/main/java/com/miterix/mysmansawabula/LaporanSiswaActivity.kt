/*
 * Shows a per-student attendance report for one date and an optional class, loaded from a PHP
 * endpoint with Volley. On start it sets today's date, then posts mode get_kelas to fill the class
 * spinner; once that succeeds it immediately posts mode get_laporan, and the Tampilkan button
 * sends that same report request again. The date picker, the spinner and the report request all
 * share selectedDate and selectedKelasId. Tapping a student row works out Monday to Saturday of
 * the week of selectedDate and opens DetailAbsenSiswaActivity for that student and that range.
 */
package com.miterix.mysmansawabula

import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class LaporanSiswaActivity : AppCompatActivity() {

    private lateinit var tvTotalData: TextView
    private lateinit var btnPilihTanggal: TextView
    private lateinit var spinnerKelas: Spinner
    private lateinit var btnTampilkan: Button
    private lateinit var rvLaporan: RecyclerView
    private lateinit var tvEmpty: TextView

    // Variable Logic
    private val calendar = Calendar.getInstance()
    /**
     * Holds the date as a yyyy-MM-dd string, because the report request sends it as "tanggal" and
     * the row click parses it back. It is empty only until onCreate fills it with today's date.
     */
    var selectedDate = ""

    /**
     * Parallel to listKelasId: index i of the spinner names maps to index i of the ids, so both
     * lists must always be cleared and added to together.
     */
    private val listKelasNama = ArrayList<String>()
    private val listKelasId = ArrayList<String>()
    /**
     * Starts empty, which is the same id stored for the "Semua Kelas" entry, so a report can be
     * sent before any spinner selection is reported.
     */
    var selectedKelasId = ""

    /**
     * Lazy, so the queue is only created on first use (loadDataKelas in onCreate), after the
     * activity has a context; onDestroy stops it.
     */
    private val requestQueue by lazy { Volley.newRequestQueue(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_laporan_siswa)

        window.statusBarColor = Color.parseColor("#00695C")

        // initViews must run before setupListeners, because the listeners are attached to the
        // lateinit views and would throw UninitializedPropertyAccessException otherwise.
        initViews()
        setupListeners()

        // Set tanggal hari ini dan tampilkan di tombol
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        // calendar still holds the current time here, so this formats today's date.
        selectedDate = sdf.format(calendar.time)
        btnPilihTanggal.text = selectedDate

        // Called last so that selectedDate is already set when the chained report request reads
        // it.
        loadDataKelas()
    }

    private fun initViews() {
        tvTotalData = findViewById(R.id.tvTotalData)
        btnPilihTanggal = findViewById(R.id.btnPilihTanggal)
        spinnerKelas = findViewById(R.id.spinnerKelas)
        btnTampilkan = findViewById(R.id.btnTampilkan)
        rvLaporan = findViewById(R.id.rvLaporan)
        tvEmpty = findViewById(R.id.tvEmpty)
        // Without a layout manager the RecyclerView would lay out no rows.
        rvLaporan.layoutManager = LinearLayoutManager(this)
    }

    private fun setupListeners() {
        btnPilihTanggal.setOnClickListener {
            // The dialog opens on calendar's current fields, so reopening it shows the last picked
            // date. Month is zero-based in both DatePickerDialog and Calendar, so it passes
            // straight through.
            val datePicker = DatePickerDialog(this, { _, year, month, day ->
                // Update logika tanggal
                calendar.set(year, month, day)
                val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                // Picking a date does not reload the report; the user must press Tampilkan.
                selectedDate = sdf.format(calendar.time)

                // Update TEKS di tombol (Supaya user tahu)
                btnPilihTanggal.text = selectedDate
            },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH))
            datePicker.show()
        }

        // Pasang listener
        btnTampilkan.setOnClickListener {
            loadDataSiswa()
        }

        spinnerKelas.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Guards the index into listKelasId in case the spinner reports a position the id
                // list does not have.
                if (position < listKelasId.size) {
                    selectedKelasId = listKelasId[position]
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
    }

    // 1. Ambil List Kelas dari Server
    private fun loadDataKelas() {
        // Both requests go to the same URL and are told apart only by the "mode" form parameter.
        val url = "https://sekolah.example/api/kepsek/api_laporan_siswa.php"
        val request = object : StringRequest(Method.POST, url, Response.Listener { response ->
            try {
                val json = JSONObject(response)
                // On any status other than "success" nothing happens: no toast, the spinner is
                // unchanged, and the first report load is skipped.
                if (json.getString("status") == "success") {
                    val dataArray = json.getJSONArray("data")
                    listKelasNama.clear()
                    listKelasId.clear()

                    // The first entry is the "Semua Kelas" choice with an empty id, so spinner
                    // position 0 sends an empty kelas_id.
                    listKelasNama.add("Semua Kelas")
                    listKelasId.add("")

                    for (i in 0 until dataArray.length()) {
                        val item = dataArray.getJSONObject(i)
                        listKelasNama.add(item.getString("nama_kelas"))
                        listKelasId.add(item.getString("kelas_id"))
                    }

                    // The adapter wraps listKelasNama itself, which is why the list is cleared and
                    // refilled rather than replaced.
                    val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listKelasNama)
                    spinnerKelas.adapter = adapter

                    // Kalau kelas sudah siap, langsung panggil data siswa
                    loadDataSiswa()
                }
            } catch (e: Exception) {
                // Reached on malformed JSON or a missing key such as nama_kelas or kelas_id. The
                // lists may be left partly refilled.
                e.printStackTrace()
                Toast.makeText(this, "Gagal memuat kelas", Toast.LENGTH_SHORT).show()
            }
        }, Response.ErrorListener {
            Toast.makeText(this, "Gagal memuat kelas", Toast.LENGTH_SHORT).show()
        }) {
            // Volley calls this when it builds the form-encoded POST body.
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["mode"] = "get_kelas"
                return params
            }
        }
        requestQueue.add(request)
    }

    // 2. Ambil Data Laporan Siswa
    private fun loadDataSiswa() {
        // Shown until the response arrives; it stays there if the status is not "success".
        tvTotalData.text = "Sedang memuat data..." // Feedback biar user tau klik jalan

        val url = "https://sekolah.example/api/kepsek/api_laporan_siswa.php"
        val request = object : StringRequest(Method.POST, url, Response.Listener { response ->
            try {
                val json = JSONObject(response)
                if (json.getString("status") == "success") {
                    val dataArray = json.getJSONArray("data")

                    // Update Teks Total
                    tvTotalData.text = "Total Siswa: ${dataArray.length()}"

                    // The RecyclerView and the empty message are toggled as a pair, so only one of
                    // them is visible at a time.
                    if(dataArray.length() > 0) {
                        rvLaporan.visibility = View.VISIBLE
                        tvEmpty.visibility = View.GONE
                        // Each response gets a new adapter that reads straight from the JSONArray,
                        // so old rows are replaced in full.
                        rvLaporan.adapter = SiswaAdapter(dataArray)
                    } else {
                        rvLaporan.visibility = View.GONE; tvEmpty.visibility = View.VISIBLE
                        tvEmpty.text = "Tidak ada data siswa."
                    }
                }
            } catch (e: Exception) {
                // The previous list stays on screen; only the total text shows the failure.
                tvTotalData.text = "Error Data"
                e.printStackTrace()
            }
        }, Response.ErrorListener {
            tvTotalData.text = "Gagal Koneksi"
        }) {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["mode"] = "get_laporan"
                // Read when Volley builds the body, so the date and class are the ones current at
                // send time.
                params["tanggal"] = selectedDate
                params["kelas_id"] = selectedKelasId
                return params
            }
        }
        requestQueue.add(request)
    }

    override fun onDestroy() {
        // Stopped before super.onDestroy so the queue dispatches no more requests after the
        // activity is gone.
        requestQueue.stop()
        super.onDestroy()
    }

    // ============================================================
    // 3. ADAPTER SISWA (ISI KARTU)
    // ============================================================
    inner class SiswaAdapter(private val data: JSONArray) : RecyclerView.Adapter<SiswaAdapter.Holder>() {
        /**
         * Looks up the five card views once per holder, so binding does not call findViewById
         * again.
         */
        inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvNama: TextView = itemView.findViewById(R.id.tvNamaSiswa)
            val tvKelas: TextView = itemView.findViewById(R.id.tvKelas)
            val tvMasuk: TextView = itemView.findViewById(R.id.tvJamMasuk)
            val tvPulang: TextView = itemView.findViewById(R.id.tvJamPulang)
            val tvBadge: TextView = itemView.findViewById(R.id.tvStatusBadge)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            // attachToRoot is false because RecyclerView attaches the item view itself.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_laporan_siswa, parent, false)
            return Holder(view)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            // Each item must carry every key read below; getString throws JSONException for a
            // missing key.
            val item = data.getJSONObject(position)

            holder.tvNama.text = item.getString("nama_lengkap")
            holder.tvKelas.text = item.getString("nama_kelas")

            // 1. Jam Masuk & Pulang
            val masuk = item.getString("masuk_fmt")
            val pulang = item.getString("pulang_fmt")
            holder.tvMasuk.text = "In: $masuk"
            holder.tvPulang.text = "Out: $pulang"

            // 2. Status Badge
            val status = item.getString("status_final")
            val colorType = item.getString("badge_color")

            // The label comes from status_final as sent by the server, and its colours come only
            // from badge_color.
            holder.tvBadge.text = status

            // Logic Warna Badge (Background & Text Color)
            when(colorType) {
                "green" -> {
                    holder.tvBadge.setBackgroundResource(R.drawable.bg_badge_status_green)
                    holder.tvBadge.setTextColor(android.graphics.Color.parseColor("#1B5E20"))
                }
                "orange" -> {
                    holder.tvBadge.setBackgroundResource(R.drawable.bg_badge_status)
                    holder.tvBadge.setTextColor(android.graphics.Color.parseColor("#E65100"))
                }
                "blue" -> {
                    holder.tvBadge.setBackgroundResource(R.drawable.bg_badge_status_blue)
                    holder.tvBadge.setTextColor(android.graphics.Color.parseColor("#0D47A1"))
                }
                else -> { // Merah / Default
                    // Any badge_color other than green, orange or blue, including a different
                    // letter case, falls here. It uses the same drawable as orange but a red text
                    // colour.
                    holder.tvBadge.setBackgroundResource(R.drawable.bg_badge_status)
                    holder.tvBadge.setTextColor(android.graphics.Color.parseColor("#D32F2F"))
                }
            }

            // ========================================================
            // HITUNG SENIN - SABTU DI MINGGU INI
            // ========================================================
            holder.itemView.setOnClickListener {
                // Reads selectedDate at click time, so a date picked after the list loaded sets
                // the week even if Tampilkan was not pressed.
                try {
                    val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    val dateObj = sdf.parse(selectedDate)!!

                    val cal = Calendar.getInstance()
                    cal.time = dateObj

                    // 1. Cari Hari Senin Minggu Itu
                    val dayOfWeek = cal.get(Calendar.DAY_OF_WEEK)
                    // DAY_OF_WEEK runs from Sunday=1 to Saturday=7 and Monday=2. For a Wednesday
                    // (4) the offset is 2-4=-2, which lands on Monday. Monday gives 0. Sunday
                    // gives -6, so it counts as the last day of the week that started six days
                    // earlier.
                    val daysUntilMonday = if (dayOfWeek == Calendar.SUNDAY) {
                        -6
                    } else {
                        Calendar.MONDAY - dayOfWeek
                    }
                    // Calendar.add rolls over month and year boundaries, so a week spanning two
                    // months still gives valid dates.
                    cal.add(Calendar.DAY_OF_MONTH, daysUntilMonday)

                    // 2. Simpan Senin
                    val tglSenin = sdf.format(cal.time)

                    // 3. Geser ke Sabtu (Senin + 5 Hari)
                    cal.add(Calendar.DAY_OF_MONTH, 5)

                    // 4. Simpan Sabtu
                    val tglSabtu = sdf.format(cal.time)

                    // Kirim ke Activity
                    val intent = Intent(holder.itemView.context, DetailAbsenSiswaActivity::class.java)
                    // The student is identified by nisn, and the name is passed along for display.
                    intent.putExtra("NISN", item.getString("nisn"))
                    intent.putExtra("NAMA", item.getString("nama_lengkap"))

                    // Kirim Senin sampai Sabtu
                    intent.putExtra("TGL_AWAL", tglSenin)
                    intent.putExtra("TGL_AKHIR", tglSabtu)

                    // Started from the row's context, which is this activity.
                    holder.itemView.context.startActivity(intent)

                } catch (e: Exception) {
                    // Catches a failed date parse or a missing nisn or nama_lengkap, so the tap
                    // shows a toast instead of opening the detail screen.
                    Toast.makeText(holder.itemView.context, "Gagal memproses data detail", Toast.LENGTH_SHORT).show()
                }
            }
        }
        /**
         * One row per element of the JSONArray; an empty array is never given to an adapter
         * because the empty message is shown instead.
         */
        override fun getItemCount() = data.length()
    }
}
