package com.miterix.mysmansawabula

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Permission for a student to leave school, entered by the duty teacher. Started from
 * AbsensiSiswaPiketActivity; for now it only shows its layout.
 */
class IzinKeluarSiswaActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_izin_keluar_siswa)
    }
}
