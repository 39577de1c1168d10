/*
 * Tests the student attendance report as the principal: the daily list for a chosen class, the
 * jump from a row to that student's current week, and the empty state of a class without students.
 * Records are inserted for the current date before launch. The total label is what signals that a
 * load has finished. Because the seeds use dates relative to today, the week bounds and the
 * checked detail row are computed from LocalDate.now().
 */
package com.miterix.mysmansawabula

import android.content.Intent
import android.os.Looper
import android.view.*
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import java.time.DayOfWeek
import java.time.LocalDate
import org.junit.*
import org.junit.Assert.*
import org.robolectric.Shadows.shadowOf

class LaporanSiswaTest : AppTest() {
    @Before
    fun session() { login("196805121990031004", "kepsek123") }

    /**
     * A fixed 480 by 4000 layout binds every row, so the !! on each view holder holds.
     */
    private fun RecyclerView.rows(): List<View> {
        measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 480, 4000)
        return (0 until adapter!!.itemCount).map { findViewHolderForAdapterPosition(it)!!.itemView }
    }

    @Test
    fun dailyByClassAndARowOpensTheStudentsWeek() {
        stub.Db.exec("INSERT INTO absensi_siswa (nisn, tanggal, jam_masuk, jam_pulang, status) VALUES ('0081234561', CURRENT_DATE, '06:55:00', '14:00:00', 'Hadir')")
        stub.Db.exec("INSERT INTO absensi_siswa (nisn, tanggal, status) VALUES ('0081234562', CURRENT_DATE, 'Sakit')")
        stub.Db.exec("INSERT INTO absensi_siswa (nisn, tanggal, jam_masuk, status) VALUES ('0081234563', CURRENT_DATE, '07:31:00', 'Terlambat')")
        val a = launch<LaporanSiswaActivity>(Intent(app, LaporanSiswaActivity::class.java))
        val total = a.findViewById<TextView>(R.id.tvTotalData)
        waitUntil { total.text.toString() == "Total Siswa: 6" } // every class once the classes arrive
        val kelas = a.findViewById<Spinner>(R.id.spinnerKelas)
        // The all-classes entry comes first, followed by the three seeded classes.
        assertEquals(listOf("Semua Kelas", "X-1", "XI-1", "XII-1"), (0 until kelas.count).map { kelas.getItemAtPosition(it).toString() })
        kelas.setSelection(1)
        shadowOf(Looper.getMainLooper()).idle()
        a.click(R.id.btnTampilkan)
        waitUntil { total.text.toString() == "Total Siswa: 3" }
        val rows = a.findViewById<RecyclerView>(R.id.rvLaporan).rows()
        // The three students of X-1 are shown with the seeded times and statuses, in the order
        // checked here.
        assertEquals(listOf("Ahmad Fauzi", "In: 06:55", "Out: 14:00", "Hadir"),
            listOf(R.id.tvNamaSiswa, R.id.tvJamMasuk, R.id.tvJamPulang, R.id.tvStatusBadge).map { rows[0].text(it) })
        assertEquals("Sakit", rows[1].text(R.id.tvStatusBadge))
        assertEquals("Terlambat", rows[2].text(R.id.tvStatusBadge))

        rows[0].performClick()
        val i = started(a)
        val today = LocalDate.now()
        // Monday of the current week; on Sunday the week taken starts six days earlier.
        val mon = if (today.dayOfWeek == DayOfWeek.SUNDAY) today.minusDays(6) else today.with(DayOfWeek.MONDAY)
        assertEquals(DetailAbsenSiswaActivity::class.java.name, i.component!!.className)
        assertEquals("0081234561", i.getStringExtra("NISN"))
        assertEquals(mon.toString(), i.getStringExtra("TGL_AWAL"))
        // The week runs Monday to Saturday: Monday plus five days, six days in all.
        assertEquals(mon.plusDays(5).toString(), i.getStringExtra("TGL_AKHIR"))

        // the seeds record some days relative to today: this week's Monday is made a day without a record
        if (today.dayOfWeek != DayOfWeek.MONDAY) stub.Db.exec("DELETE FROM absensi_siswa WHERE nisn = '0081234561' AND tanggal = ?", java.sql.Date.valueOf(mon))
        val d = launch<DetailAbsenSiswaActivity>(i)
        assertEquals("Ahmad Fauzi", d.findViewById<TextView>(R.id.tvNamaSiswaHeader).text.toString())
        val rv = d.findViewById<RecyclerView>(R.id.rvDetail)
        waitUntil { rv.adapter != null }
        val days = rv.rows()
        // One row per day, Monday to Saturday, whether or not a record exists.
        assertEquals(6, days.size)
        if (today.dayOfWeek != DayOfWeek.SUNDAY) {
            // dayOfWeek.value is 1 for Monday, so value - 1 is the row index; for Wednesday, value
            // 3 gives days[2]. The check is skipped on Sunday, which has no row.
            val t = days[today.dayOfWeek.value - 1]
            assertEquals(listOf("06:55", "14:00", "Hadir"), listOf(R.id.tvJamMasuk, R.id.tvJamPulang, R.id.tvStatus).map { t.text(it) })
        }
        if (today.dayOfWeek != DayOfWeek.MONDAY) assertEquals("Alpa", days[0].text(R.id.tvStatus)) // a past day without a record
    }

    @Test
    fun aClassWithoutStudentsShowsTheEmptyLabel() {
        // Class id 9 gets no students; its name keeps the all-classes total at six.
        stub.Db.exec("INSERT INTO kelas (kelas_id, nama_kelas, tingkat) VALUES (9, 'X-2', 10)")
        val a = launch<LaporanSiswaActivity>(Intent(app, LaporanSiswaActivity::class.java))
        val total = a.findViewById<TextView>(R.id.tvTotalData)
        waitUntil { total.text.toString() == "Total Siswa: 6" }
        // Position 2 is taken to be the new empty class, which the zero total then confirms.
        a.findViewById<Spinner>(R.id.spinnerKelas).setSelection(2)
        shadowOf(Looper.getMainLooper()).idle()
        a.click(R.id.btnTampilkan)
        waitUntil { total.text.toString() == "Total Siswa: 0" }
        // With no rows, the empty label is shown with its text.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvEmpty).visibility)
        assertEquals("Tidak ada data siswa.", a.findViewById<TextView>(R.id.tvEmpty).text.toString())
    }
}
