/*
 * Tests the screen where a teacher records a student's absence for today into absensi_siswa. The
 * status is one of Sakit, Izin or Alpa, as the toasts show. It also covers the duty recap that
 * counts those records. open waits until the search box offers six students. pick calls the box's
 * item-click listener with the index of the matching suggestion, as a tap on the dropdown would.
 * record combines pick, a status index, a note and a save. row reads a student's record for today.
 * box reads the count text inside one of the recap's summary boxes.
 */
package com.miterix.mysmansawabula

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test

class InputPengecualianSiswaTest : AppTest() {

    private fun open(): InputPengecualianSiswaActivity {
        login("198503142010012001", "guru123")
        val a = launch<InputPengecualianSiswaActivity>(Intent(app, InputPengecualianSiswaActivity::class.java))
        // The six students of the seed must all be offered before any pick can find its name.
        waitUntil { (a.findViewById<AutoCompleteTextView>(R.id.acCariSiswa).adapter?.count ?: 0) == 6 }
        return a
    }

    private fun pick(a: Activity, nama: String) {
        val ac = a.findViewById<AutoCompleteTextView>(R.id.acCariSiswa)
        // Requiring " (" after the name keeps a shorter name from matching a longer one that
        // begins with it.
        val pos = (0 until ac.adapter.count).first { ac.adapter.getItem(it).toString().startsWith("$nama (") }
        ac.onItemClickListener.onItemClick(null, null, pos, pos.toLong())
    }

    private fun record(a: Activity, nama: String, status: Int, ket: String) {
        pick(a, nama)
        // Indexes 0, 1 and 2 give Sakit, Izin and Alpa, as the toasts after each record show.
        a.findViewById<Spinner>(R.id.spinnerStatus).setSelection(status)
        a.findViewById<EditText>(R.id.etKeterangan).setText(ket)
        a.click(R.id.btnSimpan)
    }

    private fun row(nisn: String) = stub.Db.row("SELECT status, keterangan, sumber, nip_pencatat FROM absensi_siswa WHERE nisn = ? AND tanggal = CURRENT_DATE", nisn)

    /**
     * Each summary box holds its own tvCountBox, so the lookup is scoped to the box first.
     */
    private fun box(a: Activity, id: Int) = a.findViewById<View>(id).findViewById<TextView>(R.id.tvCountBox).text.toString()

    @Test
    fun exceptionsOfTheDayAreRecordedAndTheRecapShowsThem() {
        val a = open()
        a.click(R.id.btnSimpan)
        assertEquals("Silakan pilih siswa terlebih dahulu!", latestToast())
        record(a, "Ahmad Fauzi", 0, "")
        // A status without a note is refused, so the test adds the note and saves again.
        assertEquals("Keterangan wajib diisi!", latestToast())
        a.findViewById<EditText>(R.id.etKeterangan).setText("Demam, ada surat dokter")
        a.click(R.id.btnSimpan)
        waitUntil { latestToast() == "Ahmad Fauzi dicatat Sakit hari ini" }
        // The manual entry is marked MANUAL in the sumber column and carries the recording
        // teacher's NIP.
        assertEquals(mapOf("status" to "Sakit", "keterangan" to "Demam, ada surat dokter", "sumber" to "MANUAL",
            "nip_pencatat" to "198503142010012001"), row("0081234561"))
        record(a, "Putri Ayu Lestari", 1, "Acara keluarga")
        waitUntil { latestToast() == "Putri Ayu Lestari dicatat Izin hari ini" }
        record(a, "Dinda Maharani", 2, "Tanpa kabar")
        waitUntil { latestToast() == "Dinda Maharani dicatat Alpa hari ini" }

        val rekap = launch<RekapAbsensiPiketActivity>(Intent(app, RekapAbsensiPiketActivity::class.java))
        // Each of the three statuses recorded above appears once in its box.
        waitUntil { box(rekap, R.id.boxSakit) == "1" && box(rekap, R.id.boxIzin) == "1" && box(rekap, R.id.boxAlpa) == "1" }
        assertEquals("3", box(rekap, R.id.boxBelumMasuk))
        val rv = rekap.findViewById<RecyclerView>(R.id.rvRekap)
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        // Measuring and laying out the list makes the RecyclerView create the row views searched
        // below.
        rv.layout(0, 0, 1080, 4000)
        val ahmad = (0 until rv.childCount).map { rv.getChildAt(it) }.first { it.findViewById<TextView>(R.id.tvNama).text.toString() == "Ahmad Fauzi" }
        assertEquals("SAKIT", ahmad.findViewById<TextView>(R.id.tvStatus).text.toString())
    }

    @Test
    fun aStudentAlreadyInIsRefusedAndARecordedOneCanBeChanged() {
        // Rizky already has a normal arrival today, and Nur Aisyah already has a manual Izin.
        stub.Db.exec("INSERT INTO absensi_siswa (nisn, tanggal, jam_masuk, status, status_masuk) VALUES ('0081234563', CURRENT_DATE, '07:05:00', 'Hadir', 'Tepat Waktu')")
        stub.Db.exec("INSERT INTO absensi_siswa (nisn, tanggal, status, keterangan, sumber) VALUES ('0081234562', CURRENT_DATE, 'Izin', 'Lomba', 'MANUAL')")
        val a = open()
        pick(a, "Rizky Pratama")
        // Picking a student who is present shows the refusal in the name field and selects no one,
        // so the save below asks for a student.
        assertEquals("DITOLAK: Siswa Sudah Hadir!", a.findViewById<TextView>(R.id.tvNamaSiswa).text.toString())
        a.click(R.id.btnSimpan)
        assertEquals("Silakan pilih siswa terlebih dahulu!", latestToast())

        pick(a, "Nur Aisyah")
        assertEquals("X-1 • Tercatat: Izin", a.findViewById<TextView>(R.id.tvKelasSiswa).text.toString())
        // A student who already has a record gets its status preselected, so the save changes that
        // record.
        assertEquals("Izin", a.findViewById<Spinner>(R.id.spinnerStatus).selectedItem.toString())
        a.findViewById<Spinner>(R.id.spinnerStatus).setSelection(0)
        a.findViewById<EditText>(R.id.etKeterangan).setText("Sakit gigi")
        a.click(R.id.btnSimpan)
        waitUntil { latestToast() == "Nur Aisyah dicatat Sakit hari ini" }
        assertEquals("Sakit", row("0081234562")!!["status"])
        // The present student's arrival record is left as it was.
        assertEquals("Hadir", row("0081234563")!!["status"])
    }
}
