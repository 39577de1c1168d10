/*
 * Runs a live face attendance scanner. It first downloads every registered face embedding, then
 * asks for camera permission, then streams back-camera frames through face detection and a
 * TensorFlow Lite model. Each analysed frame is rotated upright, and its first face is cropped,
 * scaled to the model's input size and turned into a unit-length embedding. That embedding is
 * compared by Euclidean distance with the downloaded list, and a close enough match posts the ID
 * and the chosen mode to the server. Two flags gate the pipeline, so only one frame is analysed at
 * a time and no new scan starts until the result has been shown and a delay has passed.
 */
package com.miterix.mysmansawabula

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import org.json.JSONObject
import org.tensorflow.lite.Interpreter
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class FaceRecognitionActivity : AppCompatActivity() {

    private val URL_GET_DATA = "https://school.example/api/guru/api_get_semua_biometrik.php"
    private val URL_ABSEN = "https://school.example/api/guru/api_absen_wajah.php"

    private lateinit var previewView: PreviewView
    private lateinit var boxStatusLive: CardView

    private lateinit var tvNamaLive: TextView
    private lateinit var tvWaktuLive: TextView
    private lateinit var boxLoadingData: LinearLayout
    private lateinit var cvModeMasuk: CardView
    private lateinit var cvModePulang: CardView
    private lateinit var tvTitle: TextView
    private lateinit var cameraExecutor: ExecutorService
    /**
     * Null when the model failed to load; processLiveFrame then closes every frame without reading
     * it.
     */
    private var tflite: Interpreter? = null
    /**
     * Defaults only; onCreate replaces both with the loaded model's tensor shapes.
     */
    private var inputImageSize = 112
    private var outputVectorSize = 192
    /**
     * Either "Masuk" or "Pulang"; the attendance request's parameters read it, and changing it
     * through updateButtonUI resets the scan counter.
     */
    var modeAbsenDipilih: String = "Masuk"
    /**
     * Filled once by unduhDataWajah before the camera starts, then only read by findMatchingFace.
     */
    private val databaseWajah = mutableListOf<RegisteredFace>()
    private lateinit var tvScanCounter: TextView

    /**
     * Set while a frame is between the start of detection and its completion, so later frames are
     * closed without work.
     */
    private var isProcessingFrame = false
    /**
     * Set on a match and cleared only by resetScanner's delayed task, which pauses recognition
     * while one attendance is sent and shown.
     */
    private var isWaitingForNextScan = false

    private lateinit var llIndicatorBackground: LinearLayout
    private lateinit var tvScanIndicatorIcon: TextView
    private lateinit var tvScanIndicatorText: TextView
    private var scanCount = 0
    private var toneGen: ToneGenerator? = null
    /**
     * Per-screen queue used only for the face-data download and stopped in onDestroy; attendance
     * posts use the application's queue instead.
     */
    private val requestQueue by lazy { Volley.newRequestQueue(this) }
    private val detector by lazy { FaceDetection.getClient(FaceDetectorOptions.Builder().setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST).build()) }

    // Registered up front: registering after the activity has started throws
    private val cameraPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) startCamera() else finish()
    }

    data class RegisteredFace(val nisn: String, val nama: String, val vector: FloatArray)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_face_recognition)

        previewView = findViewById(R.id.previewViewLive)
        boxStatusLive = findViewById(R.id.boxStatusLive)
        tvNamaLive = findViewById(R.id.tvNamaLive)
        tvWaktuLive = findViewById(R.id.tvWaktuLive)
        boxLoadingData = findViewById(R.id.boxLoadingData)
        tvTitle = findViewById(R.id.tvTitle)
        tvScanCounter = findViewById(R.id.tvScanCounter)

        cvModeMasuk = findViewById(R.id.cvModeMasuk)
        cvModePulang = findViewById(R.id.cvModePulang)
        llIndicatorBackground = findViewById(R.id.llIndicatorBackground)
        tvScanIndicatorIcon = findViewById(R.id.tvScanIndicatorIcon)
        tvScanIndicatorText = findViewById(R.id.tvScanIndicatorText)

        cameraExecutor = Executors.newSingleThreadExecutor()

        /**
         * If the tone generator fails, toneGen stays null and the beep is skipped.
         */
        try { toneGen = ToneGenerator(AudioManager.STREAM_MUSIC, 100) } catch (_: Exception) {}

        cvModeMasuk.setOnClickListener { updateButtonUI("Masuk") }
        cvModePulang.setOnClickListener { updateButtonUI("Pulang") }
        /**
         * Paints the initial mode; the counter stays at zero because the mode does not change.
         */
        updateButtonUI("Masuk")

        try {
            tflite = Interpreter(loadModelFile())
            // Index 1 of each shape is taken as the image side and the embedding length, so the
            // model is expected to take [1, side, side, 3] input and give [1, length] output.
            val inputShape = tflite!!.getInputTensor(0).shape()
            inputImageSize = inputShape[1]
            val outputShape = tflite!!.getOutputTensor(0).shape()
            outputVectorSize = outputShape[1]
        } catch (e: Exception) {
            Toast.makeText(this, "Model AI Gagal Dimuat", Toast.LENGTH_SHORT).show()
        }

        /**
         * The camera is started only from the download's success path, after the whole list has
         * been filled.
         */
        unduhDataWajah()
    }

    /**
     * Resets the counter only when the mode actually changes, so tapping the active mode again
     * keeps the count.
     */
    private fun updateButtonUI(mode: String) {
        if (modeAbsenDipilih != mode) {
            scanCount = 0
            tvScanCounter.text = "0"
        }
        modeAbsenDipilih = mode
        if (mode == "Masuk") {
            cvModeMasuk.setCardBackgroundColor(Color.parseColor("#10B981"))
            cvModePulang.setCardBackgroundColor(Color.parseColor("#475569"))
        } else {
            cvModePulang.setCardBackgroundColor(Color.parseColor("#EF4444"))
            cvModeMasuk.setCardBackgroundColor(Color.parseColor("#475569"))
        }
    }

    /**
     * Memory-maps the model straight from the asset's byte range; the mapping stays usable after
     * the descriptor and stream are closed.
     */
    private fun loadModelFile(): MappedByteBuffer {
        return assets.openFd("facenet.tflite").use { fileDescriptor ->
            FileInputStream(fileDescriptor.fileDescriptor).use { inputStream ->
                inputStream.channel.map(FileChannel.MapMode.READ_ONLY, fileDescriptor.startOffset, fileDescriptor.declaredLength)
            }
        }
    }

    private fun unduhDataWajah() {
        val request = StringRequest(Request.Method.GET, URL_GET_DATA,
            { response ->
                try {
                    val json = JSONObject(response)
                    // Any other status, malformed JSON or network error shows the same toast and
                    // closes the screen.
                    if (json.getString("status") == "success") {
                        val arr = json.getJSONArray("data")
                        for (i in 0 until arr.length()) {
                            val obj = arr.getJSONObject(i)
                            val nisn = obj.getString("nisn")
                            val nama = obj.getString("nama")
                            val vecArray = obj.getJSONArray("vektor")
                            val floatArray = FloatArray(vecArray.length())
                            // Stored vectors keep whatever length the server sends; matching walks
                            // the live vector's length.
                            for (j in 0 until vecArray.length()) floatArray[j] = vecArray.getDouble(j).toFloat()
                            databaseWajah.add(RegisteredFace(nisn, nama, floatArray))
                        }
                        boxLoadingData.visibility = View.GONE
                        checkCameraPermission()
                    } else {
                        Toast.makeText(this, "Gagal mengunduh data wajah!", Toast.LENGTH_LONG).show(); finish()
                    }
                } catch (e: Exception) { Toast.makeText(this, "Gagal mengunduh data wajah!", Toast.LENGTH_LONG).show(); finish() }
            },
            { Toast.makeText(this, "Gagal mengunduh data wajah!", Toast.LENGTH_LONG).show(); finish() }
        )
        requestQueue.add(request)
    }

    private fun checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener({
            val cameraProvider = cameraProviderFuture.get()
            val preview = Preview.Builder().build().apply { setSurfaceProvider(previewView.surfaceProvider) }
            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
            // Keeps only the newest frame while the analyzer is busy, so stale frames are dropped
            // instead of queued.
            val imageAnalysis = ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()

            imageAnalysis.setAnalyzer(cameraExecutor) { imageProxy ->
                processLiveFrame(imageProxy)
            }
            try {
                // Clears any earlier bindings so that only this preview and analysis are bound to
                // the lifecycle.
                cameraProvider.unbindAll()
                cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageAnalysis)
            } catch (e: Exception) { Toast.makeText(this, "Kamera gagal dimulai", Toast.LENGTH_LONG).show() }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun processLiveFrame(imageProxy: ImageProxy) {
        // Every early return must close the frame, since CameraX delivers no further frames while
        // one is still open.
        if (isProcessingFrame || isWaitingForNextScan || tflite == null) {
            imageProxy.close()
            return
        }
        isProcessingFrame = true
        try {
            val bitmap = imageProxy.toBitmap()
            // Rotating by the reported rotation makes the face upright, which is why the detector
            // is then told the rotation is 0.
            val matrix = Matrix().apply { postRotate(imageProxy.imageInfo.rotationDegrees.toFloat()) }
            val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)

            val image = InputImage.fromBitmap(rotatedBitmap, 0)

            detector.process(image)
                .addOnSuccessListener { faces ->
                    if (faces.isNotEmpty()) {
                        // Only the first detected face is used when several are in view.
                        val face = faces[0]
                        try {
                            val bounds = face.boundingBox
                            // The crop is clamped to the bitmap: in a 480-wide frame, a box at
                            // left 400 with width 120 gets width min(120, 480 - 400) = 80.
                            val croppedBitmap = Bitmap.createBitmap(
                                rotatedBitmap,
                                max(bounds.left, 0), max(bounds.top, 0),
                                min(bounds.width(), rotatedBitmap.width - max(bounds.left, 0)),
                                min(bounds.height(), rotatedBitmap.height - max(bounds.top, 0))
                            )
                            val resizedBitmap = Bitmap.createScaledBitmap(croppedBitmap, inputImageSize, inputImageSize, false)

                            val liveVector = extractFaceVector(resizedBitmap)
                            // Any failure in cropping, inference or matching, such as a stored
                            // vector shorter than the live one, is swallowed and the frame is
                            // simply dropped.
                            findMatchingFace(liveVector)
                        } catch (e: Exception) {}
                    }
                }
                .addOnCompleteListener {
                    // Runs after success or failure, releasing the frame and reopening the
                    // pipeline for the next one.
                    imageProxy.close()
                    isProcessingFrame = false
                }
        } catch (e: Exception) {
            imageProxy.close()
            isProcessingFrame = false
        }
    }

    private fun extractFaceVector(bitmap: Bitmap): FloatArray {
        // Four bytes per float times three channels per pixel: a side of 112 gives 4 * 112 * 112 *
        // 3 = 150528 bytes.
        val byteBuffer = ByteBuffer.allocateDirect(4 * inputImageSize * inputImageSize * 3)
        byteBuffer.order(ByteOrder.nativeOrder())
        val intValues = IntArray(inputImageSize * inputImageSize)

        // The bitmap is already scaled to inputImageSize, so its width serves as the row stride
        // and its pixel count matches intValues.
        bitmap.getPixels(intValues, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        var pixel = 0
        for (i in 0 until inputImageSize) {
            for (j in 0 until inputImageSize) {
                // Pixels are written row by row as R, G, B; for 0xFF336699 the channels 51, 102
                // and 153 become -0.6, -0.2 and 0.2.
                val valInt = intValues[pixel++]
                // Scale each RGB channel to [-1, 1]
                byteBuffer.putFloat((((valInt shr 16) and 0xFF) - 127.5f) / 127.5f)
                byteBuffer.putFloat((((valInt shr 8) and 0xFF) - 127.5f) / 127.5f)
                byteBuffer.putFloat(((valInt and 0xFF) - 127.5f) / 127.5f)
            }
        }

        val outputArray = Array(1) { FloatArray(outputVectorSize) }
        // The model writes one embedding of outputVectorSize floats into row 0.
        tflite!!.run(byteBuffer, outputArray)

        // L2-normalize the embedding
        val vector = outputArray[0]
        var sum = 0f
        for (v in vector) sum += v * v
        val magnitude = sqrt(sum)
        // Dividing by the length makes the live vector unit length; for example, 3 and 4 become
        // 0.6 and 0.8.
        for (k in vector.indices) vector[k] /= magnitude
        return vector
    }

    private fun findMatchingFace(liveVector: FloatArray) {
        var recognizedFace: RegisteredFace? = null
        var smallestDistance = Float.MAX_VALUE

        // Keeps the nearest stored face by Euclidean distance; an empty list leaves the distance
        // at Float.MAX_VALUE, and nothing is sent.
        for (regFace in databaseWajah) {
            var distance = 0f
            // Loops over the live vector's length, so each stored vector must be at least that
            // long.
            for (i in liveVector.indices) {
                val diff = liveVector[i] - regFace.vector[i]
                distance += diff * diff
            }
            distance = sqrt(distance)

            if (distance < smallestDistance) {
                smallestDistance = distance
                recognizedFace = regFace
            }
        }

        // If the stored vector is also unit length, a distance below 1 means cosine similarity
        // above 0.5, since the squared distance equals 2 - 2 * cosine.
        if (smallestDistance < 1.00f && recognizedFace != null) {
            // Set before the request so that frames arriving meanwhile are skipped until
            // resetScanner clears it.
            isWaitingForNextScan = true
            absenKeServer(recognizedFace.nisn, recognizedFace.nama)
        }
    }

    /**
     * Any type other than these three leaves the indicator unchanged.
     */
    private fun showIndicator(type: String) {
        when (type) {
            "success" -> {
                llIndicatorBackground.setBackgroundColor(Color.parseColor("#10B981"))
                tvScanIndicatorIcon.text = "✔"
                tvScanIndicatorText.text = "BERHASIL"
                tvWaktuLive.setTextColor(Color.parseColor("#00E676"))
            }
            "error" -> {
                llIndicatorBackground.setBackgroundColor(Color.parseColor("#EF4444"))
                tvScanIndicatorIcon.text = "✖"
                tvScanIndicatorText.text = "GAGAL"
                tvWaktuLive.setTextColor(Color.parseColor("#EF4444"))
            }
            "warning" -> {
                llIndicatorBackground.setBackgroundColor(Color.parseColor("#F59E0B"))
                tvScanIndicatorIcon.text = "!"
                tvScanIndicatorText.text = "SUDAH ABSEN"
                tvWaktuLive.setTextColor(Color.parseColor("#F59E0B"))
            }
        }
    }

    /**
     * Every outcome of absenKeServer ends here, so this delayed task is the only thing that lets
     * scanning resume.
     */
    private fun resetScanner(delayMillis: Long) {
        Handler(Looper.getMainLooper()).postDelayed({
            boxStatusLive.visibility = View.GONE
            tvTitle.text = "AI FACE SCANNER AKTIF"
            isWaitingForNextScan = false
        }, delayMillis)
    }

    private fun absenKeServer(nisn: String, nama: String) {
        val sharedPref = getSharedPreferences("USER_SESSION", MODE_PRIVATE)
        // Missing session values are sent as an empty string and "0".
        val nipGuru = sharedPref.getString("NIP_USERNAME", "") ?: ""
        val userId = sharedPref.getInt("USER_ID", 0).toString()

        // The caller may not be on the main thread, so the processing state is drawn through
        // runOnUiThread.
        runOnUiThread {
            try { toneGen?.startTone(ToneGenerator.TONE_PROP_BEEP, 150) } catch (e: Exception) {}

            tvTitle.text = "MENGIRIM DATA..."
            boxStatusLive.visibility = View.VISIBLE
            tvNamaLive.text = nama
            tvWaktuLive.text = "Menyinkronkan ke server..."
            llIndicatorBackground.setBackgroundColor(Color.parseColor("#3B82F6"))
            tvScanIndicatorIcon.text = "..."
            tvScanIndicatorText.text = "MEMPROSES"
        }

        val req = object : StringRequest(Request.Method.POST, URL_ABSEN,
            { response ->
                try {
                    Log.d("ABSEN_WAJAH", "Response PHP: $response")
                    val json = JSONObject(response)
                    val status = json.getString("status")
                    val msg = json.getString("message")

                    // Volley delivers this callback on the main thread, so views are updated
                    // directly; the pause is shortest after a success and longest after an error.
                    if (status == "success") {
                        tvWaktuLive.text = msg
                        showIndicator("success")
                        scanCount++
                        tvScanCounter.text = "$scanCount"
                        resetScanner(600)
                    } else {
                        tvWaktuLive.text = msg
                        // A non-success message containing "SUDAH" in any letter case is shown as
                        // a warning rather than an error.
                        if (msg.contains("SUDAH", ignoreCase = true)) {
                            showIndicator("warning")
                            resetScanner(800)
                        } else {
                            showIndicator("error")
                            resetScanner(1500)
                        }
                    }
                } catch (e: Exception) {
                    tvWaktuLive.text = "Error Parsing Data: ${e.message}"
                    showIndicator("error")
                    resetScanner(1500)
                }
            },
            { error ->
                val statusCode = error.networkResponse?.statusCode ?: 0
                // Without a server response, for example on a timeout, the shown code is 0.
                tvWaktuLive.text = "Koneksi Gagal ($statusCode)"
                showIndicator("error")
                resetScanner(1500)
            }
        ) {
            // Volley calls this when it builds the form body, so modeAbsenDipilih is read then,
            // not when the request object is created.
            override fun getParams(): Map<String, String> {
                return mapOf(
                    "nisn" to nisn,
                    "jenis_absen" to modeAbsenDipilih,
                    "nip" to nipGuru,
                    "user_id" to userId
                )
            }
        }

        // Waits 10 seconds and makes no retry after a timeout or failure.
        req.retryPolicy = DefaultRetryPolicy(10000, 0, 1f)
        // The app's queue outlives this screen, so closing it right after a scan does not lose
        // the attendance sent.
        (application as MyApplication).requestQueue.add(req)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only resources owned by this screen are released here; the application queue holding an
        // attendance post keeps running.
        cameraExecutor.shutdown()
        tflite?.close()
        toneGen?.release()
        detector.close()
        requestQueue.stop()
    }
}
