/*
 * Robolectric tests of the attendance recap screens, with the same account logged in before each
 * test. fromMenu taps a menu card, checks the TYPE extra, and launches the intent the menu
 * started. table reads the recap as a list of cell texts per row. pick9Dec sets the end date, and
 * proses rebuilds the table. Each recap row is a name followed by four counts, the last counting
 * days without a record as A.
 */
package com.miterix.mysmansawabula

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.*
import android.widget.*
import org.junit.*
import org.junit.Assert.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Recaps of 1..9 December 2026 (all past school days; a day without a record counts as A). */
class LaporanAbsensiTest : AppTest() {
    @Before
    fun session() { login("196805121990031004", "kepsek123") }

    /** The detail screen as the menu's card opens it. */
    private fun fromMenu(card: Int, type: String): LaporanAbsensiDetailActivity {
        val menu = launch<LaporanAbsensiMenuActivity>(Intent(app, LaporanAbsensiMenuActivity::class.java))
        menu.click(card)
        // The menu only starts the detail screen; the test launches the recorded intent itself.
        val i = started(menu)
        assertEquals(type, i.getStringExtra("TYPE"))
        return launch(i)
    }

    private fun table(a: Activity): List<List<String>> = a.findViewById<TableLayout>(R.id.tableAbsensi).let { t ->
        (0 until t.childCount).map { t.getChildAt(it) }.filterIsInstance<TableRow>()
            .map { r -> (0 until r.childCount).map { (r.getChildAt(it) as TextView).text.toString() } }
    }

    private fun pick9Dec(a: Activity) {
        a.findViewById<View>(R.id.btnPickDate).performClick()
        val dp = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePickerDialog months are zero-based, so 11 is December.
        dp.updateDate(2026, 11, 9)
        dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling lets the date listener run before the recap is requested.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun proses(a: Activity) {
        a.click(R.id.btnProses)
        waitUntil { table(a).isNotEmpty() }
    }

    @Test
    fun teacherRecapOfTheMonthUpToThePickedDay() {
        for ((d, st) in listOf("01" to "Hadir", "02" to "Terlambat", "03" to "Sakit", "04" to "Dinas Luar"))
            stub.Db.exec("INSERT INTO absensi_guru (nip, tanggal, status) VALUES ('198503142010012001', ?, ?)", "2026-12-$d", st)
        val a = fromMenu(R.id.btnLapGuru, "guru")
        assertEquals("Rekap Guru & Staf", a.findViewById<TextView>(R.id.tvTitleDetail).text.toString())
        // The teacher recap has no class picker.
        assertEquals(View.GONE, a.findViewById<View>(R.id.layoutSpinner).visibility)
        waitUntil { table(a).isNotEmpty() }
        pick9Dec(a)
        proses(a)
        assertEquals("Periode: 01 Des 2026 - 09 Des 2026", a.findViewById<TextView>(R.id.tvPeriodeDetail).text.toString())
        val rows = table(a)
        assertEquals(6, rows.size)
        // Of 1 to 9 December 2026, the 6th is a Sunday, leaving 8 school days. Hadir and Terlambat
        // give the first count of 2, Sakit and Dinas Luar one each, and the 8 − 4 = 4 unrecorded
        // days count as A.
        assertEquals(listOf("Siti Rahmawati, S.Pd.", "2", "1", "1", "4"), rows.first { it[0].startsWith("Siti") })
        // No records at all, so all 8 school days count as A.
        assertEquals(listOf("Andi Saputra, S.Pd.", "0", "0", "0", "8"), rows.first { it[0].startsWith("Andi") })
    }

    @Test
    fun studentRecapByClass() {
        // Ahmad's days in the recap are exactly the four below (other seeds date his attendance from CURRENT_DATE).
        stub.Db.exec("DELETE FROM absensi_siswa WHERE nisn = '0081234561' AND tanggal BETWEEN ? AND ?", "2026-12-01", "2026-12-09")
        for ((d, st) in listOf("01" to "Hadir", "02" to "Pulang Cepat", "03" to "Izin", "04" to "Bolos"))
            stub.Db.exec("INSERT INTO absensi_siswa (nisn, tanggal, status) VALUES ('0081234561', ?, ?)", "2026-12-$d", st)
        val a = fromMenu(R.id.btnLapSiswa, "siswa")
        assertEquals("Rekap Siswa", a.findViewById<TextView>(R.id.tvTitleDetail).text.toString())
        val sp = a.findViewById<Spinner>(R.id.spKelasDetail)
        waitUntil { table(a).isNotEmpty() } // the first class is chosen and loaded by itself
        assertEquals("X-1", sp.selectedItem.toString())
        assertEquals(listOf("Ahmad Fauzi", "Nur Aisyah", "Rizky Pratama"), table(a).map { it[0] })
        pick9Dec(a)
        proses(a)
        // Hadir and Pulang Cepat give 2, Izin fills the third count, and Bolos plus the 4
        // unrecorded school days give 5.
        assertEquals(listOf("Ahmad Fauzi", "2", "0", "1", "5"), table(a)[0])

        sp.setSelection(2)
        // Idling delivers the spinner's selection before the recap is rebuilt.
        shadowOf(Looper.getMainLooper()).idle()
        proses(a)
        assertEquals(listOf("Muhammad Ilham", "Putri Ayu Lestari"), table(a).map { it[0] })
        // Students without any record get 8 A each.
        assertEquals(listOf("0", "0", "0", "8"), table(a)[0].drop(1))
    }
}
