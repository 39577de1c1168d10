/*
 * loadSiswaHariIni fills listSiswa from today's roster, isiDropdown turns it into "name (class)"
 * suggestions, and a pick goes through prosesSiswaTerpilih, which sets selectedNisn only for a
 * student with no entry time. simpanData posts that NISN with the chosen status and note, and on
 * success clears the form and reloads the roster. selectedNisn is the state these steps share:
 * while it is empty nothing is saved. All requests use this screen's own queue, which onDestroy
 * cancels and stops.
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
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Daily attendance exceptions entered by the duty teacher, started from AbsensiSiswaPiketActivity: a
 * student who has not come in today is recorded as Sakit, Izin or Alpa with a note. The student is
 * picked by name from today's roster (get_rekap_harian, as on the other duty screens), and the
 * recap of the day shows the result.
 */
class InputPengecualianSiswaActivity : AppCompatActivity() {

    private lateinit var tvTanggal: TextView
    private lateinit var acCariSiswa: AutoCompleteTextView
    private lateinit var tvNamaSiswa: TextView
    private lateinit var tvKelasSiswa: TextView
    private lateinit var spinnerStatus: Spinner
    private lateinit var etKeterangan: EditText
    private lateinit var btnSimpan: Button

    /**
     * Empty while no student is chosen or after a pick was refused; simpanData refuses to send
     * then.
     */
    var selectedNisn: String = ""
    private val listSiswa = ArrayList<SiswaHarian>()

    /**
     * The order is the spinner's order, so indexOf gives the position to preselect.
     */
    private val statusList = arrayOf("Sakit", "Izin", "Alpa")

    private val URL_REKAP = "https://school.example/api/guru/api_piket_rekap.php"
    private val URL_API = "https://school.example/api/guru/api_absensi_siswa_piket.php"
    /**
     * Created on first use; it belongs to this screen alone, so onDestroy can cancel all of it.
     */
    private val requestQueue by lazy { Volley.newRequestQueue(applicationContext) }

    /** One student of today's roster; "-" in jamMasuk means no entry scan yet. */
    data class SiswaHarian(val nisn: String, val nama: String, val kelas: String, val status: String, val jamMasuk: String)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_input_pengecualian_siswa)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#0D47A1")

        tvTanggal = findViewById(R.id.tvTanggal)
        acCariSiswa = findViewById(R.id.acCariSiswa)
        tvNamaSiswa = findViewById(R.id.tvNamaSiswa)
        tvKelasSiswa = findViewById(R.id.tvKelasSiswa)
        spinnerStatus = findViewById(R.id.spinnerStatus)
        etKeterangan = findViewById(R.id.etKeterangan)
        btnSimpan = findViewById(R.id.btnSimpan)

        /**
         * Shows the full day and month names in Indonesian.
         */
        tvTanggal.text = SimpleDateFormat("EEEE, dd MMMM yyyy", Locale("id", "ID")).format(Date())
        val statusAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, statusList)
        statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerStatus.adapter = statusAdapter

        btnSimpan.setOnClickListener { simpanData() }

        loadSiswaHariIni()
    }

    override fun onDestroy() {
        // Cancelling pending requests first keeps their callbacks from touching the views of a
        // destroyed screen.
        requestQueue.cancelAll { true }
        requestQueue.stop()
        super.onDestroy()
    }

    /**
     * Locale.US keeps the digits Western whatever the device locale, for the server's yyyy-MM-dd
     * date.
     */
    private fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    private fun loadSiswaHariIni() {
        tvNamaSiswa.text = "Memuat data siswa..."
        val request = object : StringRequest(Method.POST, URL_REKAP, { response ->
            listSiswa.clear()
            try {
                // A missing "data" array leaves the list empty without an error.
                val dataArr = JSONObject(response).optJSONArray("data")
                if (dataArr != null) {
                    for (i in 0 until dataArr.length()) {
                        val obj = dataArr.getJSONObject(i)
                        // Missing fields get defaults; a missing jam_masuk becomes "-", which
                        // counts as not yet scanned in.
                        listSiswa.add(SiswaHarian(obj.optString("nisn", ""), obj.optString("nama_lengkap", "Siswa"),
                            obj.optString("nama_kelas", "-"), obj.optString("status", "Belum Absen"),
                            obj.optString("jam_masuk", "-")))
                    }
                }
            } catch (e: Exception) {
                Toast.makeText(this, "Gagal memuat data siswa", Toast.LENGTH_SHORT).show()
            }
            // Called on success, on a parse error and on a network error alike, so the suggestions
            // always match listSiswa.
            isiDropdown()
        }, {
            Toast.makeText(this, "Gagal memuat data siswa", Toast.LENGTH_SHORT).show()
            isiDropdown()
        }) {
            override fun getParams(): MutableMap<String, String> =
                mutableMapOf("mode" to "get_rekap_harian", "tanggal" to today(), "kelas_id" to "")
        }
        // Not cached, so the reload after a save sees the new statuses.
        request.setShouldCache(false)
        requestQueue.add(request)
    }

    private fun isiDropdown() {
        val adapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, listSiswa.map { "${it.nama} (${it.kelas})" })
        acCariSiswa.setAdapter(adapter)
        acCariSiswa.setOnItemClickListener { _, _, position, _ ->
            val pilihan = adapter.getItem(position) as String
            listSiswa.find { "${it.nama} (${it.kelas})" == pilihan }?.let { prosesSiswaTerpilih(it) }
        }
        // A chosen student's name and class stay on screen when the roster reloads.
        if (selectedNisn.isEmpty()) {
            tvNamaSiswa.text = "Cari siswa yang tidak hadir"
            tvNamaSiswa.setTextColor(Color.parseColor("#757575"))
            tvKelasSiswa.text = "-"
        }
    }

    private fun prosesSiswaTerpilih(siswa: SiswaHarian) {
        // A student who has already scanned in is at school; leaving early has its own screen.
        if (siswa.jamMasuk != "-" && siswa.jamMasuk.isNotEmpty() && siswa.jamMasuk != "null") {
            selectedNisn = ""
            tvNamaSiswa.text = "DITOLAK: Siswa Sudah Hadir!"
            tvNamaSiswa.setTextColor(Color.parseColor("#F57F17"))
            tvKelasSiswa.text = "Tercatat masuk pada jam: ${siswa.jamMasuk}"
            return
        }
        selectedNisn = siswa.nisn
        tvNamaSiswa.text = siswa.nama
        tvNamaSiswa.setTextColor(Color.parseColor("#1B5E20"))
        // A status already recorded as Sakit, Izin or Alpa is shown beside the class and
        // preselected below.
        tvKelasSiswa.text = if (siswa.status in statusList) "${siswa.kelas} • Tercatat: ${siswa.status}" else siswa.kelas
        val idx = statusList.indexOf(siswa.status)
        if (idx >= 0) spinnerStatus.setSelection(idx)
    }

    private fun simpanData() {
        if (selectedNisn.isEmpty()) {
            Toast.makeText(this, "Silakan pilih siswa terlebih dahulu!", Toast.LENGTH_SHORT).show()
            return
        }
        if (etKeterangan.text.toString().trim().isEmpty()) {
            Toast.makeText(this, "Keterangan wajib diisi!", Toast.LENGTH_SHORT).show()
            return
        }
        val session = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        val nip = session.getString("NIP_USERNAME", "") ?: ""
        val userId = session.getInt("USER_ID", 0).toString()
        // Values are read now, so the request sends them even if the form changes while it is in
        // flight.
        val nisn = selectedNisn
        val status = spinnerStatus.selectedItem.toString()
        val keterangan = etKeterangan.text.toString().trim()

        // Disabled against a second submit; both callbacks enable it again.
        btnSimpan.isEnabled = false
        val request = object : StringRequest(Method.POST, URL_API, { response ->
            btnSimpan.isEnabled = true
            try {
                val json = JSONObject(response)
                // The server's message is shown whether the save succeeded or not.
                Toast.makeText(this, json.optString("message"), Toast.LENGTH_LONG).show()
                if (json.getString("status") == "success") {
                    // The form is cleared for the next student, and the roster reloads with the new status.
                    selectedNisn = ""
                    // Passing false clears the field without opening the suggestion list.
                    acCariSiswa.setText("", false)
                    etKeterangan.setText("")
                    loadSiswaHariIni()
                }
            } catch (e: Exception) {
                Toast.makeText(this, "Respon server tidak valid", Toast.LENGTH_SHORT).show()
            }
        }, {
            btnSimpan.isEnabled = true
            Toast.makeText(this, "Gagal koneksi", Toast.LENGTH_SHORT).show()
        }) {
            override fun getParams(): MutableMap<String, String> = mutableMapOf(
                "mode" to "simpan_pengecualian", "nisn" to nisn, "status" to status,
                "keterangan" to keterangan, "nip" to nip, "user_id" to userId)
        }
        requestQueue.add(request)
    }
}
