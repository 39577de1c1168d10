/*
 * Tests the duty teacher's daily attendance recap. seedToday writes records for today and
 * yesterday into stub.Db, and open logs in and waits for a given row count. rows, names, status
 * and counts read back the RecyclerView and the eight counter boxes, while pickDate drives the
 * date picker with a day offset and returns the chosen Calendar for label checks. The tests cover
 * counters and filters, offline fallback to a stored recap and then to the class roster, and the
 * merge of scans queued in the local DatabaseHelper into today. Offline tests stop the stub server
 * and restart it in finally.
 */
package com.miterix.mysmansawabula

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class RekapAbsensiPiketTest : AppTest() {

    /**
     * Writes four records for today (two Hadir, one Terlambat, one Sakit) and one Alpa for
     * yesterday, which only the past-day checks see.
     */
    private fun seedToday() {
        stub.Db.exec("INSERT INTO absensi_siswa (nisn, tanggal, jam_masuk, status, status_masuk) VALUES ('0081234561', CURRENT_DATE, '07:00:00', 'Hadir', 'Tepat Waktu')")
        stub.Db.exec("INSERT INTO absensi_siswa (nisn, tanggal, jam_masuk, status, status_masuk) VALUES ('0081234562', CURRENT_DATE, '07:40:00', 'Terlambat', 'Terlambat')")
        stub.Db.exec("INSERT INTO absensi_siswa (nisn, tanggal, status, keterangan, sumber) VALUES ('0071234564', CURRENT_DATE, 'Sakit', 'Demam', 'MANUAL')")
        stub.Db.exec("INSERT INTO absensi_siswa (nisn, tanggal, jam_masuk, jam_pulang, status, status_masuk, status_pulang) VALUES ('0071234565', CURRENT_DATE, '07:05:00', '14:05:00', 'Hadir', 'Tepat Waktu', 'Pulang')")
        stub.Db.exec("INSERT INTO absensi_siswa (nisn, tanggal, status, sumber) VALUES ('0061234566', DATEADD('DAY', -1, CURRENT_DATE), 'Alpa', 'MANUAL')")
    }

    /**
     * Waiting for an exact row count marks the first load as finished.
     */
    private fun open(rows: Int): RekapAbsensiPiketActivity {
        login("198503142010012001", "guru123")
        val a = launch<RekapAbsensiPiketActivity>(Intent(app, RekapAbsensiPiketActivity::class.java))
        waitUntil { names(a).size == rows }
        return a
    }

    private fun rows(a: Activity): List<View> {
        val rv = a.findViewById<RecyclerView>(R.id.rvRekap)
        // Lays the list out 6000 pixels tall so every recap row is bound before the children are
        // read.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 6000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    private fun names(a: Activity) = rows(a).map { it.findViewById<TextView>(R.id.tvNama).text.toString() }

    private fun status(a: Activity, nama: String) =
        rows(a).first { it.findViewById<TextView>(R.id.tvNama).text.toString() == nama }.findViewById<TextView>(R.id.tvStatus).text.toString()

    /**
     * This order fixes the positions in the list counts returns, and the tests' expected lists
     * follow it.
     */
    private val boxes = listOf(R.id.boxHadir, R.id.boxTerlambat, R.id.boxIzin, R.id.boxSakit, R.id.boxAlpa,
        R.id.boxPulangCepat, R.id.boxBelumMasuk, R.id.boxBelumPulang)

    /** Hadir, Terlambat, Izin, Sakit, Alpa, Pulang Cepat, Belum Masuk, Belum Pulang. */
    private fun counts(a: Activity) = boxes.map { a.findViewById<View>(it).findViewById<TextView>(R.id.tvCountBox).text.toString().toInt() }

    private fun pickDate(a: Activity, daysAgo: Int): Calendar {
        a.click(R.id.btnPilihTanggal)
        // Counts back from the current day, so the picked date depends on when the test runs.
        val cal = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -daysAgo) }
        val dpd = ShadowDialog.getLatestDialog() as DatePickerDialog
        dpd.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
        dpd.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        return cal
    }

    @Test
    fun daysRecapWithCountersFiltersSearchClassAndDate() {
        seedToday()
        val a = open(6)
        // Hadir 3 includes Nur Aisyah's late record as well as the two on-time ones, as the Hadir
        // box filter below confirms. Belum Masuk 2 are the two listed students with no record
        // today, and Belum Pulang 2 the two present ones with no leave time.
        assertEquals(listOf(3, 1, 0, 1, 0, 0, 2, 2), counts(a))
        assertEquals("TERLAMBAT", status(a, "Nur Aisyah"))
        val kelas = a.findViewById<Spinner>(R.id.spFilterKelas)
        assertEquals(listOf("Semua Kelas", "X-1", "XI-1", "XII-1"), (0 until kelas.adapter.count).map { kelas.adapter.getItem(it).toString() })

        // Clicking a counter box narrows the list to that status and names it in the status label.
        a.click(R.id.boxTerlambat)
        assertEquals(listOf("Nur Aisyah"), names(a))
        assertEquals("Status: TERLAMBAT", a.findViewById<TextView>(R.id.tvFilterStatus).text.toString())
        a.click(R.id.boxHadir)
        assertEquals(setOf("Ahmad Fauzi", "Nur Aisyah", "Muhammad Ilham"), names(a).toSet())
        // The search matches names regardless of case.
        a.findViewById<EditText>(R.id.etSearchNama).setText("FAUZI")
        assertEquals(listOf("Ahmad Fauzi"), names(a))
        a.findViewById<EditText>(R.id.etSearchNama).setText("")

        // Position 2 is XI-1, per the spinner items checked above.
        kelas.setSelection(2)
        waitUntil { names(a) == listOf("Muhammad Ilham") }
        assertEquals(listOf(1, 0, 0, 1, 0, 0, 0, 0), counts(a)) // XI-1's own counters
        kelas.setSelection(0)
        // The Hadir box filter is still on when all classes return, so three rows come back.
        waitUntil { names(a).size == 3 }

        // a past day shows the server's own counters
        val cal = pickDate(a, 1)
        // The Alpa counter turning 1 marks yesterday's recap as loaded; for that day only the
        // first six counters are compared.
        waitUntil { counts(a)[4] == 1 }
        assertEquals(listOf(0, 0, 0, 0, 1, 0), counts(a).take(6))
        assertEquals(emptyList<String>(), names(a))
        // The label uses dd MMM yyyy with the Indonesian locale's month abbreviations.
        assertEquals(SimpleDateFormat("dd MMM yyyy", Locale("id", "ID")).format(cal.time), a.findViewById<TextView>(R.id.tvTanggalFilter).text.toString())
    }

    @Test
    fun offlineItFallsBackToTheCachedRecapThenToTheClassRoster() {
        seedToday()
        val a = open(6)
        val kelas = a.findViewById<Spinner>(R.id.spFilterKelas)
        // Loads X-1 while still online; the all-classes recap was loaded by open.
        kelas.setSelection(1)
        waitUntil { names(a).size == 3 }
        stub.StubServer.stop()
        try {
            // With the server down, the all-classes recap loaded by open comes back from memory
            // with the same counters.
            kelas.setSelection(0)
            waitUntil { latestToast() == "Mode Offline - Menampilkan Memori Tersimpan" && names(a).size == 6 }
            assertEquals("HADIR", status(a, "Ahmad Fauzi"))
            assertEquals(listOf(3, 1, 0, 1, 0, 0, 2, 2), counts(a))

            kelas.setSelection(1)
            waitUntil { names(a).size == 3 }
            pickDate(a, 1) // no recap of that day in memory: the class roster, with nothing recorded
            waitUntil { status(a, "Ahmad Fauzi") == "BELUM ABSEN" }
            assertEquals(setOf("BELUM ABSEN"), names(a).map { status(a, it) }.toSet())
            assertEquals(List(8) { 0 }, counts(a))
        } finally {
            // Restarting in finally keeps the stub server up for later tests even when an
            // assertion fails.
            stub.StubServer.start()
        }
    }

    @Test
    fun offlineAPastDayPickedAgainShowsItsStoredRecap() {
        seedToday()
        val a = open(6)
        // Loading yesterday online stores its recap, which the offline pick below reads back.
        pickDate(a, 1)
        waitUntil { counts(a)[4] == 1 }
        stub.StubServer.stop()
        try {
            pickDate(a, 1) // the same day again, now offline: the recap stored for it, not the bare roster
            waitUntil { latestToast() == "Mode Offline - Menampilkan Memori Tersimpan" }
            assertEquals(listOf(0, 0, 0, 0, 1, 0), counts(a).take(6))
            assertEquals("ALPA", status(a, "Dinda Maharani"))
        } finally {
            stub.StubServer.start()
        }
    }

    @Test
    fun pendingOfflineScansAreMergedIntoTodayOnly() {
        stub.Db.exec("INSERT INTO absensi_siswa (nisn, tanggal, jam_masuk, status, status_masuk) VALUES ('0081234561', CURRENT_DATE, '07:00:00', 'Hadir', 'Tepat Waktu')")
        val db = DatabaseHelper(app)
        // Queues a code with a SMANSA- prefix, a leave scan for a student already in, an unknown
        // NISN and a leave scan with no entry.
        db.insertScanDataOffline("SMANSA-0081234563", "masuk", "198503142010012001", "3")
        db.insertScanDataOffline("0081234561", "pulang", "198503142010012001", "3")
        db.insertScanDataOffline("0099999999", "masuk", "198503142010012001", "3")
        db.insertScanDataOffline("0081234562", "pulang", "198503142010012001", "3") // an early leave without an entry
        // Seven rows: the six roster students plus one for the NISN that matches nobody.
        val a = open(7)
        // The prefixed code resolves to Rizky Pratama's NISN, so the prefix is dropped before
        // matching.
        assertEquals("HADIR (OFFLINE)", status(a, "Rizky Pratama"))
        // An unmatched NISN gets a placeholder name built from it and the class label Offline, and
        // it is listed last.
        assertEquals("HADIR (OFFLINE)", status(a, "Siswa -0099999999"))
        val ahmad = rows(a).first { it.findViewById<TextView>(R.id.tvNama).text.toString() == "Ahmad Fauzi" }
        // The queued leave scan adds a leave time to Ahmad's server record.
        assert(ahmad.findViewById<TextView>(R.id.tvJamPulang).text.matches(Regex("P: \\d\\d:\\d\\d")))
        assertEquals("Offline", rows(a).last().findViewById<TextView>(R.id.tvKelas).text.toString())
        // Hadir 3 are Ahmad, Rizky and the unknown NISN, and Pulang Cepat 1 is Nur Aisyah's leave
        // without an entry. Belum Masuk 3 are the roster students with no scan or record today,
        // and Belum Pulang 2 the two with only an entry scan.
        assertEquals(listOf(3, 0, 0, 0, 0, 1, 3, 2), counts(a))

        // Yesterday lists six rows, so queued scans are merged into today's list only; going back
        // to today brings the seventh row back.
        pickDate(a, 1)
        waitUntil { names(a).size == 6 }
        pickDate(a, 0)
        waitUntil { names(a).size == 7 }
        a.click(R.id.boxPulangCepat) // the box's filter lists the row it counts
        assertEquals(listOf("Nur Aisyah"), names(a))
        assertEquals("PULANG CEPAT (OFFLINE)", status(a, "Nur Aisyah"))
    }
}
