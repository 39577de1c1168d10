/*
 * Runs the student's home container through Robolectric after a real login with the seeded student
 * account. It covers tab switching, the summary, announcements, attachment downloads, the profile
 * photo and the password change. open launches the intent returned by login, fragment reads
 * whatever fills the container, and rows lays out the announcement list at a fixed size to read
 * its children. Several tests change the seed database or file store partway through and then pull
 * to refresh, so the assertions after a refresh reflect the changed server data. The helpers for
 * clicking, reading text, visibility, started intents, publishing and logout come from the test
 * base classes.
 */
package com.miterix.mysmansawabula

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** The student's home: MainContainerActivity with DashboardFragment, PengumumanFragment, ProfilFragment, PengaturanFragment. */
class MainContainerTest : HomeScreenTest() {
    /**
     * These bytes serve as the image file. The upload test expects them to be accepted and stored
     * unchanged, while plain text is refused.
     */
    private val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82)

    private fun open(): MainContainerActivity = launch(login("0081234561", "siswa123"))

    private fun fragment(a: MainContainerActivity) = a.supportFragmentManager.findFragmentById(R.id.fragment_container)

    /**
     * Lays the list out at 1080 by 6000 so every announcement row becomes a child. It is called
     * only after the adapter holds its items.
     */
    private fun rows(a: Activity): List<View> {
        val rv = a.findViewById<RecyclerView>(R.id.rvPengumuman)
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 6000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /**
     * Flattens a view tree depth-first, root included. It is used to find the image inside the
     * dialog's decor view.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    @Test
    fun bottomNavigationSwitchesTabsAndMadingIsComingSoon() {
        val a = open()
        assertTrue(fragment(a) is DashboardFragment)
        // Each nav id maps to the fragment it should show and the label that takes the highlight
        // colour. navHome comes last, so the loop ends back on the dashboard, which the Mading
        // check expects.
        val tabs = listOf(R.id.navPengumuman to (PengumumanFragment::class.java to R.id.textInfo),
            R.id.navProfil to (ProfilFragment::class.java to R.id.textProfil),
            R.id.navAkun to (PengaturanFragment::class.java to R.id.textAkun),
            R.id.navHome to (DashboardFragment::class.java to R.id.textHome))
        for ((nav, want) in tabs) {
            a.click(nav)
            waitUntil { want.first.isInstance(fragment(a)) }
            // The chosen tab's label must be #1565C0 while the Mading label stays #90A4AE on every
            // fragment tab.
            assertEquals(Color.parseColor("#1565C0"), a.findViewById<TextView>(want.second).currentTextColor)
            assertEquals(Color.parseColor("#90A4AE"), a.findViewById<TextView>(R.id.textMading).currentTextColor)
        }
        // Mading opens no fragment. It only toasts and leaves the dashboard in place, yet its
        // label still takes the highlight colour while Home's loses it.
        a.click(R.id.navMading)
        assertEquals("Fitur Mading Segera Hadir", latestToast())
        assertTrue(fragment(a) is DashboardFragment)
        assertEquals(Color.parseColor("#1565C0"), a.findViewById<TextView>(R.id.textMading).currentTextColor)
        assertEquals(Color.parseColor("#90A4AE"), a.findViewById<TextView>(R.id.textHome).currentTextColor)
    }

    @Test
    fun newAnnouncementBadgeFollowsTheLastWeek() {
        // Uses a controller instead of launch so the test can pause and resume the same activity
        // later.
        val c = Robolectric.buildActivity(MainContainerActivity::class.java, login("0081234561", "siswa123")).setup()
        waitUntil { c.get().shown(R.id.badgeNotif) }
        // Moving every announcement back eight days takes them all out of the last week. The badge
        // must then be gone after a resume.
        stub.Db.exec("UPDATE pengumuman SET tanggal = DATEADD('DAY', -8, tanggal)")
        c.pause().resume()
        waitUntil { c.get().findViewById<View>(R.id.badgeNotif).visibility == View.GONE }
    }

    @Test
    fun forcedUpdateLeavesTheApp() {
        // The update is published before the home screen opens, so the dialog is checked on its
        // first launch.
        publish(true, "Versi 1.1 wajib dipasang.")
        checkUpdateDialog(open(), true, "Versi 1.1 wajib dipasang.", "school.example")
    }

    @Test
    fun summaryShowsCountersClassAndHomeroomTeacher() {
        val a = open()
        // Waits for the attendance counter as a sign that the summary has been bound before
        // reading the other fields.
        waitUntil { a.text(R.id.tvTotalHadir) == "3" }
        val want = mapOf(R.id.tvPoinAkhir to "10", R.id.tvPoinPelanggaran to "20", R.id.tvPoinKebaikan to "10", R.id.tvTotalTelat to "2", R.id.tvTotalSakit to "2", R.id.tvTotalIzin to "1",
            R.id.tvTotalAlpa to "0", R.id.tvTotalBolos to "0", R.id.tvTotalPulangCepat to "2", R.id.tvNamaSiswa to "Ahmad Fauzi",
            R.id.tvKelasSiswa to "X-1", R.id.tvWaliKelas to "Wali Kelas: Siti Rahmawati, S.Pd.",
            R.id.tvTahunAjaran to "Tahun Ajaran Aktif: 2026/2027 Ganjil")
        want.forEach { (id, text) -> assertEquals(text, a.text(id)) }
        val h = LocalTime.now().hour
        // Mirrors the greeting bands by hour: up to 10, up to 14, up to 18, then later. For
        // example, hour 14 expects Selamat Siang and hour 15 expects Selamat Sore.
        val greeting = if (h <= 10) "Selamat Pagi," else if (h <= 14) "Selamat Siang," else if (h <= 18) "Selamat Sore," else "Selamat Malam,"
        assertEquals(greeting, a.text(R.id.tvGreeting))

        // a student not placed in a class yet, in a school with no active year
        stub.Db.exec("UPDATE siswa SET kelas_id = NULL WHERE nisn = '0081234561'")
        stub.Db.exec("UPDATE tahun_ajaran SET is_aktif = 0")
        // The refresh makes the screen fetch again, so the missing class and the inactive year
        // show. The homeroom line is hidden rather than left blank.
        pullToRefresh(a, R.id.swipeRefresh)
        waitUntil { a.text(R.id.tvKelasSiswa) == "Belum Masuk Kelas" }
        assertFalse(a.shown(R.id.tvWaliKelas))
        assertEquals("Tahun Ajaran Aktif: (Belum Diatur)", a.text(R.id.tvTahunAjaran))
    }

    @Test
    fun photoOpensFullScreenOnceThereIsOne() {
        val a = open()
        waitUntil { a.text(R.id.tvTotalHadir) == "3" }
        // With no photo stored yet, a tap on the picture opens no dialog.
        a.click(R.id.imgSiswa)
        assertNull(ShadowDialog.getLatestDialog())

        stub.Store.save("assets/user_photos/ahmad.png", png)
        stub.Db.exec("UPDATE users SET foto_profil = 'ahmad.png' WHERE username = '0081234561'")
        pullToRefresh(a, R.id.swipeRefresh)
        // The photo URL saved in the session shows that the refresh has finished.
        waitUntil { session.getString("FOTO_PROFIL", "") == "https://sekolah.example/assets/user_photos/ahmad.png" }
        a.click(R.id.imgSiswa)
        val d = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(d.isShowing)
        assertEquals("Tutup", d.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        // The dialog holds exactly one ImageView with minimum height 800.
        assertEquals(1, views(d.window!!.decorView).count { it is ImageView && it.minimumHeight == 800 })
    }

    @Test
    fun logoutAndEachMenuCard() {
        val a = open()
        // Each card must start its own activity; the pairs give the card id and the expected
        // activity.
        assertCardsStart(a, listOf(
            R.id.menuBukuSaku to RiwayatPoinActivity::class.java,
            R.id.menuAbsensi to RiwayatAbsenActivity::class.java,
            R.id.menuJadwal to JadwalPelajaranActivity::class.java,
            R.id.menuNilai to NilaiSiswaActivity::class.java,
            R.id.menuTataTertib to TataTertibActivity::class.java,
            R.id.menuPerpustakaan to BukuDigitalSiswaActivity::class.java,
            R.id.menuEkskulSiswa to EkskulSiswaActivity::class.java))
        a.click(R.id.menuSaran)
        val saran = started(a)
        assertEquals(InputSaranActivity::class.java.name, saran.component!!.className)
        // The suggestion card is checked apart from the others because it also carries a MODE_API
        // extra, siswa for this account.
        assertEquals("siswa", saran.getStringExtra("MODE_API"))
        logoutThroughDialog(a, R.id.btnLogout, "Apakah Anda yakin ingin keluar?")
    }

    @Test
    fun announcementsListWithNewBadgeAndAttachmentOnlyWhereThereIsOne() {
        val a = open()
        a.click(R.id.navPengumuman)
        waitUntil { a.findViewById<RecyclerView>(R.id.rvPengumuman)?.adapter?.itemCount == 3 }
        val r = rows(a)
        // The first announcement is dated two days ago and formatted with the Indonesian locale
        // pattern, matching how the row prints it.
        val tanggal = today().minusDays(2).format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale("id", "ID")))
        // The visible texts in order show that the first row has both BARU and the attachment
        // link.
        assertEquals(listOf("Akademik", "BARU", tanggal,
            "Jadwal Penilaian Akhir Semester", "Penilaian akhir semester ganjil dimulai pekan depan. Jadwal lengkap ada pada lampiran.",
            "Oleh: Drs. Hasanuddin, M.Pd.", "Unduh Lampiran"), texts(r[0]))
        assertEquals(View.VISIBLE, r[0].findViewById<View>(R.id.layoutLampiran).visibility)
        assertEquals(View.VISIBLE, r[1].findViewById<View>(R.id.badgeNew).visibility)
        assertEquals(View.GONE, r[1].findViewById<View>(R.id.layoutLampiran).visibility)
        assertEquals("Libur Awal Semester", r[2].findViewById<TextView>(R.id.tvJudul).text.toString())
        // The third row shows no BARU badge.
        assertEquals(View.GONE, r[2].findViewById<View>(R.id.badgeNew).visibility)
        assertFalse(a.shown(R.id.layoutEmpty))

        // Emptying the table and refreshing must show the empty layout and leave the adapter with
        // zero items.
        stub.Db.exec("DELETE FROM pengumuman")
        pullToRefresh(a, R.id.swipeRefresh)
        waitUntil { a.shown(R.id.layoutEmpty) }
        assertEquals(0, a.findViewById<RecyclerView>(R.id.rvPengumuman).adapter!!.itemCount)
    }

    @Test
    fun attachmentDownloadsToDownloadsWithANotification() {
        // Notifications are granted and an output stream is registered for the Downloads insert
        // URI ending in /1, so the bytes the download writes land in saved.
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val resolver = shadowOf(app.contentResolver)
        resolver.setNextDatabaseIdForInserts(0)
        val saved = ByteArrayOutputStream()
        resolver.registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI.toString() + "/1"), saved)
        val a = open()
        a.click(R.id.navPengumuman)
        waitUntil { a.findViewById<RecyclerView>(R.id.rvPengumuman)?.adapter?.itemCount == 3 }
        rows(a)[0].findViewById<View>(R.id.layoutLampiran).performClick()
        assertEquals("Mulai mengunduh...", latestToast())
        waitUntil { latestToast() == "Download Selesai ✅" }
        // Exactly one MediaStore insert is expected. Its display name is Info_, the announcement
        // title, a number and .pdf, and it goes under Download.
        val cv = resolver.insertStatements.single().contentValues
        assertTrue(cv.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches(Regex("Info_Jadwal Penilaian Akhir Semester_\\d+\\.pdf")))
        assertEquals("Download", cv.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertArrayEquals(stub.Store.read("uploads/pengumuman/jadwal_pas_ganjil.pdf"), saved.toByteArray())
        // The notification with id 505 must exist and carry the completion text.
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(505)
        assertEquals("Download Selesai", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // the file went from the server meanwhile
        stub.Store.delete("uploads/pengumuman/jadwal_pas_ganjil.pdf")
        // With the file gone from the store, the same click ends in the failure toast instead.
        rows(a)[0].findViewById<View>(R.id.layoutLampiran).performClick()
        waitUntil { latestToast() == "Gagal: Server Error" }
    }

    @Test
    fun profileShowsTheStudentAndTakesANewPhoto() {
        val a = open()
        a.click(R.id.navProfil)
        waitUntil { a.findViewById<TextView>(R.id.tvNisn)?.text.toString() == "NISN: 0081234561" }
        val want = mapOf(R.id.tvNamaLengkap to "Ahmad Fauzi", R.id.tvKelas to "Kelas X-1", R.id.tvUsername to "0081234561",
            R.id.tvEmail to "ahmad@student.school.example", R.id.tvJk to "Laki-laki", R.id.tvTtl to "Wabula, 2 April 2010",
            R.id.tvAgama to "Islam", R.id.tvAlamat to "Desa Wabula, Kec. Wabula", R.id.tvHp to "085200000001", R.id.tvOrtu to "Abdul Rahman")
        want.forEach { (id, text) -> assertEquals(text, a.text(id)) }

        // Registers the bytes for the URI, taps the change-photo button, checks that a GET_CONTENT
        // picker was requested, and returns the URI as a successful result.
        fun pick(uri: Uri, bytes: ByteArray) {
            shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
            a.click(R.id.btnGantiFoto)
            val req = shadowOf(a).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, req.intent.action)
            shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        // a note picked by mistake is refused by the school
        pick(Uri.parse("content://docs/catatan.txt"), "catatan".toByteArray())
        waitUntil { latestToast() == "Gagal: File bukan gambar (JPG/PNG)" }
        pick(Uri.parse("content://docs/foto.png"), png)
        waitUntil { latestToast() == "Foto berhasil diubah!" }
        // The stored file name is chosen by the server, so it is read back from users to locate
        // the file and build the expected session URL.
        val name = stub.Db.str("SELECT foto_profil FROM users WHERE username = '0081234561'")
        assertArrayEquals(png, stub.Store.read("assets/user_photos/$name"))
        assertEquals("https://school.example/assets/user_photos/$name", session.getString("FOTO_PROFIL", ""))
        // The upload progress bar is hidden again after success.
        assertFalse(a.shown(R.id.progressBarUpload))
    }

    @Test
    fun passwordChangeChecksItsFieldsThenSaves() {
        val a = open()
        a.click(R.id.navAkun)
        waitUntil { fragment(a) is PengaturanFragment && a.findViewById<View>(R.id.btnSimpanPass) != null }
        // Each call overwrites all three fields and then taps save.
        fun submit(old: String, new: String, confirm: String) {
            a.findViewById<EditText>(R.id.etPassLama).setText(old)
            a.findViewById<EditText>(R.id.etPassBaru).setText(new)
            a.findViewById<EditText>(R.id.etKonfirmasiPass).setText(confirm)
            a.click(R.id.btnSimpanPass)
        }
        // The local checks come first, in this order: an empty field, a new password under 6
        // characters (abc has 3), and a mismatched confirmation. None of them shows the loading
        // layout.
        submit("siswa123", "", "")
        assertEquals("Semua kolom harus diisi!", latestToast())
        submit("siswa123", "abc", "abc")
        assertEquals("Password baru minimal 6 karakter", latestToast())
        submit("siswa123", "rahasia1", "rahasia2")
        assertEquals("Konfirmasi password tidak cocok", latestToast())
        assertFalse(a.shown(R.id.layoutLoading))
        submit("salah99", "rahasia1", "rahasia1")
        // A wrong old password passes the local checks, so loading shows, and the server's
        // rejection leaves the stored password unchanged.
        assertTrue(a.shown(R.id.layoutLoading))
        waitUntil { latestToast() == "Password lama salah" }
        assertEquals("siswa123", stub.Db.str("SELECT password FROM users WHERE username = '0081234561'"))
        submit("siswa123", "rahasia1", "rahasia1")
        waitUntil { latestToast() == "Password Berhasil Diubah!" }
        assertEquals("rahasia1", stub.Db.str("SELECT password FROM users WHERE username = '0081234561'"))
        // On success the old-password field is emptied and the loading layout is hidden.
        assertEquals("", a.text(R.id.etPassLama))
        assertFalse(a.shown(R.id.layoutLoading))
    }
}
