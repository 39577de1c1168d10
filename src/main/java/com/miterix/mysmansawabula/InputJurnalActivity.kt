/*
 * An Android screen for entering a class journal: the teacher types the lesson material and notes,
 * takes one required photo and one optional photo, and the screen sends them with the schedule id,
 * session ids and last known location as one form POST. There is one back camera, shared by two
 * preview boxes. activeCameraMode records which box the camera is bound to, and startCameraFor
 * rebinds it to a given box. A photo button first moves the camera to its box and captures on the
 * next click. Each capture is rotated, scaled, JPEG-compressed and Base64-encoded into a field
 * that simpanJurnal reads when saving.
 */
package com.miterix.mysmansawabula

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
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
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.gms.location.LocationServices
import org.json.JSONObject
import java.io.ByteArrayOutputStream

class InputJurnalActivity : AppCompatActivity() {

    /**
     * Comes from the JADWAL_ID intent extra and is 0 when that extra is missing; it is sent as
     * jadwal_id.
     */
    private var jadwalId = 0
    private lateinit var etMateri: EditText
    private lateinit var etCatatan: EditText
    private lateinit var spStatus: Spinner
    private lateinit var btnSimpan: Button

    // Kamera 1 (Kegiatan Kelas)
    private lateinit var viewFinder1: PreviewView
    private lateinit var ivResult1: ImageView
    private lateinit var btnAmbilFoto1: Button

    // Kamera 2
    private lateinit var viewFinder2: PreviewView
    private lateinit var ivResult2: ImageView
    private lateinit var btnAmbilFoto2: Button

    /**
     * Replaced on every startCameraFor call, so takePhoto uses the capture use case bound to the
     * current box. It stays null until the first bind finishes, or for good if camera permission
     * is denied, and takePhoto then returns without doing anything.
     */
    private var imageCapture: ImageCapture? = null
    private val URL_API = "https://school.example/api/guru/api_input_jurnal.php"

    // Status Foto
    private var fotoBase64_1 = "" // Foto 1 (Wajib)
    /**
     * An empty string means no photo. simpanJurnal refuses to save while photo 1 is empty, while
     * photo 2 is sent as an empty field when it was not taken.
     */
    private var fotoBase64_2 = "" // Foto 2 (Opsional)

    /**
     * These flags decide whether a photo button click resets its box or starts a capture.
     */
    private var isFoto1Taken = false
    private var isFoto2Taken = false

    // Logika Switching Kamera: 1 atau 2
    private var activeCameraMode = 1

    /**
     * Stays empty until the location callback runs, so a save made before then sends an empty
     * lokasi. It becomes "-" when permission is missing or no last location exists.
     */
    private var lokasiGps = ""
    /**
     * Created lazily on first use. onDestroy also touches it, so a queue is created there even
     * when nothing was saved.
     */
    private val requestQueue by lazy { Volley.newRequestQueue(this) }

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity starts. A grant binds the camera to box 1 only; a denial leaves
     * imageCapture null.
     */
    private val requestCameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) startCameraFor(viewFinder1) else Toast.makeText(this, "Izin kamera ditolak!", Toast.LENGTH_SHORT).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_input_jurnal)

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#0D47A1")

        // Terima Data
        jadwalId = intent.getIntExtra("JADWAL_ID", 0)
        val mapel = intent.getStringExtra("MAPEL")
        val kelas = intent.getStringExtra("KELAS")

        // A missing extra shows the placeholder text instead of null.
        findViewById<TextView>(R.id.tvJudulMapel).text = mapel ?: "Mapel"
        findViewById<TextView>(R.id.tvJudulKelas).text = kelas ?: "Kelas"

        // Init Views
        etMateri = findViewById(R.id.etMateri)
        etCatatan = findViewById(R.id.etCatatan)
        spStatus = findViewById(R.id.spStatus)
        btnSimpan = findViewById(R.id.btnSimpanJurnal)

        // Init Kamera 1
        viewFinder1 = findViewById(R.id.viewFinder1)
        ivResult1 = findViewById(R.id.ivResult1)
        btnAmbilFoto1 = findViewById(R.id.btnAmbilFoto1)

        // Init Kamera 2
        viewFinder2 = findViewById(R.id.viewFinder2)
        ivResult2 = findViewById(R.id.ivResult2)
        btnAmbilFoto2 = findViewById(R.id.btnAmbilFoto2)

        // Setup Status & Permission
        val statusList = arrayOf("Hadir")
        spStatus.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, statusList)
        spStatus.isEnabled = false

        // Cek Izin Kamera
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCameraFor(viewFinder1)
        } else {
            requestCameraPermission.launch(Manifest.permission.CAMERA)
        }

        // Location is read once, at creation, and no location permission is requested here.
        getLocationSimple()

        // --- LOGIKA TOMBOL FOTO ---

        // Klik Tombol 1
        btnAmbilFoto1.setOnClickListener {
            // A click on button 1 does one of three things. If photo 1 exists, it clears the photo
            // and reopens box 1. If the camera is on box 2, it only switches to box 1. Otherwise
            // it captures. For example, after photo 1 has moved the camera to box 2, resetting
            // photo 1 rebinds the camera to box 1 at once.
            if (isFoto1Taken) {
                // Kalau sudah difoto, tombol ini jadi "Reset"
                isFoto1Taken = false
                fotoBase64_1 = ""
                ivResult1.visibility = View.GONE
                viewFinder1.visibility = View.VISIBLE
                btnAmbilFoto1.text = "AMBIL FOTO 1"
                btnAmbilFoto1.setBackgroundColor(Color.parseColor("#F39C12"))

                // Fokuskan kamera ke 1
                activeCameraMode = 1
                startCameraFor(viewFinder1)

            } else {
                // Kalau belum difoto, cek apakah kamera aktif?
                if (activeCameraMode != 1) {
                    // Kalau kamera sedang di mode 2, arahkan dulu ke 1
                    activeCameraMode = 1
                    startCameraFor(viewFinder1)
                    Toast.makeText(this, "Kamera berpindah ke Kotak 1. Klik lagi untuk memotret.", Toast.LENGTH_SHORT).show()
                } else {
                    // Kalau sudah di mode 1, JEPRET!
                    takePhoto(1)
                }
            }
        }

        // Klik Tombol 2
        btnAmbilFoto2.setOnClickListener {
            // Mirrors button 1 for box 2. Photo 2 is never required, so resetting it only clears
            // its data and reopens the preview.
            if (isFoto2Taken) {
                // Reset Foto 2
                isFoto2Taken = false
                fotoBase64_2 = ""
                ivResult2.visibility = View.GONE
                viewFinder2.visibility = View.VISIBLE
                btnAmbilFoto2.text = "AMBIL FOTO 2"
                btnAmbilFoto2.setBackgroundColor(Color.parseColor("#0288D1"))

                // Fokuskan kamera ke 2
                activeCameraMode = 2
                startCameraFor(viewFinder2)

            } else {
                // Ambil Foto 2
                if (activeCameraMode != 2) {
                    activeCameraMode = 2
                    startCameraFor(viewFinder2)
                    Toast.makeText(this, "Kamera berpindah ke Kotak 2. Klik lagi untuk memotret.", Toast.LENGTH_SHORT).show()
                } else {
                    takePhoto(2)
                }
            }
        }

        btnSimpan.setOnClickListener { simpanJurnal() }
    }

    // Fungsi Pasang Kamera ke View Tertentu
    private fun startCameraFor(viewFinder: PreviewView) {
        // Every call unbinds all use cases and binds a new preview and capture pair to the given
        // view, so only one box shows a live picture at a time. The work runs on the main thread
        // once the provider future completes.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener({
            val cameraProvider = cameraProviderFuture.get()
            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

            // Setup Preview
            val preview = Preview.Builder().build()
            preview.setSurfaceProvider(viewFinder.surfaceProvider)

            // Setup Capture
            imageCapture = ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .build()

            try {
                // Unbinding first releases the camera from the other box before it is bound again.
                cameraProvider.unbindAll()
                cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture)
            } catch (e: Exception) {
                Toast.makeText(this, "Gagal Membuka Kamera", Toast.LENGTH_SHORT).show()
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun takePhoto(kameraKe: Int) {
        // The local copy pins the use case that was current when the capture began.
        val imageCapture = imageCapture ?: return

        // Disable tombol sesuai kamera yang aktif
        val btnTujuan = if (kameraKe == 1) btnAmbilFoto1 else btnAmbilFoto2
        // Disabling the button stops a second capture from starting while this one is in flight.
        btnTujuan.isEnabled = false
        btnTujuan.text = "Memproses..."

        imageCapture.takePicture(
            ContextCompat.getMainExecutor(this),
            object : ImageCapture.OnImageCapturedCallback() {
                override fun onCaptureSuccess(image: ImageProxy) {
                    // The sensor frame is not upright; its rotation is applied to the bitmap so
                    // that the stored photo is.
                    val rotationDegrees = image.imageInfo.rotationDegrees.toFloat()

                    // With the default JPEG output, the whole encoded image sits in the first
                    // plane.
                    val buffer = image.planes[0].buffer
                    val bytes = ByteArray(buffer.remaining())
                    buffer.get(bytes)

                    val bitmapLama = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

                    val matrix = Matrix()
                    matrix.postRotate(rotationDegrees)
                    val rotatedBitmap = Bitmap.createBitmap(bitmapLama, 0, 0, bitmapLama.width, bitmapLama.height, matrix, true)

                    val widthTarget = 600
                    val heightTarget = 800
                    // The output is always 600 by 800 pixels. For example, a 4000x3000 frame
                    // rotated by 90 becomes 3000x4000, then shrinks to 600x800 with the same 3:4
                    // shape.
                    val bitmapFinal = Bitmap.createScaledBitmap(rotatedBitmap, widthTarget, heightTarget, false)

                    val stream = ByteArrayOutputStream()
                    bitmapFinal.compress(Bitmap.CompressFormat.JPEG, 70, stream)
                    val byteArr = stream.toByteArray()
                    // DEFAULT mode inserts line breaks into the Base64 text, and the string is
                    // sent as is.
                    val resultBase64 = android.util.Base64.encodeToString(byteArr, android.util.Base64.DEFAULT)

                    // Logic Simpan Sesuai Kamera
                    if (kameraKe == 1) {
                        fotoBase64_1 = resultBase64
                        isFoto1Taken = true

                        // Update UI Kamera 1
                        viewFinder1.visibility = View.INVISIBLE
                        ivResult1.setImageBitmap(bitmapFinal)
                        ivResult1.visibility = View.VISIBLE
                        btnAmbilFoto1.text = "FOTO 1 DIAMBIL (KLIK UTK ULANG)"
                        btnAmbilFoto1.setBackgroundColor(Color.parseColor("#1e8e3e"))

                        // OTOMATIS LANJUT KE FOTO 2 (Kalau Foto 2 Belum Diambil)
                        if (!isFoto2Taken) {
                            activeCameraMode = 2
                            startCameraFor(viewFinder2)
                        }

                    } else {
                        fotoBase64_2 = resultBase64
                        isFoto2Taken = true

                        // Update UI Kamera 2
                        viewFinder2.visibility = View.INVISIBLE
                        ivResult2.setImageBitmap(bitmapFinal)
                        ivResult2.visibility = View.VISIBLE
                        btnAmbilFoto2.text = "FOTO 2 DIAMBIL (KLIK UTK ULANG)"
                        btnAmbilFoto2.setBackgroundColor(Color.parseColor("#1e8e3e"))
                    }

                    // The button keeps the "taken" label set above. Closing the ImageProxy frees
                    // the frame so that later captures can proceed.
                    btnTujuan.isEnabled = true
                    image.close()
                }
                override fun onError(exception: ImageCaptureException) {
                    // On failure the label goes back to its capture text and no photo fields
                    // change.
                    btnTujuan.isEnabled = true
                    btnTujuan.text = if (kameraKe == 1) "AMBIL FOTO 1" else "AMBIL FOTO 2"
                    Toast.makeText(baseContext, "Gagal mengambil gambar: ${exception.message}", Toast.LENGTH_SHORT).show()
                }
            }
        )
    }

    private fun getLocationSimple() {
        // Uses only a permission already granted; the last location may be null, which also gives
        // "-".
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            val fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
            fusedLocationClient.lastLocation.addOnSuccessListener { loc ->
                lokasiGps = if (loc != null) "${loc.latitude}, ${loc.longitude}" else "-"
            }
        } else { lokasiGps = "-" }
    }

    private fun simpanJurnal() {
        // Falls back to "Hadir" if no spinner item is selected.
        val status = spStatus.selectedItem?.toString() ?: "Hadir"
        val materi = etMateri.text.toString().trim()
        val catatan = etCatatan.text.toString().trim()

        // Photo 1 is checked before the material, so a missing photo is reported first.
        if (fotoBase64_1.isEmpty()) {
            Toast.makeText(this, "Foto 1 (Kegiatan Kelas) wajib diambil!", Toast.LENGTH_LONG).show()
            return
        }

        if (materi.isEmpty()) { etMateri.error = "Materi wajib diisi"; return }

        // Blocks repeated submissions while the request runs. Every failure path below re-enables
        // the button, while success closes the screen.
        btnSimpan.isEnabled = false
        btnSimpan.text = "MENGUNGGAH DATA..."

        // Missing session values are sent as an empty nip and a user_id of 0.
        val sharedPref = getSharedPreferences("USER_SESSION", MODE_PRIVATE)
        val nip = sharedPref.getString("NIP_USERNAME", "")
        val userId = sharedPref.getInt("USER_ID", 0)

        val request = object : StringRequest(
            Request.Method.POST, URL_API ,
            { response ->
                try {
                    val json = JSONObject(response)
                    // The reply must be JSON with a status key. Any other status shows the
                    // server's message. A non-JSON body, or a missing key, throws and lands in the
                    // catch below.
                    if (json.getString("status") == "success") {
                        // The dialog cannot be cancelled, so OK, which finishes the activity, is
                        // the only way out after a successful save.
                        AlertDialog.Builder(this).setTitle("Sukses").setMessage("Jurnal Kelas berhasil disimpan!").setPositiveButton("OK") { _,_ -> finish() }.setCancelable(false).show()
                    } else {
                        Toast.makeText(this, json.getString("message"), Toast.LENGTH_LONG).show()
                        btnSimpan.isEnabled = true; btnSimpan.text = "SIMPAN JURNAL"
                    }
                } catch (e: Exception) {
                    Toast.makeText(this, "Response Server Error", Toast.LENGTH_SHORT).show()
                    btnSimpan.isEnabled = true; btnSimpan.text = "SIMPAN JURNAL"
                }
            },
            { error ->
                Toast.makeText(this, "Gagal koneksi ke server", Toast.LENGTH_SHORT).show()
                btnSimpan.isEnabled = true; btnSimpan.text = "SIMPAN JURNAL"
            }) {
            // Volley calls this when it builds the request body. The photo and location fields are
            // read then, while the text values were captured when the save was clicked.
            override fun getParams(): MutableMap<String, String> {
                return hashMapOf(
                    "jadwal_id" to jadwalId.toString(),
                    "nip" to (nip ?: ""),
                    "user_id" to userId.toString(),
                    "status_absensi" to status,
                    "materi" to materi,
                    "catatan" to catatan,
                    "lokasi" to lokasiGps,

                    // Kirim Dua Foto ke API
                    "foto_data" to fotoBase64_1,
                    "foto_data_2" to fotoBase64_2
                )
            }
        }
        // The two photos can take long to send. The POST is sent only once, so a slow upload is
        // not stored twice.
        request.retryPolicy = DefaultRetryPolicy(60000, 0, 1f)
        // Every save shares the screen's one request queue, stopped when the screen is destroyed.
        requestQueue.add(request)
    }

    override fun onDestroy() {
        // Stopping the queue before the activity is torn down keeps queued or pending responses
        // from being delivered to a destroyed screen.
        requestQueue.stop()
        super.onDestroy()
    }
}
