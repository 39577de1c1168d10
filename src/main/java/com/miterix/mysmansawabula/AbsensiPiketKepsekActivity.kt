/*
 * Hides the action bar, tints the status bar and shows today's date, then sends each of two cards
 * to its own screen: one to ScanQRKepsekActivity and one to MonitoringIzinKepsekActivity.
 */
package com.miterix.mysmansawabula

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AbsensiPiketKepsekActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        
        if (supportActionBar != null) {
            supportActionBar!!.hide()
        }

        setContentView(R.layout.activity_absensi_piket_kepsek)
        setupStatusBar()


        val tvDate = findViewById<TextView>(R.id.tvDateDisplay)
        // The id-ID locale gives Indonesian day and month names, written as full weekday,
        // two-digit day, full month name and four-digit year.
        val sdf = SimpleDateFormat("EEEE, dd MMMM yyyy", Locale("id", "ID"))
        tvDate.text = sdf.format(Date())

        val btnScan = findViewById<CardView>(R.id.btnScanQR)
        val btnPantau = findViewById<CardView>(R.id.btnPantauIzin)

        btnScan.setOnClickListener {
            
            val intent = Intent(this, ScanQRKepsekActivity::class.java)
            startActivity(intent)
        }

        btnPantau.setOnClickListener {
            val intent = Intent(this, MonitoringIzinKepsekActivity::class.java)
            startActivity(intent)
        }
    }

    private fun setupStatusBar() {
        try {
            val window = window
            // The flag lets the window paint the status bar, which statusBarColor needs; any
            // failure is only printed, so the screen still opens.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.parseColor("#00695C") 
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
