/*
 * Shows a two-card menu. Each card opens LaporanAbsensiDetailActivity with the TYPE extra set to
 * "guru" or "siswa", which that screen uses to choose its title, the class spinner, the request
 * parameters and how it reads each row.
 */
package com.miterix.mysmansawabula

import android.content.Intent
import android.graphics.Color
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

class LaporanAbsensiMenuActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_laporan_absensi_menu)
        window.statusBarColor = Color.parseColor("#00695C")

        findViewById<CardView>(R.id.btnLapGuru).setOnClickListener {
            val i = Intent(this, LaporanAbsensiDetailActivity::class.java)
            i.putExtra("TYPE", "guru")
            startActivity(i)
        }
        findViewById<CardView>(R.id.btnLapSiswa).setOnClickListener {
            val i = Intent(this, LaporanAbsensiDetailActivity::class.java)
            i.putExtra("TYPE", "siswa")
            startActivity(i)
        }
    }
}
