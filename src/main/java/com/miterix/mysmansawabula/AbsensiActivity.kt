/*
 * Runs the teacher attendance screen: it asks the server, or saved preferences when offline, which
 * attendance type is allowed today, shows a front-camera preview, and follows high-accuracy
 * location fixes. The send button is enabled only when a fix is within MAX_DISTANCE metres of the
 * school point and its accuracy is at most MAX_ACCURACY. Sending captures a photo, rotates and
 * shrinks it, and posts it as base64 with the coordinates. With no network, or when the post
 * fails, the photo is saved as a JPEG file with a SQLite row, and a unique WorkManager job is
 * queued. The methods share isAbsensiLocked, the current fix, and the button label "MENGIRIM...",
 * which marks a send in flight.
 */
package com.miterix.mysmansawabula

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.WindowManager
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import android.widget.ArrayAdapter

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

import com.android.volley.DefaultRetryPolicy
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

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

import org.json.JSONObject

/**
 * onCreate sets the layout views and the location client before any other method uses them, so
 * every later call assumes onCreate has finished.
 */
class AbsensiActivity : AppCompatActivity() {

    private lateinit var viewFinder: PreviewView
    private lateinit var tvLokasi: TextView
    private lateinit var tvAkurasi: TextView
    private lateinit var tvStatusCard: TextView
    private lateinit var btnKirim: Button
    private lateinit var btnRefreshLokasi: Button
    private lateinit var spinnerJenis: Spinner
    private lateinit var dbHelper: DatabaseHelper

    // Variabel untuk mengunci tombol jika absen sudah selesai/izin
    private var isAbsensiLocked = false

    // --- KOORDINAT SEKOLAH ---
    private val SCHOOL_LAT = -5.614058
    private val SCHOOL_LON = 122.852979
    /**
     * Both limits are in metres: MAX_DISTANCE is checked against the Haversine result from
     * calculateDistance, and MAX_ACCURACY against the fix's reported accuracy radius.
     */
    private val MAX_DISTANCE = 70.0
    private val MAX_ACCURACY = 60.0

    /**
     * One endpoint serves both requests; the POST field "mode" picks "check_status" or
     * "submit_absen".
     */
    private val URL_API = "https://school-api.example/api/guru/api_absen_native.php"

    /**
     * Stays null until the camera provider callback in startCamera runs; ambilFotoDanKirim returns
     * silently while it is null.
     */
    private var imageCapture: ImageCapture? = null
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private var locationCallback: LocationCallback? = null

    /**
     * The starting accuracy of 999 is above MAX_ACCURACY, so the send button cannot turn on before
     * a real fix overwrites these values. The values sent or saved are whatever the latest fix
     * wrote here.
     */
    private var currentLat = 0.0
    private var currentLon = 0.0
    private var currentAcc = 999.0

    private val requestQueue by lazy { Volley.newRequestQueue(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_absensi)

        // Setting statusBarColor only takes effect when the window draws its own system bar
        // backgrounds, so this flag must come first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#0D47A1")

        dbHelper = DatabaseHelper(this)

        viewFinder = findViewById(R.id.viewFinder)
        tvLokasi = findViewById(R.id.tvLokasiInfo)
        tvAkurasi = findViewById(R.id.tvAkurasiInfo)
        tvStatusCard = findViewById(R.id.tvStatusAbsen)
        btnKirim = findViewById(R.id.btnKirimAbsen)
        btnRefreshLokasi = findViewById(R.id.btnRefreshLokasi)
        spinnerJenis = findViewById(R.id.spinnerJenisAbsen)

        // Must be created before checkPermissions, because that call may start location updates at
        // once.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // 1. Cek Status Dulu ke Server
        checkStatusAbsen()

        // 2. Cek Izin Kamera/Lokasi
        checkPermissions()

        // Clicks are ignored while the screen is locked, even if some path left the button
        // enabled.
        btnKirim.setOnClickListener {
            if (!isAbsensiLocked) ambilFotoDanKirim()
        }

        btnRefreshLokasi.setOnClickListener {
            if (!isAbsensiLocked) refreshLokasi()
        }
    }

    // --- CEK INTERNET ---
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network, or no capabilities for it, counts as offline. Only Wi-Fi or cellular
        // transport counts as online.
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
    }
    // --- CEK STATUS DI AWAL ---
    private fun checkStatusAbsen() {
        // A missing NIP becomes an empty string, which is still sent as the "nip" field.
        val prefs = getSharedPreferences("USER_SESSION", MODE_PRIVATE)
        val nip = prefs.getString("NIP_USERNAME", "")

        tvStatusCard.text = "Status: Mengecek database..."
        // Locks the screen until the status is known. Unlocking alone does not enable the button;
        // the next location fix decides that.
        btnKirim.isEnabled = false // Kunci dulu sementara loading
        isAbsensiLocked = true

        // 🟢 JIKA TIDAK ADA INTERNET, LANGSUNG PAKAI MODE OFFLINE 🟢
        if (!isNetworkAvailable()) {
            fallbackOffline()
            return
        }

        // The reply must be JSON with an "absen_today" key. Each known value maps to the single
        // type offered in the spinner, for example "masuk" offers only "Pulang".
        val stringRequest = object : StringRequest(Method.POST, URL_API,
            Response.Listener { response ->
                try {
                    val jsonResponse = JSONObject(response)
                    // Ambil status dari server (misal: "none", "masuk", "pulang", "izin")
                    val statusServer = jsonResponse.getString("absen_today")

                    val listPilihan = ArrayList<String>()

                    when (statusServer) {
                        "none" -> {
                            // Belum absen sama sekali -> Boleh Masuk
                            listPilihan.add("Masuk")
                            tvStatusCard.text = "Status: Belum Absen Masuk"
                            isAbsensiLocked = false // Buka Kunci
                            spinnerJenis.isEnabled = true
                        }
                        "masuk" -> {
                            // Sudah Masuk -> Wajib Pulang
                            listPilihan.add("Pulang")
                            tvStatusCard.text = "Status: Sudah Masuk (Siap Pulang)"
                            isAbsensiLocked = false // Buka Kunci
                            spinnerJenis.isEnabled = true
                        }
                        "pulang" -> {
                            // 🔴 Sudah Pulang -> Selesai (TOMBOL MATI)
                            listPilihan.add("Selesai")
                            tvStatusCard.text = "Status: Sudah Absen Pulang"
                            // Finished, leave and sick states lock the screen for the rest of this
                            // visit; nothing in this activity unlocks it again.
                            kunciTombol("ABSEN HARI INI SELESAI")
                        }
                        "izin" -> {
                            // 🔴 Sedang Izin -> Libur
                            listPilihan.add("Izin")
                            tvStatusCard.text = "Status: Terdata IZIN"
                            kunciTombol("ANDA TERDATA IZIN")
                        }
                        "sakit" -> {
                            // 🔴 Sedang Sakit -> Libur
                            listPilihan.add("Sakit")
                            tvStatusCard.text = "Status: Terdata SAKIT"
                            kunciTombol("ANDA TERDATA SAKIT")
                        }
                        else -> {
                            // An unknown status still offers "Masuk" and unlocks, but it leaves
                            // the status text and the spinner's enabled state as they were.
                            listPilihan.add("Masuk") // Default
                            isAbsensiLocked = false
                        }
                    }

                    // Pasang pilihan ke Spinner
                    spinnerJenis.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listPilihan)

                } catch (e: Exception) { fallbackOffline() } // 🟢 Tangkap error parsing
            },
            Response.ErrorListener { fallbackOffline() }) { // 🟢 Tangkap jika request gagal

            override fun getParams(): Map<String, String>? {
                // MODE KHUSUS CEK STATUS
                return mapOf(
                    "mode" to "check_status",
                    "nip" to (nip ?: "")
                )
            }
        }

        // A 5-second timeout with zero retries, so a slow or unreachable server falls back to
        // offline choices after about 5 seconds.
        stringRequest.retryPolicy = DefaultRetryPolicy(5000, 0, 1f)
        requestQueue.add(stringRequest)
    }

    /**
     * Picks spinner choices from the "LAST_ABSEN_STATUS" preference, which defaults to "none" and
     * is only read in this activity. "masuk" offers Pulang, "none" offers Masuk, and any other
     * value offers both. This path always unlocks the screen.
     */
    private fun fallbackOffline() {
        val prefs = getSharedPreferences("USER_SESSION", MODE_PRIVATE)
        val lastStatus = prefs.getString("LAST_ABSEN_STATUS", "none")
        val listPilihanOffline = ArrayList<String>()

        if (lastStatus == "masuk") {
            listPilihanOffline.add("Pulang")
            tvStatusCard.text = "Status OFFLINE: Lanjut Absen Pulang"
        } else if (lastStatus == "none") {
            listPilihanOffline.add("Masuk")
            tvStatusCard.text = "Status OFFLINE: Silakan Absen Masuk"
        } else {
            listPilihanOffline.add("Masuk")
            listPilihanOffline.add("Pulang")
            tvStatusCard.text = "Status OFFLINE: Pilih Manual"
        }

        spinnerJenis.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listPilihanOffline)
        isAbsensiLocked = false
        spinnerJenis.isEnabled = true
    }

    // Fungsi Helper Kunci Tombol
    private fun kunciTombol(pesan: String) {
        // The lock is set first, so the location callback stops relabelling the button and the
        // click handlers stop acting.
        isAbsensiLocked = true
        btnKirim.isEnabled = false
        btnKirim.text = pesan
        btnKirim.setBackgroundColor(Color.GRAY) // Ubah jadi abu-abu
        spinnerJenis.isEnabled = false
    }


    /**
     * Restarts location tracking. It does nothing when the screen is locked or a send is in
     * flight. Otherwise it disables the send button while searching, removes the old callback, and
     * after 500 ms starts a fresh request.
     */
    private fun refreshLokasi() {
        if (isAbsensiLocked) return // Cegah refresh jika sudah selesai
        // A disabled button labelled "MENGIRIM..." means a photo is being sent; refreshing then
        // would let a later fix re-enable the button mid-send.
        if (!btnKirim.isEnabled && btnKirim.text.toString() == "MENGIRIM...") return

        Toast.makeText(this, "Mencari ulang lokasi...", Toast.LENGTH_SHORT).show()
        tvLokasi.text = "Sedang mencari lokasi..."
        tvAkurasi.text = "Mohon tunggu..."
        btnKirim.isEnabled = false
        btnKirim.text = "MENCARI LOKASI..."
        btnKirim.setBackgroundColor(Color.GRAY)

        if (::fusedLocationClient.isInitialized) {
            locationCallback?.let { fusedLocationClient.removeLocationUpdates(it) }
        }

        Handler(Looper.getMainLooper()).postDelayed({
            // startLocationUpdates builds a new callback and stores it in locationCallback,
            // replacing the one removed above.
            startLocationUpdates()
        }, 500)
    }

    /**
     * Camera and fine location are both required; if either is missing, both are requested
     * together.
     */
    private fun checkPermissions() {
        val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        if (permissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) {
            startCamera()
            startLocationUpdates()
        } else {
            requestPermissionLauncher.launch(permissions)
        }
    }

    /**
     * Registered as a property initializer so it exists before the activity starts, which
     * registerForActivityResult requires. If any permission is denied, the activity closes.
     */
    private val requestPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
        if (permissions.all { it.value }) {
            startCamera()
            startLocationUpdates()
        } else {
            Toast.makeText(this, "Izin Kamera & Lokasi Ditolak!", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    /**
     * Getting the provider is asynchronous; the listener runs on the main executor. unbindAll
     * clears earlier bindings before the preview and capture use cases are bound to this
     * activity's lifecycle.
     */
    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener({
            val cameraProvider: ProcessCameraProvider = cameraProviderFuture.get()
            val preview = Preview.Builder().build().also { it.setSurfaceProvider(viewFinder.surfaceProvider) }
            imageCapture = ImageCapture.Builder().build()
            val cameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA
            try {
                cameraProvider.unbindAll()
                cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture)
            } catch (e: Exception) { Toast.makeText(this, "Gagal Kamera", Toast.LENGTH_SHORT).show() }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun startLocationUpdates() {
        // Asks for a high-accuracy fix about every 2000 ms; results arrive on the main looper, so
        // the callback can change views directly.
        val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 2000).build()
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                // Once the screen is locked, fixes are dropped entirely, so the readouts and the
                // button stay as they were.
                if (isAbsensiLocked) return // Jangan update UI jika sudah terkunci

                val location: Location = locationResult.lastLocation ?: return
                currentLat = location.latitude
                currentLon = location.longitude
                currentAcc = location.accuracy.toDouble()

                val distance = calculateDistance(currentLat, currentLon, SCHOOL_LAT, SCHOOL_LON)
                tvLokasi.text = "Lat: $currentLat, Lon: $currentLon\nJarak: ${String.format("%.1f", distance)} m"
                tvAkurasi.text = "Akurasi: ${String.format("%.1f", currentAcc)} m"

                // During a send, the readouts still refresh, but the button keeps its disabled
                // "MENGIRIM..." state.
                if (!btnKirim.isEnabled && btnKirim.text.toString() == "MENGIRIM...") return

                // Example: accuracy 12 m at 45 m distance enables sending. At 80 m the label reads
                // out of range whatever the accuracy. At 45 m with accuracy 75 m the label reads
                // poor GPS accuracy.
                if (currentAcc <= MAX_ACCURACY && distance <= MAX_DISTANCE) {
                    btnKirim.isEnabled = true
                    btnKirim.text = "AMBIL FOTO & ABSEN"
                    btnKirim.setBackgroundColor(Color.parseColor("#10B981"))
                } else {
                    btnKirim.isEnabled = false
                    btnKirim.setBackgroundColor(Color.GRAY)
                    if (distance > MAX_DISTANCE) btnKirim.text = "DILUAR JANGKAUAN SEKOLAH"
                    else btnKirim.text = "AKURASI GPS BURUK"
                }
            }
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // The permission is checked again because requestLocationUpdates needs fine location
            // granted at call time.
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback!!, Looper.getMainLooper())
        }
    }

    // Jarak dua titik koordinat dalam meter (rumus Haversine)
    private fun calculateDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val R = 6371000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        return R * c
    }

    /**
     * Marks the send as in flight, then captures a single in-memory image on the main executor, so
     * the callbacks below can update views.
     */
    private fun ambilFotoDanKirim() {
        if (isAbsensiLocked) return
        val imageCapture = imageCapture ?: return

        btnKirim.isEnabled = false
        btnKirim.text = "MENGIRIM..."

        imageCapture.takePicture(ContextCompat.getMainExecutor(this), object : ImageCapture.OnImageCapturedCallback() {
            override fun onCaptureSuccess(image: ImageProxy) {
                // 🟢 1. AMBIL BYTE GAMBAR DARI BUFFER 🟢
                val buffer: java.nio.ByteBuffer = image.planes[0].buffer
                val bytes = ByteArray(buffer.remaining())
                buffer.get(bytes)

                // Konversi langsung ke Bitmap
                val bitmapRaw = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

                // The sensor frame is not upright; rotating by the reported degrees makes the
                // saved and sent photo upright.
                val rotationDegrees = image.imageInfo.rotationDegrees.toFloat()
                val matrix = android.graphics.Matrix()
                matrix.postRotate(rotationDegrees)

                // Putar sesuai kamera HP
                val rotatedBitmap = android.graphics.Bitmap.createBitmap(bitmapRaw, 0, 0, bitmapRaw.width, bitmapRaw.height, matrix, true)

                // 2. Resize agar sisi terpanjang maksimal 640
                val maxResolution = 640f
                // The smaller of the two ratios makes the longer side exactly 640. Example:
                // 1920x1080 gives min(0.333, 0.593) = 0.333, so the result is 640x360.
                val ratio = minOf(maxResolution / rotatedBitmap.width, maxResolution / rotatedBitmap.height)
                val newWidth = (rotatedBitmap.width * ratio).roundToInt()
                val newHeight = (rotatedBitmap.height * ratio).roundToInt()

                val resizedBitmap = android.graphics.Bitmap.createScaledBitmap(rotatedBitmap, newWidth, newHeight, false)
                val base64Image = bitmapToBase64(resizedBitmap)

                // Closing the proxy releases its buffer. The bytes were already copied, so the
                // bitmaps stay usable afterwards.
                image.close()

                // Falls back to "Masuk" when the spinner has no selection.
                val jenisAbsen = spinnerJenis.selectedItem?.toString() ?: "Masuk"

                // 🟢 JIKA TIDAK ADA SINYAL INTERNET -> LANGSUNG SIMPAN KE PENYIMPANAN OFFLINE
                if (!isNetworkAvailable()) {
                    // The offline path gets the bitmap rather than base64 because it writes its
                    // own JPEG file.
                    simpanKeBrankasOffline(resizedBitmap, jenisAbsen)
                    return
                }

                // 🟢 JIKA ADA INTERNET -> KIRIM KE SERVER
                kirimDataKeServer(base64Image, jenisAbsen, resizedBitmap)
            }

            override fun onError(exception: ImageCaptureException) {
                // Only re-enables the button; the next location fix restores its label and colour.
                btnKirim.isEnabled = true
                Toast.makeText(baseContext, "Gagal Foto: ${exception.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun bitmapToBase64(bitmap: Bitmap): String {
        val byteArrayOutputStream = ByteArrayOutputStream()
        // Quality 70 JPEG; NO_WRAP keeps the base64 on one line, with no newlines inside the form
        // field.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, byteArrayOutputStream)
        return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP)
    }

    // 🟢 FUNGSI INTI: SIMPAN BACKUP OFFLINE (FOTO + DB + WORKMANAGER) 🟢
    private fun simpanKeBrankasOffline(bitmap: android.graphics.Bitmap, jenisAbsen: String) {
        try {
            val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
            val nip = sharedPref.getString("NIP_USERNAME", "") ?: ""
            // A missing user id is stored as "0".
            val userId = sharedPref.getInt("USER_ID", 0).toString()

            val timeMillis = System.currentTimeMillis()
            val fileName = "offline_absen_${nip}_$timeMillis.jpg"

            // Cari folder internal aplikasi (Gak butuh izin storage)
            val cacheDir = java.io.File(applicationContext.filesDir, "absen_offline")
            if (!cacheDir.exists()) cacheDir.mkdirs()
            val file = java.io.File(cacheDir, fileName)

            // Tulis file JPG-nya ke Memori HP
            java.io.FileOutputStream(file).use { out ->
                bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 70, out)
                out.flush()
            }

            // Masukkan alamat foto + lokasi + jenis jam ke SQLite
            val success = dbHelper.insertAbsenGuruOffline(nip, userId, jenisAbsen, currentLat, currentLon, currentAcc, fileName)

            if (success) {
                // 🔥 Jadwalkan WorkManager agar data terkirim otomatis saat ada sinyal internet 🔥
                val constraints = androidx.work.Constraints.Builder()
                    .setRequiredNetworkType(androidx.work.NetworkType.CONNECTED)
                    .build()
                val syncWork = androidx.work.OneTimeWorkRequest.Builder(SyncWorker::class.java)
                    .setConstraints(constraints).build()
                // The fixed unique name with REPLACE swaps any pending sync request for this new
                // one, so at most one such request waits for connectivity.
                androidx.work.WorkManager.getInstance(this).enqueueUniqueWork("SyncOfflineGuru", androidx.work.ExistingWorkPolicy.REPLACE, syncWork)

                AlertDialog.Builder(this)
                    .setTitle("Absen (OFFLINE) BERHASIL")
                    .setMessage("Data ${jenisAbsen} berhasil disimpan di HP. Akan dikirim otomatis saat sinyal internet kembali stabil.")
                    .setPositiveButton("OK") { _, _ -> finish() }
                    .setCancelable(false)
                    .show()
            } else {
                Toast.makeText(this, "Gagal menyimpan data ke memori HP.", Toast.LENGTH_LONG).show()
                btnKirim.isEnabled = true
                btnKirim.text = "AMBIL FOTO & ABSEN"
            }
        } catch (e: Exception) {
            // Any I/O or database exception keeps the user on the screen with the button usable
            // again.
            e.printStackTrace()
            Toast.makeText(this, "Memori HP penuh / Error Cache.", Toast.LENGTH_LONG).show()
            btnKirim.isEnabled = true
        }
    }

    // 🟢 FUNGSI KIRIM KE SERVER ONLINE 🟢
    private fun kirimDataKeServer(base64Image: String, jenisAbsen: String, bitmap: android.graphics.Bitmap) {
        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        val nip = sharedPref.getString("NIP_USERNAME", "")
        val userId = sharedPref.getInt("USER_ID", 0)

        val stringRequest = object : StringRequest(Method.POST, URL_API,
            Response.Listener { response ->
                try {
                    val json = JSONObject(response)
                    if (json.getString("status") == "success") {
                        AlertDialog.Builder(this).setTitle("BERHASIL").setMessage(json.getString("message"))
                            .setPositiveButton("OK") { _, _ -> finish() }.setCancelable(false).show()
                    } else {
                        // The "Coba Lagi" button only resets the button; the user must press it
                        // again to take a new photo.
                        AlertDialog.Builder(this).setTitle("GAGAL").setMessage(json.getString("message"))
                            .setPositiveButton("Coba Lagi") { d, _ -> d.dismiss(); btnKirim.isEnabled = true; btnKirim.text = "AMBIL FOTO & ABSEN" }.show()
                    }
                } catch (e: Exception) {
                    // 🟢 KALAU RESPON SERVER TIDAK BISA DIBACA, SIMPAN OFFLINE SAJA 🟢
                    simpanKeBrankasOffline(bitmap, jenisAbsen)
                }
            },
            Response.ErrorListener {
                // 🟢 KALAU REQUEST GAGAL (MISAL INTERNET MATI), SIMPAN OFFLINE 🟢
                simpanKeBrankasOffline(bitmap, jenisAbsen)
            }) {

            // Doubles are sent with toString, so coordinates keep full precision. The photo
            // travels as base64 JPEG in the "image_data" field.
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["mode"] = "submit_absen"
                params["nip"] = nip ?: ""
                params["user_id"] = userId.toString()
                params["latitude"] = currentLat.toString()
                params["longitude"] = currentLon.toString()
                params["accuracy"] = currentAcc.toString()
                params["image_data"] = base64Image
                params["status_absensi"] = jenisAbsen
                return params
            }
        }

        // A 10-second timeout with zero retries; a timeout goes to the ErrorListener and so to the
        // offline save.
        stringRequest.retryPolicy = DefaultRetryPolicy(10000, 0, 1f)
        requestQueue.add(stringRequest)
    }

    /**
     * Removes the location callback so no fixes reach a destroyed activity, then stops the request
     * queue's dispatching.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (::fusedLocationClient.isInitialized) {
            locationCallback?.let { fusedLocationClient.removeLocationUpdates(it) }
        }
        requestQueue.stop()
    }
}
