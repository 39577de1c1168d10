/*
 * Tests the follow-up screen as the counselling teacher. A class spinner fills a student spinner,
 * and choosing a student shows an info card with their net points. An action is chosen from an
 * AlertDialog list grouped under headings. After a date and a confirmation dialog, a row is saved
 * to tindak_lanjut, unless the action needs more points than the student has. The Before/After
 * pair switches Robolectric's spinner behaviour on for each test and clears it afterwards, so
 * other test classes keep the default. openWithIlham also checks the toast for an empty form
 * before making any choice.
 */
package com.miterix.mysmansawabula

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDatePickerDialog
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate

class InputTindakLanjutTest : AppTest() {

    // Robolectric's spinner calls the listener on setSelection and again on layout; a device calls it once,
    // and a second call here reloads the students and drops the chosen one.
    @Before fun realSpinner() { System.setProperty("robolectric.useRealSpinnerSelection", "true") }
    /**
     * Clearing the property restores the default spinner behaviour for tests that run later in the
     * same JVM.
     */
    @After fun shadowSpinner() { System.clearProperty("robolectric.useRealSpinnerSelection") }

    /** Opens the screen as the counselling teacher and picks Muhammad Ilham of XI-1. */
    private fun openWithIlham(): InputTindakLanjutActivity {
        login("198709182011012005", "bk123")
        val a: InputTindakLanjutActivity = launch(Intent(app, InputTindakLanjutActivity::class.java))
        // A non-null selectedView shows the spinner has been laid out, not just filled.
        waitUntil { a.findViewById<Spinner>(R.id.spKelas).let { it.count == 4 && it.selectedView != null } }
        a.click(R.id.btnSimpan)
        assertEquals("Mohon lengkapi data!", latestToast())
        a.findViewById<Spinner>(R.id.spKelas).setSelection(2)
        // The chosen class has three student entries, and index 1 below is Muhammad Ilham.
        waitUntil { a.findViewById<Spinner>(R.id.spSiswa).let { it.count == 3 && it.selectedView != null } }
        a.findViewById<Spinner>(R.id.spSiswa).setSelection(1)
        waitUntil { a.findViewById<View>(R.id.cardInfoSiswa).visibility == View.VISIBLE }
        assertEquals(listOf("Muhammad Ilham", "0071234565", "60"),
            listOf(R.id.tvNamaSiswa, R.id.tvNisnSiswa, R.id.tvPoinBersih).map { a.findViewById<TextView>(it).text.toString() })
        return a
    }

    /** Opens the grouped dialog and taps the row at [pos]. */
    private fun chooseAction(a: InputTindakLanjutActivity, pos: Int) {
        a.click(R.id.tvPilihTindakan)
        val dlg = ShadowDialog.getLatestDialog() as AlertDialog
        val lv = dlg.listView
        // getView builds the row the list would show, and performItemClick passes its position as
        // the tapped row.
        lv.performItemClick(lv.adapter.getView(pos, null, lv), pos, pos.toLong())
    }

    private fun saveAndConfirm(a: InputTindakLanjutActivity) {
        a.click(R.id.btnSimpan)
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        // The confirmation quotes the action label currently shown on the screen.
        assertEquals("Mencatat tindakan '${a.findViewById<TextView>(R.id.tvPilihTindakan).text}' untuk siswa ini.",
            confirm.findViewById<TextView>(android.R.id.message)!!.text.toString())
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun recordsAFollowUpChosenFromTheGroupedDialog() {
        val a = openWithIlham()
        a.click(R.id.tvPilihTindakan)
        val lv = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val rows = (0 until lv.adapter.count).map { (lv.adapter.getView(it, null, lv) as TextView).text.toString() }
        assertEquals(listOf("PEMBINAAN RINGAN", "Teguran lisan oleh wali kelas", "Teguran tertulis", "PEMBINAAN SEDANG",
            "Pemanggilan orang tua", "Surat perjanjian siswa", "PEMBINAAN BERAT", "Skorsing"), rows)
        // Headings are disabled rows, so only the action rows beneath them can be chosen.
        assertEquals(listOf(false, true, true, false), (0..3).map { lv.adapter.isEnabled(it) })
        (ShadowDialog.getLatestDialog() as AlertDialog).dismiss()

        // Position 4 is the first action under the PEMBINAAN SEDANG heading.
        chooseAction(a, 4)
        assertEquals("Pemanggilan orang tua", a.findViewById<TextView>(R.id.tvPilihTindakan).text.toString())
        val day = LocalDate.now().minusDays(2)
        a.click(R.id.tvTanggalInput)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // The month passed is zero-based, hence the minus one.
            Shadow.extract<ShadowDatePickerDialog>(this).onDateSetListenerCallback.onDateSet(datePicker, day.year, day.monthValue - 1, day.dayOfMonth)
            dismiss()
        }
        assertEquals(day.toString(), a.findViewById<TextView>(R.id.tvTanggalInput).text.toString())
        a.findViewById<EditText>(R.id.etCatatan).setText("Ayah datang ke sekolah")
        saveAndConfirm(a)
        waitUntil { a.isFinishing }
        assertEquals("Tindak lanjut 'Pemanggilan orang tua' untuk Muhammad Ilham tersimpan", latestToast())
        val row = stub.Db.row("SELECT tindak_id, tanggal, poin_saat_tindakan, keterangan_tambahan, nip_pencatat FROM tindak_lanjut"
            + " WHERE nisn = '0071234565' ORDER BY id DESC LIMIT 1")
        // The row stores the chosen action's id 3 and keeps the student's 60 points as they stood
        // at the time of the action.
        assertEquals(listOf(3, day.toString(), 60, "Ayah datang ke sekolah", "198709182011012005"), row.values.toList())
    }

    @Test
    fun anActionAboveTheStudentsPointsIsRefused() {
        val a = openWithIlham()
        chooseAction(a, 7) // Skorsing needs 100 points
        assertEquals("Skorsing", a.findViewById<TextView>(R.id.tvPilihTindakan).text.toString())
        saveAndConfirm(a)
        waitUntil { latestToast()?.startsWith("Poin") == true }
        // 60 points is below the 100 that Skorsing needs, so the save is refused with both figures
        // in the message.
        assertEquals("Poin Muhammad Ilham (60) belum mencapai batas tindakan 'Skorsing' (100 poin)", latestToast())
        assertFalse(a.isFinishing)
        // The count stays at one row for the student, so the refused save added none.
        assertEquals(1, stub.Db.num("SELECT COUNT(*) FROM tindak_lanjut WHERE nisn = '0071234565'"))
    }
}
