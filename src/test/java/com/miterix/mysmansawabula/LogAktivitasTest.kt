/*
 * Exercises the activity log screen against a log table rebuilt before every test, covering
 * paging, the filters and a retry after a failed page. seed clears the table, inserts thirteen
 * rows at fixed times and only then logs in, so the login adds a fourteenth row that sorts first.
 * open waits for a first page of 10 items, and scrolling fetches the rest to reach 14. cari runs a
 * search and waits for the expected count or, for zero, for the empty view.
 */
package com.miterix.mysmansawabula

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.*
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import org.junit.*
import org.junit.Assert.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The log: the principal's login (now), eleven journal entries of 1 Dec, a deletion of 2 Dec and a system entry. */
class LogAktivitasTest : AppTest() {
    @Before
    fun seed() {
        // The log is exactly these rows: the list is the whole log, newest first, and other seeds log rows of yesterday.
        stub.Db.exec("DELETE FROM log_aktivitas")
        // Each journal row is i minutes after the same base time, so ke-11 is the newest of them
        // and ke-1 the oldest. The descriptions ke-1, ke-10 and ke-11 all contain ke-1, which is
        // why the keyword search expects 3.
        for (i in 1..11) stub.Db.exec("INSERT INTO log_aktivitas (user_id, tipe_aksi, modul, deskripsi, waktu) VALUES (3, 'tambah',"
            + " 'Jurnal', ?, DATEADD('MINUTE', ?, TIMESTAMP '2026-12-01 08:00:00'))", "Jurnal ke-$i", i)
        stub.Db.exec("INSERT INTO log_aktivitas (user_id, tipe_aksi, modul, deskripsi, waktu) VALUES (4, 'hapus', 'Arsip',"
            + " 'Menghapus berkas arsip', TIMESTAMP '2026-12-02 09:00:00')")
        // A NULL user_id is the row shown with the user Sistem, and its earliest time puts it last
        // in the list.
        stub.Db.exec("INSERT INTO log_aktivitas (user_id, tipe_aksi, modul, deskripsi, waktu) VALUES (NULL, 'ubah', 'Pengaturan',"
            + " 'Pembersihan data lama', TIMESTAMP '2026-12-01 07:00:00')")
        // The login follows the inserts, so its own log row is the newest and comes first.
        login("196805121990031004", "kepsek123")
    }

    /**
     * The width is fixed at 480 and the caller chooses the height. A small height such as 150 lays
     * out only the top rows and leaves the list scrollable, so scrollBy can trigger the next page.
     */
    private fun RecyclerView.rows(height: Int = 6000): List<View> {
        measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        layout(0, 0, 480, height)
        return (0 until childCount).map { getChildAt(it) }
    }

    private fun open(): Pair<LogAktivitasActivity, RecyclerView> {
        val a = launch<LogAktivitasActivity>(Intent(app, LogAktivitasActivity::class.java))
        val rv = a.findViewById<RecyclerView>(R.id.rvLog)
        // A first page holds 10 of the 14 log rows.
        waitUntil { rv.adapter!!.itemCount == 10 }
        return a to rv
    }

    private fun cari(a: LogAktivitasActivity, rv: RecyclerView, count: Int): List<View> {
        search(a)
        // For a count of zero the wait also requires tvEmpty to be visible, and no rows are laid
        // out.
        waitUntil { rv.adapter!!.itemCount == count && (count > 0 || a.findViewById<View>(R.id.tvEmpty).visibility == View.VISIBLE) }
        return if (count > 0) rv.rows() else emptyList()
    }

    @Test
    fun newestFirstAndMoreOnScrolling() {
        val (_, rv) = open()
        val first = rv.rows(150)
        assertEquals(listOf("Drs. Hasanuddin, M.Pd.", "LOGIN", "Modul: Autentikasi"),
            listOf(R.id.tvUser, R.id.tvAksi, R.id.tvModul).map { first[0].text(it) })
        assertEquals(listOf("Budi Santoso, S.Pd.", "02 Dec 09:00", "Menghapus berkas arsip", "HAPUS"),
            listOf(R.id.tvUser, R.id.tvTime, R.id.tvDeskripsi, R.id.tvAksi).map { first[1].text(it) })
        // Scrolling far past the bottom makes the list request the next page, which brings the
        // count to all 14 rows.
        rv.scrollBy(0, 8000)
        waitUntil { rv.adapter!!.itemCount == 14 }
        val last = rv.rows().last()
        assertEquals(listOf("Sistem", "01 Dec 07:00", "Modul: Pengaturan", "UBAH"),
            listOf(R.id.tvUser, R.id.tvTime, R.id.tvModul, R.id.tvAksi).map { last.text(it) })
    }

    @Test
    fun keywordDateAndActionFiltersAndClearingTheDate() {
        val (a, rv) = open()
        a.findViewById<TextView>(R.id.btnDate).performClick()
        val dp = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months are zero-based, so month 11 appears as 12 in the button text checked
        // below.
        dp.updateDate(2026, 11, 1)
        dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idles the main looper so the date callback has run before the button text is read.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("2026-12-01", a.findViewById<TextView>(R.id.btnDate).text.toString())
        a.findViewById<Spinner>(R.id.spAksi).setSelection(1) // tambah
        shadowOf(Looper.getMainLooper()).idle()
        a.findViewById<EditText>(R.id.etKeyword).setText("ke-1")
        // The date, action and keyword filters combine: three journal descriptions match, newest
        // first.
        assertEquals(listOf("Jurnal ke-11", "Jurnal ke-10", "Jurnal ke-1"), cari(a, rv, 3).map { it.text(R.id.tvDeskripsi) })

        a.findViewById<EditText>(R.id.etKeyword).setText("")
        a.findViewById<Spinner>(R.id.spAksi).setSelection(3) // hapus: nothing on 1 Dec
        shadowOf(Looper.getMainLooper()).idle()
        cari(a, rv, 0)
        // A long click clears the date filter. With the action still at index 3, the search then
        // finds only the deletion row.
        a.findViewById<TextView>(R.id.btnDate).performLongClick()
        assertEquals("Semua Tanggal", a.findViewById<TextView>(R.id.btnDate).text.toString())
        assertEquals("Menghapus berkas arsip", cari(a, rv, 1)[0].text(R.id.tvDeskripsi))
    }

    @Test
    fun aPageThatFailedIsAskedForAgainOnTheNextScroll() {
        val (_, rv) = open()
        rv.rows(150)
        // With the stub server stopped the next page request fails and the count stays at the
        // first 10. The finally block restarts the server even if the assertion fails.
        stub.StubServer.stop()
        try {
            rv.scrollBy(0, 8000)
            settle()
            assertEquals(10, rv.adapter!!.itemCount)
        } finally {
            stub.StubServer.start()
        }
        // Scrolling up a little and then down again requests the failed page anew. The list then
        // reaches 14 rows with the oldest row last.
        rv.scrollBy(0, -50)
        rv.scrollBy(0, 8000)
        waitUntil { rv.adapter!!.itemCount == 14 }
        assertEquals("Pembersihan data lama", rv.rows().last().text(R.id.tvDeskripsi))
    }
}
