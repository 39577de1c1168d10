/*
 * Robolectric tests for the principal's home screen. The first test seeds today's teacher and
 * student attendance, points and a journal entry through stub.Db, and changes the principal's
 * profile after login. It then checks the four counters, the new name and photo in the session,
 * the activity log, and the unread-suggestion badge with its 99+ cap. The other tests follow the
 * attendance button through each state of today's record, and cover the optional update, logout
 * with a cancel first, and which screen each card starts.
 */
package com.miterix.mysmansawabula

import android.content.DialogInterface
import android.widget.LinearLayout
import androidx.cardview.widget.CardView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DashboardKepsekTest : HomeScreenTest() {
    private val nip = "196805121990031004"

    private fun open(): DashboardKepsekActivity = launch(login(nip, "kepsek123"))

    @Test
    fun statisticsActivityLogProfileAndUnreadBadge() {
        val d = today()
        // Two of the three teacher rows for today have a check-in, and the leave row is expected
        // not to count, giving "2/5".
        stub.Db.exec("INSERT INTO absensi_guru (nip, tanggal, jam_masuk, status) VALUES ('198807222014031002', ?, TIME '07:10:00', 'Hadir'),"
                + " ('199105052020121004', ?, TIME '07:40:00', 'Terlambat'), ('199002102019032003', ?, NULL, 'Izin')", d, d, d)
        // The Hadir and Terlambat student rows are expected to count and the Sakit row not, giving
        // "2/6".
        stub.Db.exec("INSERT INTO absensi_siswa (nisn, tanggal, jam_masuk, status) VALUES ('0081234562', ?, TIME '07:00:00', 'Hadir'),"
                + " ('0071234565', ?, TIME '07:20:00', 'Terlambat'), ('0061234566', ?, NULL, 'Sakit')", d, d, d)
        // Points are cleared first so only the four rows below decide the violation counter.
        stub.Db.exec("DELETE FROM poin_siswa")
        // Two of the rows are today's violations; the kebaikan row and the violation dated a month
        // back are expected to be left out, so the counter reads 2.
        stub.Db.exec("INSERT INTO poin_siswa (nisn, tahun_id, tanggal, jam_catat, jenis, poin) VALUES ('0081234561', 2, ?, TIME '08:00:00', 'pelanggaran', 5),"
                + " ('0071234564', 2, ?, TIME '08:00:00', 'pelanggaran', 10), ('0071234564', 2, ?, TIME '08:00:00', 'kebaikan', 5),"
                + " ('0071234564', 2, ?, TIME '08:00:00', 'pelanggaran', 5)", d, d, d, d.minusMonths(1))
        stub.Db.exec("INSERT INTO jurnal (jadwal_id, nip, tanggal, jam_input, materi) VALUES (1, '198503142010012001', ?, TIME '09:00:00', 'Persamaan linear')", d)

        // The login runs before the profile edit, so the new name and photo can only come from the
        // dashboard's own refresh.
        val intent = login(nip, "kepsek123")
        // the profile changed on the school's side after this login
        stub.Db.exec("UPDATE guru SET nama_lengkap = 'Dr. Hasanuddin, M.Pd.' WHERE nip = ?", nip)
        stub.Db.exec("UPDATE users SET foto_profil = 'kepsek.jpg' WHERE username = ?", nip)
        val a = launch<DashboardKepsekActivity>(intent)
        waitUntil { a.text(R.id.tvStatGuru) == "2/5" }
        assertEquals("2/6", a.text(R.id.tvStatSiswa))
        assertEquals("2", a.text(R.id.tvStatPelanggaran))
        assertEquals("1", a.text(R.id.tvStatJurnal))
        assertEquals("Dr. Hasanuddin, M.Pd.", a.text(R.id.tvNamaKepsek))
        // The session is expected to take the new name and a full photo address built from the
        // stored file name.
        assertEquals("Dr. Hasanuddin, M.Pd.", session.getString("NAMA", ""))
        assertEquals("https://sekolah.example/assets/user_photos/kepsek.jpg", session.getString("FOTO_PROFIL", ""))
        // the newest entry is this login
        val first = texts(a.findViewById<LinearLayout>(R.id.layoutLogAktivitas).getChildAt(0))
        assertEquals("Dr. Hasanuddin, M.Pd.", first[1])
        // The log entry keeps the name recorded at login, while its header line shows the current
        // name.
        assertEquals("Drs. Hasanuddin, M.Pd. masuk melalui aplikasi Android", first[2])
        // the badge counts what the principal has not read, including what the counselling teachers have read
        // (other seeds add suggestions too, so the number is taken from the database)
        val unread = stub.Db.num("SELECT COUNT(*) FROM saran WHERE dibaca_kepsek = 0")
        // With unread in 2..99, adding 100 - unread rows below brings the unread total to exactly
        // 100, for example 7 plus 93, which must read "99+".
        assertTrue(unread in 2..99)
        // Makes sure some suggestions were read by the counsellors but not by the principal, so
        // the badge must go by the principal's flag alone.
        assertTrue(stub.Db.num("SELECT COUNT(*) FROM saran WHERE dibaca_kepsek = 0 AND dibaca_bk = 1") > 0)
        waitUntil { a.shown(R.id.tvBadgeSaranKepsek) }
        assertEquals(unread.toString(), a.text(R.id.tvBadgeSaranKepsek))

        // an empty log says so; more than 99 unread suggestions read "99+"
        stub.Db.exec("DELETE FROM log_aktivitas")
        // SYSTEM_RANGE(1, n) yields n rows, so this one statement adds 100 - unread suggestions.
        stub.Db.exec("INSERT INTO saran (user_id, pengirim_role, kategori, isi_saran) SELECT 8, 'siswa', 'Lain-lain', 'Saran' FROM SYSTEM_RANGE(1, ?)", 100 - unread)
        // A new activity from the same intent loads the log and the badge again.
        val again = launch<DashboardKepsekActivity>(a.intent)
        waitUntil { texts(again.findViewById(R.id.layoutLogAktivitas)) == listOf("Belum ada aktivitas terbaru.") }
        waitUntil { again.text(R.id.tvBadgeSaranKepsek) == "99+" }
    }

    @Test
    fun attendanceButtonFollowsTodaysState() {
        val a = open()
        val btn = a.findViewById<CardView>(R.id.btnAbsenKepsek)
        // The button passes through four record states (none, checked in, checked out, sick) and
        // stays enabled only while a photo is still to be taken.
        waitUntil { a.text(R.id.tvStatusAbsenBadge) == "Belum Absen" }
        assertEquals("Ambil Foto Masuk", a.text(R.id.tvBtnAbsen))
        assertTrue(btn.isEnabled)
        // With no check-in yet, a click opens AbsenKepsekActivity.
        btn.performClick()
        assertEquals(AbsenKepsekActivity::class.java.name, started(a).component!!.className)

        stub.Db.exec("INSERT INTO absensi_guru (nip, tanggal, jam_masuk, status) VALUES (?, ?, TIME '07:00:00', 'Hadir')", nip, today())
        pullToRefresh(a, R.id.swipeRefresh)
        waitUntil { a.text(R.id.tvBtnAbsen) == "Ambil Foto Pulang" }
        assertEquals("Sudah Masuk", a.text(R.id.tvStatusAbsenBadge))
        assertTrue(btn.isEnabled)

        stub.Db.exec("UPDATE absensi_guru SET jam_keluar = TIME '14:00:00' WHERE nip = ?", nip)
        pullToRefresh(a, R.id.swipeRefresh)
        waitUntil { a.text(R.id.tvBtnAbsen) == "Absensi Selesai" }
        assertEquals("Sudah Absen", a.text(R.id.tvStatusAbsenBadge))
        assertFalse(btn.isEnabled)

        // A Sakit record without times ends the day, shows the status in both texts and disables
        // the button.
        stub.Db.exec("UPDATE absensi_guru SET status = 'Sakit', jam_masuk = NULL, jam_keluar = NULL WHERE nip = ?", nip)
        pullToRefresh(a, R.id.swipeRefresh)
        waitUntil { a.text(R.id.tvBtnAbsen) == "Absensi Selesai (Sakit)" }
        assertEquals("Status: Sakit", a.text(R.id.tvStatusAbsenBadge))
        assertFalse(btn.isEnabled)

        // marked absent without a check-in: still to check in, as the attendance screen sees it
        stub.Db.exec("UPDATE absensi_guru SET status = 'Alfa' WHERE nip = ?", nip)
        // A fresh activity from the same intent reads the Alfa record when it starts.
        val b = launch<DashboardKepsekActivity>(a.intent)
        waitUntil { b.text(R.id.tvStatusAbsenBadge) == "Belum Absen" }
        assertEquals("Ambil Foto Masuk", b.text(R.id.tvBtnAbsen))
        assertTrue(b.findViewById<CardView>(R.id.btnAbsenKepsek).isEnabled)
    }

    @Test
    fun optionalUpdateCanWait() {
        publish(false, "Versi 1.1 memperbaiki absensi.")
        val a = open()
        checkUpdateDialog(a, false, "Versi 1.1 memperbaiki absensi.", "sekolah.example")
        assertFalse(a.isFinishing)
    }

    @Test
    fun logoutAsksFirst() {
        val a = open()
        a.click(R.id.btnLogout)
        // Cancelling keeps the session and the screen; the helper then runs the confirmed logout.
        dialogSaying("Apakah Anda yakin ingin keluar aplikasi?").press(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(session.contains("NAMA"))
        assertFalse(a.isFinishing)
        logoutThroughDialog(a, R.id.btnLogout, "Apakah Anda yakin ingin keluar aplikasi?")
    }

    @Test
    fun eachCardStartsItsScreen() {
        val a = open()
        // Both the activity section header and its list card lead to LogAktivitasActivity.
        assertCardsStart(a, listOf(
            R.id.btnSettings to PengaturanKepsekActivity::class.java,
            R.id.cardStatGuru to LaporanGuruActivity::class.java,
            R.id.cardStatSiswa to LaporanSiswaActivity::class.java,
            R.id.cardStatPelanggaran to LaporanPoinActivity::class.java,
            R.id.cardStatJurnal to LaporanJurnalActivity::class.java,
            R.id.sectionAktivitas to LogAktivitasActivity::class.java,
            R.id.cardAktivitasList to LogAktivitasActivity::class.java,
            R.id.menuDataGuru to DataGuruActivity::class.java,
            R.id.menuDataSiswa to DataSiswaActivity::class.java,
            R.id.menuLaporanAbsen to LaporanAbsensiMenuActivity::class.java,
            R.id.menuArsip to ArsipKepsekActivity::class.java,
            R.id.menuInputIzinGuru to InputIzinGuruActivity::class.java,
            R.id.menuPiket to AbsensiPiketKepsekActivity::class.java,
            R.id.menuPerpustakaanKepsek to BukuDigitalKepsekActivity::class.java,
            R.id.menuEkskulKepsek to MonitoringEkskulActivity::class.java,
            R.id.menuSaranKepsek to ListSaranActivity::class.java,
            R.id.menuSupervisiRPM to SupervisiRPMKepsekActivity::class.java))
    }
}
