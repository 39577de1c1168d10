/*
 * Tests the principal's form for recording teachers' leave: pick a teacher and a status from
 * spinners, a start date and a number of days, then save. The first test covers the
 * required-duration check, the rows written over school days with Sunday skipped, the confirmation
 * dialog that closes the form and the day's report showing the status. The second checks that two
 * teachers sharing a display name each get their own rows, keyed by NIP. The third checks that a
 * day the teacher already checked in refuses the whole save.
 */
package com.miterix.mysmansawabula

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.*
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.*
import org.junit.Assert.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class InputIzinGuruTest : AppTest() {
    /**
     * Every test runs logged in as the principal account.
     */
    @Before
    fun session() { login("196805121990031004", "kepsek123") }

    /**
     * Taps v to open the date picker, sets the date (months count from 0, so 0 is January),
     * confirms, and idles the main looper so the date listener runs before the next step.
     */
    private fun pickDate(v: View, y: Int, m: Int, d: Int) {
        v.performClick()
        val dp = ShadowDialog.getLatestDialog() as DatePickerDialog
        dp.updateDate(y, m, d)
        dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun open(): InputIzinGuruActivity {
        val a = launch<InputIzinGuruActivity>(Intent(app, InputIzinGuruActivity::class.java))
        // Waits until the teacher spinner holds its five entries.
        waitUntil { a.findViewById<Spinner>(R.id.spinnerGuru).adapter?.count == 5 }
        return a
    }

    private fun choose(a: InputIzinGuruActivity, guru: Int, status: Int) {
        a.findViewById<Spinner>(R.id.spinnerGuru).setSelection(guru)
        a.findViewById<Spinner>(R.id.spinnerStatus).setSelection(status)
        // Idling lets the spinners' selection listeners run before the test goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun recordsALeaveOverSchoolDaysAndTheReportShowsIt() {
        val a = open()
        val guru = a.findViewById<Spinner>(R.id.spinnerGuru)
        assertEquals(listOf("Andi Saputra, S.Pd.", "Budi Santoso, S.Pd.", "Dewi Lestari, S.Si.", "Rina Marlina, S.Psi.", "Siti Rahmawati, S.Pd."),
            (0 until guru.count).map { guru.getItemAtPosition(it).toString() }) // the principal is not in the list
        choose(a, 1, 1) // Budi, Sakit
        a.click(R.id.btnSimpan)
        // With the duration empty the save stops and flags that field.
        assertEquals("Wajib diisi", a.findViewById<EditText>(R.id.etDurasi).error)
        pickDate(a.findViewById(R.id.tvTanggalMulai), 2027, 0, 8) // a Friday
        assertEquals("Mulai Tanggal: 2027-01-08", a.findViewById<TextView>(R.id.tvTanggalMulai).text.toString())
        a.findViewById<EditText>(R.id.etDurasi).setText("3")
        a.click(R.id.btnSimpan)
        waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dlg = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Data izin berhasil disimpan untuk 3 hari kedepan.", dlg.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Three days from a Friday give Friday, Saturday and Monday: the Sunday between them is
        // not one of the three.
        assertEquals(listOf("2027-01-08", "2027-01-09", "2027-01-11"), stub.Db.rows( // Sunday skipped
            "SELECT tanggal FROM absensi_guru WHERE nip = '198807222014031002' AND status = 'Sakit' ORDER BY tanggal").map { it["tanggal"] })
        // Confirming the dialog closes the form.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(a.isFinishing)

        val r = launch<LaporanGuruActivity>(Intent(app, LaporanGuruActivity::class.java))
        pickDate(r.findViewById(R.id.btnPilihTanggal), 2027, 0, 11)
        r.click(R.id.btnTampilkan)
        waitUntil { r.findViewById<TextView>(R.id.tvSubtitle).text.endsWith("11 Januari 2027") }
        val rv = r.findViewById<RecyclerView>(R.id.rvLaporan)
        // Measured and laid out so the report's rows exist as child views.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 480, 4000)
        val budi = (0 until rv.childCount).map { rv.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tvNamaGuru).text.toString() == "Budi Santoso, S.Pd." }
        // For a teacher on leave, the row's check-in field shows the leave status instead of a
        // time.
        assertEquals("Ket: Sakit", budi.findViewById<TextView>(R.id.tvJamMasuk).text.toString())
    }

    @Test
    fun twoTeachersOfTheSameNameEachGetTheLeaveRecordedForThem() {
        stub.Db.exec("UPDATE guru SET nama_lengkap = 'Budi Santoso, S.Pd.' WHERE nip = '199002102019032003'") // Dewi's record now bears Budi's name
        // Positions 1 and 2 now show the same name; each save must record the NIP behind the
        // chosen position, as the query below checks.
        for (pos in 1..2) { // the first of the two, then the second
            val a = open()
            choose(a, pos, 0) // Izin
            pickDate(a.findViewById(R.id.tvTanggalMulai), 2027, 0, 8)
            a.findViewById<EditText>(R.id.etDurasi).setText("1")
            a.click(R.id.btnSimpan)
            waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(listOf("198807222014031002", "199002102019032003"), stub.Db.rows(
            "SELECT nip FROM absensi_guru WHERE tanggal = DATE '2027-01-08' AND status = 'Izin' ORDER BY nip").map { it["nip"] })
    }

    @Test
    fun refusesADayTheTeacherAlreadyCheckedIn() {
        // A check-in on the second day of the two-day range chosen below.
        stub.Db.exec("INSERT INTO absensi_guru (nip, tanggal, jam_masuk, status) VALUES ('199002102019032003', DATE '2027-01-09', '07:00:00', 'Hadir')")
        val a = open()
        choose(a, 2, 2) // Dewi, Dinas Luar
        pickDate(a.findViewById(R.id.tvTanggalMulai), 2027, 0, 8)
        a.findViewById<EditText>(R.id.etDurasi).setText("2")
        a.click(R.id.btnSimpan)
        waitUntil { latestToast() == "Dewi Lestari, S.Si. sudah absen masuk pada 2027-01-09" }
        // Only the existing check-in remains, so the first day was not written either, and the
        // save button can be used again.
        assertEquals(1, stub.Db.num("SELECT COUNT(*) FROM absensi_guru WHERE nip = '199002102019032003'"))
        assertTrue(a.findViewById<View>(R.id.btnSimpan).isEnabled)
    }
}
