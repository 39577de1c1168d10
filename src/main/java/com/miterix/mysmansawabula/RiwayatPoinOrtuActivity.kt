package com.miterix.mysmansawabula

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * A parent's view of the child's point history. Started from DashboardOrtuActivity with the extras
 * NISN_SISWA, NAMA_SISWA and FOTO_SISWA; for now it only shows its layout.
 */
class RiwayatPoinOrtuActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_riwayat_poin_ortu)
    }
}
