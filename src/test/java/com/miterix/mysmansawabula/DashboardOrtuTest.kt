/*
 * Robolectric tests for the home screen of a parent with two children. The first child loads with
 * today's attendance, a coloured status and check-in times. Tapping the other chip switches the
 * shown child and the highlight, and a refresh keeps that choice. Menus refuse to open until a
 * child is loaded and then pass that child's details as extras. The tests also cover the logout
 * and optional update flows.
 */
package com.miterix.mysmansawabula

import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DashboardOrtuTest : HomeScreenTest() {

    private fun open(): DashboardOrtuActivity = launch(login("7401011203780001", "ortu123"))

    /**
     * Each child view of layoutListAnak is one chip, in display order, so index 0 is the first
     * child and index 1 the second.
     */
    private fun chips(a: DashboardOrtuActivity) = a.findViewById<LinearLayout>(R.id.layoutListAnak).let { l -> (0 until l.childCount).map { l.getChildAt(it) } }

    @Test
    fun activeChildWithTodaysAttendanceThenTheOtherChild() {
        // Only the first child gets a check-in today, so the second shows no attendance times.
        stub.Db.exec("INSERT INTO absensi_siswa (nisn, tanggal, jam_masuk, status, status_masuk) VALUES ('0081234561', ?, TIME '07:05:00', 'Hadir', 'Tepat Waktu')", today())
        val a = open()
        waitUntil { a.text(R.id.tvNamaSiswa) == "Ahmad Fauzi" }
        assertEquals("SMA Negeri 1 Wabula", a.text(R.id.tvNamaSekolah))
        assertEquals("X-1", a.text(R.id.tvKelasSiswa))
        assertEquals("0081234561", a.text(R.id.tvNisnSiswa))
        assertEquals("HADIR", a.text(R.id.tvStatusAbsen))
        // HADIR is expected in this green; the active chip's name is white and the other chip's
        // dark grey.
        assertEquals(Color.parseColor("#2E7D32"), a.findViewById<TextView>(R.id.tvStatusAbsen).currentTextColor)
        assertEquals("07:05", a.text(R.id.tvJamMasuk))
        // No check-out yet reads as a dash.
        assertEquals("-", a.text(R.id.tvJamPulang))
        assertTrue(a.shown(R.id.layoutWaktuAbsen))
        assertEquals(listOf(listOf("Ahmad"), listOf("Putri")), chips(a).map { texts(it) })
        assertEquals(Color.WHITE, chips(a)[0].findViewById<TextView>(R.id.tvChildName).currentTextColor)

        chips(a)[1].performClick()
        waitUntil { a.text(R.id.tvNamaSiswa) == "Putri Ayu Lestari" }
        assertEquals("XI-1", a.text(R.id.tvKelasSiswa))
        assertEquals("BELUM ABSEN", a.text(R.id.tvStatusAbsen))
        assertFalse(a.shown(R.id.layoutWaktuAbsen))
        assertEquals(Color.WHITE, chips(a)[1].findViewById<TextView>(R.id.tvChildName).currentTextColor)
        assertEquals(Color.DKGRAY, chips(a)[0].findViewById<TextView>(R.id.tvChildName).currentTextColor)

        // a refresh stays on the chosen child
        pullToRefresh(a, R.id.swipeRefresh)
        // Waiting for the spinner to stop means the name is read after the refresh has finished.
        waitUntil { !a.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing }
        assertEquals("Putri Ayu Lestari", a.text(R.id.tvNamaSiswa))
    }

    @Test
    fun menusNeedALoadedChildThenCarryIt() {
        val a = open()
        a.click(R.id.menuRiwayat)
        // The click may come before or after the child loads, so the toast is checked only while
        // the name is still empty.
        if (a.text(R.id.tvNamaSiswa).isEmpty()) assertEquals("Data siswa belum dimuat", latestToast())
        // Clears any intent the early click may have started, so started(a) below sees only the
        // menu clicks.
        shadowOfStartedClear(a)
        waitUntil { a.text(R.id.tvNamaSiswa) == "Ahmad Fauzi" }
        for ((id, screen) in listOf(R.id.menuRiwayat to RiwayatAbsenOrtuActivity::class.java, R.id.menuNilai to NilaiSiswaOrtuActivity::class.java)) {
            a.click(id)
            val i = started(a)
            assertEquals(screen.name, i.component!!.className)
            assertEquals("0081234561", i.getStringExtra("NISN_SISWA"))
            assertEquals("Ahmad Fauzi", i.getStringExtra("NAMA_SISWA"))
            assertEquals("X-1", i.getStringExtra("KELAS_SISWA"))
            // The child has no photo, so FOTO_SISWA is expected as an empty string rather than
            // absent.
            assertEquals("", i.getStringExtra("FOTO_SISWA"))
        }
        // The points screen is checked for NISN and name only; the suggestion screen instead gets
        // MODE_API "ortu".
        a.click(R.id.menuPoin)
        val poin = started(a)
        assertEquals(RiwayatPoinOrtuActivity::class.java.name, poin.component!!.className)
        assertEquals("0081234561", poin.getStringExtra("NISN_SISWA"))
        assertEquals("Ahmad Fauzi", poin.getStringExtra("NAMA_SISWA"))
        a.click(R.id.menuSaranOrtu)
        val saran = started(a)
        assertEquals(InputSaranActivity::class.java.name, saran.component!!.className)
        assertEquals("ortu", saran.getStringExtra("MODE_API"))
    }

    private fun shadowOfStartedClear(a: DashboardOrtuActivity) {
        // Each call to nextStartedActivity removes the intent it returns, so looping until null
        // empties the queue.
        while (org.robolectric.Shadows.shadowOf(a).nextStartedActivity != null) Unit
    }

    @Test
    fun logoutAsksFirst() {
        logoutThroughDialog(open(), R.id.btnLogout, "Yakin ingin keluar?")
    }

    @Test
    fun optionalUpdateCanWait() {
        publish(false, "Versi 1.1 menambah menu poin.")
        val a = open()
        checkUpdateDialog(a, false, "Versi 1.1 menambah menu poin.", "school.example")
        assertFalse(a.isFinishing)
        // The poin menu stays visible after the optional update dialog.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.menuPoin).visibility)
    }
}
