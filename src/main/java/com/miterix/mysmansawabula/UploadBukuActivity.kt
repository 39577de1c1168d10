/*
 * Lets a user enter a title and subject, choose class and category from spinners, and pick a cover
 * image and a PDF, then sends everything as one multipart POST. The two pickers report back
 * through activity-result launchers, which store a decoded Bitmap and the PDF's raw bytes in
 * fields. validasiUpload checks the text and both stored fields before uploadKeServer builds the
 * request, adding the NIP read from shared preferences. The server's JSON "status" decides whether
 * the screen closes or shows the returned message.
 */
package com.miterix.mysmansawabula

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.toolbox.Volley
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.HashMap

class UploadBukuActivity : AppCompatActivity() {

    // View References
    private lateinit var etJudul: EditText
    private lateinit var etMapel: EditText
    private lateinit var spKelas: Spinner
    private lateinit var spKategori: Spinner
    private lateinit var imgCover: ImageView
    private lateinit var tvFileCover: TextView
    private lateinit var tvFilePDF: TextView
    private lateinit var btnUpload: Button

    // Data Files
    private var uriCover: Uri? = null
    /**
     * validasiUpload checks these decoded values, not the URIs, and a failed read resets them to
     * null so a stale file cannot be sent after an error.
     */
    private var bitmapCover: Bitmap? = null
    private var uriPDF: Uri? = null
    private var byteArrayPDF: ByteArray? = null

    private val URL_API = "https://sekolah.example/api/guru/api_library.php"
    /**
     * Lazy, so the queue is built on first access rather than in onCreate.
     */
    private val requestQueue by lazy { Volley.newRequestQueue(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload_buku)

        // 1. Init Views
        etJudul = findViewById(R.id.etJudulBuku)
        etMapel = findViewById(R.id.etMapelBuku)
        spKelas = findViewById(R.id.spKelas)
        spKategori = findViewById(R.id.spKategori)
        imgCover = findViewById(R.id.imgPreviewCover)
        tvFileCover = findViewById(R.id.tvNamaFileCover)
        tvFilePDF = findViewById(R.id.tvNamaFilePDF)
        btnUpload = findViewById(R.id.btnUploadServer)

        // getParams later reads selectedItem, so the adapters must be set first; until the user
        // changes them the selections are the first entries, "Semua" and "Buku Paket".
        setupSpinners()

        // 2. Listener Pilih Gambar
        findViewById<Button>(R.id.btnPilihCover).setOnClickListener {
            // The chosen image comes back through pickImageLauncher.
            val intent = Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            pickImageLauncher.launch(intent)
        }

        // 3. Listener Pilih PDF
        findViewById<Button>(R.id.btnPilihPDF).setOnClickListener {
            // The chosen document comes back through pickPdfLauncher.
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "application/pdf" // Filter hanya PDF
            pickPdfLauncher.launch(intent)
        }

        // 4. Listener Tombol Utama
        btnUpload.setOnClickListener {
            validasiUpload()
        }
    }

    override fun onDestroy() {
        // Stops the queue's dispatchers when the activity is destroyed, before the superclass
        // teardown.
        requestQueue.stop()
        super.onDestroy()
    }

    private fun setupSpinners() {
        // Spinner Kelas
        val listKelas = arrayOf("Semua", "10", "11", "12")
        // These strings are sent verbatim as the kelas and kategori form values.
        spKelas.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listKelas)

        // Spinner Kategori
        val listKategori = arrayOf("Buku Paket", "Modul", "LKS", "Jurnal", "Lainnya")
        spKategori.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listKategori)
    }

    // --- LAUNCHER HASIL ACTIVITY ---

    // A. Hasil Pilih Gambar Cover
    private val pickImageLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            // A RESULT_OK with no data sets uriCover to null and skips the block, so any earlier
            // bitmap stays selected.
            uriCover = data?.data
            uriCover?.let { uri ->
                try {
                    // On an IOException the earlier bitmap is dropped and the user is told to pick
                    // again.
                    bitmapCover = android.provider.MediaStore.Images.Media.getBitmap(contentResolver, uri)
                    imgCover.setImageBitmap(bitmapCover)
                    tvFileCover.text = "Cover dipilih"
                } catch (e: IOException) {
                    e.printStackTrace()
                    bitmapCover = null
                    Toast.makeText(this, "Gagal membaca gambar sampul", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // B. Hasil Pilih File PDF
    private val pickPdfLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            uriPDF = data?.data
            uriPDF?.let { uri ->
                tvFilePDF.text = "File PDF Siap: ${uri.path}"

                // Konversi PDF ke ByteArray (Bisa makan memori jika file besar!)
                try {
                    val inputStream = contentResolver.openInputStream(uri)
                    // use closes the stream, and a null stream leaves byteArrayPDF null, so
                    // validation will ask for a PDF again.
                    byteArrayPDF = inputStream?.use { it.readBytes() }
                } catch (e: IOException) {
                    e.printStackTrace()
                    byteArrayPDF = null
                    tvFilePDF.text = "Gagal membaca file PDF"
                    Toast.makeText(this, "Gagal membaca file PDF", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // --- LOGIKA UPLOAD ---

    private fun validasiUpload() {
        val judul = etJudul.text.toString().trim()
        val mapel = etMapel.text.toString().trim()

        // Checks run in order: text, then cover, then PDF, and only the first failure is reported;
        // with an empty title and no cover the user sees only "Judul dan Mapel wajib diisi".
        if (judul.isNotEmpty() && mapel.isNotEmpty()) {
            if (bitmapCover != null) {
                if (byteArrayPDF != null) {
                    uploadKeServer(judul, mapel)
                } else {
                    Toast.makeText(this, "Wajib pilih file PDF", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(this, "Wajib pilih gambar sampul", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(this, "Judul dan Mapel wajib diisi", Toast.LENGTH_SHORT).show()
        }
    }

    private fun uploadKeServer(judul: String, mapel: String) {
        // Non-cancelable so the user cannot leave the dialog mid-upload; both the success and
        // error callbacks dismiss it.
        val pd = ProgressDialog(this)
        pd.setMessage("Sedang mengupload buku...\nMohon tunggu, file PDF mungkin besar.")
        pd.setCancelable(false)
        pd.show()

        // Ambil Data Guru dari Session
        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        // With no stored session value the request still goes out, with nip sent as an empty
        // string.
        val nipGuru = sharedPref.getString("NIP_USERNAME", "") ?: ""

        val multipartRequest = object : VolleyMultipartRequest(
            Request.Method.POST, URL_API,
            { response ->
                pd.dismiss()
                try {
                    // Non-JSON text, or a missing "status" or "message" key, throws and falls into
                    // the catch below.
                    val obj = JSONObject(String(response.data, Charsets.UTF_8))
                    if (obj.getString("status") == "success") {
                        Toast.makeText(this@UploadBukuActivity, "Berhasil Upload!", Toast.LENGTH_LONG).show()
                        // The screen closes only on a "success" status; any other status keeps the
                        // form filled so the user can retry.
                        finish() // Kembali ke halaman sebelumnya
                    } else {
                        Toast.makeText(this@UploadBukuActivity, "Gagal: ${obj.getString("message")}", Toast.LENGTH_LONG).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(this@UploadBukuActivity, "Error parsing server response", Toast.LENGTH_SHORT).show()
                }
            },
            { error ->
                pd.dismiss()
                Toast.makeText(this@UploadBukuActivity, "Gagal Koneksi / Timeout", Toast.LENGTH_LONG).show()
            }
        ) {
            // These keys become the plain text fields of the multipart body alongside the file
            // parts.
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["mode"] = "upload_book"
                params["nip"] = nipGuru
                params["judul"] = judul
                params["mapel"] = mapel
                params["kelas"] = spKelas.selectedItem.toString()
                params["kategori"] = spKategori.selectedItem.toString()
                return params
            }

            // Map keys "cover" and "file_pdf" are the form field names; the cover is re-encoded as
            // JPEG at quality 70 whatever its source format, and each file name carries the
            // current millisecond time.
            override fun getByteData(): MutableMap<String, DataPart> {
                val params = HashMap<String, DataPart>()

                // 1. Masukkan Gambar
                bitmapCover?.let { bitmap ->
                    val baos = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos)
                    params["cover"] = DataPart("cover_${System.currentTimeMillis()}.jpg", baos.toByteArray(), "image/jpeg")
                }

                // 2. Masukkan PDF
                byteArrayPDF?.let { bytes ->
                    params["file_pdf"] = DataPart("book_${System.currentTimeMillis()}.pdf", bytes, "application/pdf")
                }

                return params
            }
        }

        // Set Timeout 60 detik
        multipartRequest.retryPolicy = DefaultRetryPolicy(60000, 0, 1f)
        requestQueue.add(multipartRequest)
    }
}
