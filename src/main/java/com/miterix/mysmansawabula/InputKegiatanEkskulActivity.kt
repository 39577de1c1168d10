/*
 * Collects the topic, location and start and end times for one extracurricular session, posts them
 * with the teacher's stored NIP to a server endpoint, and on a success reply opens an attendance
 * screen. onCreate copies the context passed by the launching Intent into fields, pre-fills both
 * times and wires the time pickers and the save button. simpanKegiatan builds a Volley form POST
 * whose parameters close over those fields and the validated inputs. The returned kegiatan_id,
 * together with the Intent data, is forwarded to the scan or the manual attendance screen, chosen
 * by metodeAbsen. A single RequestQueue is created on the first save and stopped in onDestroy.
 */
package com.miterix.mysmansawabula

import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject

class InputKegiatanEkskulActivity : AppCompatActivity() {

    private val URL_CREATE = "https://school.example/api/guru/api_create_kegiatan_ekskul.php"

    private lateinit var etMateri: EditText
    private lateinit var etLokasi: EditText
    private lateinit var etJamMulai: EditText
    private lateinit var etJamSelesai: EditText
    /**
     * Stays null until the first save, so the safe call in onDestroy skips it if nothing was ever
     * sent.
     */
    private var requestQueue: RequestQueue? = null
    
    // Data dari Intent
    private var ekskulId = ""
    private var namaKelompok = ""
    private var metodeAbsen = ""
    private var namaEkskul = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_input_kegiatan_ekskul)

        etMateri = findViewById(R.id.etMateri)
        etLokasi = findViewById(R.id.etLokasi)
        etJamMulai = findViewById(R.id.etJamMulai)
        etJamSelesai = findViewById(R.id.etJamSelesai)
        val btnSimpan = findViewById<Button>(R.id.btnSimpanLanjut)

        // Ambil data dari Intent
        ekskulId = intent.getStringExtra("EKSKUL_ID") ?: ""
        namaKelompok = intent.getStringExtra("KELOMPOK") ?: ""
        // Only the exact value "SCAN" later routes to the scan screen; a missing extra or any
        // other value leads to manual attendance.
        metodeAbsen = intent.getStringExtra("METODE_ABSEN") ?: "MANUAL"
        namaEkskul = intent.getStringExtra("NAMA_EKSKUL") ?: ""

        // Set default time values
        val cal = Calendar.getInstance()
        val jamSekarang = cal.get(Calendar.HOUR_OF_DAY)
        val menitSekarang = cal.get(Calendar.MINUTE)
        etJamMulai.setText(String.format(Locale.US, "%02d:%02d", jamSekarang, menitSekarang))
        // The end time defaults to two hours after the start and wraps past midnight: at 23:15 the
        // start shows 23:15 and the end 01:15. Locale.US keeps the digits ASCII in the HH:mm text
        // sent to the server.
        etJamSelesai.setText(String.format(Locale.US, "%02d:%02d", (jamSekarang + 2) % 24, menitSekarang))

        // TimePicker for jam mulai
        etJamMulai.setOnClickListener {
            showTimePicker(etJamMulai)
        }

        // TimePicker for jam selesai
        etJamSelesai.setOnClickListener {
            showTimePicker(etJamSelesai)
        }

        btnSimpan.setOnClickListener {
            val materi = etMateri.text.toString().trim()
            val lokasi = etLokasi.text.toString().trim()
            val jamMulai = etJamMulai.text.toString().trim()
            val jamSelesai = etJamSelesai.text.toString().trim()

            // Only materi and the two times are required; lokasi may be sent empty.
            if (materi.isEmpty()) {
                Toast.makeText(this, "Materi kegiatan wajib diisi!", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // The times are only checked for being non-blank; their format and whether the end
            // comes after the start are not checked here.
            if (jamMulai.isEmpty() || jamSelesai.isEmpty()) {
                Toast.makeText(this, "Jam mulai dan selesai wajib diisi!", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            simpanKegiatan(materi, lokasi, jamMulai, jamSelesai)
        }
    }

    private fun showTimePicker(editText: EditText) {
        val cal = Calendar.getInstance()
        // The dialog opens at the current clock time, not at the value already in the field. The
        // final true selects 24-hour mode, so the picked time matches the HH:mm default format.
        TimePickerDialog(this, { _, hourOfDay, minute ->
            val time = String.format(Locale.US, "%02d:%02d", hourOfDay, minute)
            editText.setText(time)
        }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show()
    }

    private fun simpanKegiatan(materi: String, lokasi: String, jamMulai: String, jamSelesai: String) {
        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        // If the session has no stored NIP, the request still goes out with an empty nip rather
        // than stopping.
        val nip = sharedPref.getString("NIP_USERNAME", "") ?: ""

        val request = object : StringRequest(
            Method.POST, URL_CREATE,
            { response ->
                try {
                    val json = JSONObject(response)
                    // A reply that is not valid JSON, or that lacks status, kegiatan_id or
                    // message, throws a JSONException. The catch below reports it as an error
                    // toast.
                    if (json.getString("status") == "success") {
                        val kegiatanId = json.getString("kegiatan_id")
                        
                        Toast.makeText(this, "Sesi berhasil dibuat!", Toast.LENGTH_SHORT).show()
                        
                        // Pindah ke activity absensi sesuai metode
                        val targetClass = if (metodeAbsen == "SCAN") {
                            InputAbsenScanActivity::class.java
                        } else {
                            InputAbsenManualActivity::class.java
                        }
                        
                        val intent = Intent(this, targetClass).apply {
                            putExtra("KEGIATAN_ID", kegiatanId)
                            putExtra("EKSKUL_ID", ekskulId)
                            putExtra("NAMA_EKSKUL", namaEkskul)
                            putExtra("KELOMPOK", namaKelompok)
                            putExtra("MATERI", materi)
                        }
                        startActivity(intent)
                        // finish() drops this form from the back stack, so pressing back on the
                        // attendance screen does not return to it and cannot trigger a second
                        // save.
                        finish()
                    } else {
                        Toast.makeText(this, json.getString("message"), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            },
            { error ->
                Toast.makeText(this, "Koneksi Gagal: ${error.message}", Toast.LENGTH_SHORT).show()
            }
        ) {
            // Volley sends this map as the form-encoded POST body. The values are those captured
            // when the save button was pressed.
            override fun getParams(): Map<String, String> {
                return mapOf(
                    "nip" to nip,
                    "ekskul_id" to ekskulId,
                    "nama_kelompok" to namaKelompok,
                    "materi" to materi,
                    "lokasi" to lokasi,
                    "jam_mulai" to jamMulai,
                    "jam_selesai" to jamSelesai
                )
            }
        }

        // Reuses the queue stored on the first save, so later saves do not create a new queue.
        val queue = requestQueue ?: Volley.newRequestQueue(this).also { requestQueue = it }
        queue.add(request)
    }

    override fun onDestroy() {
        // Stopping the queue halts its dispatchers, so requests still waiting are not processed
        // after the screen is destroyed.
        requestQueue?.stop()
        super.onDestroy()
    }
}
