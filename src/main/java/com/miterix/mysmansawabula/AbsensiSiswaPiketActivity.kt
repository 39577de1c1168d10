/*
 * Menu screen for student duty attendance. After hiding the action bar, coloring the status bar
 * and showing today's date, it binds each of ten cards to a click handler. Nine of them start
 * their own activity with a plain intent that carries no extras, so nothing is passed between
 * screens.
 */
package com.miterix.mysmansawabula

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AbsensiSiswaPiketActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        
        // The null check covers themes that supply no action bar, where the forced call would
        // otherwise throw.
        if (supportActionBar != null) {
            supportActionBar!!.hide()
        }

        setContentView(R.layout.activity_absensi_siswa_piket)


        val window = window
        // The flag is needed for statusBarColor to take effect; there is no try/catch here, so a
        // failure would end onCreate.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#0D47A1") 


        val tvDate = findViewById<TextView>(R.id.tvDateDisplay)
        // The id-ID locale yields Indonesian weekday and month names. The text is formatted once
        // when the screen is created and is not refreshed afterwards.
        val sdf = SimpleDateFormat("EEEE, dd MMMM yyyy", Locale("id", "ID"))
        val currentDate = sdf.format(Date())
        tvDate.text = currentDate

                // Each lookup assumes the layout holds that id; a missing one would only fail,
                // with a null-pointer error, when its listener is set.
                val btnScanQR = findViewById<CardView>(R.id.btnScanQR)
        val btnScanWajah = findViewById<CardView>(R.id.btnScanWajah)
        val btnHarian = findViewById<CardView>(R.id.btnInputHarian)


        val btnKeluar = findViewById<CardView>(R.id.btnIzinKeluar)


        val btnPulang = findViewById<CardView>(R.id.btnIzinPulang)
        val btnPantau = findViewById<CardView>(R.id.btnPantauIzin)
        


        val btnRiwayat = findViewById<CardView>(R.id.btnRiwayatHarian)
        
        val btnFaceEnrollment = findViewById<CardView>(R.id.btnFaceEnrollment)
        val btnBukuTamu = findViewById<CardView>(R.id.btnBukuTamu)
        val btnAgendaPiket = findViewById<CardView>(R.id.btnAgendaPiket)


        // Inside these lambdas, this still refers to the activity, because a SAM lambda has no
        // receiver of its own, so it serves as the intent's context.
        btnScanQR.setOnClickListener(View.OnClickListener {
            val intent = Intent(
                this,
                ScanQRSiswaActivity::class.java
            )
            startActivity(intent)
        })


        btnScanWajah.setOnClickListener(View.OnClickListener {
            val intent = Intent(
                this,
                FaceRecognitionActivity::class.java
            )
            startActivity(intent)
        })


        btnHarian.setOnClickListener(View.OnClickListener {
            val intent = Intent(
                this,
                InputPengecualianSiswaActivity::class.java
            )
            startActivity(intent)
        })


        btnKeluar.setOnClickListener(View.OnClickListener {
            val intent = Intent(
                this,
                IzinKeluarSiswaActivity::class.java
            )
            startActivity(intent)
        })



        btnPulang.setOnClickListener(View.OnClickListener {
            val intent = Intent(
                this,
                IzinPulangCepatActivity::class.java
            )
            startActivity(intent)
        })


        btnPantau.setOnClickListener(View.OnClickListener {
            val intent = Intent(
                this,
                MonitoringIzinActivity::class.java
            )
            startActivity(intent)
        })



        // this@AbsensiSiswaPiketActivity names the same activity that the bare this refers to for
        // the other cards.
        btnRiwayat.setOnClickListener(View.OnClickListener {
            val intent = Intent(
                this@AbsensiSiswaPiketActivity,
                RekapAbsensiPiketActivity::class.java
            )
            startActivity(intent)
        })







        btnFaceEnrollment.setOnClickListener(View.OnClickListener {
            val intent = Intent(
                this,
                CariSiswaEnrollmentActivity::class.java
            )
            startActivity(intent)
        })


        // The guest-book card opens its screen; the agenda card opens none and only shows a short toast.
        btnBukuTamu.setOnClickListener(View.OnClickListener { startActivity(Intent(this, BukuTamuPiketActivity::class.java)) })

        // The activity is the toast's context; the card never changes state, so each repeated tap
        // shows the toast again.
        btnAgendaPiket.setOnClickListener(View.OnClickListener { Toast.makeText(this, "Menu Agenda Piket segera hadir!", Toast.LENGTH_SHORT).show() })


    }
}
