/*
 * Robolectric tests for the student home screen, opened right after a student's login. They check
 * the counters and school-year line, and that the announcement badge disappears once all
 * announcements are older. They check the not-found toast when the session holds an unknown NISN,
 * and the full-screen photo once a profile photo exists. Finally they check which screen or toast
 * each menu and bottom tab gives, then log out.
 */
package com.miterix.mysmansawabula

import android.content.DialogInterface
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** The older student home: nothing in this version starts it, so the host launches it after a student's login. */
class DashboardSiswaTest : HomeScreenTest() {

    private fun open(): DashboardSiswaActivity {
        login("0081234561", "siswa123")
        return launch(DashboardSiswaActivity::class.java)
    }

    @Test
    fun countersBadgeAndAnUnknownStudent() {
        val a = open()
        // Waiting on one counter and then reading the rest at once expects all of them to be
        // filled by the same load.
        waitUntil { a.text(R.id.tvPoinPelanggaran) == "20" }
        val want = mapOf(R.id.tvPoinAkhir to "10", R.id.tvTotalHadir to "3", R.id.tvPoinKebaikan to "10", R.id.tvTotalTelat to "2",
            R.id.tvTahunAjaran to "Tahun Ajaran: 2026/2027 Ganjil", R.id.tvNamaSiswa to "Ahmad Fauzi", R.id.tvKelasSiswa to "X-1")
        want.forEach { (id, text) -> assertEquals(text, a.text(id)) }
        assertTrue(a.shown(R.id.badgeNotif))

        // Moving every announcement eight days back leaves none recent enough for the badge.
        stub.Db.exec("UPDATE pengumuman SET tanggal = DATEADD('DAY', -8, tanggal)")
        pullToRefresh(a, R.id.swipeRefresh)
        waitUntil { a.findViewById<View>(R.id.badgeNotif).visibility == View.GONE }

        // commit writes the NISN at once, so the next refresh asks for a student who does not
        // exist.
        session.edit().putString("NIP_USERNAME", "0099999999").commit()
        pullToRefresh(a, R.id.swipeRefresh)
        waitUntil { latestToast() == "Data siswa tidak ditemukan" }
    }

    @Test
    fun photoFullScreenMenusTabsAndLogout() {
        val a = open()
        waitUntil { a.text(R.id.tvPoinPelanggaran) == "20" }
        a.click(R.id.imgSiswa)
        // With no profile photo set, a tap opens no dialog.
        assertNull(ShadowDialog.getLatestDialog())
        // A few bytes are saved at the photo path and the user row is pointed at that file before
        // the refresh.
        stub.Store.save("assets/user_photos/ahmad.jpg", byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xE0.toByte()))
        stub.Db.exec("UPDATE users SET foto_profil = 'ahmad.jpg' WHERE username = '0081234561'")
        pullToRefresh(a, R.id.swipeRefresh)
        waitUntil { session.getString("FOTO_PROFIL", "") == "https://school.example/assets/user_photos/ahmad.jpg" }
        a.click(R.id.imgSiswa)
        val photo = ShadowDialog.getLatestDialog()
        assertTrue(photo.isShowing)
        photo.press(DialogInterface.BUTTON_POSITIVE)
        assertFalse(photo.isShowing)

        assertCardsStart(a, listOf(
            R.id.menuBukuSaku to RiwayatPoinActivity::class.java,
            R.id.menuAbsensi to RiwayatAbsenActivity::class.java,
            R.id.menuJadwal to JadwalPelajaranActivity::class.java,
            R.id.menuNilai to NilaiSiswaActivity::class.java))
        // Each bottom tab is expected to show a toast with its label.
        for ((nav, toast) in listOf(R.id.navPengumuman to "Info Sekolah", R.id.navMading to "Mading", R.id.navProfil to "Profil", R.id.navPengaturan to "Akun")) {
            a.click(nav)
            assertEquals(toast, latestToast())
        }
        logoutThroughDialog(a, R.id.btnLogout, "Apakah Anda yakin ingin keluar aplikasi?")
    }
}
