/*
 * Checks the student's own grade screen. It shows one row per subject on the class timetable for
 * the active semester, with task, test and exam boxes and a final mark. A test without a login
 * checks the session-expired path. Another refreshes after switching the active semester to one
 * with no timetable, and checks that the old rows leave the screen and the empty layout shows.
 */
package com.miterix.mysmansawabula

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class NilaiSiswaTest : AppTest() {

    @Test
    fun studentSeesGradesPerSubjectWithPeriod() {
        login("0081234561", "siswa123")
        val screen = launch<NilaiSiswaActivity>(Intent(app, NilaiSiswaActivity::class.java))
        waitUntil { screen.findViewById<RecyclerView>(R.id.recyclerview_nilai).adapter!!.itemCount > 0 }
        assertEquals("Semester Ganjil 2026/2027", screen.text(R.id.tvTahunAjaran))
        val rows = screen.findViewById<RecyclerView>(R.id.recyclerview_nilai).rows()
        // every subject of the class's timetable, graded or not
        assertEquals(stub.Db.num("SELECT COUNT(DISTINCT mapel_id) FROM jadwal WHERE kelas_id = 1 AND tahun_id = 2"), rows.size)

        val mtk = rows.first { it.text(R.id.tv_mapel) == "Matematika" }
        assertEquals("Guru: Siti Rahmawati, S.Pd.", mtk.text(R.id.tv_guru))
        assertEquals("KKM: 75", mtk.text(R.id.tv_kkm))
        val tugas = listOf(R.id.box_t1, R.id.box_t2, R.id.box_t3, R.id.box_t4, R.id.box_t5)
            .map { mtk.findViewById<View>(it).text(R.id.tv_label) + "=" + mtk.findViewById<View>(it).text(R.id.tv_nilai) }
        // All five task boxes are shown, and ungraded ones carry a dash.
        assertEquals(listOf("T1=80", "T2=90", "T3=85", "T4=-", "T5=-"), tugas)
        assertEquals("UH2", mtk.findViewById<View>(R.id.box_uh2).text(R.id.tv_label))
        assertEquals("88", mtk.findViewById<View>(R.id.box_uh2).text(R.id.tv_nilai))
        assertEquals("82", mtk.text(R.id.tv_uts))
        assertEquals("86", mtk.text(R.id.tv_uas))
        // (85 + 83 + 82 + 86) / 4: the past year's UTS 60 is not counted
        assertEquals("84", mtk.text(R.id.tv_na))

        val fis = rows.first { it.text(R.id.tv_mapel) == "Fisika" }
        // Here a non-integer score is shown with one decimal, unlike the parent screen's two.
        assertEquals("65.5", fis.findViewById<View>(R.id.box_uh1).text(R.id.tv_nilai))
        assertEquals("-", fis.text(R.id.tv_uts))
        // Fisika has no UTS, shown as a dash, yet it still gets a final mark.
        assertEquals("67.8", fis.text(R.id.tv_na))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.layoutEmpty).visibility)
    }

    @Test
    fun withoutSessionItAsksToLogInAgain() {
        val screen = launch<NilaiSiswaActivity>(Intent(app, NilaiSiswaActivity::class.java))
        // Without a login the screen shows a toast and stops loading, leaving the header at its
        // dash.
        assertEquals("Sesi habis. Silakan login ulang.", latestToast())
        assertEquals(View.GONE, screen.findViewById<View>(R.id.progressBar).visibility)
        assertTrue(screen.findViewById<TextView>(R.id.tvTahunAjaran).text == "-")
    }

    @Test
    fun aRefreshThatFindsNoGradesTakesTheOldRowsOffTheScreen() {
        login("0081234561", "siswa123")
        val screen = launch<NilaiSiswaActivity>(Intent(app, NilaiSiswaActivity::class.java))
        val rv = screen.findViewById<RecyclerView>(R.id.recyclerview_nilai)
        // Idling the looper on each poll lets the rows be laid out, so childCount, and not only
        // the adapter count, becomes nonzero.
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); rv.childCount > 0 }

        // the next semester is made active before its timetable is entered
        stub.Db.exec("UPDATE tahun_ajaran SET is_aktif = 0")
        // Year 3 has no timetable rows, so the refreshed list comes back empty.
        stub.Db.exec("INSERT INTO tahun_ajaran (tahun_id, tahun_mulai, tahun_selesai, semester, tanggal_mulai, tanggal_selesai, is_aktif)"
            + " VALUES (3, 2026, 2027, 'Genap', DATE '2027-01-04', DATE '2027-06-19', 1)")
        val swipe = screen.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The changed header shows the new response has arrived; the extra idle time then lets the
        // list lay itself out again.
        waitUntil { screen.text(R.id.tvTahunAjaran) == "Semester Genap 2026/2027" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.layoutEmpty).visibility)
        // A childCount of 0 shows the old rows were removed from the view, not only from the
        // adapter.
        assertEquals(0, rv.childCount)
    }
}
