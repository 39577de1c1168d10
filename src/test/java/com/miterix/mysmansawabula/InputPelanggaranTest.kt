package com.miterix.mysmansawabula

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDatePickerDialog
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate

class InputPelanggaranTest : AppTest() {

    private fun open(): InputPelanggaranActivity {
        login("198503142010012001", "guru123")
        val a: InputPelanggaranActivity = launch(Intent(app, InputPelanggaranActivity::class.java))
        waitUntil { a.findViewById<Spinner>(R.id.spinnerSiswa).count == 3 && a.findViewById<LinearLayout>(R.id.layoutDaftarPoin).childCount > 0 }
        return a
    }

    private fun LinearLayout.names() = (0 until childCount).map { getChildAt(it).texts().first() }

    private fun LinearLayout.card(name: String) = (0 until childCount).map { getChildAt(it) }.first { it.texts().first() == name }

    private fun pickDate(d: LocalDate) {
        val dlg = ShadowDialog.getLatestDialog() as DatePickerDialog
        Shadow.extract<ShadowDatePickerDialog>(dlg).onDateSetListenerCallback.onDateSet(dlg.datePicker, d.year, d.monthValue - 1, d.dayOfMonth)
        dlg.dismiss()
    }

    @Test
    fun recordsAViolationThatRaisesTheHomeroomRecap() {
        val a = open()
        val list = a.findViewById<LinearLayout>(R.id.layoutDaftarPoin)
        assertEquals(listOf("Terlambat datang ke sekolah", "Tidak mengikuti upacara bendera", "Membolos pada jam pelajaran"), list.names())
        a.click(R.id.btnSimpan)
        assertEquals("Pilih siswa & jenis pelanggaran!", latestToast())

        a.findViewById<Spinner>(R.id.spinnerSiswa).setSelection(2) // Rizky Pratama
        a.findViewById<Spinner>(R.id.spinnerKategori).setSelection(2)
        waitUntil { list.names().contains("Berkelahi") }
        assertEquals(listOf("Membawa HP saat ujian tanpa izin", "Merokok di lingkungan sekolah", "Berkelahi"), list.names())
        a.findViewById<EditText>(R.id.etSearchPoin).setText("zzz")
        assertEquals(listOf("Tidak ada pelanggaran ditemukan."), list.names())
        a.findViewById<EditText>(R.id.etSearchPoin).setText("UPACARA") // searches every category
        assertEquals(listOf("Tidak mengikuti upacara bendera"), list.names())
        list.card("Tidak mengikuti upacara bendera").performClick()
        assertEquals("TERPILIH: Tidak mengikuti upacara bendera (10 Poin)", a.findViewById<TextView>(R.id.tvSelectedPoin).text.toString())

        val day = LocalDate.now().minusDays(1)
        a.click(R.id.etTanggal)
        pickDate(day)
        assertEquals(day.toString(), a.findViewById<EditText>(R.id.etTanggal).text.toString())
        a.findViewById<EditText>(R.id.etKeterangan).setText("Tidak ikut upacara")
        a.click(R.id.btnSimpan)
        waitUntil { a.isFinishing }
        assertEquals("Berhasil Disimpan!", latestToast())
        val row = stub.Db.row("SELECT poin_id, poin, jenis, tanggal, keterangan, nip_pencatat FROM poin_siswa WHERE nisn = '0081234563' ORDER BY id DESC LIMIT 1")
        assertEquals(listOf(2, 10, "pelanggaran", day.toString(), "Tidak ikut upacara", "198503142010012001"), row.values.toList())

        // the homeroom teacher's recap counts it: 25 + 10 in, 5 out
        val wali: RekapPoinWaliActivity = launch(Intent(app, RekapPoinWaliActivity::class.java))
        val rv = wali.findViewById<RecyclerView>(R.id.rvRekapPoin)
        waitUntil { rv.adapter?.itemCount == 3 }
        assertEquals(listOf("Rizky Pratama", "0081234563", "Masuk ", "+35", "   Keluar ", "-5", "30"), rv.rows()[2].texts())
    }

    @Test
    fun aClassWithoutStudentsLeavesNoEarlierStudentToRecordAViolationFor() {
        stub.Db.exec("INSERT INTO kelas (kelas_id, nama_kelas, tingkat, ruang) VALUES (4, 'XII-2', 12, 'R.302')") // no students yet
        val a = open()
        a.findViewById<Spinner>(R.id.spinnerSiswa).setSelection(2) // Rizky Pratama
        a.findViewById<LinearLayout>(R.id.layoutDaftarPoin).card("Terlambat datang ke sekolah").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        a.findViewById<Spinner>(R.id.spinnerKelas).setSelection(3) // XII-2
        waitUntil { a.findViewById<Spinner>(R.id.spinnerSiswa).count == 0 }
        val before = stub.Db.num("SELECT COUNT(*) FROM poin_siswa")
        a.click(R.id.btnSimpan)
        assertEquals("Pilih siswa & jenis pelanggaran!", latestToast())
        settle()
        assertEquals(before, stub.Db.num("SELECT COUNT(*) FROM poin_siswa"))
    }

    @Test
    fun aDateAfterTodayIsRefusedWithTheStandInsMessage() {
        val a = open()
        val list = a.findViewById<LinearLayout>(R.id.layoutDaftarPoin)
        list.card("Terlambat datang ke sekolah").performClick()
        a.click(R.id.etTanggal)
        pickDate(LocalDate.now().plusDays(1))
        a.click(R.id.btnSimpan)
        assertFalse(a.findViewById<Button>(R.id.btnSimpan).isEnabled)
        waitUntil { a.findViewById<Button>(R.id.btnSimpan).isEnabled }
        assertEquals("Tanggal tidak boleh melebihi hari ini", latestToast())
        assertEquals("SIMPAN PELANGGARAN", a.findViewById<Button>(R.id.btnSimpan).text.toString())
        assertFalse(a.isFinishing)
        assertEquals(0, stub.Db.num("SELECT COUNT(*) FROM poin_siswa WHERE tanggal > CURRENT_DATE"))
    }
}

private fun View.texts(): List<String> = when (this) {
    is TextView -> listOf(text.toString())
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

