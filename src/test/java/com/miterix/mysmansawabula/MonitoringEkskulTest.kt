/*
 * Drives the principal's extracurricular monitoring screen against the seeded database through
 * stub.Db. monitoring logs in as the principal, launches the activity with no extras, and waits
 * for the club chips to fill and the refresh spinner to stop. pick taps a chip by its label and
 * waits for the session list to reach a stated count, so each test names how many sessions it
 * expects before reading rows. Pramuka counts come from SQL on the tables the screen reads, so
 * meetings from other seeds do not break them, while the three seeded 'Putri' meetings are checked
 * by text. The tests cover chip order and highlight, the empty text, the date spinner filter, the
 * attendance bottom sheet and pull-to-refresh.
 */
package com.miterix.mysmansawabula

import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stub.Db
import java.time.Duration

/** The principal's MonitoringEkskul: club chips, sessions, date filter, attendance sheet, refresh. */
class MonitoringEkskulTest : AppTest() {

    /** The principal dashboard's card starts MonitoringEkskulActivity with no extras; the first chip loads. */
    private fun monitoring(): MonitoringEkskulActivity {
        login("196805121990031004", "kepsek123")
        val m = launch<MonitoringEkskulActivity>(Intent(app, MonitoringEkskulActivity::class.java))
        // Waiting for both the chips and the end of the refresh means the first chip's load is
        // over before a test taps another chip.
        waitUntil { m.findViewById<RecyclerView>(R.id.rvFilterEkskul).adapter!!.itemCount > 0
            && !m.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing }
        return m
    }

    private fun MonitoringEkskulActivity.pick(club: String, sessions: Int): RecyclerView {
        // first throws when no chip carries that label, so a missing club fails at once instead of
        // in a wait.
        findViewById<RecyclerView>(R.id.rvFilterEkskul).rows().first { it.text(R.id.tvNamaFilter) == club }.performClick()
        val rv = findViewById<RecyclerView>(R.id.rvKegiatan)
        // Waiting on the exact count and on the spinner stopping keeps the previous club's rows
        // from being read; picking Jurnalistik, for example, waits for 0 rows.
        waitUntil { rv.adapter!!.itemCount == sessions && !findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing }
        return rv
    }

    /**
     * Joins date and topic with a pipe so that a whole session list can be compared with seeded in
     * one assertEquals.
     */
    private fun RecyclerView.sessions() = rows().map { "${it.text(R.id.tvTanggal)}|${it.text(R.id.tvMateri)}" }

    /** Every session of Pramuka, all groups: the three past 'Putri' meetings of 10-clubs.sql and any other seed's ones. */
    private fun pramukaSessions() = Db.num("SELECT COUNT(*) FROM kegiatan_ekskul k JOIN ekskul e ON e.ekskul_id = k.ekskul_id"
        + " WHERE e.nama_ekskul = ?", "Pramuka")

    /** The Pramuka 'Putri' meetings seeded by 10-clubs.sql, newest first; they are older than every meeting dated from today. */
    private val seeded = listOf("Sabtu, 14 Maret 2026|Peraturan baris-berbaris", "Sabtu, 7 Maret 2026|Semaphore", "Sabtu, 14 Februari 2026|Tali temali")

    @Test
    fun principalPicksAClubAndFiltersItsSessionsByDate() {
        val m = monitoring()
        val chips = m.findViewById<RecyclerView>(R.id.rvFilterEkskul)
        val names = chips.rows().map { it.text(R.id.tvNamaFilter) }
        // Comparing the chip labels with a sorted copy checks the alphabetical order without
        // listing every club.
        assertEquals(names.sorted(), names)
        assertTrue(names.containsAll(listOf("Basket", "Jurnalistik", "Paskibra", "Pramuka")))
        // A chip counts as selected only when its card background is exactly this colour; the
        // local function rereads the rows on each call, so it reflects the latest tap.
        fun selected() = chips.rows().filter { it.findViewById<CardView>(R.id.cardFilter).cardBackgroundColor.defaultColor == Color.parseColor("#00695C") }
            .map { it.text(R.id.tvNamaFilter) }
        // On opening, only the first chip in sorted order is highlighted.
        assertEquals(listOf(names[0]), selected())

        // Jurnalistik has no sessions, so pick waits for an empty list and the empty text must
        // then be showing.
        m.pick("Jurnalistik", 0)
        assertEquals("Belum ada kegiatan.", m.findViewById<TextView>(R.id.tvEmpty).text.toString())
        assertTrue(m.findViewById<View>(R.id.tvEmpty).isShown)

        val all = pramukaSessions()
        // Taking the expected count from the database keeps the wait correct whatever other seeds
        // add for Pramuka.
        val rv = m.pick("Pramuka", all)
        assertEquals(listOf("Pramuka"), selected())
        assertEquals(View.GONE, m.findViewById<View>(R.id.tvEmpty).visibility)
        // The list is newest first and meetings dated from today come before these, so the seeded
        // ones sit at the end.
        assertEquals(seeded, rv.sessions().takeLast(3)) // newest first, after the meetings dated from today
        // Index all - 3 is the newest of the three seeded meetings; with 5 sessions in all, it is
        // row 2.
        val first = rv.rows()[all - 3]
        assertEquals(listOf("Sabtu, 14 Maret 2026", "15:30 - 17:00", "Peraturan baris-berbaris", "Putri", "Siti Rahmawati, S.Pd.", "H: 0", "I: 1", "A: 1"),
            listOf(R.id.tvTanggal, R.id.tvJam, R.id.tvMateri, R.id.tvKelompok, R.id.tvGuru, R.id.tvHadir, R.id.tvIzin, R.id.tvAlpa).map { first.text(it) })

        val dates = m.findViewById<Spinner>(R.id.spFilterTanggal)
        val items = (0 until dates.adapter.count).map { dates.adapter.getItem(it).toString() }
        // The spinner holds a leading all-dates entry, then each distinct date of the listed rows
        // in list order, so two meetings on one day give only one entry.
        assertEquals(listOf("Semua Tanggal") + rv.rows().map { it.text(R.id.tvTanggal) }.distinct(), items)
        // The same size is cross-checked with SQL: one plus the number of distinct Pramuka dates.
        assertEquals(1 + Db.num("SELECT COUNT(DISTINCT k.tanggal) FROM kegiatan_ekskul k JOIN ekskul e ON e.ekskul_id = k.ekskul_id"
            + " WHERE e.nama_ekskul = ?", "Pramuka"), items.size)
        assertEquals(listOf("Sabtu, 14 Maret 2026", "Sabtu, 7 Maret 2026", "Sabtu, 14 Februari 2026"), items.takeLast(3))
        dates.setSelection(items.indexOf("Sabtu, 14 Februari 2026"))
        // Idling the main looper on each poll lets the spinner's selection callback and the
        // filtering it starts run; exactly one seeded meeting falls on that date.
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); rv.adapter!!.itemCount == 1 }
        assertEquals(listOf("Sabtu, 14 Februari 2026|Tali temali"), rv.sessions())
        // Position 0 clears the filter, and the list must come back to every session.
        dates.setSelection(0)
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); rv.adapter!!.itemCount == all }
    }

    @Test
    fun aSessionsAttendanceOpensInTheBottomSheet() {
        val m = monitoring()
        val rv = m.pick("Pramuka", pramukaSessions())
        // single also asserts that exactly one Pramuka session falls on that date.
        rv.rows().single { it.text(R.id.tvTanggal) == "Sabtu, 14 Februari 2026" }.performClick()
        // The row click opens a dialog, and the most recent dialog is taken as the attendance
        // sheet.
        val sheet = ShadowDialog.getLatestDialog()
        assertEquals("Detail: Tali temali", sheet.findViewById<TextView>(R.id.tvDetailTitle).text.toString())
        val list = sheet.findViewById<RecyclerView>(R.id.rvDetailAbsen)
        // The sheet's attendance rows can arrive after the dialog shows, so the wait comes before
        // reading them.
        waitUntil { list.adapter!!.itemCount == 2 }
        val rows = list.rows()
        assertEquals(listOf("Nur Aisyah|X-1 - Hadir", "Putri Ayu Lestari|XI-1 - Sakit"),
            rows.map { "${it.text(android.R.id.text1)}|${it.text(android.R.id.text2)}" })
        // The second row's status is Sakit, and its text must carry this colour.
        assertEquals(Color.parseColor("#009688"), rows[1].findViewById<TextView>(android.R.id.text2).currentTextColor)

        // Paskibra's meeting today has no attendance yet
        sheet.dismiss()
        // Paskibra's one meeting has no attendance rows, so tapping it must give a toast instead
        // of filling a sheet.
        m.pick("Paskibra", 1).rows()[0].performClick()
        waitUntil { latestToast() == "Belum ada data absensi" }
    }

    @Test
    fun pullToRefreshShowsAttendanceRecordedMeanwhile() {
        val m = monitoring()
        val rv = m.pick("Paskibra", 1)
        assertEquals("H: 0", rv.rows()[0].text(R.id.tvHadir))
        // Inserts one Hadir row for the Paskibra meeting behind the screen's back; its present
        // count should go from 0 to 1 only after a refresh.
        Db.exec("INSERT INTO absen_ekskul (kegiatan_id, nisn, status_kehadiran) SELECT kegiatan_id, '0061234566', 'Hadir'"
            + " FROM kegiatan_ekskul WHERE materi = 'Latihan formasi'")
        val swipe = m.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // The refresh listener is read from SwipeRefreshLayout's private field by reflection, so a
        // refresh can be started without simulating a swipe gesture.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener
        listener.onRefresh()
        waitUntil { rv.rows()[0].text(R.id.tvHadir) == "H: 1" }
        // The refresh must end with the spinner off, and the row must still be the same meeting.
        assertFalse(swipe.isRefreshing)
        assertEquals("Latihan formasi", rv.rows()[0].text(R.id.tvMateri))
    }
}
