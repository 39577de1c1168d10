/*
 * Robolectric tests for the student's attendance history screen. Each test logs in, may edit the
 * stub database, then opens the screen and waits for the period label or a toast before checking
 * views. The rows helper lays a RecyclerView out on a tall fixed area so every adapter position
 * gets a bound view holder, which lets the assertions index rows by adapter position. Expected
 * counts and positions come from SQL over the stub database, so the checks hold whatever rows
 * other seeds insert.
 */
package com.miterix.mysmansawabula

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Lays the list out on a tall area and returns every row's view, in adapter order. */
internal fun RecyclerView.rows(): List<View> {
    // An exact 30000-pixel height makes the layout bind far more rows than a screen would.
    // findViewHolderForAdapterPosition returns null for a row that was not laid out, and the !!
    // below would then throw.
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 30000)
    // Index i of the result is adapter position i; a list without an adapter gives an empty
    // result.
    return (0 until (adapter?.itemCount ?: 0)).map { findViewHolderForAdapterPosition(it)!!.itemView }
}



class RiwayatAbsenTest : AppTest() {

    private fun open(): RiwayatAbsenActivity {
        // Clears toasts left by earlier screens, so the wait below only accepts a toast raised by
        // this launch.
        org.robolectric.shadows.ShadowToast.reset()
        val screen = launch<RiwayatAbsenActivity>(Intent(app, RiwayatAbsenActivity::class.java))
        // The wait ends either when the period label fills (data arrived) or when a toast appears
        // (error path), so one helper serves both the success and the failure tests.
        waitUntil { screen.findViewById<TextView>(R.id.tvPeriode).text.startsWith("Periode: Semester") || latestToast() != null }
        return screen
    }

    @Test
    fun studentSeesAttendanceHistoryWithPeriod() {
        login("0081234561", "siswa123")
        val screen = open()
        assertEquals("Periode: Semester Ganjil 2026/2027", screen.text(R.id.tvPeriode))
        val rows = screen.findViewById<RecyclerView>(R.id.rvAbsen).rows()
        assertEquals(stub.Db.num("SELECT COUNT(*) FROM absensi_siswa WHERE nisn = '0081234561'"), rows.size)

        // rows come newest first: a day's row follows every later day's
        fun row(daysAgo: Long) = rows[stub.Db.num("SELECT COUNT(*) FROM absensi_siswa WHERE nisn = '0081234561' AND tanggal > ?",
            java.time.LocalDate.now().minusDays(daysAgo))]
        // A day's index is the count of the student's days later than it, because rows are newest
        // first; if three recorded days are later than nine days ago, this is rows[3].
        val scanned = row(9)
        assertEquals("%02d".format(java.time.LocalDate.now().minusDays(9).dayOfMonth), scanned.text(R.id.tvTanggalAngka))
        assertEquals(View.VISIBLE, scanned.findViewById<View>(R.id.layoutOtomatis).visibility)
        assertEquals("07:05", scanned.text(R.id.tvJamMasuk))
        assertEquals("Tepat Waktu", scanned.text(R.id.badgeMasuk))
        assertEquals("Pulang", scanned.text(R.id.badgePulang))
        assertTrue(scanned.text(R.id.tvHari) != "-")

        val sick = row(11)
        // A manual entry hides the scan-times block and shows its status badge and note instead.
        assertEquals(View.GONE, sick.findViewById<View>(R.id.layoutOtomatis).visibility)
        assertEquals("SAKIT", sick.text(R.id.badgeManual))
        assertEquals("Demam, surat dokter", sick.text(R.id.tvKetManual))
    }

    @Test
    fun noDaysShowsEmptyTextAndUnknownStudentShowsServerMessage() {
        login("0081234562", "siswa123")
        // With all of this student's days removed, the list is empty and the empty text must show.
        stub.Db.exec("DELETE FROM absensi_siswa WHERE nisn = '0081234562'")
        val screen = open()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.tvEmpty).visibility)

        // The NISN is replaced with one that has no student record, so the reopened screen gets
        // the server's not-found message as a toast.
        session.edit().putString("NIP_USERNAME", "0000000000").commit()
        open()
        assertEquals("Data siswa tidak ditemukan", latestToast())
    }
}
