package com.miterix.mysmansawabula

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test

class RiwayatEkskulSiswaTest : AppTest() {

    private fun open(nisn: String) = launch(RiwayatEkskulSiswaActivity::class.java) { putExtra("NISN_SISWA", nisn) }

    /**
     * Ahmad's club record is the students' seed (04-student.sql): Pramuka 'Tali temali dasar' (Hadir) and 'Semaphore
     * dan morse' (Izin), Basket 'Latihan dribble' (Hadir). Other seeds record him at meetings of their own (the points
     * seed's Pramuka meeting of this week); those are taken out so the counts and the timeline below are exact.
     */
    private fun onlyTheStudentSeedsMeetings(nisn: String) {
        stub.Db.exec("DELETE FROM absen_ekskul WHERE nisn = ? AND kegiatan_id NOT IN (SELECT kegiatan_id FROM kegiatan_ekskul"
            + " WHERE materi IN (?, ?, ?))", nisn, "Tali temali dasar", "Semaphore dan morse", "Latihan dribble")
    }

    @Test
    fun clubsWithTheirRecapExpandAndCollapse() {
        onlyTheStudentSeedsMeetings("0081234561")
        val screen = open("0081234561")
        val rv = screen.findViewById<RecyclerView>(R.id.rvEkskul)
        waitUntil { rv.adapter!!.itemCount > 0 }
        var rows = rv.rows()
        assertEquals(listOf("Basket", "Pramuka"), rows.map { it.text(R.id.tvNamaEkskul) })
        assertEquals(listOf("Kelompok: -", "Kelompok: Putra"), rows.map { it.text(R.id.tvKelompok) })
        assertEquals(View.GONE, rows[1].findViewById<View>(R.id.layoutRekapEkskul).visibility)

        rows[1].performClick()
        rows = rv.rows()
        assertEquals(View.VISIBLE, rows[1].findViewById<View>(R.id.layoutRekapEkskul).visibility)
        assertEquals(listOf("1", "0", "1", "0"),
            listOf(R.id.tvTotalHadir, R.id.tvTotalSakit, R.id.tvTotalIzin, R.id.tvTotalAlpa).map { rows[1].text(it) })
        assertEquals(View.GONE, rows[0].findViewById<View>(R.id.layoutRekapEkskul).visibility)

        rows[1].performClick()
        assertEquals(View.GONE, rv.rows()[1].findViewById<View>(R.id.layoutRekapEkskul).visibility)

        screen.click(R.id.btnBack)
        assertEquals(true, screen.isFinishing)
    }

    @Test
    fun noClubAndUnknownStudentShowTheirText() {
        stub.Db.exec("DELETE FROM anggota_ekskul WHERE nisn = '0081234562'")
        var screen = open("0081234562")
        waitUntil { screen.findViewById<View>(R.id.tvEmptyState).visibility == View.VISIBLE }
        assertEquals("Siswa ini belum terdaftar di Ekstrakurikuler manapun.", screen.text(R.id.tvEmptyState))

        screen = open("0000000000")
        waitUntil { screen.findViewById<View>(R.id.tvEmptyState).visibility == View.VISIBLE }
        assertEquals("Data siswa tidak ditemukan", screen.text(R.id.tvEmptyState))
    }
}
