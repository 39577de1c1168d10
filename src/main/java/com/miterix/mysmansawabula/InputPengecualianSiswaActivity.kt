package com.miterix.mysmansawabula

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Daily attendance exceptions entered by the duty teacher. Started from AbsensiSiswaPiketActivity;
 * for now it only shows its layout.
 */
class InputPengecualianSiswaActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_input_pengecualian_siswa)
    }
}
