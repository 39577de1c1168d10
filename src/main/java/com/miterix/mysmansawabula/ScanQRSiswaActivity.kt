/*
 * Scans student QR codes with the camera and records attendance as check-in ("masuk") or check-out
 * ("pulang") for the teacher in the saved session. Each decoded text goes to processScan. When a
 * Wi-Fi or cellular network is present it is posted to the server. Otherwise, or when that request
 * fails, it is stored in the local database and a SyncWorker job is queued. On the offline paths,
 * duplicates are checked against the local database and against a daily roster that onCreate
 * fetches quietly into SharedPreferences. isProcessing and lastScannedNisn block new scans until
 * resetScanner clears them after a delay, and scanMode picks the attendance type used by every
 * request and check.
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
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.journeyapps.barcodescanner.CompoundBarcodeView
import com.journeyapps.barcodescanner.camera.CameraSettings
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class ScanQRSiswaActivity : AppCompatActivity() {

    private lateinit var barcodeView: CompoundBarcodeView
    private lateinit var tvResult: TextView
    private lateinit var tvScanCounter: TextView
    private lateinit var btnMasuk: Button
    private lateinit var btnPulang: Button

    private lateinit var cvIndicatorContainer: androidx.cardview.widget.CardView
    private lateinit var llIndicatorBackground: LinearLayout
    private lateinit var tvScanIndicatorIcon: TextView
    private lateinit var tvScanIndicatorText: TextView

    private lateinit var dbHelper: DatabaseHelper
    /**
     * Counts accepted scans in the current mode only; updateButtonUI sets it back to 0 when the
     * mode actually changes.
     */
    private var scanCount = 0
    /**
     * Set at the start of processScan and cleared only by the delayed callback in resetScanner, so
     * at most one scan is handled at a time.
     */
    private var isProcessing = false
    /**
     * Holds the text being handled so that the same code, still in front of the camera, is not
     * taken again on the next decoded frame; resetScanner empties it.
     */
    private var lastScannedNisn = ""
    /**
     * Either "masuk" or "pulang"; sent as the request's "type" and passed to both duplicate
     * checks.
     */
    private var scanMode = "masuk"

    private lateinit var toneGen: ToneGenerator

    private lateinit var requestQueue: RequestQueue

    /**
     * Registered as a property initializer because registerForActivityResult must run before the
     * activity is started. Without the camera no scanning is possible, so a denial closes the
     * screen.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            barcodeView.resume()
        } else {
            Toast.makeText(this, "Izin kamera wajib!", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_scan_qr_siswa)

        // 🌟 Pasang Flag KeepScreenOn supaya layar HP gak gelap saat kamera on
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // 🎨 Set Warna Status Bar Layar HP (Biru Tua)
        try {
            // statusBarColor only takes effect when the window draws the system bar backgrounds,
            // so this flag is added first.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            @Suppress("DEPRECATION")
            window.statusBarColor = Color.parseColor("#0D47A1") // Warna biru tua

            // Pastikan teks status bar iconnya berwarna terang (putih)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Passing 0 as the value with this flag as the mask clears just the
                // light-status-bar bit and leaves other appearance bits as they are.
                window.insetsController?.setSystemBarsAppearance(
                    0,
                    android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Both the database helper and the Volley queue must exist before decodeContinuous and
        // fetchTodayRosterSilently are set up below, because their callbacks use them.
        dbHelper = DatabaseHelper(this)
        requestQueue = Volley.newRequestQueue(this)

        // Mapping ID view
        barcodeView = findViewById(R.id.barcodeScannerView)
        tvResult = findViewById(R.id.tvScanResult)
        tvScanCounter = findViewById(R.id.tvScanCounter)
        btnMasuk = findViewById(R.id.btnMasuk)
        btnPulang = findViewById(R.id.btnPulang)

        cvIndicatorContainer = findViewById(R.id.cvIndicatorContainer)
        llIndicatorBackground = findViewById(R.id.llIndicatorBackground)
        tvScanIndicatorIcon = findViewById(R.id.tvScanIndicatorIcon)
        tvScanIndicatorText = findViewById(R.id.tvScanIndicatorText)

        // Setting Kamera Anti-Blur
        val settings = CameraSettings()
        settings.isAutoFocusEnabled = true
        settings.isMeteringEnabled = true
        settings.focusMode = CameraSettings.FocusMode.CONTINUOUS
        barcodeView.barcodeView.cameraSettings = settings
        barcodeView.setStatusText("Arahkan kamera ke QR Code Siswa")

        try {
            // If creating the tone generator on the alarm stream throws, the music stream is tried
            // instead, so toneGen is set before any decode callback calls startTone.
            toneGen = ToneGenerator(AudioManager.STREAM_ALARM, 100)
        } catch (e: Exception) {
            toneGen = ToneGenerator(AudioManager.STREAM_MUSIC, 100)
        }

        // Starts the preview at once when permission is already held; otherwise the launcher above
        // starts it after the user grants it.
        checkCameraPermission()

        // Set tampilan tombol default ke mode masuk saat layar dibuka
        updateButtonUI("masuk")

        // Mode changes go only through updateButtonUI, which keeps scanMode, the counter and the
        // button colours in step.
        btnMasuk.setOnClickListener { updateButtonUI("masuk") }
        btnPulang.setOnClickListener { updateButtonUI("pulang") }

        // Runs for every decoded frame. Example: a card held still for two seconds decodes many
        // times but is handled once, because lastScannedNisn matches; the same card is accepted
        // again only after resetScanner empties it.
        barcodeView.decodeContinuous { result ->
            val nisn = result.text.trim()
            if (nisn != lastScannedNisn && !isProcessing) {
                toneGen.startTone(93, 200)
                processScan(nisn)
            }
        }

        // Runs last and has no UI effect; it only fills the roster cache read by
        // isAlreadyScannedInServerCache.
        fetchTodayRosterSilently()
    }

    /**
     * Pressing the button of the mode that is already active keeps the counter; switching from
     * "masuk" to "pulang" after 12 scans resets it to 0. Any value other than "masuk" is shown as
     * the check-out mode.
     */
    private fun updateButtonUI(mode: String) {
        if (scanMode != mode) {
            scanCount = 0
            tvScanCounter.text = "0"
        }
        scanMode = mode

        if (mode == "masuk") {
            btnMasuk.setBackgroundResource(R.drawable.bg_round_green)
            btnPulang.setBackgroundResource(R.drawable.bg_round_gray)
            tvResult.text = "Mode Aktif: ABSEN MASUK"
            tvResult.setTextColor(Color.parseColor("#0D47A1")) // Biru tua
        } else {
            btnPulang.setBackgroundResource(R.drawable.bg_round_red)
            btnMasuk.setBackgroundResource(R.drawable.bg_round_gray)
            tvResult.text = "Mode Aktif: ABSEN PULANG"
            tvResult.setTextColor(Color.parseColor("#D32F2F")) // Merah
        }
    }

    /**
     * Checks the camera permission and, when it is granted, resumes the barcode view; otherwise it
     * asks for the permission through the launcher.
     */
    private fun checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            barcodeView.resume()
        } else {
            requestPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    /**
     * Treats the device as online only when the active network has Wi-Fi or cellular transport;
     * any other transport counts as offline and sends scans to the local path.
     */
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
    }

    /**
     * Fetches today's attendance summary quietly: it returns at once when offline, and both a
     * failed request and a failed save are ignored. Caching is turned off so each call reaches the
     * server.
     */
    private fun fetchTodayRosterSilently() {
        if (!isNetworkAvailable()) return
        val sdfToday = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val today = sdfToday.format(Date())

        val url = "https://portal-sekolah.example/api/guru/api_piket_rekap.php"
        val stringRequest = object : StringRequest(Method.POST, url, Response.Listener { response ->
            try {
                val sharedPref = getSharedPreferences("OFFLINE_ROSTER_PREF", Context.MODE_PRIVATE)
                // The dated key, for example "REKAP_V3__" followed by today's yyyy-MM-dd text, is
                // what the duplicate check searches; the second key keeps the latest response
                // without a date.
                sharedPref.edit().putString("REKAP_V3__$today", response).apply()
                sharedPref.edit().putString("ROSTER_BASE_V3_", response).apply()
            } catch (e: Exception) {}
        }, Response.ErrorListener {}) {
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = java.util.HashMap()
                params["mode"] = "get_rekap_harian"
                params["tanggal"] = today
                params["kelas_id"] = ""
                return params
            }
        }
        stringRequest.setShouldCache(false)
        requestQueue.add(stringRequest)
    }

    /**
     * Searches every cached roster entry for today for a row whose nisn or kode_qr equals the
     * trimmed scan. It returns true only if that row already has a time for the requested mode. No
     * cache, another day's cache or unreadable JSON all give false.
     */
    private fun isAlreadyScannedInServerCache(scannedText: String, mode: String): Boolean {
        val sharedPref = getSharedPreferences("OFFLINE_ROSTER_PREF", Context.MODE_PRIVATE)
        val allEntries = sharedPref.all

        val sdfToday = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val today = sdfToday.format(Date())

        val cleanScannedText = scannedText.trim()

        for (entry in allEntries) {
            val key = entry.key
            val value = entry.value.toString()

            // Key rule example: with today's date D, "REKAP_V3__D" starts with "REKAP_V3_" and
            // ends with "_D", so it is searched, while "ROSTER_BASE_V3_" and keys from earlier
            // days are skipped.
            if (key.startsWith("REKAP_V3_") && key.endsWith("_$today")) {
                try {
                    val jsonObj = JSONObject(value)
                    val dataArr = jsonObj.optJSONArray("data") ?: continue

                    for (i in 0 until dataArr.length()) {
                        val obj = dataArr.getJSONObject(i)
                        val nisnCache = obj.optString("nisn", "").trim()
                        val kodeQrCache = obj.optString("kode_qr", "").trim()

                        // A student may be matched either by NISN or by QR code value, so both
                        // kinds of card content are recognised.
                        if (nisnCache == cleanScannedText || kodeQrCache == cleanScannedText) {
                            val jamMasuk = obj.optString("jam_masuk", "-").trim()
                            val jamPulang = obj.optString("jam_pulang", "-").trim()

                            // A missing time field defaults to "-", so only a real recorded time
                            // counts. A row with jam_masuk set and jam_pulang "-" blocks a second
                            // check-in but still allows a check-out.
                            if (mode == "masuk" && jamMasuk != "-" && jamMasuk.isNotEmpty()) return true
                            if (mode == "pulang" && jamPulang != "-" && jamPulang.isNotEmpty()) return true
                        }
                    }
                } catch (e: Exception) {
                    // One malformed cached entry is skipped so the remaining keys are still
                    // searched.
                    continue
                }
            }
        }
        return false
    }

    /**
     * Shows the coloured result card. Any type other than the three listed makes the card visible
     * with whatever colours and text it showed last. resetScanner hides it again.
     */
    private fun showIndicator(type: String) {
        cvIndicatorContainer.visibility = View.VISIBLE
        when (type) {
            "success" -> {
                llIndicatorBackground.setBackgroundColor(Color.parseColor("#10B981")) // Hijau
                tvScanIndicatorIcon.text = "✔"
                tvScanIndicatorIcon.setTextColor(Color.parseColor("#10B981"))
                tvScanIndicatorText.text = "BERHASIL"
            }
            "error" -> {
                llIndicatorBackground.setBackgroundColor(Color.parseColor("#EF4444")) // Merah
                tvScanIndicatorIcon.text = "✖"
                tvScanIndicatorIcon.setTextColor(Color.parseColor("#EF4444"))
                tvScanIndicatorText.text = "GAGAL"
            }
            "warning" -> {
                llIndicatorBackground.setBackgroundColor(Color.parseColor("#F59E0B")) // Kuning
                tvScanIndicatorIcon.text = "!"
                tvScanIndicatorIcon.setTextColor(Color.parseColor("#F59E0B"))
                tvScanIndicatorText.text = "SUDAH ABSEN"
            }
        }
    }

    /**
     * Flow: session check, then the offline path when there is no network, or else a POST whose
     * error callback falls back to the offline path. Every branch ends in resetScanner, which is
     * what re-enables scanning. Delays: 600 ms on success, 800 to 1000 ms on already scanned, 1000
     * to 1500 ms on errors.
     */
    private fun processScan(rawNisn: String) {
        isProcessing = true
        val nisn = rawNisn.trim()
        lastScannedNisn = nisn

        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        val nipGuru = sharedPref.getString("NIP_USERNAME", "") ?: ""
        // A missing USER_ID becomes "0"; only the NIP is checked below.
        val idGuruSession = sharedPref.getInt("USER_ID", 0).toString()

        // Without a NIP no record can be attributed, so the scan is rejected before any storage or
        // network use.
        if (nipGuru.isEmpty()) {
            tvResult.text = "Gagal: Sesi Guru Habis. Silakan Login Ulang."
            tvResult.setTextColor(Color.RED)
            showIndicator("error")
            resetScanner(1500)
            return
        }

        if (!isNetworkAvailable()) {
            // Both sources are checked: the local table holds scans not yet sent, and the roster
            // cache holds what the server had already recorded when it was fetched.
            val isDuplicateLocal = dbHelper.isDuplicateScanOffline(nisn, scanMode)
            val isDuplicateCache = isAlreadyScannedInServerCache(nisn, scanMode)

            if (!isDuplicateLocal && !isDuplicateCache) {
                val success = dbHelper.insertScanDataOffline(nisn, scanMode, nipGuru, idGuruSession)
                if (success) {
                    // The CONNECTED constraint makes the worker wait for a network. REPLACE under
                    // one unique name keeps a single pending sync job however many offline scans
                    // are saved.
                    val constraints = androidx.work.Constraints.Builder()
                        .setRequiredNetworkType(androidx.work.NetworkType.CONNECTED)
                        .build()
                    val syncWork = androidx.work.OneTimeWorkRequest.Builder(SyncWorker::class.java)
                        .setConstraints(constraints).build()
                    androidx.work.WorkManager.getInstance(this)
                        .enqueueUniqueWork("SyncOfflineAbsen", androidx.work.ExistingWorkPolicy.REPLACE, syncWork)

                    tvResult.text = "TERSENDA (OFFLINE)\nData $nisn akan dikirim saat sinyal pulih."
                    tvResult.setTextColor(Color.parseColor("#1B5E20"))
                    scanCount++
                    tvScanCounter.text = scanCount.toString()
                    showIndicator("success")
                    resetScanner(600)
                } else {
                    tvResult.text = "ERROR LOKAL: Gagal menyimpan data di memori HP."
                    tvResult.setTextColor(Color.RED)
                    showIndicator("error")
                    resetScanner(1500)
                }
            } else {
                tvResult.text = "SUDAH TERSIMPAN (MEMORI)\n$nisn sudah absen $scanMode hari ini."
                tvResult.setTextColor(Color.parseColor("#F57F17"))
                showIndicator("warning")
                resetScanner(800)
            }
            return
        }

        tvResult.text = "Memproses Data ke Server..."
        tvResult.setTextColor(Color.BLUE)

        // Online path: the server decides success, warning or error, and the JSON "message" is
        // shown as is.
        val url = "https://portal-sekolah.example/api/guru/api_absensi_siswa_piket.php"
        val stringRequest = object : StringRequest(Method.POST, url, Response.Listener { response ->
            try {
                val json = JSONObject(response)
                // getString throws when "status" or "message" is missing, and non-JSON responses
                // throw too; both land in the catch below as a data error.
                val status = json.getString("status")
                val message = json.getString("message")

                when (status) {
                    "success" -> {
                        tvResult.text = message
                        tvResult.setTextColor(Color.parseColor("#1B5E20"))
                        scanCount++
                        tvScanCounter.text = scanCount.toString()
                        showIndicator("success")
                        resetScanner(600)
                    }
                    "warning" -> {
                        tvResult.text = message
                        tvResult.setTextColor(Color.parseColor("#F57F17"))
                        showIndicator("warning")
                        resetScanner(800)
                    }
                    else -> {
                        tvResult.text = message
                        tvResult.setTextColor(Color.RED)
                        showIndicator("error")
                        resetScanner(1500)
                    }
                }
            } catch (e: Exception) {
                tvResult.text = "Error Data Server: ${e.message}"
                tvResult.setTextColor(Color.RED)
                showIndicator("error")
                resetScanner(1000)
            }
        }, Response.ErrorListener { error ->
            val isDuplicateLocal = dbHelper.isDuplicateScanOffline(nisn, scanMode)
            val isDuplicateCache = isAlreadyScannedInServerCache(nisn, scanMode)

            if (!isDuplicateLocal && !isDuplicateCache) {
                val success = dbHelper.insertScanDataOffline(nisn, scanMode, nipGuru, idGuruSession)
                if (success) {
                    val constraints = androidx.work.Constraints.Builder()
                        .setRequiredNetworkType(androidx.work.NetworkType.CONNECTED)
                        .build()
                    val syncWork = androidx.work.OneTimeWorkRequest.Builder(SyncWorker::class.java)
                        .setConstraints(constraints).build()
                    androidx.work.WorkManager.getInstance(this)
                        .enqueueUniqueWork("SyncOfflineAbsen", androidx.work.ExistingWorkPolicy.REPLACE, syncWork)

                    tvResult.text = "KONEKSI LELET\nDialihkan ke Mode Offline."
                    tvResult.setTextColor(Color.parseColor("#1B5E20"))
                    scanCount++
                    tvScanCounter.text = scanCount.toString()
                    showIndicator("success")
                    resetScanner(1000)
                } else {
                    tvResult.text = "Koneksi Gagal & Penyimpanan Lokal Penuh/Error"
                    tvResult.setTextColor(Color.RED)
                    showIndicator("error")
                    resetScanner(1500)
                }
            } else {
                tvResult.text = "SUDAH TERSIMPAN (MEMORI)\n$nisn sudah absen $scanMode."
                tvResult.setTextColor(Color.parseColor("#F57F17"))
                showIndicator("warning")
                resetScanner(1000)
            }
        }) {
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = java.util.HashMap()
                params["mode"] = "scan_qr"
                params["nisn"] = nisn
                params["type"] = scanMode
                params["nip"] = nipGuru
                params["user_id"] = idGuruSession
                return params
            }
        }

        // 10 second timeout, zero retries and backoff multiplier 1, so a slow server falls back to
        // offline storage after about 10 seconds and Volley never resends the same POST.
        stringRequest.retryPolicy = com.android.volley.DefaultRetryPolicy(10000, 0, 1f)
        requestQueue.add(stringRequest)
    }

    /**
     * Posts to the main looper so the UI updates and the flag changes happen on the UI thread
     * after the given delay in milliseconds. Until it runs, the decode callback ignores every
     * code.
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
     * Resumes the camera only when the permission is held, because the request flow in onCreate
     * may still be pending; onPause releases the camera while the screen is hidden.
     */
    override fun onResume() {
        super.onResume()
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
        // The isInitialized checks avoid an exception if onCreate ended before these were
        // assigned. Stopping the queue ends its dispatching, and release frees the tone
        // generator's native resources.
        if (::requestQueue.isInitialized) requestQueue.stop()
        if (::toneGen.isInitialized) toneGen.release()
    }
}
