/*
 * Shows a PDF from the school server. It reads a file name and a title from the intent extras and
 * appends the name to a fixed base path. The file is downloaded on a background thread into
 * memory, and the bytes go to PDFView on the UI thread. The activity itself is the load and
 * page-change listener: loadComplete hides the spinner and shows the page count, and onPageChanged
 * updates the counter while the user scrolls. The progress bar is shown before the download and
 * hidden either on load completion or on any failure.
 */
package com.miterix.mysmansawabula

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle
import java.io.BufferedInputStream
import java.net.HttpURLConnection
import java.net.URL

class BacaBukuActivity : AppCompatActivity(), OnLoadCompleteListener, OnPageChangeListener {

    private lateinit var pdfView: PDFView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvPageNumber: TextView
    private lateinit var tvJudul: TextView

    // --- 3. LINK FOLDER SERVER ANDA ---
    // Jangan lupa tambahkan slash (/) di akhir
    private val BASE_URL_PDF = "https://sekolah.example/uploads/ebooks/pdf/"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_baca_buku)

        // This flag lets the window draw the system bar backgrounds, which the next two lines set
        // to a dark grey.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#333333")
        window.navigationBarColor = Color.parseColor("#333333")

        pdfView = findViewById(R.id.pdfView)
        progressBar = findViewById(R.id.progressBarBaca)
        tvPageNumber = findViewById(R.id.tvPageNumber)
        tvJudul = findViewById(R.id.tvJudulHeader)

        // --- 4. LOGIKA UTAMA: PENGGABUNGAN LINK ---

        // Ambil NAMA FILE (Misal: "fisika.pdf") yang dikirim dari Activity sebelumnya
        val namaFileDatabase = intent.getStringExtra("PDF_FILE") ?: ""

        // Ambil Judul Buku
        val judulBuku = intent.getStringExtra("JUDUL") ?: "Membaca Buku"
        tvJudul.text = judulBuku

        // GABUNGKAN LINK
        if (namaFileDatabase.isNotEmpty()) {
            // The name is appended as-is with no encoding, so "fisika.pdf" becomes the base path
            // plus "fisika.pdf". An empty or missing extra skips the download and only shows the
            // toast.
            val urlLengkap = BASE_URL_PDF + namaFileDatabase

            loadPdfFromUrl(urlLengkap)
        } else {
            Toast.makeText(this, "File PDF tidak ditemukan", Toast.LENGTH_SHORT).show()
        }
    }

    private fun loadPdfFromUrl(urlPdf: String) {
        progressBar.visibility = View.VISIBLE

        // The request runs on a plain Thread because Android forbids network access on the main
        // thread. All view changes go back through runOnUiThread.
        Thread {
            var connection: HttpURLConnection? = null
            try {
                val url = URL(urlPdf)
                connection = url.openConnection() as HttpURLConnection
                // Both values are in milliseconds: 15 seconds to connect, and 15 seconds for each
                // read.
                connection.connectTimeout = 15000
                connection.readTimeout = 15000

                // Cek koneksi sebelum download
                val responseCode = connection.responseCode
                // Reading responseCode sends the request. Only 200 continues; any other status,
                // such as 404 or 403, hides the spinner and shows a toast.
                if (responseCode == HttpURLConnection.HTTP_OK) {

                    // The whole file is loaded into memory before display. The use block closes
                    // the stream even if the read throws.
                    val pdfBytes = BufferedInputStream(connection.inputStream).use { it.readBytes() }

                    // The viewer is configured on the UI thread. The stream is read fully and
                    // closed here, and the library gets the bytes.
                    runOnUiThread {
                        // The spinner stays visible until loadComplete fires. Pages scroll
                        // vertically with 10 units of spacing, starting at page index 0.
                        pdfView.fromBytes(pdfBytes)
                            .defaultPage(0)
                            .enableSwipe(true)
                            .swipeHorizontal(false)
                            .onLoad(this)
                            .onPageChange(this)
                            .scrollHandle(DefaultScrollHandle(this))
                            .spacing(10)
                            .load()
                    }
                } else {
                    // Jika File Error (404/403)
                    runOnUiThread {
                        progressBar.visibility = View.GONE
                        Toast.makeText(this, "Gagal: File tidak ditemukan di server.", Toast.LENGTH_LONG).show()
                    }
                }

            } catch (e: Exception) {
                // This catches any failure, including a malformed URL, a timeout or an IO error.
                // If the exception has no message, the toast shows "null".
                e.printStackTrace()
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    Toast.makeText(this, "Gagal memuat: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            } finally {
                // This runs on success, on an error status and on an exception. The posted UI
                // block needs only the byte array, so disconnecting here does not affect
                // rendering.
                connection?.disconnect()
            }
        }.start()
    }

    override fun loadComplete(nbPages: Int) {
        progressBar.visibility = View.GONE
        // The first page is index 0, so the counter starts at 1.
        tvPageNumber.text = "1 / $nbPages"
    }

    override fun onPageChanged(page: Int, pageCount: Int) {
        // The page index is zero-based: index 4 of 10 pages shows "5 / 10".
        tvPageNumber.text = "${page + 1} / $pageCount"
    }
}
