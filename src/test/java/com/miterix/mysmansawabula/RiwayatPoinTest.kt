/*
 * Tests for the student's own point history, plus poinRow, the shared helper that turns an entry's
 * note into its list position. poinRow joins poin_siswa to the entry that has the note and counts
 * the student's active-year entries ordered before it: a newer date, or the same date and a later
 * time, or the same time and a larger id. The tests then read the rows at those positions,
 * including the date header that only the first entry of each day shows.
 */
package com.miterix.mysmansawabula

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test

/** The list position of the student's active-year entry noted [keterangan]: newest date, then time, then id first. */
internal fun poinRow(nisn: String, keterangan: String) = stub.Db.num(
    "SELECT COUNT(*) FROM poin_siswa p JOIN poin_siswa me ON me.nisn = p.nisn AND me.keterangan = ? WHERE p.nisn = ?"
        + " AND p.tahun_id = 2 AND (p.tanggal > me.tanggal OR (p.tanggal = me.tanggal AND (p.jam_catat > me.jam_catat"
        + " OR (p.jam_catat = me.jam_catat AND p.id > me.id))))", keterangan, nisn)

class RiwayatPoinTest : AppTest() {

    // The wait is on the period label, which is filled once the screen's data arrives.
    private fun open(): RiwayatPoinActivity {
        val screen = launch<RiwayatPoinActivity>(Intent(app, RiwayatPoinActivity::class.java))
        waitUntil { screen.findViewById<TextView>(R.id.tvPeriode).text.startsWith("Periode: Semester") }
        return screen
    }

    @Test
    fun studentSeesThisYearsPointsGroupedByDate() {
        login("0081234561", "siswa123")
        val screen = open()
        val rows = screen.findViewById<RecyclerView>(R.id.rvRiwayat).rows()
        // the past year's entry is left out
        assertEquals(stub.Db.num("SELECT COUNT(*) FROM poin_siswa WHERE nisn = '0081234561' AND tahun_id = 2"), rows.size)

        val deed = rows[poinRow("0081234561", "Pembaca doa upacara")]
        // A deed subtracts points: it shows -5 in green under the KEBAIKAN category.
        assertEquals("Menjadi petugas upacara", deed.text(R.id.tvJudul))
        assertEquals("-5", deed.text(R.id.tvSkor))
        assertEquals("KEBAIKAN", deed.text(R.id.tvKategori))
        assertEquals(Color.parseColor("#2E7D32"), deed.findViewById<TextView>(R.id.tvSkor).currentTextColor)

        // two entries of one day, the later one first: only it shows the date header
        val uniform = poinRow("0081234561", "Tidak memakai dasi")
        val late = poinRow("0081234561", "Datang pukul 07.40")
        // The two entries share a date, so time decides their order. If the uniform entry sits at
        // position 3, the late one must be at 4.
        assertEquals(uniform + 1, late)
        assertEquals("Terlambat datang ke sekolah", rows[late].text(R.id.tvJudul))
        assertEquals("+5", rows[late].text(R.id.tvSkor))
        assertEquals("07:40", rows[late].text(R.id.tvJam))
        assertEquals(Color.parseColor("#C62828"), rows[late].findViewById<TextView>(R.id.tvSkor).currentTextColor)
        // The date header shows only on a day's first row, so the second entry of the same day
        // hides it.
        assertEquals(View.GONE, rows[late].findViewById<View>(R.id.tvHeaderTanggal).visibility)
        assertEquals(View.VISIBLE, rows[uniform].findViewById<View>(R.id.tvHeaderTanggal).visibility)
    }

    @Test
    fun noPointsShowsEmptyText() {
        login("0081234563", "siswa123")
        // Removing all of the student's entries leaves the list empty.
        stub.Db.exec("DELETE FROM poin_siswa WHERE nisn = '0081234563'")
        val screen = open()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.tvEmpty).visibility)
        assertEquals("Belum ada catatan poin.", screen.text(R.id.tvEmpty))
    }
}
