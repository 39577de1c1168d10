/*
 * Runs a guided capture in which camera frames pass, one at a time, through processFrame on a
 * single worker thread, the face detector, periksaWajah's checks and extractFaceVector's model,
 * and reach simpanSampel, which keeps one vector per instruction step. Three flags gate that path:
 * isProcessingFrame lets one frame in at a time, isMenungguLangkah pauses sampling between steps,
 * and isMengirim stops it while the averaged vector is posted. kirimKeServer sends the vector with
 * the student's NISN and the teacher's session values; success closes the screen, and any failure
 * goes to ulangiPerekaman, which drops every sample and restarts at step one. Without a loaded
 * model, processFrame drops every frame.
 */
package com.miterix.mysmansawabula

import android.Manifest
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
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
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import org.json.JSONArray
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

/**
 * Enrolls a student's face. Started from CariSiswaEnrollmentActivity with the extras NISN and
 * NAMA. The camera, detector and model are those of FaceRecognitionActivity: one face vector is
 * taken at each step, the steps' vectors are averaged and L2-normalised, and the result is stored
 * on the server beside the vectors that api_get_semua_biometrik.php hands to the face scanner.
 */
class FaceEnrollmentActivity : AppCompatActivity() {

    /**
     * Endpoint that kirimKeServer posts the averaged vector to.
     */
    private val URL_SIMPAN = "https://school.example/api/guru/api_simpan_biometrik.php"

    /**
     * One sample is taken per entry, so the list's size is both the number of samples averaged and
     * the maximum of pbEnrollment.
     */
    private val LANGKAH = listOf(
        "Hadapkan wajah lurus ke kamera",
        "Tolehkan wajah sedikit ke kiri",
        "Tolehkan wajah sedikit ke kanan",
        "Angkat dagu sedikit",
        "Tundukkan kepala sedikit"
    )
    // Pause after each step so the student can change pose before the next sample.
    private val JEDA_LANGKAH = 1200L

    private lateinit var previewView: PreviewView
    private lateinit var viewTargetFrame: View
    private lateinit var viewScannerLine: View
    private lateinit var ivTargetFace: ImageView
    private lateinit var tvInstruksi: TextView
    private lateinit var tvProgressStep: TextView
    private lateinit var tvRealtimeFeedback: TextView
    private lateinit var progressBarFace: ProgressBar
    private lateinit var pbEnrollment: ProgressBar

    private lateinit var cameraExecutor: ExecutorService
    /**
     * Stays null if the model fails to load; processFrame then drops every frame.
     */
    private var tflite: Interpreter? = null
    /**
     * Both sizes are defaults that onCreate replaces with the model's tensor shapes once the model
     * loads.
     */
    private var inputImageSize = 112
    private var outputVectorSize = 192
    /**
     * Nullable because the constructor can throw, and then the steps run without beeps.
     */
    private var toneGen: ToneGenerator? = null
    private var scannerAnimator: ObjectAnimator? = null
    /**
     * Accurate mode is slower per frame; the detector is closed in onDestroy.
     */
    private val faceDetector = FaceDetection.getClient(
        FaceDetectorOptions.Builder().setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE).build())

    private var nisn = ""
    private var nama = ""
    /**
     * Holds one L2-normalised vector per completed step, so its size is the number of steps done.
     */
    private val sampelVektor = mutableListOf<FloatArray>()
    private var isProcessingFrame = false
    private var isMenungguLangkah = false
    private var isMengirim = false

    /**
     * Registered as a property initializer because launchers must exist before the activity
     * starts; a denial closes the screen.
     */
    private val cameraPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) startCamera() else {
            Toast.makeText(this, "Izin kamera wajib!", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_face_enrollment)

        previewView = findViewById(R.id.previewView)
        viewTargetFrame = findViewById(R.id.viewTargetFrame)
        viewScannerLine = findViewById(R.id.viewScannerLine)
        ivTargetFace = findViewById(R.id.ivTargetFace)
        tvInstruksi = findViewById(R.id.tvInstruksi)
        tvProgressStep = findViewById(R.id.tvProgressStep)
        tvRealtimeFeedback = findViewById(R.id.tvRealtimeFeedback)
        progressBarFace = findViewById(R.id.progressBarFace)
        pbEnrollment = findViewById(R.id.pbEnrollment)

        nisn = intent.getStringExtra("NISN") ?: ""
        nama = intent.getStringExtra("NAMA") ?: ""
        // Without a NISN the screen closes before the executor exists, which is why onDestroy
        // checks isInitialized.
        if (nisn.isEmpty()) {
            Toast.makeText(this, "Data siswa tidak ditemukan", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        cameraExecutor = Executors.newSingleThreadExecutor()
        try { toneGen = ToneGenerator(AudioManager.STREAM_MUSIC, 100) } catch (_: Exception) {}

        pbEnrollment.max = LANGKAH.size
        progressBarFace.visibility = View.GONE
        tampilkanLangkah()
        tvRealtimeFeedback.text = "Perekaman wajah: $nama"

        // The scan line moves 600 px down in 1.5 s and back, forever, until onDestroy cancels it.
        scannerAnimator = ObjectAnimator.ofFloat(viewScannerLine, "translationY", 0f, 600f).apply {
            duration = 1500
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            start()
        }

        try {
            tflite = Interpreter(loadModelFile())
            // Only shape()[1] is read; extractFaceVector uses it as both width and height, e.g. an
            // input shape [1, 112, 112, 3] gives 112, and an output shape [1, 192] gives 192.
            inputImageSize = tflite!!.getInputTensor(0).shape()[1]
            outputVectorSize = tflite!!.getOutputTensor(0).shape()[1]
        } catch (e: Exception) {
            // The camera still starts, but no sample can be taken.
            Toast.makeText(this, "Model AI Gagal Dimuat", Toast.LENGTH_SHORT).show()
        }

        checkCameraPermission()
    }

    private fun loadModelFile(): MappedByteBuffer {
        // The buffer maps the asset from its start offset for its declared length; a FileChannel
        // mapping stays valid after the stream and descriptor are closed.
        return assets.openFd("facenet.tflite").use { fileDescriptor ->
            FileInputStream(fileDescriptor.fileDescriptor).use { inputStream ->
                inputStream.channel.map(FileChannel.MapMode.READ_ONLY, fileDescriptor.startOffset, fileDescriptor.declaredLength)
            }
        }
    }

    private fun tampilkanLangkah() {
        // Clamped so the index stays in range after the last sample: with 5 samples, 5 + 1 becomes
        // 5 and LANGKAH[4] is shown.
        val langkahKe = min(sampelVektor.size + 1, LANGKAH.size)
        tvProgressStep.text = "Langkah $langkahKe dari ${LANGKAH.size}"
        tvInstruksi.text = LANGKAH[langkahKe - 1]
        pbEnrollment.progress = sampelVektor.size
    }

    private fun setFrameColor(color: String) {
        ViewCompat.setBackgroundTintList(viewTargetFrame, ColorStateList.valueOf(Color.parseColor(color)))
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
        // The listener runs on the main executor, so the views and lifecycle binding are touched
        // on the main thread.
        cameraProviderFuture.addListener({
            try {
                val cameraProvider = cameraProviderFuture.get()
                val preview = Preview.Builder().build().apply { setSurfaceProvider(previewView.surfaceProvider) }
                // Frames that arrive while the analyser is busy are dropped, not queued.
                val imageAnalysis = ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
                imageAnalysis.setAnalyzer(cameraExecutor) { imageProxy -> processFrame(imageProxy) }
                // Unbinding first lets a second call, such as after the permission prompt, bind
                // without a conflict.
                cameraProvider.unbindAll()
                cameraProvider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageAnalysis)
            } catch (e: Exception) { Toast.makeText(this, "Kamera gagal dimulai", Toast.LENGTH_LONG).show() }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun processFrame(imageProxy: ImageProxy) {
        // Every path must close the ImageProxy, or CameraX delivers no further frames to the
        // analyser.
        if (isProcessingFrame || isMenungguLangkah || isMengirim || tflite == null) {
            imageProxy.close()
            return
        }
        isProcessingFrame = true
        try {
            val bitmap = imageProxy.toBitmap()
            // The bitmap is rotated by the sensor's rotation so the detector and the crop see an
            // upright face, and the InputImage is then given rotation 0.
            val matrix = Matrix().apply { postRotate(imageProxy.imageInfo.rotationDegrees.toFloat()) }
            val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)

            val image = InputImage.fromBitmap(rotatedBitmap, 0)
            // The detector answers asynchronously; the complete listener closes the frame and
            // clears the flag whether detection succeeded or failed.
            faceDetector.process(image)
                .addOnSuccessListener { faces -> periksaWajah(faces, rotatedBitmap) }
                .addOnCompleteListener {
                    imageProxy.close()
                    isProcessingFrame = false
                }
        } catch (e: Exception) {
            // Reached only if an exception is thrown before the detector task exists, so the frame
            // is closed here.
            imageProxy.close()
            isProcessingFrame = false
        }
    }

    /** The detector's answer for one frame: exactly one face, close enough, becomes this step's sample. */
    private fun periksaWajah(faces: List<Face>, frame: Bitmap) {
        // Checked again because a step pause or a send can begin between submitting the frame and
        // this callback.
        if (isMenungguLangkah || isMengirim) return
        if (faces.isEmpty()) {
            tvRealtimeFeedback.text = "Wajah tidak terdeteksi"
            setFrameColor("#EF4444")
            return
        }
        if (faces.size > 1) {
            tvRealtimeFeedback.text = "Terdeteksi lebih dari satu wajah. Pastikan hanya satu siswa di depan kamera"
            setFrameColor("#EF4444")
            return
        }
        val bounds = faces[0].boundingBox
        // Faces narrower than a quarter of the frame are refused; in a 480 px wide frame a box
        // under 120 px is too far.
        if (bounds.width() < frame.width / 4) {
            tvRealtimeFeedback.text = "Wajah terlalu jauh, dekatkan ke kamera"
            setFrameColor("#F59E0B")
            return
        }
        try {
            // The box can extend past the frame edges, so its origin is clamped at 0 and its size
            // cut at the frame border before cropping.
            val left = max(bounds.left, 0)
            val top = max(bounds.top, 0)
            val croppedBitmap = Bitmap.createBitmap(frame, left, top,
                min(bounds.width(), frame.width - left), min(bounds.height(), frame.height - top))
            // The crop is stretched to the model's square input without filtering.
            val resizedBitmap = Bitmap.createScaledBitmap(croppedBitmap, inputImageSize, inputImageSize, false)
            simpanSampel(extractFaceVector(resizedBitmap), croppedBitmap)
        } catch (e: Exception) {
            tvRealtimeFeedback.text = "Gagal memproses wajah, coba lagi"
        }
    }

    private fun extractFaceVector(bitmap: Bitmap): FloatArray {
        // Four bytes per float, three channels per pixel: for size 112 that is 4 × 112 × 112 × 3 =
        // 150528 bytes.
        val byteBuffer = ByteBuffer.allocateDirect(4 * inputImageSize * inputImageSize * 3)
        // TFLite reads a direct buffer in the platform's byte order.
        byteBuffer.order(ByteOrder.nativeOrder())
        val intValues = IntArray(inputImageSize * inputImageSize)
        // The bitmap is already inputImageSize square, so its pixels fill intValues exactly, row
        // by row.
        bitmap.getPixels(intValues, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        var pixel = 0
        for (i in 0 until inputImageSize) {
            for (j in 0 until inputImageSize) {
                // Each int is ARGB; the shifts take red, green and blue, and alpha is ignored.
                val valInt = intValues[pixel++]
                // Scale each RGB channel to [-1, 1], as FaceRecognitionActivity does
                byteBuffer.putFloat((((valInt shr 16) and 0xFF) - 127.5f) / 127.5f)
                byteBuffer.putFloat((((valInt shr 8) and 0xFF) - 127.5f) / 127.5f)
                byteBuffer.putFloat(((valInt and 0xFF) - 127.5f) / 127.5f)
            }
        }
        val outputArray = Array(1) { FloatArray(outputVectorSize) }
        tflite!!.run(byteBuffer, outputArray)
        // Normalised so each step's vector has length 1 before averaging.
        return normalisasi(outputArray[0])
    }

    /**
     * Works in place and returns the same array; a zero vector is returned unchanged. Example: [3,
     * 4] has magnitude 5 and becomes [0.6, 0.8].
     */
    private fun normalisasi(vector: FloatArray): FloatArray {
        var sum = 0f
        for (v in vector) sum += v * v
        val magnitude = sqrt(sum)
        if (magnitude > 0f) for (k in vector.indices) vector[k] /= magnitude
        return vector
    }

    /** Keeps one step's vector; after the last step the averaged vector is sent. */
    private fun simpanSampel(vector: FloatArray, wajah: Bitmap?) {
        // A late detector result may arrive while a pause or a send is under way, so it is ignored
        // then.
        if (isMenungguLangkah || isMengirim) return
        sampelVektor.add(vector)
        if (wajah != null) ivTargetFace.setImageBitmap(wajah)
        setFrameColor("#10B981")
        try { toneGen?.startTone(ToneGenerator.TONE_PROP_BEEP, 150) } catch (e: Exception) {}

        // Steps 1 to 4 each start a pause; the fifth sample goes straight to averaging.
        if (sampelVektor.size < LANGKAH.size) {
            tvRealtimeFeedback.text = "Langkah ${sampelVektor.size} berhasil direkam"
            tampilkanLangkah()
            isMenungguLangkah = true
            // Clearing the flag after 1200 ms lets frames through again; frames in between are
            // dropped by processFrame.
            Handler(Looper.getMainLooper()).postDelayed({ isMenungguLangkah = false }, JEDA_LANGKAH)
        } else {
            pbEnrollment.progress = sampelVektor.size
            val rataRata = FloatArray(vector.size)
            // Each component is summed as s[k] / n. The mean of unit vectors is shorter than 1, so
            // it is normalised again: [1, 0] and [0, 1] average to [0.5, 0.5], length about 0.707,
            // which becomes about [0.707, 0.707].
            for (s in sampelVektor) for (k in rataRata.indices) rataRata[k] += s[k] / sampelVektor.size
            kirimKeServer(normalisasi(rataRata))
        }
    }

    /**
     * Clears the samples and the send flag so capture restarts at step one; the pause flag is left
     * as it is.
     */
    private fun ulangiPerekaman(pesan: String) {
        isMengirim = false
        sampelVektor.clear()
        progressBarFace.visibility = View.GONE
        setFrameColor("#EF4444")
        tampilkanLangkah()
        tvRealtimeFeedback.text = pesan
    }

    private fun kirimKeServer(vector: FloatArray) {
        // Set first so processFrame and simpanSampel ignore frames while the save is pending.
        isMengirim = true
        progressBarFace.visibility = View.VISIBLE
        tvInstruksi.text = "Menyimpan data wajah..."

        val sharedPref = getSharedPreferences("USER_SESSION", MODE_PRIVATE)
        val nipGuru = sharedPref.getString("NIP_USERNAME", "") ?: ""
        // A missing session gives an empty NIP and a user id of "0".
        val userId = sharedPref.getInt("USER_ID", 0).toString()
        val vektor = JSONArray()
        for (v in vector) vektor.put(v.toDouble())
        val jumlahSampel = sampelVektor.size.toString()

        val req = object : StringRequest(Request.Method.POST, URL_SIMPAN,
            { response ->
                try {
                    val json = JSONObject(response)
                    val msg = json.getString("message")
                    // A missing "message" or "status" key throws, and the catch below restarts the
                    // capture with the error.
                    if (json.getString("status") == "success") {
                        progressBarFace.visibility = View.GONE
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                        finish()
                    } else {
                        ulangiPerekaman(msg)
                    }
                } catch (e: Exception) {
                    ulangiPerekaman("Error Parsing Data: ${e.message}")
                }
            },
            { error ->
                ulangiPerekaman("Koneksi Gagal (${error.networkResponse?.statusCode ?: 0})")
            }
        ) {
            // Sent as form fields; vektor is the JSON array's text.
            override fun getParams(): Map<String, String> = mapOf(
                "nisn" to nisn,
                "vektor" to vektor.toString(),
                "jumlah_sampel" to jumlahSampel,
                "nip" to nipGuru,
                "user_id" to userId
            )
        }
        // A 10 s timeout with 0 retries, so Volley never resends the same save.
        req.retryPolicy = DefaultRetryPolicy(10000, 0, 1f)
        // The app's queue outlives this screen, so closing it while the face is saved does not
        // lose the face sent.
        (application as MyApplication).requestQueue.add(req)
    }

    override fun onDestroy() {
        super.onDestroy()
        scannerAnimator?.cancel()
        // The executor was never created when onCreate closed the screen early for a missing NISN.
        if (::cameraExecutor.isInitialized) cameraExecutor.shutdown()
        tflite?.close()
        toneGen?.release()
        faceDetector.close()
    }
}
