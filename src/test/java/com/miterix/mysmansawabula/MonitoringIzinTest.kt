/*
 * Checks the exit-permit monitoring list for a duty teacher and for the principal's separate
 * screen, both reading the seeded permit table. Each test logs in, launches, and waits on the
 * adapter count, then lays the list out with rows so that its child views exist and can be read.
 * pickDate drives the screen's date picker to a day relative to today and confirms it, which makes
 * the screen reload. The count reached after each pick is what shows that the reload has finished.
 */
package com.miterix.mysmansawabula

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class MonitoringIzinTest : AppTest() {

    /**
     * RecyclerView creates child views only after measure and layout; laying it out at 1080 by
     * 4000 pixels leaves room for every row these tests expect, so childCount matches the rows
     * shown.
     */
    private fun rows(a: Activity): List<View> {
        val rv = a.findViewById<RecyclerView>(R.id.rvMonitoring)
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 4000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /**
     * The adapter count is set before any layout, so waits can rely on it without laying out the
     * list.
     */
    private fun count(a: Activity) = a.findViewById<RecyclerView>(R.id.rvMonitoring).adapter!!.itemCount

    /** Picks [daysAgo] days before today in the screen's date picker. */
    private fun pickDate(a: Activity, daysAgo: Int): Calendar {
        // The button opens a DatePickerDialog, which is taken as the latest dialog.
        a.click(R.id.btnFilterTanggal)
        // Calendar arithmetic crosses month and year limits: one day before the first of a month
        // gives the last day of the month before.
        val cal = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -daysAgo) }
        val dpd = ShadowDialog.getLatestDialog() as DatePickerDialog
        // Calendar months are zero-based, as updateDate expects, so the values pass straight
        // through.
        dpd.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
        dpd.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        return cal
    }

    @Test
    fun dutyTeacherSeesTheDaysExitPermitsAndChangesTheDate() {
        login("198503142010012001", "guru123")
        val a = launch<MonitoringIzinActivity>(Intent(app, MonitoringIzinActivity::class.java))
        // Today's seed holds two permits, one student still out and one back.
        waitUntil { count(a) == 2 }
        val out = rows(a).first { it.text(R.id.tvNamaSiswa) == "Muhammad Ilham" }
        assertEquals("DI LUAR", out.text(R.id.tvStatusBadge))
        assertEquals("XI-1", out.text(R.id.tvKelas))
        assertEquals("09:10", out.text(R.id.tvJamKeluar))
        // A dash stands for no return time while the student is still out.
        assertEquals("-", out.text(R.id.tvJamKembali))
        assertEquals("Alasan: Fotokopi berkas lomba", out.text(R.id.tvAlasan))
        assertEquals("Izin oleh: Budi Santoso, S.Pd.", out.text(R.id.tvPemberiIzin))
        val back = rows(a).first { it.text(R.id.tvNamaSiswa) == "Dinda Maharani" }
        assertEquals("KEMBALI", back.text(R.id.tvStatusBadge))
        assertEquals("08:40", back.text(R.id.tvJamKembali))

        val cal = pickDate(a, 1)
        waitUntil { count(a) == 1 }
        assertEquals("Nur Aisyah", rows(a)[0].text(R.id.tvNamaSiswa))
        // The header must show the picked day in an Indonesian long format, with the weekday and
        // month names taken from that locale.
        assertEquals(SimpleDateFormat("EEEE, dd MMMM yyyy", Locale("id", "ID")).format(cal.time),
            a.findViewById<TextView>(R.id.tvTanggalFilter).text.toString())

        pickDate(a, 5)
        // Five days back has no permits, so the list empties and a toast says so.
        waitUntil { count(a) == 0 }
        assertEquals("Tidak ada data pada tanggal ini", latestToast())
    }

    @Test
    fun principalSeesTheSamePermitsOnItsOwnEndpoint() {
        login("196805121990031004", "kepsek123")
        val a = launch<MonitoringIzinKepsekActivity>(Intent(app, MonitoringIzinKepsekActivity::class.java))
        waitUntil { count(a) == 2 }
        // Rows are read in layout order, so this also checks the order the server returns.
        assertEquals(listOf("Muhammad Ilham", "Dinda Maharani"), rows(a).map { it.text(R.id.tvNamaSiswa) })
        pickDate(a, 1)
        waitUntil { count(a) == 1 }
        assertEquals("KEMBALI", rows(a)[0].text(R.id.tvStatusBadge))
    }

    @Test
    fun aFailedRequestKeepsTheListAndSaysSo() {
        login("198503142010012001", "guru123")
        val a = launch<MonitoringIzinActivity>(Intent(app, MonitoringIzinActivity::class.java))
        waitUntil { count(a) == 2 }
        // With the table gone, the next load fails; the list must then keep its two rows instead
        // of clearing.
        stub.Db.exec("DROP TABLE izin_keluar") // the server now answers HTTP 500
        pickDate(a, 1)
        waitUntil { latestToast() == "Gagal koneksi" }
        assertEquals(2, count(a))
    }
}
