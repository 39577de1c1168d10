/*
 * Runs a continuous QR scanner that reads a student code and sends it, together with the NIP and
 * user id stored in the login session, to a server endpoint in the currently chosen mode ("masuk"
 * or "pulang"). Control flows from the decode callback into processScanOnlineOnly, then into a
 * Volley response handler, which calls showIndicator and resetScanner. The fields isProcessing and
 * lastScannedNisn are shared by these steps. They let only one request run at a time, and the same
 * code is not sent again until resetScanner clears them after a delay. The camera preview is
 * resumed only once camera permission is granted.
 */
package com.miterix.mysmansawabula

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.journeyapps.barcodescanner.CompoundBarcodeView
import com.journeyapps.barcodescanner.camera.CameraSettings

import org.json.JSONObject

class ScanQRKepsekActivity : AppCompatActivity() {

    private lateinit var barcodeView: CompoundBarcodeView
    private lateinit var tvResult: TextView
    private lateinit var tvScanCounter: TextView
    private lateinit var btnMasuk: Button
    private lateinit var btnPulang: Button

    private lateinit var cvIndicatorContainer: CardView
    private lateinit var llIndicatorBackground: LinearLayout
    private lateinit var tvScanIndicatorIcon: TextView
    private lateinit var tvScanIndicatorText: TextView

    private lateinit var toneGen: ToneGenerator
    /**
     * Counts only responses with status "success" in the current mode, and goes back to 0 whenever
     * the mode changes.
     */
    private var scanCount = 0
    /**
     * Sent to the server as the "type" field, and set only through updateButtonUI.
     */
    private var scanMode = "masuk"
    /**
     * Holds the code of the scan in progress, so the decode callback ignores the same code until
     * resetScanner blanks it again.
     */
    private var lastScannedNisn = ""
    /**
     * Set when a request starts and cleared only by resetScanner's delayed task, so decodes that
     * arrive in between are dropped.
     */
    private var isProcessing = false
    private var requestQueue: RequestQueue? = null

    /**
     * Registered when the activity is constructed, because launchers from the Activity Result API
     * have to exist before the activity starts. A denial closes the screen, because the scanner
     * can do nothing without the camera.
     */
    private val requestPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) { barcodeView.resume() } else { Toast.makeText(this, "Izin kamera wajib!", Toast.LENGTH_LONG).show(); finish() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_scan_qr_siswa_kepsek)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Status bar styling is wrapped in try/catch, so a failure here only prints a stack trace
        // and setup continues.
        try {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.parseColor("#00695C")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.insetsController?.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
            }
        } catch (e: Exception) { e.printStackTrace() }

        barcodeView = findViewById(R.id.barcodeScannerView)
        tvResult = findViewById(R.id.tvScanResult)
        tvScanCounter = findViewById(R.id.tvScanCounter)
        btnMasuk = findViewById(R.id.btnMasuk)
        btnPulang = findViewById(R.id.btnPulang)

        cvIndicatorContainer = findViewById(R.id.cvIndicatorContainer)
        llIndicatorBackground = findViewById(R.id.llIndicatorBackground)
        tvScanIndicatorIcon = findViewById(R.id.tvScanIndicatorIcon)
        tvScanIndicatorText = findViewById(R.id.tvScanIndicatorText)

        val settings = CameraSettings()
        settings.isAutoFocusEnabled = true
        settings.isMeteringEnabled = true
        settings.focusMode = CameraSettings.FocusMode.CONTINUOUS
        barcodeView.barcodeView.cameraSettings = settings
        barcodeView.setStatusText("Arahkan kamera ke QR Code Siswa")

        // Builds the beep generator on the alarm stream at volume 100, and falls back to the music
        // stream if construction throws.
        try { toneGen = ToneGenerator(AudioManager.STREAM_ALARM, 100) } catch (e: Exception) { toneGen = ToneGenerator(AudioManager.STREAM_MUSIC, 100) }

        checkCameraPermission()
        // scanMode already starts as "masuk", so this call does not reset the counter and only
        // sets the button colours and mode text.
        updateButtonUI("masuk")

        btnMasuk.setOnClickListener { updateButtonUI("masuk") }
        btnPulang.setOnClickListener { updateButtonUI("pulang") }

        barcodeView.decodeContinuous { result ->
            val rawNisn = result.text.trim()
            // Skip repeats of the same code and scans while a request is still running
            if (rawNisn != lastScannedNisn && !isProcessing) {
                toneGen.startTone(93, 200)
                processScanOnlineOnly(rawNisn)
            }
        }
    }

    /**
     * Resets the counter only on an actual switch. For example, with scanCount 5 in "masuk",
     * pressing Pulang sets it to 0, while pressing Masuk again keeps it at 5.
     */
    private fun updateButtonUI(mode: String) {
        val isModeChanged = (scanMode != mode)
        if (isModeChanged) {
            scanCount = 0
            tvScanCounter.text = "0"
        }

        scanMode = mode
        if (mode == "masuk") {
            btnMasuk.setBackgroundColor(Color.parseColor("#00695C"))
            btnPulang.setBackgroundColor(Color.parseColor("#9E9E9E"))
            tvResult.text = "Mode Aktif: ABSEN MASUK"
            tvResult.setTextColor(Color.parseColor("#00695C"))
        } else {
            btnPulang.setBackgroundColor(Color.parseColor("#D32F2F"))
            btnMasuk.setBackgroundColor(Color.parseColor("#9E9E9E"))
            tvResult.text = "Mode Aktif: ABSEN PULANG"
            tvResult.setTextColor(Color.parseColor("#D32F2F"))
        }
    }

    private fun checkCameraPermission() {
        when { ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED -> barcodeView.resume(); else -> requestPermissionLauncher.launch(Manifest.permission.CAMERA) }
    }

    /**
     * Counts a network only if it uses Wi-Fi or cellular transport. An active network with neither
     * transport, or no active network at all, returns false.
     */
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
    }

    /**
     * Types other than the three listed only make the card visible, leaving the colours and text
     * from the previous call.
     */
    private fun showIndicator(type: String) {
        cvIndicatorContainer.visibility = View.VISIBLE
        when (type) {
            "success" -> {
                llIndicatorBackground.setBackgroundColor(Color.parseColor("#10B981"))
                tvScanIndicatorIcon.text = "✔"
                tvScanIndicatorIcon.setTextColor(Color.parseColor("#10B981"))
                tvScanIndicatorText.text = "BERHASIL"
            }
            "error" -> {
                llIndicatorBackground.setBackgroundColor(Color.parseColor("#EF4444"))
                tvScanIndicatorIcon.text = "✖"
                tvScanIndicatorIcon.setTextColor(Color.parseColor("#EF4444"))
                tvScanIndicatorText.text = "GAGAL"
            }
            "warning" -> {
                llIndicatorBackground.setBackgroundColor(Color.parseColor("#F59E0B"))
                tvScanIndicatorIcon.text = "!"
                tvScanIndicatorIcon.setTextColor(Color.parseColor("#F59E0B"))
                tvScanIndicatorText.text = "SUDAH ABSEN"
            }
        }
    }

    /**
     * isProcessing is set before any check, and every exit path (missing session, no network,
     * response, parse error, network error) ends in resetScanner, which is the only place the flag
     * is cleared.
     */
    private fun processScanOnlineOnly(rawNisn: String) {
        isProcessing = true
        val nisn = rawNisn.trim()
        lastScannedNisn = nisn

        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        // The NIP read from the session is the only guard here, and an empty value stops the scan
        // before any request is built.
        val nipKepsek = sharedPref.getString("NIP_USERNAME", "") ?: ""
        // A missing USER_ID defaults to 0, so the string "0" is sent.
        val userId = sharedPref.getInt("USER_ID", 0).toString()

        if (nipKepsek.isEmpty()) {
            tvResult.text = "Gagal: Sesi Kepsek Habis. Silakan Login Ulang."
            tvResult.setTextColor(Color.RED)
            showIndicator("error")
            resetScanner(1500)
            return
        }

        if (!isNetworkAvailable()) {
            tvResult.text = "TIDAK ADA INTERNET!\nScanner Kepsek membutuhkan koneksi internet."
            tvResult.setTextColor(Color.RED)
            showIndicator("error")
            resetScanner(1500)
            return
        }

        tvResult.text = "Memproses Data ke Server..."
        tvResult.setTextColor(Color.BLUE)

        val url = "https://api.example/api/kepsek/api_scan_piket.php"

        val stringRequest = object : StringRequest(Request.Method.POST, url,
            Response.Listener { response ->
                try {
                    val json = JSONObject(response)
                    val status = json.getString("status")
                    val message = json.getString("message")

                    // Only "success" and "warning" are treated specially, and any other status
                    // string is shown as an error. Each outcome uses its own delay before the next
                    // scan: 600 ms for success, 800 ms for warning and 1500 ms for other statuses.
                    if (status == "success") {
                        tvResult.text = message
                        tvResult.setTextColor(Color.parseColor("#1B5E20"))

                        scanCount += 1
                        tvScanCounter.text = scanCount.toString()
                        showIndicator("success")
                        resetScanner(600)
                    } else if (status == "warning") {
                        tvResult.text = message
                        tvResult.setTextColor(Color.parseColor("#F57F17"))
                        showIndicator("warning")
                        resetScanner(800)
                    } else {
                        tvResult.text = message
                        tvResult.setTextColor(Color.RED)
                        showIndicator("error")
                        resetScanner(1500)
                    }
                } catch (e: Exception) {
                    tvResult.text = "Error Data Server: ${e.message}"
                    tvResult.setTextColor(Color.RED)
                    showIndicator("error")
                    resetScanner(1000)
                }
            },
            Response.ErrorListener {
                tvResult.text = "Koneksi ke Server Gagal (Timeout/Server Mati)."
                tvResult.setTextColor(Color.RED)
                showIndicator("error")
                resetScanner(1500)
            }
        ) {
            // These are sent as form fields of the POST, and the "type" field carries the value of
            // scanMode at the moment Volley reads the params.
            override fun getParams(): Map<String, String> = mapOf(
                "mode" to "scan_qr",
                "nisn" to nisn,
                "type" to scanMode,
                "nip" to nipKepsek,
                "user_id" to userId
            )
        }

        // Sets an 8000 ms timeout with 0 retries, so a slow server goes to ErrorListener after one
        // attempt and the same scan is not posted twice.
        stringRequest.retryPolicy = DefaultRetryPolicy(8000, 0, 1f)
        (requestQueue ?: Volley.newRequestQueue(this).also { requestQueue = it }).add(stringRequest)
    }

    /**
     * Posts the unlock to the main looper after delay milliseconds. For example, a success
     * response re-enables scanning 600 ms later, and from then on the same code can be accepted
     * again.
     */
    private fun resetScanner(delay: Long) {
        Handler(Looper.getMainLooper()).postDelayed({
            isProcessing = false
            lastScannedNisn = ""
            tvResult.text = "Siap scan berikutnya..."
            tvResult.setTextColor(Color.BLACK)
            cvIndicatorContainer.visibility = View.GONE
        }, delay)
    }

    /**
     * Resumes the preview only when permission is already held, and otherwise leaves it to the
     * permission launcher.
     */
    override fun onResume() { super.onResume(); if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) barcodeView.resume() }
    override fun onPause() { super.onPause(); barcodeView.pause() }
    /**
     * Releases the tone generator and stops the request queue, if one was created.
     */
    override fun onDestroy() { super.onDestroy(); toneGen.release(); requestQueue?.stop() }
}
