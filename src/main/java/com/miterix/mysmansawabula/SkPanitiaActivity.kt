/*
 * Loads a server-rendered committee decree page for one exam into a WebView and lets the user send
 * that page to the Android print framework. The exam id comes from the intent extra, or from the
 * active exam id in the session preferences when no extra is given. The NIP from the same
 * preferences is URL-encoded into the query string. The progress bar stays visible until the
 * WebView reports the page finished. Printing builds its adapter from whatever the WebView
 * currently holds.
 */
package com.miterix.mysmansawabula

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintManager
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

class SkPanitiaActivity : AppCompatActivity() {

    private lateinit var webViewSkPanitia: WebView
    private lateinit var progressSkWeb: ProgressBar

    /**
     * Stays 0 when neither the intent nor the session preferences supply an id, and 0 is then sent
     * as ujian_id.
     */
    private var ujianId: Int = 0
    private var namaUjian: String = "SK Panitia Ujian"

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sk_panitia)

        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#0D47A1")

        webViewSkPanitia = findViewById(R.id.webViewSkPanitia)
        progressSkWeb = findViewById(R.id.progressSkWeb)

        val btnBackSk = findViewById<TextView>(R.id.btnBackSk)
        btnBackSk.setOnClickListener { finish() }

        val btnPrintSkPdf = findViewById<TextView>(R.id.btnPrintSkPdf)
        btnPrintSkPdf.setOnClickListener { simpanKePdf() }

        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        val nip = sharedPref.getString("NIP_USERNAME", "") ?: ""

        // The preference value is only the default, so an explicit intent extra always wins.
        ujianId = intent.getIntExtra("UJIAN_ID", sharedPref.getInt("ACTIVE_UJIAN_ID", 0))
        // Used only to build the print job name.
        namaUjian = intent.getStringExtra("NAMA_UJIAN") ?: "SK Panitia Ujian"

        webViewSkPanitia.settings.apply {
            javaScriptEnabled = true
            builtInZoomControls = true
            displayZoomControls = false
            loadWithOverviewMode = true
            useWideViewPort = true
        }

        webViewSkPanitia.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                progressSkWeb.visibility = View.GONE
            }
        }

        // Encode data ke URL
        val encodedNip = Uri.encode(nip)
        // Only the NIP needs encoding: ujianId is an Int, while a NIP containing a space would
        // otherwise break the query, e.g. "12 34" becomes "12%2034".
        val urlSkPanitia = "https://sekolah.example/api/guru/api_view_sk_panitia.php?ujian_id=$ujianId&nip=$encodedNip"
        webViewSkPanitia.loadUrl(urlSkPanitia)
    }

    private fun simpanKePdf() {
        try {
            val printManager = getSystemService(Context.PRINT_SERVICE) as PrintManager
            // Spaces become underscores, e.g. "Ujian Akhir" gives "SK_Panitia_Ujian_Akhir".
            val jobName = "SK_Panitia_${namaUjian.replace(" ", "_")}"
            val printAdapter = webViewSkPanitia.createPrintDocumentAdapter(jobName)
            // Default attributes leave paper size and other choices to the system print dialog.
            val printAttributes = PrintAttributes.Builder().build()
            printManager.print(jobName, printAdapter, printAttributes)
        } catch (e: Exception) {
            Toast.makeText(this, "Gagal membuka dialog cetak PDF.", Toast.LENGTH_SHORT).show()
        }
    }
}
