/*
 * Shows an exam room layout fetched from a server. A POST request returns JSON that says whether a
 * layout exists and, if it does, gives a PDF URL. The PDF is downloaded on a background thread
 * into the cache directory, and each page is rendered to a white bitmap. The bitmaps are then
 * added as cards to a vertical container on the UI thread. If no layout exists, or the request,
 * parsing or rendering fails, the content area is hidden and an empty-state card shows a title and
 * message instead. Pull-to-refresh runs the whole chain again, and each end point turns the
 * spinner off.
 */
package com.miterix.mysmansawabula

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.Cache
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import kotlin.io.copyTo
import org.json.JSONObject

class DenahRuangActivity : AppCompatActivity() {

    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var cardDenahKosong: CardView
    private lateinit var layoutKontenPdf: LinearLayout
    private lateinit var tvJudulKosong: TextView
    private lateinit var tvPesanKosong: TextView
    private lateinit var tvNamaUjianDenah: TextView
    private lateinit var tvInfoHalamanDenah: TextView
    private lateinit var btnBukaPdfEksternal: TextView
    private lateinit var containerHalamanPdf: LinearLayout

    /**
     * Set only when a response has has_denah true, and not cleared when a later response has none.
     * The external-open button does nothing while it is empty.
     */
    private var currentPdfUrl = ""
    /**
     * Created on the first load, reused for refreshes, and stopped and dropped in onDestroy.
     */
    private var requestQueue: RequestQueue? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_denah_ruang)

        // 1. Warna Status Bar
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#1A237E")
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = false

        // 2. Inset Listener Top Bar
        val topBarDenah = findViewById<android.view.View>(R.id.topBarDenahRuang)
        // Top padding is the status bar height plus 8dp, or 32dp when the inset is zero. For
        // example, a 24px status bar at density 2 gives 16 + 24 = 40px. The insets are returned
        // unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(topBarDenah) { v, insets ->
            val statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            val paddingTop = if (statusBarHeight > 0) dp(8) + statusBarHeight else dp(32)
            v.setPadding(v.paddingLeft, paddingTop, v.paddingRight, dp(12))
            insets
        }

        swipeRefresh = findViewById(R.id.swipeRefreshDenah)
        cardDenahKosong = findViewById(R.id.cardDenahKosong)
        tvJudulKosong = findViewById(R.id.tvJudulDenahKosong)
        tvPesanKosong = findViewById(R.id.tvPesanDenahKosong)
        layoutKontenPdf = findViewById(R.id.layoutKontenDenahPdf)
        tvNamaUjianDenah = findViewById(R.id.tvNamaUjianDenah)
        tvInfoHalamanDenah = findViewById(R.id.tvInfoHalamanDenah)
        btnBukaPdfEksternal = findViewById(R.id.btnBukaPdfEksternal)
        containerHalamanPdf = findViewById(R.id.containerHalamanPdf)

        findViewById<TextView>(R.id.btnBackDenahRuang).setOnClickListener {
            finish()
        }

        btnBukaPdfEksternal.setOnClickListener {
            if (currentPdfUrl.isNotEmpty()) {
                try {
                    // Hands the URL to whatever app handles ACTION_VIEW. The catch covers the case
                    // where no such app exists.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(currentPdfUrl)))
                } catch (e: Exception) {
                    Toast.makeText(this, "Tidak ada aplikasi pembuka PDF.", Toast.LENGTH_SHORT).show()
                }
            }
        }

        swipeRefresh.setOnRefreshListener {
            cekDanMuatDenah()
        }

        cekDanMuatDenah()
    }

    /**
     * Truncates toward zero. For example, 3dp at density 2.625 gives 7.875, which becomes 7px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Stopping the queue halts Volley's dispatching. The PDF thread is not tied to the queue,
     * which is why its UI callbacks check isFinishing and isDestroyed themselves.
     */
    override fun onDestroy() {
        requestQueue?.stop()
        requestQueue = null
        super.onDestroy()
    }

    /**
     * Only hides the PDF area. Page cards from an earlier load stay in containerHalamanPdf until
     * the next successful render clears them.
     */
    private fun tampilkanKosong(judul: String, pesan: String) {
        layoutKontenPdf.visibility = View.GONE
        cardDenahKosong.visibility = View.VISIBLE
        tvJudulKosong.text = judul
        tvPesanKosong.text = pesan
    }

    /**
     * Turns the spinner on. The no-layout, parse-error and network-error paths turn it off here,
     * while the success path leaves it running until unduhDanRenderPdf finishes.
     */
    private fun cekDanMuatDenah() {
        swipeRefresh.isRefreshing = true
        // The timestamp makes every request URL distinct. Together with the no-cache headers, the
        // null cache entry and setShouldCache(false), this keeps each refresh from being answered
        // by a cached response.
        val ts = System.currentTimeMillis()
        val url = "https://school.example/api/umum/api_denah_ruang.php?t=$ts"

        val req = object : StringRequest(Request.Method.POST, url, { response ->
            try {
                val json = JSONObject(response)
                // A missing or non-boolean has_denah counts as no layout.
                val hasDenah = json.optBoolean("has_denah", false)
                val namaUjian = json.optString("nama_ujian", "Ujian")

                if (!hasDenah) {
                    swipeRefresh.isRefreshing = false
                    val judulResp = json.optString("title", "Denah Belum Ditentukan")
                    val pesanResp = json.optString("message", "Denah ruang ujian belum ditentukan oleh panitia.")
                    tampilkanKosong(judulResp, pesanResp)
                } else {
                    currentPdfUrl = json.optString("pdf_url", "")
                    // The default "Ujian" applies only when the key is missing. A present but
                    // empty nama_ujian falls through to the generic heading here.
                    tvNamaUjianDenah.text = if (namaUjian.isNotEmpty()) namaUjian else "Denah Ruang Ujian"
                    tvInfoHalamanDenah.text = "Mengunduh dokumen denah..."
                    cardDenahKosong.visibility = View.GONE
                    // Shows the content area with a downloading notice before the download starts.
                    // An empty pdf_url still reaches unduhDanRenderPdf, where URL parsing fails
                    // and the empty state is shown.
                    layoutKontenPdf.visibility = View.VISIBLE
                    
                    // Unduh dan render PDF ke bawah untuk di-scroll vertikal!
                    unduhDanRenderPdf(currentPdfUrl)
                }
            } catch (e: Exception) {
                // Reached when the body is not valid JSON.
                swipeRefresh.isRefreshing = false
                tampilkanKosong("Denah Belum Ditentukan", "Gagal memproses data denah ruang.")
            }
        }, { 
            // Covers any Volley error, such as no connection, a timeout or an HTTP error status.
            swipeRefresh.isRefreshing = false
            tampilkanKosong("Koneksi Gagal", "Tidak dapat terhubung ke server. Tarik layar untuk mencoba lagi.") 
        }) {
            override fun getHeaders(): Map<String, String> = mapOf(
                "Cache-Control" to "no-cache, no-store, must-revalidate",
                "Pragma" to "no-cache"
            )

            // Returning null means Volley never supplies a stored response for this request.
            override fun getCacheEntry(): Cache.Entry? = null
        }
        req.setShouldCache(false)
        val queue = requestQueue ?: Volley.newRequestQueue(this).also { requestQueue = it }
        queue.add(req)
    }

    private fun unduhDanRenderPdf(pdfUrl: String) {
        // The blocking download and rendering run off the main thread, because Android rejects
        // network access on the main thread.
        Thread {
            try {
                // The same file name is overwritten on every load.
                val cacheFile = File(cacheDir, "denah_ruang_aktif.pdf")
                URL(pdfUrl).openStream().use { input ->
                    FileOutputStream(cacheFile).use { output ->
                        input.copyTo(output)
                    }
                }

                val pfd = ParcelFileDescriptor.open(cacheFile, ParcelFileDescriptor.MODE_READ_ONLY)
                var totalPages = 0
                
                // Pages are rendered at twice the screen width minus a 32dp margin. For example,
                // 1080px at density 3 gives (1080 − 96) × 2 = 1968px.
                val targetWidth = (resources.displayMetrics.widthPixels - dp(32)) * 2
                // Every page is rendered before any is shown, so all the bitmaps are held in this
                // list at once.
                val loadedBitmaps = ArrayList<Bitmap>()

                try {
                    val pdfRenderer = PdfRenderer(pfd)
                    try {
                        totalPages = pdfRenderer.pageCount
                        for (i in 0 until totalPages) {
                            val currentPage = pdfRenderer.openPage(i)
                            try {
                                // One scale factor keeps the aspect ratio. A 595×842 page at width
                                // 1968 gives a scale of about 3.307 and a height of 2785.
                                val scale = targetWidth.toFloat() / currentPage.width
                                val targetHeight = (currentPage.height * scale).toInt()

                                // The height is raised to at least 1, because createBitmap rejects
                                // a zero height.
                                val bitmap = Bitmap.createBitmap(
                                    targetWidth,
                                    targetHeight.coerceAtLeast(1),
                                    Bitmap.Config.ARGB_8888
                                )
                                // The bitmap is filled with white first, because rendering leaves
                                // areas without page content untouched.
                                bitmap.eraseColor(Color.WHITE)

                                currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                                loadedBitmaps.add(bitmap)
                            } finally {
                                // PdfRenderer allows only one open page at a time, so each page
                                // must be closed before the next openPage.
                                currentPage.close()
                            }
                        }
                    } finally {
                        pdfRenderer.close()
                    }
                } finally {
                    // The nested finally blocks close the page, then the renderer, then the
                    // descriptor, even when rendering throws.
                    pfd.close()
                }

                runOnUiThread {
                    // The activity may have finished while the thread was working, so its views
                    // are left alone in that case.
                    if (!isFinishing && !isDestroyed) {
                        swipeRefresh.isRefreshing = false
                        tvInfoHalamanDenah.text = "Total $totalPages Halaman • Tarik ke bawah untuk memuat ulang"
                        // Removes the pages from the previous load so that a refresh does not
                        // append duplicates.
                        containerHalamanPdf.removeAllViews()
                        
                        for (bmp in loadedBitmaps) {
                            val cardView = CardView(this).apply {
                                radius = dp(12).toFloat()
                                cardElevation = dp(3).toFloat()
                                setCardBackgroundColor(Color.WHITE)
                                useCompatPadding = true
                            }
                            
                            val imageView = ImageView(this).apply {
                                layoutParams = LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT
                                )
                                // With a full-width, wrap_content ImageView, this makes the card
                                // height follow the bitmap's aspect ratio.
                                adjustViewBounds = true
                                scaleType = ImageView.ScaleType.FIT_CENTER
                                setImageBitmap(bmp)
                            }
                            cardView.addView(imageView)
                            containerHalamanPdf.addView(cardView)
                        }
                    }
                }

            } catch (e: Exception) {
                // Download failures, file errors and PDFs that PdfRenderer cannot open all end up
                // here and show the empty state.
                e.printStackTrace()
                runOnUiThread {
                    if (!isFinishing && !isDestroyed) {
                        swipeRefresh.isRefreshing = false
                        tampilkanKosong("Denah Belum Ditentukan", "File PDF denah tidak dapat ditampilkan. Silakan coba lagi nanti.")
                    }
                }
            }
        }.start()
    }
}
