/*
 * Lets the user record a teacher's absence (leave, sick or off-site duty) and post it to a school
 * web API. onCreate wires the views, defaults the start date to today and starts fetching the
 * teacher list. The teacher spinner's selection writes the chosen NIP into selectedNip, and the
 * date picker writes selectedDate. simpanIzin then reads these shared fields together with the
 * duration and status. It sends them as a POST, and on a success reply it closes the screen.
 */
package com.miterix.mysmansawabula

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import java.util.Calendar

import org.json.JSONObject

class InputIzinGuruActivity : AppCompatActivity() {

    private lateinit var spinnerGuru: Spinner
    private lateinit var spinnerStatus: Spinner
    private lateinit var etDurasi: EditText
    private lateinit var btnSimpan: Button
    private lateinit var tvTanggalMulai: TextView

    /**
     * Holds names in the same order as the spinner adapter, so a spinner position indexes straight
     * into this list.
     */
    private val guruList = ArrayList<String>()
    /**
     * Holds NIPs in the same order as guruList, so a spinner position indexes straight into it.
     */
    private val guruNipList = ArrayList<String>()

    private lateinit var requestQueue: RequestQueue

    /**
     * Stays empty until a teacher is selected; simpanIzin refuses to send while it is empty.
     */
    private var selectedNip = ""
    private var selectedDate = "" // Format YYYY-MM-DD

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_input_izin_guru)
        requestQueue = Volley.newRequestQueue(applicationContext)
        supportActionBar?.title = "Input Izin Guru"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        spinnerGuru = findViewById(R.id.spinnerGuru)
        spinnerStatus = findViewById(R.id.spinnerStatus)
        etDurasi = findViewById(R.id.etDurasi)
        btnSimpan = findViewById(R.id.btnSimpan)
        tvTanggalMulai = findViewById(R.id.tvTanggalMulai)

        // Default Tanggal Hari Ini
        val c = Calendar.getInstance()
        val y = c.get(Calendar.YEAR)
        val m = c.get(Calendar.MONTH)
        val d = c.get(Calendar.DAY_OF_MONTH)
        // Calendar months are zero-based, so month index 0 is written as 01, and %02d pads
        // single-digit days, for example 5 becomes 05.
        selectedDate = String.format("%d-%02d-%02d", y, m + 1, d)
        tvTanggalMulai.text = "Mulai Tanggal: $selectedDate"

        // Opsi Status
        val statusList = arrayOf("Izin", "Sakit", "Dinas Luar")
        spinnerStatus.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, statusList)

        loadDataGuru()

        // Klik Tanggal
        tvTanggalMulai.setOnClickListener {
            // The picker always opens at the y, m, d captured in onCreate, not at a date picked
            // earlier, though picking still overwrites selectedDate.
            val dpd = DatePickerDialog(this, { _, year, month, dayOfMonth ->
                selectedDate = String.format("%d-%02d-%02d", year, month + 1, dayOfMonth)
                tvTanggalMulai.text = "Mulai Tanggal: $selectedDate"
            }, y, m, d)
            dpd.show()
        }

        // Pilih Guru
        spinnerGuru.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Valid only because the adapter is built from guruList itself; a position
                // without a NIP yields an empty NIP.
                selectedNip = guruNipList.getOrNull(position) ?: ""
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        btnSimpan.setOnClickListener {
            simpanIzin()
        }
    }

    private fun loadDataGuru() {
        val url = "https://api.school.example/api/kepsek/api_get_guru_list.php"
        val request = StringRequest(Request.Method.GET, url, { response ->
            try {
                val json = JSONObject(response)
                // Only a status of success replaces the list; any other status leaves the spinner
                // unchanged without a message.
                if (json.getString("status") == "success") {
                    val dataArray = json.getJSONArray("data")
                    // Clearing both collections first keeps them in step if the list is loaded
                    // again.
                    guruList.clear()
                    guruNipList.clear()
                    for (i in 0 until dataArray.length()) {
                        val item = dataArray.getJSONObject(i)
                        val nama = item.getString("nama_lengkap")
                        val nip = item.getString("nip")
                        guruList.add(nama)
                        guruNipList.add(nip)
                    }
                    val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, guruList)
                    spinnerGuru.adapter = adapter
                }
            } catch (e: Exception) { Toast.makeText(this, "Gagal memuat data guru", Toast.LENGTH_SHORT).show() }
        }, { Toast.makeText(this, "Koneksi Gagal", Toast.LENGTH_SHORT).show() })
        requestQueue.add(request)
    }

    private fun simpanIzin() {
        val durasiStr = etDurasi.text.toString()
        val status = spinnerStatus.selectedItem.toString()

        if (selectedNip.isEmpty()) { Toast.makeText(this, "Pilih Guru terlebih dahulu", Toast.LENGTH_SHORT).show(); return }
        if (durasiStr.isEmpty()) { etDurasi.error = "Wajib diisi"; return }

        // Non-numeric input such as "abc" silently becomes 1, while "3" becomes 3.
        val durasi = durasiStr.toIntOrNull() ?: 1

        // Disabling the button blocks repeat submissions; both the response and error callbacks
        // re-enable it.
        btnSimpan.isEnabled = false
        btnSimpan.text = "Menyimpan..."

        val url = "https://api.school.example/api/kepsek/api_input_izin.php"

        val request = object : StringRequest(Method.POST, url, { response ->
            btnSimpan.isEnabled = true
            btnSimpan.text = "SIMPAN DATA"
            try {
                val json = JSONObject(response)
                if (json.getString("status") == "success") {
                    AlertDialog.Builder(this)
                        .setTitle("Berhasil")
                        .setMessage("Data izin berhasil disimpan untuk $durasi hari kedepan.")
                        .setPositiveButton("OK") { _, _ -> finish() }
                        .show()
                } else {
                    // A failure reply is expected to carry a message field; if it is absent,
                    // getString throws and the parse-error toast shows instead.
                    Toast.makeText(this, json.getString("message"), Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) { Toast.makeText(this, "Error parsing response", Toast.LENGTH_SHORT).show() }
        }, {
            btnSimpan.isEnabled = true
            btnSimpan.text = "SIMPAN DATA"
            Toast.makeText(this, "Gagal koneksi server", Toast.LENGTH_SHORT).show()
        }) {
            // Volley calls this when it builds the form body, so status and durasi are the values
            // captured at the click. selectedNip and selectedDate are read from the fields at that
            // moment.
            override fun getParams(): Map<String, String> {
                return mapOf(
                    "nip" to selectedNip,
                    "status" to status,
                    "durasi" to durasi.toString(),
                    "start_date" to selectedDate,
                    "keterangan" to "Input oleh Kepala Sekolah"
                )
            }
        }
        requestQueue.add(request)
    }

    /**
     * The up arrow closes this screen rather than navigating to a parent.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onDestroy() {
        requestQueue.cancelAll { true }
        requestQueue.stop()
        super.onDestroy()
    }
}
