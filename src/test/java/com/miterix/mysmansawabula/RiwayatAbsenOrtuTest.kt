package com.miterix.mysmansawabula

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test

class RiwayatAbsenOrtuTest : AppTest() {

    /** The intent DashboardOrtuActivity's menuRiwayat builds for the shown child. */
    private fun open(nisn: String, nama: String, kelas: String): RiwayatAbsenOrtuActivity {
        val screen = launch<RiwayatAbsenOrtuActivity>(Intent(app, RiwayatAbsenOrtuActivity::class.java)
            .putExtra("NISN_SISWA", nisn).putExtra("NAMA_SISWA", nama).putExtra("KELAS_SISWA", kelas)
            .putExtra("FOTO_SISWA", ""))
        waitUntil { screen.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        return screen
    }

    @Test
    fun parentSeesTheChosenChildsAttendance() {
        login("7401011203780001", "ortu123")
        val screen = open("0081234561", "Ahmad Fauzi", "X-1")
        assertEquals("Ahmad Fauzi", screen.text(R.id.tvNamaSiswa))
        assertEquals("X-1", screen.text(R.id.tvKelasSiswa))
        assertEquals("0081234561", screen.text(R.id.tvNisnSiswa))
        val rows = screen.findViewById<RecyclerView>(R.id.rvRiwayatAbsen).rows()
        assertEquals(stub.Db.num("SELECT COUNT(*) FROM absensi_siswa WHERE nisn = '0081234561'"), rows.size)
        fun row(daysAgo: Long) = rows[stub.Db.num("SELECT COUNT(*) FROM absensi_siswa WHERE nisn = '0081234561' AND tanggal > ?",
            java.time.LocalDate.now().minusDays(daysAgo))]

        val late = row(10)
        assertEquals(View.VISIBLE, late.findViewById<View>(R.id.layoutKehadiran).visibility)
        assertEquals("07:32", late.text(R.id.tvJamMasuk))
        assertEquals("Terlambat", late.text(R.id.badgeMasuk))
        assertEquals("Pulang", late.text(R.id.badgePulang))
        assertEquals("Pulang Cepat", row(12).text(R.id.badgePulang))
        val leave = row(13)
        assertEquals(View.VISIBLE, leave.findViewById<View>(R.id.layoutTidakHadir).visibility)
        assertEquals("IZIN", leave.text(R.id.tvStatusAbsenBesar))

        // the other child
        val other = open("0071234564", "Putri Ayu Lestari", "XI-1").findViewById<RecyclerView>(R.id.rvRiwayatAbsen).rows()
        assertEquals("ALPA", other.last { it.findViewById<View>(R.id.layoutTidakHadir).visibility == View.VISIBLE }
            .text(R.id.tvStatusAbsenBesar))
    }

    @Test
    fun noDaysAndUnknownChildShowTheEmptyState() {
        stub.Db.exec("DELETE FROM absensi_siswa WHERE nisn = '0071234564'")
        var screen = open("0071234564", "Putri Ayu Lestari", "XI-1")
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.tvEmptyState).visibility)
        assertEquals("Belum ada riwayat absensi.", screen.text(R.id.tvEmptyState))

        screen = open("0000000000", "Siswa", "-")
        assertEquals("Data siswa tidak ditemukan", screen.text(R.id.tvEmptyState))
    }
}
