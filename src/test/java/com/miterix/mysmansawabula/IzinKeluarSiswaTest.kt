/*
 * Tests the exit-permit screen. A teacher picks a student from the search box, gives a reason and
 * saves a row in izin_keluar with status "Di Luar". Picking a student who is already out turns the
 * button into a return marker that sets the status to "Kembali". The screen's own list and the
 * separate MonitoringIzinActivity both show today's permits. badge lays out a list and returns one
 * student's status badge and return time. status reads a student's newest permit of today. The
 * seed holds six students and two permits, one of them Muhammad Ilham's since the morning.
 */
package com.miterix.mysmansawabula

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class IzinKeluarSiswaTest : AppTest() {

    private fun open(): IzinKeluarSiswaActivity {
        login("198503142010012001", "guru123")
        val a = launch<IzinKeluarSiswaActivity>(Intent(app, IzinKeluarSiswaActivity::class.java))
        // Waits for both the six suggestions and the two seeded permits, which load separately.
        waitUntil { (a.findViewById<AutoCompleteTextView>(R.id.acCariSiswa).adapter?.count ?: 0) == 6 && listCount(a) == 2 }
        return a
    }

    private fun listCount(a: Activity) = a.findViewById<RecyclerView>(R.id.rvMonitoring).adapter!!.itemCount

    /** Chooses the student from the name box's suggestions, as a tap on the dropdown does. */
    private fun pick(a: Activity, nama: String) {
        val ac = a.findViewById<AutoCompleteTextView>(R.id.acCariSiswa)
        // The " (" after the name makes the match cover the whole name.
        val pos = (0 until ac.adapter.count).first { ac.adapter.getItem(it).toString().startsWith("$nama (") }
        ac.onItemClickListener.onItemClick(null, null, pos, pos.toLong())
    }

    private fun badge(a: Activity, nama: String): String {
        val rv = a.findViewById<RecyclerView>(R.id.rvMonitoring)
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        // A fixed size makes the RecyclerView create its row views so they can be searched.
        rv.layout(0, 0, 1080, 4000)
        val row = (0 until rv.childCount).map { rv.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tvNamaSiswa).text.toString() == nama }
        // Joins badge and time with a space. "DI LUAR -" means a student is out and has no return
        // time yet.
        return row.findViewById<TextView>(R.id.tvStatusBadge).text.toString() + " " + row.findViewById<TextView>(R.id.tvJamKembali).text
    }

    private fun status(nisn: String) =
        stub.Db.str("SELECT status FROM izin_keluar WHERE nisn = ? AND tanggal = CURRENT_DATE ORDER BY izin_id DESC LIMIT 1", nisn)

    @Test
    fun exitPermitIsGivenThenTheReturnMarkedAndTheMonitorShowsBoth() {
        val a = open()
        a.click(R.id.btnSimpan)
        assertEquals("Silakan pilih siswa terlebih dahulu!", latestToast())
        pick(a, "Ahmad Fauzi")
        a.click(R.id.btnSimpan)
        assertEquals("Alasan keluar wajib diisi!", latestToast())
        a.findViewById<EditText>(R.id.etKeterangan).setText("Fotokopi tugas kelompok")
        a.click(R.id.btnSimpan)
        waitUntil { listCount(a) == 3 }
        // The toast ends with the time of exit, which varies, so only its start is compared.
        assertTrue(latestToast()!!.startsWith("Izin keluar Ahmad Fauzi tercatat pukul "))
        assertEquals("Di Luar", status("0081234561"))
        // After a save the form resets to its prompt, ready for the next student.
        assertEquals("Cari siswa yang akan keluar", a.findViewById<TextView>(R.id.tvNamaSiswa).text.toString())

        val monitor = launch<MonitoringIzinActivity>(Intent(app, MonitoringIzinActivity::class.java))
        waitUntil { listCount(monitor) == 3 }
        assertEquals("DI LUAR -", badge(monitor, "Ahmad Fauzi"))

        // both students out now are marked back: the one just let out and the one out since the morning
        for ((nama, nisn) in listOf("Ahmad Fauzi" to "0081234561", "Muhammad Ilham" to "0071234565")) {
            pick(a, nama)
            // A student who is out gets the return action instead of a new permit.
            assertEquals("TANDAI SUDAH KEMBALI", a.findViewById<Button>(R.id.btnSimpan).text.toString())
            a.click(R.id.btnSimpan)
            waitUntil { status(nisn) == "Kembali" && latestToast()!!.startsWith("$nama sudah kembali pukul ") }
        }
        // Once the last return is marked, the button goes back to offering a new permit.
        waitUntil { a.findViewById<Button>(R.id.btnSimpan).text.toString() == "SIMPAN IZIN KELUAR" }

        val again = launch<MonitoringIzinActivity>(Intent(app, MonitoringIzinActivity::class.java))
        waitUntil { listCount(again) == 3 }
        // A returned student's time column shows an hour and minute in place of the dash.
        assertTrue(badge(again, "Ahmad Fauzi").matches(Regex("KEMBALI \\d\\d:\\d\\d")))
        assertTrue(badge(again, "Muhammad Ilham").startsWith("KEMBALI "))
    }

    @Test
    fun studentsWhoWentHomeOrStayedAwayCannotGoOut() {
        // Nur Aisyah has already gone home today, and Rizky is recorded as Sakit.
        stub.Db.exec("INSERT INTO absensi_siswa (nisn, tanggal, jam_masuk, jam_pulang, status, status_pulang) VALUES ('0081234562', CURRENT_DATE, '07:00:00', '11:30:00', 'Pulang Cepat', 'Pulang Cepat')")
        stub.Db.exec("INSERT INTO absensi_siswa (nisn, tanggal, status, keterangan, sumber) VALUES ('0081234563', CURRENT_DATE, 'Sakit', 'Demam', 'MANUAL')")
        val a = open()
        pick(a, "Nur Aisyah")
        // A student who has gone home is refused at pick time, and no one stays selected.
        assertEquals("DITOLAK: Siswa Sudah Pulang!", a.findViewById<TextView>(R.id.tvNamaSiswa).text.toString())
        a.click(R.id.btnSimpan)
        assertEquals("Silakan pilih siswa terlebih dahulu!", latestToast())

        pick(a, "Rizky Pratama")
        a.findViewById<EditText>(R.id.etKeterangan).setText("Ke kantor pos")
        a.click(R.id.btnSimpan)
        // The sick student can be picked, but the save is refused with their recorded status, and
        // no permit is written.
        waitUntil { latestToast() == "Rizky Pratama tercatat Sakit hari ini" }
        assertEquals("", status("0081234563"))
    }

    @Test
    fun theReasonOfAStudentWhoIsOutIsNotCarriedToTheNextStudent() {
        val a = open()
        val alasan = a.findViewById<EditText>(R.id.etKeterangan)
        pick(a, "Muhammad Ilham") // out since the morning
        // The reason of a student already out is shown and locked, since only the return can be
        // recorded.
        assertEquals("Fotokopi berkas lomba", alasan.text.toString())
        assertFalse(alasan.isEnabled)
        pick(a, "Ahmad Fauzi")
        // Picking another student clears that reason and unlocks the field, so it cannot be saved
        // under the wrong student.
        assertEquals("", alasan.text.toString())
        assertTrue(alasan.isEnabled)
        a.click(R.id.btnSimpan)
        assertEquals("Alasan keluar wajib diisi!", latestToast())
        assertEquals("", status("0081234561"))
    }
}
