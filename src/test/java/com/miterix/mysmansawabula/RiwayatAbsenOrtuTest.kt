/*
 * Tests the parent's attendance history screen. OrtuScreenTest reaches a screen the way a parent
 * does, through the dashboard and the card for the chosen child, or opens it straight from an
 * intent; both routes wait until the progress bar is gone. RiwayatAbsenOrtuTest uses the dashboard
 * for the seeded children and the direct intent for the empty and unknown cases. It locates rows
 * by date using counts from stub.Db.
 */
package com.miterix.mysmansawabula

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test

/** The parent's screens open from DashboardOrtuActivity's cards, with the extras it builds for the child shown. */
abstract class OrtuScreenTest : AppTest() {
    /** Logs the parent in, shows the child [nisn] on the dashboard, taps [card] and starts the screen it names. */
    protected fun <T : Activity> fromDashboard(card: Int, nisn: String): T {
        // Clearing the stored session makes each call a fresh login, even when a test calls this
        // twice.
        session.edit().clear().commit()
        val dash = launch<DashboardOrtuActivity>(login("7401011203780001", "ortu123"))
        val chips = dash.findViewById<LinearLayout>(R.id.layoutListAnak)
        waitUntil { chips.childCount > 0 }
        // The child is switched only when the dashboard shows a different one, and chips are
        // matched by the nickname stored for the NISN.
        if (dash.text(R.id.tvNisnSiswa) != nisn) {
            val nick = stub.Db.str("SELECT nama_panggilan FROM siswa WHERE nisn = ?", nisn)
            (0 until chips.childCount).map { chips.getChildAt(it) }.first { it.text(R.id.tvChildName) == nick }.performClick()
            waitUntil { dash.text(R.id.tvNisnSiswa) == nisn }
        }
        dash.click(card)
        val intent = started(dash)
        // Checks that the dashboard put the chosen child's NISN in the extras before the screen
        // starts.
        assertEquals(nisn, intent.getStringExtra("NISN_SISWA"))
        return open(intent)
    }

    /** Starts the screen for [intent] and waits for its load. */
    protected fun <T : Activity> open(intent: Intent): T {
        val screen = launch<T>(intent)
        // The progress bar turning GONE marks the load as done, whether or not data was found.
        waitUntil { screen.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        return screen
    }
}

class RiwayatAbsenOrtuTest : OrtuScreenTest() {

    /**
     * Builds the intent by hand, bypassing the dashboard, so any NISN can be tried.
     */
    private fun open(nisn: String, nama: String, kelas: String) = open<RiwayatAbsenOrtuActivity>(
        Intent(app, RiwayatAbsenOrtuActivity::class.java).putExtra("NISN_SISWA", nisn).putExtra("NAMA_SISWA", nama)
            .putExtra("KELAS_SISWA", kelas).putExtra("FOTO_SISWA", ""))

    @Test
    fun parentSeesTheChosenChildsAttendance() {
        val screen = fromDashboard<RiwayatAbsenOrtuActivity>(R.id.menuRiwayat, "0081234561")
        assertEquals("Ahmad Fauzi", screen.text(R.id.tvNamaSiswa))
        assertEquals("X-1", screen.text(R.id.tvKelasSiswa))
        assertEquals("0081234561", screen.text(R.id.tvNisnSiswa))
        val rows = screen.findViewById<RecyclerView>(R.id.rvRiwayatAbsen).rows()
        // Expects one row per stored record of the child.
        assertEquals(stub.Db.num("SELECT COUNT(*) FROM absensi_siswa WHERE nisn = '0081234561'"), rows.size)
        // Rows are expected newest first, so a date's row sits at the index equal to the number of
        // records after it. With 3 records newer than ten days ago, row(10) is rows[3].
        fun row(daysAgo: Long) = rows[stub.Db.num("SELECT COUNT(*) FROM absensi_siswa WHERE nisn = '0081234561' AND tanggal > ?",
            java.time.LocalDate.now().minusDays(daysAgo))]

        val late = row(10)
        // A day with an entry shows the attendance layout with times and badges, and an absence
        // shows layoutTidakHadir with the status in capitals.
        assertEquals(View.VISIBLE, late.findViewById<View>(R.id.layoutKehadiran).visibility)
        assertEquals("07:32", late.text(R.id.tvJamMasuk))
        assertEquals("Terlambat", late.text(R.id.badgeMasuk))
        assertEquals("Pulang", late.text(R.id.badgePulang))
        assertEquals("Pulang Cepat", row(12).text(R.id.badgePulang))
        val leave = row(13)
        assertEquals(View.VISIBLE, leave.findViewById<View>(R.id.layoutTidakHadir).visibility)
        assertEquals("IZIN", leave.text(R.id.tvStatusAbsenBesar))

        // the other child
        val other = fromDashboard<RiwayatAbsenOrtuActivity>(R.id.menuRiwayat, "0071234564")
        assertEquals("XI-1", other.text(R.id.tvKelasSiswa))
        val otherRows = other.findViewById<RecyclerView>(R.id.rvRiwayatAbsen).rows()
        // The child's last visible absence row is expected to read ALPA.
        assertEquals("ALPA", otherRows.last { it.findViewById<View>(R.id.layoutTidakHadir).visibility == View.VISIBLE }
            .text(R.id.tvStatusAbsenBesar))
    }

    @Test
    fun noDaysAndUnknownChildShowTheEmptyState() {
        // Deleting all of Putri's records leaves a known student with no days.
        stub.Db.exec("DELETE FROM absensi_siswa WHERE nisn = '0071234564'")
        var screen = open("0071234564", "Putri Ayu Lestari", "XI-1")
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.tvEmptyState).visibility)
        assertEquals("Belum ada riwayat absensi.", screen.text(R.id.tvEmptyState))

        // A NISN that matches no student gives a different message from a student who has no
        // records.
        screen = open("0000000000", "Siswa", "-")
        assertEquals("Data siswa tidak ditemukan", screen.text(R.id.tvEmptyState))
    }
}
