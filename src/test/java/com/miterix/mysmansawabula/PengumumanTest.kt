/*
 * Checks the announcement screen as a logged-in student. With the table cleared, it checks the
 * empty state and the bottom navigation. With an announcement dated today that has a stored PDF,
 * it checks the list, the new badge and the attachment download. The download is traced through
 * the toasts and the shadow content resolver's inserts, first for success and then after the file
 * is deleted from the store. A last test opens the placeholder screen and reads its single text
 * view.
 */
package com.miterix.mysmansawabula

import android.content.Intent
import android.Manifest
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PengumumanTest : AppTest() {

    @Test
    fun noAnnouncementsShowTheEmptyStateAndTheBottomNavigationWorks() {
        // Emptying the table must give the empty layout and hide the notification badge.
        stub.Db.exec("DELETE FROM pengumuman")
        login("0081234561", "siswa123")
        val screen = launch(PengumumanActivity::class.java)
        waitUntil { screen.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.layoutEmpty).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.badgeNotif).visibility)

        // The Mading, Profil and Akun tabs only show a toast, and tapping the current tab keeps
        // the screen open.
        screen.click(R.id.navMading)
        assertEquals("Fitur Mading segera hadir", latestToast())
        screen.click(R.id.navProfil)
        assertEquals("Fitur Profil segera hadir", latestToast())
        screen.click(R.id.navPengaturan)
        assertEquals("Fitur Akun segera hadir", latestToast())
        screen.click(R.id.navPengumuman)
        assertEquals(false, screen.isFinishing)

        screen.click(R.id.navHome)
        // Home must start the student dashboard with clear-top and single-top flags and finish
        // this screen, so an existing dashboard instance is brought back instead of stacked.
        val home = started(screen)
        assertEquals(DashboardSiswaActivity::class.java.name, home.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, home.flags)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun announcementsWithTheNewBadgeAndAnAttachmentsDownload() {
        stub.Store.save("uploads/pengumuman/kisi_i6.pdf", "%PDF-1.4 kisi-kisi".toByteArray())
        stub.Db.exec("INSERT INTO pengumuman (judul, isi, tanggal, kategori, user_id, lampiran) VALUES"
            + " ('Kisi-kisi PAS', 'Kisi-kisi ada pada lampiran.', CURRENT_DATE, 'Akademik', 3, 'uploads/pengumuman/kisi_i6.pdf')")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        login("0081234561", "siswa123")
        val screen = launch(PengumumanActivity::class.java)
        waitUntil { screen.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        // With an announcement dated today, the header's notification badge shows.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.badgeNotif).visibility)
        val rows = screen.findViewById<RecyclerView>(R.id.rvPengumuman).rows()
        // The row count comes from SQL, so other seeded announcements are included.
        assertEquals(stub.Db.num("SELECT COUNT(*) FROM pengumuman"), rows.size)
        val row = rows.first()
        assertEquals("Kisi-kisi PAS", row.text(R.id.tvJudul))
        assertEquals("Oleh: Siti Rahmawati, S.Pd.", row.text(R.id.tvPembuat))
        // The announcement dated today is the first row and carries the new badge.
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.badgeNew).visibility)

        row.findViewById<View>(R.id.layoutLampiran).performClick()
        assertEquals("Mulai mengunduh...", latestToast())
        // The start toast appears at once; the wait then catches the next toast, which is the
        // result.
        waitUntil { latestToast() != "Mulai mengunduh..." }
        assertEquals("Download Selesai ✅", latestToast())
        // The last MediaStore insert holds the file's name and folder: from the title, the hyphen
        // becomes an underscore, the space stays, and a number is appended, saved under Downloads.
        val saved = shadowOf(app.contentResolver).insertStatements.last().contentValues
        assertTrue(saved.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches(Regex("Info_Kisi_kisi PAS_\\d+\\.pdf")))
        assertEquals(Environment.DIRECTORY_DOWNLOADS, saved.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))

        // the file is gone from the server: the download fails with its message
        stub.Store.delete("uploads/pengumuman/kisi_i6.pdf")
        // After the file is removed, the same click must end in a failure toast carrying the
        // server's message.
        row.findViewById<View>(R.id.layoutLampiran).performClick()
        waitUntil { latestToast()!!.startsWith("Gagal") }
        assertEquals("Gagal: Server Error", latestToast())
    }

    @Test
    fun placeholderShowsItsText() {
        val screen = launch(PlaceholderActivity::class.java)
        // The placeholder sets a bare TextView as its content, so the first child of the content
        // frame is that view.
        val text = screen.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as TextView
        assertEquals("Fitur Sedang Dikembangkan\n(Segera Hadir)", text.text.toString())
    }
}
