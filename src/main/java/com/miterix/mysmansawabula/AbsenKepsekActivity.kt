/*
 * Records an attendance entry (Masuk, Pulang, Izin or Sakit) together with a front-camera photo
 * and the device's GPS fix. On start it asks which status already exists today. It asks the
 * server, or the local database when no Wi-Fi or cellular network is present. It then fills the
 * spinner with the allowed next choices and may lock the send button. Camera and location start
 * once both permissions are granted, and each location update refreshes the distance readout and
 * enables sending only for a usable fix. Sending captures a photo and posts it; when offline or
 * when the request fails, it falls back to a local file, a database row and a WorkManager sync
 * job. The send button's text doubles as shared state: the lock and in-progress labels stop
 * location updates and refreshes from re-enabling it.
 */
package com.miterix.mysmansawabula

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.android.volley.DefaultRetryPolicy
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import java.io.ByteArrayOutputStream
import java.io.File

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

import org.json.JSONObject

class AbsenKepsekActivity : AppCompatActivity() {

    /**
     * Fixed reference point for the distance readout; the distance is only displayed and never
     * gates the send button, which depends on fix quality alone.
     */
    private val SCHOOL_LAT = -5.614058
    private val SCHOOL_LON = 122.852979
    /**
     * One endpoint serves both calls; the form field mode selects check_status or submit_absen.
     */
    private val URL_API = "https://sekolah.example/api/kepsek/api_absen_kepsek.php"

    private lateinit var viewFinder: PreviewView
    private lateinit var tvLokasi: TextView
    private lateinit var tvAkurasi: TextView
    private lateinit var tvStatusCard: TextView
    private lateinit var btnKirim: Button
    private lateinit var btnRefreshLokasi: Button
    private lateinit var spinnerJenis: Spinner

    /**
     * Zero coordinates and 999 m accuracy mean no fix yet: the location callback needs non-zero
     * latitude and longitude and accuracy below 500 m, so these start values never enable sending.
     */
    private var currentLat = 0.0
    private var currentLon = 0.0
    private var currentAcc = 999.0

    /**
     * Stays null until the camera provider listener in startCamera runs; ambilFotoDanKirim returns
     * early while it is null.
     */
    private var imageCapture: ImageCapture? = null
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private var locationCallback: LocationCallback? = null
    private lateinit var dbHelper: DatabaseHelper
    /**
     * Lazy so the queue is built only on first use, letting onDestroy check isInitialized and stop
     * a queue only if one exists.
     */
    private val requestQueueLazy = lazy { Volley.newRequestQueue(this) }
    private val requestQueue: RequestQueue get() = requestQueueLazy.value

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_absen_kepsek)

        // --- LOGIKA STATUS BAR ---
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#00695C")

        viewFinder = findViewById(R.id.viewFinder)
        tvLokasi = findViewById(R.id.tvLokasiInfo)
        tvAkurasi = findViewById(R.id.tvAkurasiInfo)
        tvStatusCard = findViewById(R.id.tvStatusAbsen)
        btnKirim = findViewById(R.id.btnKirimAbsen)
        btnRefreshLokasi = findViewById(R.id.btnRefreshLokasi)
        spinnerJenis = findViewById(R.id.spinnerJenisAbsen)

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        dbHelper = DatabaseHelper(this)

        // The status request can answer after location updates have already enabled the button;
        // lockButton then overrides that state, and later updates leave the locked labels alone.
        checkStatusAbsen()
        checkPermissions()

        btnKirim.setOnClickListener {
            // Disabled before the call, so the button stays off even when ambilFotoDanKirim
            // returns early because the camera is not bound yet; the next location update
            // re-enables it in that case.
            btnKirim.isEnabled = false
            ambilFotoDanKirim()
        }

        btnRefreshLokasi.setOnClickListener {
            refreshLokasi()
        }
    }

    override fun onDestroy() {
        // Both guards keep shutdown from touching an uninitialized lateinit client or creating a
        // Volley queue just to stop it.
        if (::fusedLocationClient.isInitialized) locationCallback?.let { fusedLocationClient.removeLocationUpdates(it) }
        if (requestQueueLazy.isInitialized()) requestQueueLazy.value.stop()
        super.onDestroy()
    }

    // --- FUNGSI BANTUAN: Cek Koneksi Internet ---
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Only Wi-Fi or cellular transport counts as online; no active network, no capabilities,
        // or any other transport sends callers down their offline branches.
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
    }

    private fun checkStatusAbsen() {
        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        // An empty NIP is used as is when no session value is stored.
        val nipKepsek = sharedPref.getString("NIP_USERNAME", "") ?: ""

        if (!isNetworkAvailable()) {
            // Jika HP Tidak Ada Sinyal, cek dari memori lokal
            val statusLokal = dbHelper.getLastAbsenKepsekToday(nipKepsek)
            val listPilihan = ArrayList<String>()

            // Masuk allows only Pulang next, while Pulang, Sakit or Izin lock the button; a stored
            // value outside these four leaves the choice list empty.
            if (statusLokal == null) {
                // Belum pernah absen sama sekali
                listPilihan.add("Masuk")
                listPilihan.add("Izin")
                listPilihan.add("Sakit")
                tvStatusCard.text = "Status (Offline): Belum Absen"
            } else when (statusLokal) {
                "Masuk" -> {
                    listPilihan.add("Pulang")
                    tvStatusCard.text = "Status (Offline): Sudah Masuk (Siap Pulang)"
                }
                "Pulang", "Sakit", "Izin" -> {
                    listPilihan.add("Selesai")
                    // Only Pulang gets the ABSEN SELESAI label; Izin and Sakit get ANDA SEDANG
                    // plus the status, e.g. ANDA SEDANG IZIN. Both labels are the markers that
                    // refreshLokasi and the location callback test.
                    if(statusLokal == "Pulang") {
                        tvStatusCard.text = "Status (Offline): Selesai"
                        lockButton("ABSEN SELESAI")
                    } else {
                        tvStatusCard.text = "Status (Offline): $statusLokal"
                        lockButton("ANDA SEDANG $statusLokal".uppercase())
                    }
                }
            }

            val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listPilihan)
            spinnerJenis.adapter = adapter
            return
        }

        // Jika Ada Sinyal, baru tembak ke server
        tvStatusCard.text = "Status: Mengecek database..."

        // Online path: posts mode check_status with the NIP, and the absen_today field of the
        // reply decides the choices; a missing field reads as none.
        val request = object : StringRequest(Method.POST, URL_API,
            Response.Listener { response ->
                try {
                    val json = JSONObject(response)
                    val statusAbsenHariIni = json.optString("absen_today", "none")

                    val listPilihan = ArrayList<String>()

                    // Same mapping as the offline branch, but with lowercase server values; an
                    // unrecognized value offers only Masuk and locks nothing.
                    when (statusAbsenHariIni) {
                        "none" -> {
                            listPilihan.add("Masuk")
                            listPilihan.add("Izin")
                            listPilihan.add("Sakit")
                            tvStatusCard.text = "Status: Belum Absen"
                        }
                        "masuk" -> {
                            listPilihan.add("Pulang")
                            tvStatusCard.text = "Status: Sudah Masuk (Siap Pulang)"
                        }
                        "pulang", "izin", "sakit" -> {
                            listPilihan.add("Selesai")
                            if (statusAbsenHariIni == "pulang") {
                                tvStatusCard.text = "Status: Sudah Absen Pulang"
                                lockButton("ABSEN SELESAI")
                            } else {
                                tvStatusCard.text = if (statusAbsenHariIni == "izin") "Status: Izin (Selesai)" else "Status: Sakit (Selesai)"
                                lockButton("ANDA SEDANG ${statusAbsenHariIni.uppercase()}")
                            }
                        }
                        else -> listPilihan.add("Masuk")
                    }

                    val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listPilihan)
                    spinnerJenis.adapter = adapter

                } catch (e: Exception) {
                    // A reply that is not valid JSON falls back to offering only Masuk, as does a
                    // network error below.
                    tvStatusCard.text = "Status: Gagal membaca data server"
                    spinnerJenis.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, arrayOf("Masuk"))
                }
            },
            Response.ErrorListener {
                tvStatusCard.text = "Status: Gagal koneksi"
                spinnerJenis.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, arrayOf("Masuk"))
            }) {
            override fun getParams(): MutableMap<String, String> {
                return hashMapOf("mode" to "check_status", "nip" to nipKepsek)
            }
        }
        requestQueue.add(request)
    }

    /**
     * Locks the button and the spinner together. The msg text is what later checks compare
     * against, so the exact strings ABSEN SELESAI and ANDA SEDANG must match those in
     * refreshLokasi and the location callback.
     */
    private fun lockButton(msg: String) {
        btnKirim.isEnabled = false
        btnKirim.text = msg
        btnKirim.setBackgroundColor(Color.GRAY)
        spinnerJenis.isEnabled = false
    }

    /**
     * Restarts tracking so a fresh fix replaces the stored one; the button shows MENCARI LOKASI
     * until the next callback sets its fix-quality label.
     */
    private fun refreshLokasi() {
        // A locked button or a capture in progress stops a refresh here.
        if (!btnKirim.isEnabled && (btnKirim.text == "ABSEN SELESAI" || btnKirim.text.contains("ANDA SEDANG") || btnKirim.text == "MEMPROSES...")) return

        tvLokasi.text = "Sedang mencari lokasi..."
        tvAkurasi.text = "Mohon tunggu..."
        btnKirim.isEnabled = false
        btnKirim.text = "MENCARI LOKASI..."
        btnKirim.setBackgroundColor(Color.GRAY)

        // The old callback is removed first because startLocationUpdates builds a new callback
        // object; without removal the previous registration would keep delivering updates.
        if (::fusedLocationClient.isInitialized && locationCallback != null) fusedLocationClient.removeLocationUpdates(locationCallback!!)
        // The 500 ms delay separates removal from re-registration, and the isDestroyed check
        // avoids registering updates for an activity that closed during the wait.
        Handler(Looper.getMainLooper()).postDelayed({ if (!isDestroyed) startLocationUpdates() }, 500)
    }

    /**
     * Registered as a property initializer so the launcher exists before the activity starts, as
     * the Activity Result API requires. Refusing either camera or fine location closes the screen.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        if (permissions.values.all { it }) {
            startCamera()
            startLocationUpdates()
        } else {
            Toast.makeText(this, "Izin Ditolak!", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    private fun checkPermissions() {
        val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        if (permissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) {
            startCamera()
            startLocationUpdates()
        } else {
            requestPermissionLauncher.launch(permissions)
        }
    }

    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener({
            val cameraProvider = cameraProviderFuture.get()
            // The preview is drawn into the on-screen PreviewView; capture uses minimize-latency
            // mode on the front camera.
            val preview = Preview.Builder().build().also { it.setSurfaceProvider(viewFinder.surfaceProvider) }
            imageCapture = ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build()
            val cameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA
            try {
                // Unbinding first clears use cases from any earlier bind before the new ones
                // attach to this activity's lifecycle.
                cameraProvider.unbindAll()
                cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture)
            } catch (exc: Exception) {
                Toast.makeText(this, "Gagal Kamera", Toast.LENGTH_SHORT).show()
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun startLocationUpdates() {
        // High-accuracy updates are requested every 2000 ms.
        val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 2000)
            .build()

        // Each call overwrites locationCallback; that field holds the object which onDestroy and
        // refreshLokasi remove.
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                val location = locationResult.lastLocation ?: return
                currentLat = location.latitude
                currentLon = location.longitude
                currentAcc = location.accuracy.toDouble()

                // Haversine distance in metres, shown with one decimal; a fix 0.01 degrees of
                // latitude away reads about 1111.9 m.
                val jarak = calculateDistance(currentLat, currentLon, SCHOOL_LAT, SCHOOL_LON)
                tvLokasi.text = "Lat: $currentLat\nLon: $currentLon\nJarak dr Sekolah: ${String.format("%.1f", jarak)} m"
                tvAkurasi.text = "Akurasi: ${String.format("%.1f", currentAcc)} meter"

                // The label embeds the spinner choice current at this update, e.g. AMBIL FOTO &
                // KIRIM (Pulang); a new spinner choice appears only on the next update.
                val selectedItem = spinnerJenis.selectedItem?.toString() ?: ""

                // Tombol yang sudah dikunci (selesai/izin/sakit) atau sedang memproses tidak diubah oleh update lokasi
                if (btnKirim.text != "ABSEN SELESAI" && !btnKirim.text.contains("ANDA SEDANG") && !(!btnKirim.isEnabled && btnKirim.text == "MEMPROSES...")) {
                    // A fix is usable when both coordinates are non-zero and accuracy is under 500
                    // m: an accuracy of 35.2 m enables sending, while 620 m shows AKURASI GPS
                    // BURUK.
                    if (currentLat != 0.0 && currentLon != 0.0 && currentAcc < 500) {
                        btnKirim.isEnabled = true
                        btnKirim.setBackgroundColor(Color.parseColor("#00695C"))
                        btnKirim.text = "AMBIL FOTO & KIRIM ($selectedItem)"
                    } else {
                        btnKirim.isEnabled = false
                        btnKirim.setBackgroundColor(Color.GRAY)
                        btnKirim.text = "AKURASI GPS BURUK"
                    }
                }
            }
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Delivery on the main looper lets the callback update views directly; without fine
            // location permission no updates are registered.
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback!!, Looper.getMainLooper())
        }
    }

    /**
     * Haversine formula on a sphere of radius 6371000 m, where a is the squared half-chord and c
     * the central angle. For points 1 degree of latitude apart, dLat is 0.017453 rad, a is about
     * 7.6e-5 and the result is about 111195 m.
     */
    private fun calculateDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val R = 6371000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2).pow(2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(dLon / 2).pow(2)
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        return R * c
    }

    private fun ambilFotoDanKirim() {
        val instance = imageCapture ?: return
        btnKirim.text = "MEMPROSES..."
        btnKirim.isEnabled = false
        instance.takePicture(ContextCompat.getMainExecutor(this), object : ImageCapture.OnImageCapturedCallback() {
            override fun onCaptureSuccess(image: ImageProxy) {
                try {
                    // ImageCapture delivers an in-memory capture as JPEG in plane 0, so the whole
                    // buffer is decoded as one encoded file.
                    val buffer = image.planes[0].buffer
                    val bytes = ByteArray(buffer.remaining())
                    buffer.get(bytes)
                    var bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    // rotationDegrees is applied to the pixels so the uploaded image is upright;
                    // the raw bytes kept for offline storage are not rotated.
                    val rotation = image.imageInfo.rotationDegrees
                    if (rotation != 0) {
                        val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                    }
                    // The longer side is scaled to 640 and the aspect ratio is preserved, so a
                    // portrait capture stays portrait.
                    val scale = 640f / maxOf(bitmap.width, bitmap.height)
                    // Example: 1080x1920 gives a scale of 0.333 and a 360x640 result, while
                    // 480x320 is enlarged to 640x426. coerceAtLeast(1) keeps a very thin image
                    // from reaching a zero dimension.
                    val resizedBitmap = Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1), (bitmap.height * scale).toInt().coerceAtLeast(1), true)

                    // Cek ulang sinyal sebelum mengirim
                    if (isNetworkAvailable()) {
                        // Online, the resized JPEG is sent as Base64; offline, the original
                        // full-size capture bytes are stored instead.
                        kirimDataKeServer(bitmapToBase64(resizedBitmap), bytes)
                    } else {
                        simpanDataOffline(bytes)
                    }

                } catch (e: Exception) {
                    // A decode or scaling failure re-enables sending with a retry label; the
                    // finally block closes the frame in every case.
                    btnKirim.isEnabled = true
                    btnKirim.text = "COBA LAGI"
                } finally { image.close() }
            }
            override fun onError(exception: ImageCaptureException) {
                // Capture failure re-enables the button, and the next location update replaces
                // this label.
                btnKirim.isEnabled = true
                btnKirim.text = "AMBIL FOTO"
            }
        })
    }

    private fun bitmapToBase64(bitmap: Bitmap): String {
        val outputStream = ByteArrayOutputStream()
        // JPEG quality 70; NO_WRAP keeps the Base64 on one line so it travels as a single form
        // value.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outputStream)
        return Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP)
    }

    private fun kirimDataKeServer(base64Image: String, rawImageBytes: ByteArray) {
        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        val dbUsername = sharedPref.getString("NIP_USERNAME", "") ?: ""
        // Falls back to Masuk when the spinner has no selection.
        val selectedJenis = spinnerJenis.selectedItem?.toString() ?: "Masuk"

        // The error listener runs for timeouts and HTTP error codes as well as lost connections,
        // and each of these stores the unscaled capture offline.
        val request = object : StringRequest(Method.POST, URL_API,
            Response.Listener { response ->
                btnKirim.isEnabled = true
                try {
                    val json = JSONObject(response)
                    // A missing status or message key throws and is reported by the catch below;
                    // on success, OK is the dialog's only way out and it ends the activity.
                    if (json.getString("status") == "success") {
                        AlertDialog.Builder(this).setTitle("BERHASIL").setMessage(json.getString("message"))
                            .setPositiveButton("OK") { _, _ -> finish() }.setCancelable(false).show()
                    } else {
                        Toast.makeText(this, json.getString("message"), Toast.LENGTH_LONG).show()
                    }
                } catch (e: Exception) { Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_LONG).show() }
            },
            Response.ErrorListener {
                // Jika gagal tembak API, amankan file ke database SQLite
                simpanDataOffline(rawImageBytes)
            }) {
            // Volley calls getParams when it builds the request body, so the coordinates sent are
            // those current at that moment.
            override fun getParams(): MutableMap<String, String> {
                return hashMapOf(
                    "mode" to "submit_absen",
                    "nip" to dbUsername,
                    "latitude" to currentLat.toString(),
                    "longitude" to currentLon.toString(),
                    "accuracy" to currentAcc.toString(),
                    "status_absensi" to selectedJenis,
                    "image_data" to base64Image
                )
            }
        }
        // 10 s timeout with zero retries: a slow server reaches the error listener, and so the
        // offline path, after a single attempt.
        request.retryPolicy = DefaultRetryPolicy(10000, 0, 1.0f)
        requestQueue.add(request)
    }

    /**
     * Writes the capture to a file in the app's files directory, then a database row naming it,
     * then schedules the sync job. A failed insert can leave a file with no row.
     */
    private fun simpanDataOffline(imageBytes: ByteArray) {
        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        val dbUsername = sharedPref.getString("NIP_USERNAME", "") ?: ""
        // USER_ID defaults to 0 when absent and is stored as text.
        val userId = sharedPref.getInt("USER_ID", 0).toString()
        val selectedJenis = spinnerJenis.selectedItem?.toString() ?: "Masuk"
        val fileName = "Kepsek_${dbUsername}_${System.currentTimeMillis()}.jpg"

        try {
            val folder = File(applicationContext.filesDir, "absen_kepsek_offline")
            if (!folder.exists()) folder.mkdirs()
            val fileFisik = File(folder, fileName)
            fileFisik.writeBytes(imageBytes)

            val sukses = dbHelper.insertAbsenKepsekOffline(dbUsername, userId, selectedJenis, currentLat, currentLon, currentAcc, fileName)
            if (sukses) {
                // The sync work waits for any connected network; REPLACE under the unique name
                // drops a still-pending sync request and queues this one in its place.
                val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                val syncRequest = OneTimeWorkRequest.Builder(SyncWorker::class.java).setConstraints(constraints).build()
                WorkManager.getInstance(this).enqueueUniqueWork("SyncOfflineAbsen", ExistingWorkPolicy.REPLACE, syncRequest)

                // As with the online success dialog, OK is the only way out and it closes the
                // activity.
                AlertDialog.Builder(this).setTitle("TERSENDA (OFFLINE)").setMessage("Koneksi internet terputus.\nData absen $selectedJenis telah disimpan di memori HP dan akan dikirim otomatis saat sinyal kembali.")
                    .setPositiveButton("OK") { _, _ -> finish() }.setCancelable(false).show()
            } else {
                Toast.makeText(this, "Gagal menyimpan ke memori HP!", Toast.LENGTH_LONG).show()
                btnKirim.isEnabled = true
                btnKirim.text = "COBA LAGI"
            }
        } catch (e: Exception) {
            // File or database exceptions re-enable the button but keep its current label.
            Toast.makeText(this, "Terjadi kesalahan sistem lokal.", Toast.LENGTH_LONG).show()
            btnKirim.isEnabled = true
        }
    }
}
