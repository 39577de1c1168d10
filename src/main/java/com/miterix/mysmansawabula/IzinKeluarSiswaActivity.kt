/*
 * Records a student's permit to leave school today, or marks the return of a student who is
 * already out. onCreate wires the views and starts two POST loads that run independently. The
 * roster load fills listSiswa and the name dropdown. The permit load fills izinList, which the
 * adapter shows. Picking a name runs prosesSiswaTerpilih, which rejects a student who has gone
 * home and otherwise sets modeKembali from any open "Di Luar" permit in izinList. simpanData posts
 * in that mode and, on success, resets the form and reloads the permits. A student picked before
 * the permit load arrives is treated as not out.
 */
package com.miterix.mysmansawabula

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Permission for a student to leave school for a while, entered by the duty teacher. Started from
 * AbsensiSiswaPiketActivity. The student is picked by name from today's roster; a student who is
 * out gets the return marked instead. Today's permits are listed below, as MonitoringIzinActivity
 * shows them.
 */
class IzinKeluarSiswaActivity : AppCompatActivity() {

    private lateinit var tvTanggal: TextView
    private lateinit var acCariSiswa: AutoCompleteTextView
    private lateinit var tvNamaSiswa: TextView
    private lateinit var tvKelasSiswa: TextView
    private lateinit var etKeterangan: EditText
    private lateinit var btnSimpan: Button
    private lateinit var rvMonitoring: RecyclerView

    /**
     * Empty means no usable student is chosen, and simpanData refuses to send. Only
     * prosesSiswaTerpilih sets it, for a student who has not gone home. resetForm and the
     * gone-home rejection clear it.
     */
    var selectedNisn: String = ""
    /** True when the selected student is out now, so the button marks the return. */
    private var modeKembali = false

    /**
     * The dropdown labels are built from this list, and a picked label is matched back against it,
     * so both must come from the same load.
     */
    private val listSiswa = ArrayList<SiswaHarian>()
    /**
     * Raw permit objects, shared by reference with the adapter. They are cleared and refilled in
     * place, then followed by notifyDataSetChanged.
     */
    private val izinList = ArrayList<JSONObject>()
    private lateinit var adapter: MonitoringIzinAdapter

    private val URL_REKAP = "https://school.example/api/guru/api_piket_rekap.php"
    private val URL_API = "https://school.example/api/guru/api_izin_keluar.php"

    /**
     * Created on first use by the loads in onCreate and stopped in onDestroy.
     */
    private val requestQueue by lazy { Volley.newRequestQueue(applicationContext) }

    /** One student of today's roster; "-" in jamPulang means not gone home. */
    data class SiswaHarian(val nisn: String, val nama: String, val kelas: String, val jamPulang: String)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_izin_keluar_siswa)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#455A64")

        tvTanggal = findViewById(R.id.tvTanggal)
        acCariSiswa = findViewById(R.id.acCariSiswa)
        tvNamaSiswa = findViewById(R.id.tvNamaSiswa)
        tvKelasSiswa = findViewById(R.id.tvKelasSiswa)
        etKeterangan = findViewById(R.id.etKeterangan)
        btnSimpan = findViewById(R.id.btnSimpan)
        rvMonitoring = findViewById(R.id.rvMonitoring)

        /**
         * The header uses Indonesian day and month names. today() keeps a fixed US-locale
         * yyyy-MM-dd form for the server.
         */
        tvTanggal.text = SimpleDateFormat("EEEE, dd MMMM yyyy", Locale("id", "ID")).format(Date())
        adapter = MonitoringIzinAdapter(izinList)
        rvMonitoring.layoutManager = LinearLayoutManager(this)
        rvMonitoring.adapter = adapter

        btnSimpan.setOnClickListener { simpanData() }

        loadSiswaHariIni()
        loadIzinHariIni()
    }

    override fun onDestroy() {
        requestQueue.stop()
        super.onDestroy()
    }

    /**
     * Evaluated when each request builds its params, so every request carries the date at the
     * moment it is sent.
     */
    private fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    private fun loadSiswaHariIni() {
        val request = object : StringRequest(Method.POST, URL_REKAP, { response ->
            listSiswa.clear()
            try {
                // A response without "data" leaves the roster empty without a toast. Malformed
                // JSON shows the toast, and rows parsed before the error are kept.
                val dataArr = JSONObject(response).optJSONArray("data")
                if (dataArr != null) {
                    for (i in 0 until dataArr.length()) {
                        val obj = dataArr.getJSONObject(i)
                        // jam_pulang is trimmed so that padded "-" values compare equal in
                        // prosesSiswaTerpilih.
                        listSiswa.add(SiswaHarian(obj.optString("nisn", ""), obj.optString("nama_lengkap", "Siswa"),
                            obj.optString("nama_kelas", "-"), obj.optString("jam_pulang", "-").trim()))
                    }
                }
            } catch (e: Exception) {
                Toast.makeText(this, "Gagal memuat data siswa", Toast.LENGTH_SHORT).show()
            }
            // Built even after a parse failure, from whatever listSiswa holds. Each label has the
            // form "nama (kelas)".
            val dropdown = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, listSiswa.map { "${it.nama} (${it.kelas})" })
            acCariSiswa.setAdapter(dropdown)
            acCariSiswa.setOnItemClickListener { _, _, position, _ ->
                val pilihan = dropdown.getItem(position) as String
                // The pick is matched by label text. Two students with the same name and class
                // give identical labels, and find returns the first of them.
                listSiswa.find { "${it.nama} (${it.kelas})" == pilihan }?.let { prosesSiswaTerpilih(it) }
            }
            // Every roster load clears the current selection, because the dropdown entries were
            // replaced.
            resetForm()
        }, {
            Toast.makeText(this, "Gagal memuat data siswa", Toast.LENGTH_SHORT).show()
        }) {
            override fun getParams(): MutableMap<String, String> =
                mutableMapOf("mode" to "get_rekap_harian", "tanggal" to today(), "kelas_id" to "")
        }
        // Caching is off, so each load fetches a fresh roster rather than a stored response.
        request.setShouldCache(false)
        requestQueue.add(request)
    }

    /** Today's permits, newest first; they also tell which students are out now. */
    private fun loadIzinHariIni() {
        val request = object : StringRequest(Method.POST, URL_API, { response ->
            izinList.clear()
            try {
                val json = JSONObject(response)
                // getString throws if "status" is missing, and the catch below turns that into the
                // same failure toast.
                if (json.getString("status") == "success") {
                    val arr = json.getJSONArray("data")
                    for (i in 0 until arr.length()) izinList.add(arr.getJSONObject(i))
                } else {
                    Toast.makeText(this, "Gagal memuat data izin", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(this, "Gagal memuat data izin", Toast.LENGTH_SHORT).show()
            }
            // Called on every parsed or failed response, so a cleared list is also redrawn as
            // empty.
            adapter.notifyDataSetChanged()
        }, {
            Toast.makeText(this, "Gagal koneksi", Toast.LENGTH_SHORT).show()
        }) {
            override fun getParams(): MutableMap<String, String> = mutableMapOf("mode" to "get_today_list", "tanggal" to today())
        }
        request.setShouldCache(false)
        requestQueue.add(request)
    }

    /**
     * Returns to submit mode: no student, empty fields, reason editable, default button text.
     */
    private fun resetForm() {
        selectedNisn = ""
        modeKembali = false
        acCariSiswa.setText("", false)
        etKeterangan.setText("")
        etKeterangan.isEnabled = true
        btnSimpan.text = "SIMPAN IZIN KELUAR"
        tvNamaSiswa.text = "Cari siswa yang akan keluar"
        tvNamaSiswa.setTextColor(Color.parseColor("#757575"))
        tvKelasSiswa.text = "-"
    }

    private fun prosesSiswaTerpilih(siswa: SiswaHarian) {
        // Only "-", an empty string or "null" count as still at school. Any other value, such as
        // "14:30", rejects the pick. Only selectedNisn is cleared here, which is enough to block
        // simpanData.
        if (siswa.jamPulang != "-" && siswa.jamPulang.isNotEmpty() && siswa.jamPulang != "null") {
            selectedNisn = ""
            tvNamaSiswa.text = "DITOLAK: Siswa Sudah Pulang!"
            tvNamaSiswa.setTextColor(Color.parseColor("#F57F17"))
            tvKelasSiswa.text = "Tercatat pulang pada jam: ${siswa.jamPulang}"
            return
        }
        selectedNisn = siswa.nisn
        tvNamaSiswa.text = siswa.nama
        tvNamaSiswa.setTextColor(Color.parseColor("#1B5E20"))
        // An open permit is one for the same nisn with status "Di Luar". If there is none, the
        // student gets a new permit.
        val keluar = izinList.find { it.optString("nisn") == siswa.nisn && it.optString("status") == "Di Luar" }
        modeKembali = keluar != null
        if (keluar != null) {
            // take(5) trims a time such as "08:15:00" to "08:15".
            tvKelasSiswa.text = "${siswa.kelas} • Di luar sejak ${keluar.optString("jam_keluar").take(5)}"
            etKeterangan.setText(keluar.optString("alasan"))
            etKeterangan.isEnabled = false
            btnSimpan.text = "TANDAI SUDAH KEMBALI"
        } else {
            tvKelasSiswa.text = siswa.kelas
            // The reason is wiped only when a previous return-mode pick had locked it with an old
            // permit's reason. A reason typed before picking is kept.
            if (!etKeterangan.isEnabled) etKeterangan.setText("")
            etKeterangan.isEnabled = true
            btnSimpan.text = "SIMPAN IZIN KELUAR"
        }
    }

    private fun simpanData() {
        if (selectedNisn.isEmpty()) {
            Toast.makeText(this, "Silakan pilih siswa terlebih dahulu!", Toast.LENGTH_SHORT).show()
            return
        }
        // A reason is required only for a new permit. Marking a return sends none.
        if (!modeKembali && etKeterangan.text.toString().trim().isEmpty()) {
            Toast.makeText(this, "Alasan keluar wajib diisi!", Toast.LENGTH_SHORT).show()
            return
        }
        // nip and user_id come from the login session. Missing values are sent as "" and "0".
        val session = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        val params = mutableMapOf(
            "mode" to if (modeKembali) "tandai_kembali" else "submit_izin",
            "nisn" to selectedNisn,
            "nip" to (session.getString("NIP_USERNAME", "") ?: ""),
            "user_id" to session.getInt("USER_ID", 0).toString())
        if (!modeKembali) params["alasan"] = etKeterangan.text.toString().trim()

        // Disabled while the request is in flight to stop duplicate submits. Both callbacks
        // re-enable it.
        btnSimpan.isEnabled = false
        val request = object : StringRequest(Method.POST, URL_API, { response ->
            btnSimpan.isEnabled = true
            try {
                val json = JSONObject(response)
                // The server's message is shown whatever the status. On a non-success status the
                // form is kept as it was.
                Toast.makeText(this, json.optString("message"), Toast.LENGTH_LONG).show()
                if (json.getString("status") == "success") {
                    // Reset before the reload so the next pick is checked against the refreshed
                    // permit list.
                    resetForm()
                    loadIzinHariIni()
                }
            } catch (e: Exception) {
                Toast.makeText(this, "Respon server tidak valid", Toast.LENGTH_SHORT).show()
            }
        }, {
            btnSimpan.isEnabled = true
            Toast.makeText(this, "Gagal koneksi", Toast.LENGTH_SHORT).show()
        }) {
            override fun getParams(): MutableMap<String, String> = params
        }
        requestQueue.add(request)
    }
}
