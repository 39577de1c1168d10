/*
 * Runs a continuous QR scanner that treats each decoded text as a student NISN. Each NISN is
 * posted with the activity id from the launching intent and the teacher NIP from the
 * "USER_SESSION" preferences to record attendance. The decode callback, processScan and the Volley
 * callbacks share isProcessing and lastScannedNisn as a gate, so a scan fires only when no request
 * is pending and the text differs from the last one. After any server reply the gate reopens one
 * second later, and after a network error it reopens at once. The camera resumes only once
 * permission is granted, and it pauses with the activity.
 */
package com.miterix.mysmansawabula

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.android.volley.DefaultRetryPolicy
import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.journeyapps.barcodescanner.CompoundBarcodeView
import com.journeyapps.barcodescanner.camera.CameraSettings

import org.json.JSONObject

class InputAbsenScanActivity : AppCompatActivity() {

    private var kegiatanId = ""
    private var namaEkskul = ""
    private var materiKegiatan = ""

    private lateinit var barcodeView: CompoundBarcodeView
    private lateinit var tvResult: TextView
    private lateinit var tvScanCounter: TextView
    private lateinit var tvHeader: TextView
    private lateinit var tvSubHeader: TextView
    private lateinit var tvMateri: TextView

    private var lastScannedNisn = ""
    private var isProcessing = false
    private var scanCount = 0
    private lateinit var toneGen: ToneGenerator
    private var requestQueue: RequestQueue? = null

    /**
     * The launcher must be registered while the activity is constructed, before onCreate. A
     * refusal closes the screen, since scanning cannot work without the camera.
     */
    private val requestPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        if (it) barcodeView.resume()
        else {
            Toast.makeText(this, "Izin kamera wajib untuk scan QR!", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.hide()
        setContentView(R.layout.activity_input_absen_scan)

        // Keeps the display on so the scanner stays active during a long attendance session.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The status bar tint is wrapped in try, so a failure here is only logged and setup
        // continues.
        try {
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.parseColor("#0D47A1")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Ambil Data dari Intent
        kegiatanId = intent.getStringExtra("KEGIATAN_ID") ?: ""
        // These defaults only appear in the header texts. If kegiatanId is missing it stays empty
        // and is still sent as kegiatan_id.
        namaEkskul = intent.getStringExtra("NAMA_EKSKUL") ?: "Ekskul"
        materiKegiatan = intent.getStringExtra("MATERI") ?: "-" // Ambil materi

        barcodeView = findViewById(R.id.barcodeScannerView)
        tvResult = findViewById(R.id.tvScanResult)
        tvScanCounter = findViewById(R.id.tvScanCounter)
        tvHeader = findViewById(R.id.tvHeaderScan)
        tvSubHeader = findViewById(R.id.tvSubHeader)
        tvMateri = findViewById(R.id.tvMateriKegiatan)

        tvHeader.text = "Absensi: $namaEkskul"
        tvMateri.text = "Kegiatan: $materiKegiatan"
        tvSubHeader.text = "Scan QR Siswa untuk mencatat Kehadiran"

        val settings = CameraSettings().apply {
            isAutoFocusEnabled = true
            isMeteringEnabled = true
            focusMode = CameraSettings.FocusMode.CONTINUOUS
        }
        barcodeView.barcodeView.cameraSettings = settings
        barcodeView.setStatusText("")

        // If creating the generator on the alarm stream throws, it falls back to the music stream
        // at the same volume. The fallback itself is not guarded.
        try {
            toneGen = ToneGenerator(AudioManager.STREAM_ALARM, 100)
        } catch (e: Exception) {
            toneGen = ToneGenerator(AudioManager.STREAM_MUSIC, 100)
        }

        checkCameraPermission()

        // The callback fires for every decoded frame, so a card held in view repeats the same
        // text. The lastScannedNisn and isProcessing checks keep this to one request per
        // presentation. Example: A is scanned and A again while its request is pending, so the
        // second is ignored. After the reset to empty, A is accepted again.
        barcodeView.decodeContinuous { result ->
            val nisn = result.text
            if (nisn != lastScannedNisn && !isProcessing) {
                toneGen.startTone(93, 200)
                processScan(nisn)
            }
        }
    }

    private fun checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            barcodeView.resume()
        } else {
            requestPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    private fun processScan(nisn: String) {
        // The gate is set before the request goes out, so further frames are dropped until a
        // callback clears it.
        isProcessing = true
        lastScannedNisn = nisn

        val sharedPref = getSharedPreferences("USER_SESSION", MODE_PRIVATE)
        // An empty string is sent as nip when no session value is stored.
        val nipGuru = sharedPref.getString("NIP_USERNAME", "") ?: ""

        tvResult.text = "Memproses NISN: $nisn..."
        tvResult.setTextColor(Color.BLUE)

        val url = "https://sekolah.example/api/guru/api_absen_scan_ekskul.php"

        val request = object : StringRequest(Method.POST, url,
            { response ->
                try {
                    val jsonResponse = JSONObject(response)
                    val status = jsonResponse.getString("status")
                    val message = jsonResponse.getString("message")

                    // Only "success" increments scanCount. "warning" shows the message in amber
                    // without counting it, and any other status is prefixed with "Gagal".
                    if (status == "success") {
                        tvResult.text = message
                        tvResult.setTextColor(Color.parseColor("#1B5E20"))
                        scanCount++
                        tvScanCounter.text = "$scanCount"
                    } else if (status == "warning") {
                        tvResult.text = message
                        tvResult.setTextColor(Color.parseColor("#F57F17"))
                    } else {
                        tvResult.text = "Gagal: $message"
                        tvResult.setTextColor(Color.RED)
                    }
                } catch (e: Exception) {
                    // A body that is not JSON, or that lacks status or message, lands here. The
                    // gate still reopens below.
                    tvResult.text = "Error Parsing: ${e.message}"
                    tvResult.setTextColor(Color.RED)
                }
                // The one-second delay keeps the result visible and then clears lastScannedNisn,
                // so the same student can be scanned again.
                Handler(Looper.getMainLooper()).postDelayed({
                    isProcessing = false
                    lastScannedNisn = ""
                    tvResult.text = "Siap scan berikutnya..."
                    tvResult.setTextColor(Color.BLACK)
                }, 1000)
            },
            { error ->
                isProcessing = false
                // The error path reopens the gate immediately, with no delay.
                lastScannedNisn = ""
                tvResult.text = "Koneksi Gagal / Timeout"
                tvResult.setTextColor(Color.RED)
            }
        ) {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["nisn"] = nisn
                params["kegiatan_id"] = kegiatanId
                params["nip"] = nipGuru
                return params
            }
        }
        // A 10-second timeout with zero retries means a slow server produces one error rather than
        // repeated posts of the same attendance.
        request.retryPolicy = DefaultRetryPolicy(10000, 0, 1.0f)
        // The queue is created lazily on the first scan and then reused. onDestroy stops it and
        // drops the reference.
        val queue = requestQueue ?: Volley.newRequestQueue(this).also { requestQueue = it }
        queue.add(request)
    }

    override fun onResume() {
        super.onResume()
        // This only rechecks permission and never asks again; the request itself comes from
        // onCreate.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            barcodeView.resume()
        }
    }

    override fun onPause() {
        super.onPause()
        barcodeView.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        requestQueue?.stop()
        requestQueue = null
        // The guard covers the case where the activity is destroyed before toneGen was assigned.
        if (::toneGen.isInitialized) toneGen.release()
    }
}
