/*
 * Tests the duty teacher's guest book: the list of visits with its year, category and time
 * filters, and the row dialog that moves a visit from waiting to meeting to finished. Each test
 * reaches the screen through the duty menu after a teacher login and waits for the first list.
 * Rows are read by forcing a layout of the RecyclerView. Filter changes are awaited with
 * reloadUntil(), which also waits for the screen's load threads to end. Status changes are checked
 * both on the rows and straight in the tamu_umum and tamu_khusus tables.
 */
package com.miterix.mysmansawabula

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class BukuTamuPiketTest : AppTest() {

    /**
     * The screen is launched from the intent the guest-book card started, so this also checks
     * where the card leads; it returns only once the first list has rows.
     */
    private fun open(): BukuTamuPiketActivity {
        login("198503142010012001", "guru123")
        // the duty menu's guest-book card (DashboardGuru's menuAbsensiSiswa starts the menu)
        val menu = launch<AbsensiSiswaPiketActivity>(Intent(app, AbsensiSiswaPiketActivity::class.java))
        menu.click(R.id.btnBukuTamu)
        val a = launch<BukuTamuPiketActivity>(started(menu))
        waitUntil { names(a).isNotEmpty() }
        return a
    }

    /** The rows on screen; none while a load runs (the list is refilled off the main thread meanwhile). */
    private fun rows(a: BukuTamuPiketActivity): List<View> {
        if (a.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing) return emptyList()
        val rv = a.findViewById<RecyclerView>(R.id.rvBukuTamu)
        // Without a layout pass the list binds no rows, so it is measured and laid out here at
        // 1080 by 6000 px, tall enough for every visit the tests expect.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 6000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    private fun names(a: BukuTamuPiketActivity) = rows(a).map { it.findViewById<TextView>(R.id.tvNamaTamu).text.toString() }

    private fun row(a: BukuTamuPiketActivity, nama: String) = rows(a).firstOrNull { it.findViewById<TextView>(R.id.tvNamaTamu).text.toString() == nama }

    private fun rowText(a: BukuTamuPiketActivity, nama: String, id: Int) = row(a, nama)?.findViewById<TextView>(id)?.text?.toString()

    /**
     * Also waits for every load thread to end: the host reports a spinner pick twice, so each pick loads twice,
     * and a late second answer would otherwise replace the next filter's list.
     */
    private fun reloadUntil(a: BukuTamuPiketActivity, expected: List<String>) = waitUntil {
        // The names must match, and no thread may have a stack frame in the screen's class or any
        // class nested in it, matched by name prefix.
        names(a) == expected && Thread.getAllStackTraces().values.none { s -> s.any { it.className.startsWith(BukuTamuPiketActivity::class.java.name) } }
    }

    /**
     * Reads the status straight from the server database, independent of what the list shows.
     */
    private fun dbStatus(table: String, nama: String) = stub.Db.str("SELECT status FROM $table WHERE nama_lengkap = ?", nama)

    @Test
    fun activeSchoolYearIsChosenAndVisitsFilterByTimeCategoryAndYear() {
        val a = open()
        val spinTahun = a.findViewById<Spinner>(R.id.spinTahunAjaran)
        assertEquals(listOf("-- Semua Tahun Ajaran --", "2025/2026 - Genap", "2026/2027 - Ganjil"),
            (0 until spinTahun.adapter.count).map { spinTahun.adapter.getItem(it).toString() })
        // Position 2, the later year, is picked on opening as the active one.
        assertEquals(2, spinTahun.selectedItemPosition)
        // today's visits in the active year, latest first
        reloadUntil(a, listOf("Dr. Muh. Yusuf", "Abdul Rahman", "La Ode Hamid"))
        assertEquals("Waktu: Hari Ini", a.findViewById<Button>(R.id.btnPilihWaktu).text.toString())
        val khusus = row(a, "Dr. Muh. Yusuf")!!
        assertEquals("KHUSUS", khusus.findViewById<TextView>(R.id.tvKategori).text.toString())
        assertEquals("Sedang Bertemu", khusus.findViewById<TextView>(R.id.tvStatusDanJam).text.toString())
        assertEquals("🏢 Asal: Dinas Pendidikan Provinsi", khusus.findViewById<TextView>(R.id.tvAsalInstansi).text.toString())
        // The third of today's visits offers no verify button.
        assertEquals(View.GONE, row(a, "La Ode Hamid")!!.findViewById<Button>(R.id.btnVerifikasi).visibility)

        // Category position 1 leaves two rows and drops the KHUSUS visit.
        a.findViewById<Spinner>(R.id.spinKategori).setSelection(1)
        reloadUntil(a, listOf("Abdul Rahman", "La Ode Hamid"))

        // the whole semester of the active year
        a.click(R.id.btnPilihWaktu)
        val pilih = ShadowDialog.getLatestDialog() as AlertDialog
        // Item 2 of the time dialog selects the whole semester, as the button label checked next
        // shows.
        pilih.listView.performItemClick(pilih.listView, 2, 2)
        reloadUntil(a, listOf("Abdul Rahman", "La Ode Hamid", "Wa Ode Sari"))
        assertEquals("Waktu: 1 Semester", a.findViewById<Button>(R.id.btnPilihWaktu).text.toString())

        // Position 0 drops the year filter and adds a visit from the earlier year; position 1 then
        // shows that visit only.
        spinTahun.setSelection(0)
        reloadUntil(a, listOf("Abdul Rahman", "La Ode Hamid", "Wa Ode Sari", "Hasan Basri"))
        spinTahun.setSelection(1)
        reloadUntil(a, listOf("Hasan Basri"))
    }

    /**
     * Opens a row's dialog, checks that it names the guest and hides the step that does not fit,
     * then presses the given step.
     */
    private fun verify(a: BukuTamuPiketActivity, nama: String, button: Int, hidden: Int) {
        row(a, nama)!!.findViewById<Button>(R.id.btnVerifikasi).performClick()
        val d = ShadowDialog.getLatestDialog() as Dialog
        assertEquals(nama, d.findViewById<TextView>(R.id.tvDialogNama).text.toString())
        assertEquals(View.GONE, d.findViewById<Button>(hidden).visibility)
        d.findViewById<Button>(button).performClick()
    }

    @Test
    fun guestsAreVerifiedFromTheRowDialogMetThenFinished() {
        val a = open()
        reloadUntil(a, listOf("Dr. Muh. Yusuf", "Abdul Rahman", "La Ode Hamid"))
        val menunggu = row(a, "Abdul Rahman")!!
        assertEquals("Menunggu...", menunggu.findViewById<TextView>(R.id.tvStatusDanJam).text.toString())
        assertEquals("Verifikasi", menunggu.findViewById<Button>(R.id.btnVerifikasi).text.toString())

        verify(a, "Abdul Rahman", R.id.btnDialogBertemu, R.id.btnDialogSelesai)
        // Both the database and the toast are awaited, because the list shows the new state only
        // after a separate refresh.
        waitUntil { dbStatus("tamu_umum", "Abdul Rahman") == "Bertemu" && latestToast() == "Berhasil update status" }
        waitUntil { rowText(a, "Abdul Rahman", R.id.tvStatusDanJam) == "Sedang Bertemu" }
        assertEquals("Selesaikan", rowText(a, "Abdul Rahman", R.id.btnVerifikasi))

        verify(a, "Abdul Rahman", R.id.btnDialogSelesai, R.id.btnDialogBertemu)
        waitUntil { rowText(a, "Abdul Rahman", R.id.tvStatusDanJam) == "Telah Pulang" }
        verify(a, "Dr. Muh. Yusuf", R.id.btnDialogSelesai, R.id.btnDialogBertemu)
        waitUntil { dbStatus("tamu_khusus", "Dr. Muh. Yusuf") == "Selesai" }
        // Once both visits are finished, all three rows hide the verify button.
        waitUntil { rows(a).size == 3 && rows(a).all { it.findViewById<Button>(R.id.btnVerifikasi).visibility == View.GONE } }
        // The guest has exactly one row with both the meeting time and the finishing time set.
        assertEquals(1, stub.Db.num("SELECT COUNT(*) FROM tamu_umum WHERE nama_lengkap = 'Abdul Rahman' AND jam_bertemu IS NOT NULL AND jam_selesai IS NOT NULL"))
    }

    @Test
    fun aStepThatNoLongerFitsTheVisitIsRefused() {
        val a = open()
        reloadUntil(a, listOf("Dr. Muh. Yusuf", "Abdul Rahman", "La Ode Hamid"))
        // another desk finished the visit meanwhile: the list still offers "Bertemu"
        stub.Db.exec("UPDATE tamu_umum SET status = 'Selesai' WHERE nama_lengkap = 'Abdul Rahman'")
        // The dialog still offers the meeting step because it follows the stale list.
        verify(a, "Abdul Rahman", R.id.btnDialogBertemu, R.id.btnDialogSelesai)
        waitUntil { latestToast() == "Gagal update status" }
        // The refused step left the status as the update above set it.
        assertEquals("Selesai", dbStatus("tamu_umum", "Abdul Rahman"))
    }
}
