/*
 * Robolectric tests for a parent's view of one child's point history. The screen is reached either
 * from the parent dashboard's points menu or opened directly with the child's NISN, name and photo
 * extras. Row positions come from poinRow, which counts the entries sorted ahead of a given note,
 * so the assertions hold however many entries the seeds add. Entries that add points show a plus
 * sign in red, and deductions show a minus sign in green.
 */
package com.miterix.mysmansawabula

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RiwayatPoinOrtuTest : OrtuScreenTest() {

    private fun open(nisn: String, nama: String) = open<RiwayatPoinOrtuActivity>(
        Intent(app, RiwayatPoinOrtuActivity::class.java).putExtra("NISN_SISWA", nisn).putExtra("NAMA_SISWA", nama)
            .putExtra("FOTO_SISWA", ""))

    @Test
    fun parentSeesTheChosenChildsPointHistory() {
        val screen = fromDashboard<RiwayatPoinOrtuActivity>(R.id.menuPoin, "0081234561")
        assertEquals("Ahmad Fauzi", screen.text(R.id.tvNamaSiswa))
        assertEquals("0081234561", screen.text(R.id.tvNisnSiswa))
        assertEquals("Periode: Semester Ganjil 2026/2027", screen.text(R.id.tvPeriode))
        val rows = screen.findViewById<RecyclerView>(R.id.rvRiwayatPoin).rows()
        // Only entries with tahun_id 2 are listed, so the expected count is limited to that year.
        assertEquals(stub.Db.num("SELECT COUNT(*) FROM poin_siswa WHERE nisn = '0081234561' AND tahun_id = 2"), rows.size)

        val late = rows[poinRow("0081234561", "Datang pukul 07.40")]
        assertEquals("Terlambat datang ke sekolah", late.text(R.id.tvItemDeskripsi))
        assertEquals("+5", late.text(R.id.tvItemPoin))
        // An entry that adds points is shown with a plus sign in red.
        assertEquals(Color.parseColor("#C62828"), late.findViewById<TextView>(R.id.tvItemPoin).currentTextColor)
        assertEquals("07:40", late.text(R.id.tvItemJam))
        assertEquals("Datang pukul 07.40", late.text(R.id.tvItemCatatan))
        assertEquals("Dicatat oleh: Siti Rahmawati, S.Pd.", late.text(R.id.tvItemPencatat))
        // Only the year is checked: it is the year of the date twenty days back, so the check
        // still holds when that date falls in the previous year.
        assertTrue(late.text(R.id.tvItemTanggal).endsWith(java.time.LocalDate.now().minusDays(20).year.toString()))

        val deed = rows[poinRow("0081234561", "Pembaca doa upacara")]
        assertEquals("-5", deed.text(R.id.tvItemPoin))
        // A deduction is shown with a minus sign in green.
        assertEquals(Color.parseColor("#2E7D32"), deed.findViewById<TextView>(R.id.tvItemPoin).currentTextColor)

        screen.click(R.id.btnBack)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun noPointsAndUnknownChildShowTheEmptyState() {
        // Deleting the child's entries gives the empty message. An unknown NISN then shows the
        // not-found text in the same view.
        stub.Db.exec("DELETE FROM poin_siswa WHERE nisn = '0071234564'")
        var screen = open("0071234564", "Putri Ayu Lestari")
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.tvEmptyState).visibility)
        assertEquals("Belum ada catatan poin.", screen.text(R.id.tvEmptyState))
        screen = open("0000000000", "Siswa")
        assertEquals("Data siswa tidak ditemukan", screen.text(R.id.tvEmptyState))
    }
}
