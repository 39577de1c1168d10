/*
 * Tests the teacher attendance report as the principal, in two views: a daily view built from rows
 * inserted for the current date, and a weekly recap for a week picked in the date dialog. In the
 * weekly recap, a row opens the per-day detail screen. Each test seeds absensi_guru through
 * stub.Db before opening the activity and waits for the list adapter to be set. It then lays the
 * RecyclerView out off-screen so every row has a bound view to read. Rows are found by the name
 * they show, not by position.
 */
package com.miterix.mysmansawabula

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.*
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import org.junit.*
import org.junit.Assert.*
import org.robolectric.shadows.ShadowDialog

class LaporanGuruTest : AppTest() {
    /**
     * NIP of the teacher whose row carries a photo and whose weekly detail is opened; it is also
     * bound as a query parameter in both tests.
     */
    private val siti = "198503142010012001"

    /**
     * Runs before every test, so each activity is launched under the principal account.
     */
    @Before
    fun session() { login("196805121990031004", "kepsek123") }

    private fun RecyclerView.rows(): List<View> {
        // A fixed 480 by 4000 layout makes RecyclerView bind a holder for each adapter position; a
        // row left outside that height would give a null holder and the !! below would throw.
        measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 480, 4000)
        return (0 until adapter!!.itemCount).map { findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /**
     * Matches on the exact displayed name; first throws NoSuchElementException when no row has it,
     * which fails the test.
     */
    private fun List<View>.of(nama: String) = first { it.findViewById<TextView>(R.id.tvNamaGuru).text.toString() == nama }
    private fun open(): LaporanGuruActivity {
        val a = launch<LaporanGuruActivity>(Intent(app, LaporanGuruActivity::class.java))
        // rows() dereferences the adapter with !!, so the wait for a non-null adapter must come
        // first.
        waitUntil { a.findViewById<RecyclerView>(R.id.rvLaporan).adapter != null }
        return a
    }

    @Test
    fun dailyShowsTimesStatusAndThePhotoFullScreen() {
        // The photo file is stored under the name that foto_masuk references, so the zoom dialog
        // has something to load.
        stub.Store.save("assets/absensi_guru/siti.jpg", byteArrayOf(1, 2, 3))
        stub.Db.exec("INSERT INTO absensi_guru (nip, tanggal, jam_masuk, status, foto_masuk) VALUES (?, CURRENT_DATE, '07:05:00', 'Hadir', 'siti.jpg')", siti)
        // This record has a leave time although its status is Terlambat; the badge check below
        // shows the leave time takes precedence.
        stub.Db.exec("INSERT INTO absensi_guru (nip, tanggal, jam_masuk, jam_keluar, status) VALUES ('199002102019032003', CURRENT_DATE, '07:20:00', '14:05:00', 'Terlambat')")
        stub.Db.exec("INSERT INTO absensi_guru (nip, tanggal, status) VALUES ('198807222014031002', CURRENT_DATE, 'Izin')")
        val a = open()
        assertTrue(a.findViewById<TextView>(R.id.tvSubtitle).text.startsWith("Absensi Harian: "))
        val rows = a.findViewById<RecyclerView>(R.id.rvLaporan).rows()
        // Six rows although only three records exist: teachers without a record today are listed
        // too, as the Alfa row shows.
        assertEquals(6, rows.size)
        val s = rows.of("Siti Rahmawati, S.Pd.")
        assertEquals("In: 07:05", s.text(R.id.tvJamMasuk))
        assertEquals("Out: -", s.text(R.id.tvJamKeluar))
        assertEquals("Hadir", s.text(R.id.tvStatusBadge))
        assertEquals("Selesai", rows.of("Dewi Lestari, S.Si.").text(R.id.tvStatusBadge))
        assertEquals("Out: 14:05", rows.of("Dewi Lestari, S.Si.").text(R.id.tvJamKeluar))
        val b = rows.of("Budi Santoso, S.Pd.")
        // With no times recorded, an Izin row shows its reason in the check-in field instead of a
        // time.
        assertEquals("Ket: Izin", b.text(R.id.tvJamMasuk))
        assertEquals("Izin", b.text(R.id.tvStatusBadge))
        assertEquals("Alfa", rows.of("Andi Saputra, S.Pd.").text(R.id.tvStatusBadge))

        // Only the row whose record has a photo opens the full-screen dialog; the close button
        // must dismiss it.
        s.findViewById<View>(R.id.imgGuru).performClick()
        val dlg = ShadowDialog.getLatestDialog()
        assertEquals("Siti Rahmawati, S.Pd.", dlg.findViewById<TextView>(R.id.tvNamaFoto).text.toString())
        dlg.findViewById<View>(R.id.btnClose).performClick()
        assertFalse(dlg.isShowing)
        // Rows without a photo answer with a toast whose text depends on the status, Izin or no
        // record at all.
        b.findViewById<View>(R.id.imgGuru).performClick()
        assertEquals("Status: IZIN (Tanpa Lampiran)", latestToast())
        rows.of("Andi Saputra, S.Pd.").findViewById<View>(R.id.imgGuru).performClick()
        assertEquals("Tidak ada data (Alfa)", latestToast())
        s.performClick() // a daily row opens nothing
        assertEquals(null, org.robolectric.Shadows.shadowOf(a).nextStartedActivity)
    }

    @Test
    fun weeklyRecapOfAPickedWeekAndItsRowOpensTheTeachersDays() {
        // week of Mon 2026-12-07 .. Sat 2026-12-12, all in the past
        for ((d, st, out) in listOf(Triple("2026-12-07", "Hadir", "'14:00:00'"), Triple("2026-12-08", "Terlambat", "NULL"),
                Triple("2026-12-09", "Sakit", "NULL"), Triple("2026-12-10", "Izin", "NULL")))
            // jam_masuk is set only for Hadir and Terlambat; out is spliced into the SQL as text,
            // either a quoted time or NULL, while nip, date and status are bound parameters.
            stub.Db.exec("INSERT INTO absensi_guru (nip, tanggal, jam_masuk, jam_keluar, status) VALUES (?, ?, "
                + (if (st == "Hadir" || st == "Terlambat") "'07:05:00'" else "NULL") + ", $out, ?)", siti, d, st)
        val a = open()
        a.findViewById<TextView>(R.id.btnPilihTanggal).performClick()
        val dp = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months are zero-based, so 11 selects the twelfth month; the picked day only
        // has to lie inside the seeded week, whose bounds the subtitle then shows.
        dp.updateDate(2026, 11, 9)
        dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the date-set callback before the mode is switched and the
        // recap requested.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        a.findViewById<RadioButton>(R.id.rbMingguan).performClick()
        a.click(R.id.btnTampilkan)
        // The subtitle changing to the week range marks the weekly data as loaded.
        waitUntil { a.findViewById<TextView>(R.id.tvSubtitle).text.toString() == "Rekap Mingguan: 07 Des 2026 - 12 Des 2026" }
        val rows = a.findViewById<RecyclerView>(R.id.rvLaporan).rows()
        val s = rows.of("Siti Rahmawati, S.Pd.")
        // Hadir and Terlambat both count as present, giving 2; of the six days, one is Sakit, one
        // is Izin, and the two unrecorded days give A: 2.
        assertEquals("Hadir: 2", s.text(R.id.tvTotalHadir))
        assertEquals("S: 1   I: 1   A: 2", s.text(R.id.tvTotalAlfa))
        // A teacher with no rows in the week counts all six days as A.
        assertEquals("S: 0   I: 0   A: 6", rows.of("Andi Saputra, S.Pd.").text(R.id.tvTotalAlfa))

        s.performClick()
        // The row click starts the detail screen with the NIP and the week's first and last day as
        // extras.
        val i = started(a)
        assertEquals(DetailAbsenGuruActivity::class.java.name, i.component!!.className)
        assertEquals(siti, i.getStringExtra("NIP"))
        assertEquals("2026-12-07", i.getStringExtra("TGL_AWAL"))
        assertEquals("2026-12-12", i.getStringExtra("TGL_AKHIR"))
        val d = launch<DetailAbsenGuruActivity>(i)
        assertEquals("Siti Rahmawati, S.Pd.", d.findViewById<TextView>(R.id.tvNamaGuruHeader).text.toString())
        assertEquals("Periode: 2026-12-07 s.d 2026-12-12", d.findViewById<TextView>(R.id.tvPeriode).text.toString())
        val rv = d.findViewById<RecyclerView>(R.id.rvDetail)
        waitUntil { rv.adapter != null }
        val days = rv.rows()
        assertEquals(6, days.size)
        // The first day has both times, so it shows the range and Selesai, like the daily badge.
        assertEquals(listOf("Senin", "07 Des 2026", "07:05 - 14:00", "Selesai"), days[0].let { r ->
            listOf(R.id.tvHari, R.id.tvTanggal, R.id.tvJam, R.id.tvStatus).map { r.text(it) } })
        // A missing leave time prints as "-" after the range separator.
        assertEquals("07:05 - -", days[1].text(R.id.tvJam))
        assertEquals("Terlambat", days[1].text(R.id.tvStatus))
        assertEquals(listOf("-", "Sakit"), listOf(days[2].text(R.id.tvJam), days[2].text(R.id.tvStatus)))
        // Index 5 is the last day of the six; it has no record and is shown as Alfa.
        assertEquals(listOf("-", "Alfa"), listOf(days[5].text(R.id.tvJam), days[5].text(R.id.tvStatus)))
    }
}
