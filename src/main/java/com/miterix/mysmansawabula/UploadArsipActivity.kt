/*
 * Lets the user pick a document through the system content picker, reads it fully into memory, and
 * uploads it with form fields as a multipart POST through Volley while showing percentage
 * progress. The picker callback fills selectedFileName, selectedFileBytes and selectedFileType.
 * uploadFile later reads these inside the request's getByteData override, so a file must be picked
 * before uploading. The NIP saved in the USER_SESSION preferences is sent with every upload, and
 * the queue is stopped when the screen is destroyed.
 */
package com.miterix.mysmansawabula

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.Volley

import java.io.ByteArrayOutputStream
import java.io.InputStream

import org.json.JSONObject

class UploadArsipActivity : AppCompatActivity() {

    private lateinit var etNama: EditText
    private lateinit var etDeskripsi: EditText
    private lateinit var etSemester: EditText
    lateinit var spVisibilitas: Spinner
    private lateinit var btnPilihFile: LinearLayout
    private lateinit var tvNamaFile: TextView
    private lateinit var btnUpload: Button

    private lateinit var layoutProgress: RelativeLayout
    private lateinit var progressBarHorizontal: ProgressBar
    private lateinit var tvPersen: TextView

    private var selectedFileUri: Uri? = null
    /**
     * Stays null until the picker callback reads a file, and uploadFile refuses to send while it
     * is null.
     */
    var selectedFileBytes: ByteArray? = null
    var selectedFileType: String = ""
    var selectedFileName: String = ""

    /**
     * Lazy, so the queue is built on first access, when the Activity already serves as its
     * Context.
     */
    private val requestQueue by lazy { Volley.newRequestQueue(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_upload_arsip)

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#795548")

        etNama = findViewById(R.id.etNamaArsip)
        etDeskripsi = findViewById(R.id.etDeskripsi)
        etSemester = findViewById(R.id.etSemester)
        spVisibilitas = findViewById(R.id.spVisibilitas)
        btnPilihFile = findViewById(R.id.btnPilihFile)
        tvNamaFile = findViewById(R.id.tvNamaFile)
        btnUpload = findViewById(R.id.btnUpload)

        layoutProgress = findViewById(R.id.layoutProgress)
        progressBarHorizontal = findViewById(R.id.progressBarHorizontal)
        tvPersen = findViewById(R.id.tvPersen)

        // getParams lowercases the selected label, so the server receives "privat" or "publik".
        val opsiVisibilitas = arrayOf("Privat", "Publik")
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, opsiVisibilitas)
        spVisibilitas.adapter = adapter

        btnPilihFile.setOnClickListener {
            val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                type = "*/*"
                putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("application/pdf", "application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "image/jpeg"))
            }
            filePickerLauncher.launch(intent)
        }

        btnUpload.setOnClickListener { uploadFile() }
    }

    /**
     * Stopping the queue's dispatchers before super means no further queued requests are processed
     * once the screen is gone.
     */
    override fun onDestroy() {
        requestQueue.stop()
        super.onDestroy()
    }

    /**
     * Registered in a property initializer so registration happens during construction, before the
     * Activity starts, as the Activity Result API requires.
     */
    private val filePickerLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        if (result.resultCode == RESULT_OK) {
            result.data?.data?.let { uri: Uri ->
                selectedFileUri = uri
                val contentResolver = contentResolver
                // The provider is queried only for the display name, which becomes the filename of
                // the uploaded part.
                val cursor = contentResolver.query(uri, null, null, null, null)
                val nameIndex = cursor?.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                cursor?.moveToFirst()

                // If the query returns no cursor, the name falls back to "unknown_file.pdf".
                selectedFileName = cursor?.getString(nameIndex ?: 0) ?: "unknown_file.pdf"
                cursor?.close()

                tvNamaFile.text = selectedFileName
                tvNamaFile.setTextColor(Color.BLACK)

                // The whole file is read into memory at pick time, and those bytes are reused
                // unchanged when uploading.
                val inputStream = contentResolver.openInputStream(uri)
                selectedFileBytes = inputStream!!.use { it.getBytes() }
                // If the resolver reports no MIME type, the part is labelled application/pdf.
                selectedFileType = contentResolver.getType(uri) ?: "application/pdf"
            }
        }
    }

    private fun uploadFile() {
        val nama = etNama.text.toString().trim()
        val deskripsi = etDeskripsi.text.toString().trim()
        val semester = etSemester.text.toString().trim()

        // Description may be empty, but the name, the semester and a picked file are all required.
        if (nama.isEmpty() || semester.isEmpty() || selectedFileBytes == null) {
            Toast.makeText(this, "Mohon lengkapi data dan pilih file!", Toast.LENGTH_SHORT).show()
            return
        }

        // Resets the progress display before every send, so a retry starts again from 0%.
        layoutProgress.visibility = View.VISIBLE
        progressBarHorizontal.progress = 0
        tvPersen.text = "0%"

        val sharedPref = getSharedPreferences("USER_SESSION", MODE_PRIVATE)
        // Becomes an empty string when no NIP is stored, and that empty value is still sent.
        val nip = sharedPref.getString("NIP_USERNAME", "") ?: ""
        val url = "https://school.example/api/guru/api_upload_arsip.php"

        val multipartRequest = object : VolleyMultipartRequest(
            Request.Method.POST, url,
            Response.Listener { response: NetworkResponse ->
                layoutProgress.visibility = View.GONE
                try {
                    // The body is parsed as UTF-8 JSON. A "status" of "success" closes the screen,
                    // and any other status shows "message". Unparseable JSON or a missing key
                    // falls into the catch.
                    val res = JSONObject(String(response.data, Charsets.UTF_8))
                    if (res.getString("status") == "success") {
                        Toast.makeText(this@UploadArsipActivity, "Upload Berhasil! ✅", Toast.LENGTH_LONG).show()
                        finish()
                    } else {
                        Toast.makeText(this@UploadArsipActivity, "Gagal: ${res.getString("message")}", Toast.LENGTH_LONG).show()
                    }
                } catch (e: Exception) { Toast.makeText(this@UploadArsipActivity, "Error Server Response", Toast.LENGTH_SHORT).show() }
            },
            Response.ErrorListener { error: VolleyError ->
                layoutProgress.visibility = View.GONE
                Toast.makeText(this@UploadArsipActivity, "Koneksi Bermasalah: ${error.message}", Toast.LENGTH_SHORT).show()
            }
        ) {
            // The field values were captured when uploadFile ran, but the spinner selection is
            // read whenever the request builds its body.
            override fun getParams(): Map<String, String> = hashMapOf(
                "nip" to nip,
                "nama_arsip" to nama,
                "deskripsi" to deskripsi,
                "semester" to semester,
                "visibilitas" to spVisibilitas.selectedItem.toString().lowercase()
            )

            // The file goes under the form field "file_arsip", using the name, bytes and type
            // stored by the picker.
            override fun getByteData(): Map<String, DataPart> = hashMapOf(
                "file_arsip" to DataPart(selectedFileName, selectedFileBytes!!, selectedFileType)
            )
        }

        // The value is truncated with toInt and shown directly, so 42.7 displays as 42% and sets
        // the bar to 42.
        multipartRequest.setOnProgressListener { progress: Float ->
            val persen = progress.toInt()
            progressBarHorizontal.progress = persen
            tvPersen.text = "$persen%"
        }

        requestQueue.add(multipartRequest)
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1. Each write uses len, so a short
     * final chunk adds only its real bytes. An empty stream yields an empty array, which is
     * non-null and passes the upload check.
     */
    private fun InputStream.getBytes(): ByteArray {
        val byteBuffer = ByteArrayOutputStream()
        val bufferSize = 1024
        val buffer = ByteArray(bufferSize)
        var len: Int
        while (this.read(buffer).also { len = it } != -1) {
            byteBuffer.write(buffer, 0, len)
        }
        return byteBuffer.toByteArray()
    }
}
