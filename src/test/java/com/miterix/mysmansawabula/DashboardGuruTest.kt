/*
 * Robolectric tests for the teacher home screen, with server data set up and edited through
 * stub.Db. Each test logs in, seeds or changes rows, launches DashboardGuruActivity and waits for
 * the view to show the result. The tests cover the role line and which menu groups are visible,
 * and the unread-suggestion badge. They cover today's attendance badge from pending offline
 * records, from the server, and from the saved session once the server is stopped. They also cover
 * lesson reminders set as exact alarms, and the update, back and logout flows. Several checks
 * branch on sunday because attendance is locked that day.
 */
package com.miterix.mysmansawabula

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.TextView
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.TimeZone

class DashboardGuruTest : HomeScreenTest() {
    /**
     * siti is expected to show as homeroom teacher of X-1; bk logs in with bk123 and is expected
     * to show as the counselling teacher.
     */
    private val siti = "198503142010012001"
    private val bk = "198709182011012005"

    private fun open(user: String = siti, pass: String = "guru123"): DashboardGuruActivity = launch(login(user, pass))

    /**
     * Menu groups checked together: in these tests waliMenus show only for the homeroom teacher
     * and bkMenus only for the counselling teacher.
     */
    private val waliMenus = listOf(R.id.menuRekapAbsenWali, R.id.menuRekapPoinWali)
    private val bkMenus = listOf(R.id.menuRekapPoinBK, R.id.menuTindakLanjutBK, R.id.menuSaranBK)

    @Test
    fun roleSyncShowsTheHomeroomMenusAndFollowsTheServer() {
        val a = open()
        waitUntil { a.text(R.id.tvStatusGuru) == "Wali Kelas X-1" }
        // Read after the role line has changed, so the sync that set it has already run.
        assertEquals("Data Sinkron!", latestToast())
        assertEquals("Siti Rahmawati, S.Pd.", a.text(R.id.tvNamaGuru))
        (waliMenus + R.id.menuInputNilai + R.id.menuGuruWali).forEach { assertTrue(a.shown(it)) }
        bkMenus.forEach { assertFalse(a.shown(it)) }

        // the school hands X-1 to another teacher: the next sync drops the homeroom menus
        stub.Db.exec("UPDATE kelas SET nip_wali = '199105052020121004' WHERE nama_kelas = 'X-1'")
        // Called before the pull because the refresh also queues the unique SyncOfflineAbsen work
        // checked at the end.
        ensureWorkManager()
        pullToRefresh(a, R.id.swipeRefreshLayout)
        waitUntil { a.text(R.id.tvStatusGuru) == "Guru Mata Pelajaran" }
        // The default true makes this fail if the key was dropped instead of written as false.
        assertFalse(session.getBoolean("IS_WALI", true))
        waliMenus.forEach { assertFalse(a.shown(it)) }
        assertTrue(a.shown(R.id.menuInputNilai))
        // the pull also queued the offline sync
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("SyncOfflineAbsen").get().isNotEmpty())
    }

    @Test
    fun counsellingTeacherSeesItsMenusAndTheUnreadBadge() {
        val a = open(bk, "bk123")
        waitUntil { a.text(R.id.tvStatusGuru) == "Guru Bimbingan Konseling (BK)" }
        (bkMenus + R.id.menuGuruWali).forEach { assertTrue(a.shown(it)) }
        (waliMenus + R.id.menuInputNilai).forEach { assertFalse(a.shown(it)) }
        // the badge counts what the counselling teachers have not read: suggestions that only the principal has not
        // read don't count (other seeds add suggestions too, so the number is taken from the database)
        val unread = stub.Db.num("SELECT COUNT(*) FROM saran WHERE dibaca_bk = 0")
        // Bounding the count keeps the badge visible and its text a plain number.
        assertTrue(unread in 1..99)
        // Makes sure the case the badge must ignore exists: at least one suggestion the
        // counsellors read but the principal did not.
        assertTrue(stub.Db.num("SELECT COUNT(*) FROM saran WHERE dibaca_bk = 1 AND dibaca_kepsek = 0") > 0)
        waitUntil { a.shown(R.id.tvBadgeSaran) }
        assertEquals(unread.toString(), a.text(R.id.tvBadgeSaran))
        assertCardsStart(a, listOf(
            R.id.menuRekapPoinBK to RekapPoinBKActivity::class.java,
            R.id.menuTindakLanjutBK to InputTindakLanjutActivity::class.java,
            R.id.menuSaranBK to ListSaranActivity::class.java))

        // With every suggestion marked read, a refresh must hide the badge.
        stub.Db.exec("UPDATE saran SET dibaca_bk = 1")
        ensureWorkManager()
        pullToRefresh(a, R.id.swipeRefreshLayout)
        waitUntil { !a.findViewById<TextView>(R.id.tvBadgeSaran).isShown }
    }

    @Test
    fun attendanceBadgeTakesAPendingOfflineRecord() {
        val intent = login(siti, "guru123")
        // The pending record goes into the local DatabaseHelper before launch, so the badge
        // reports it with the offline suffix.
        DatabaseHelper(app).insertAbsenGuruOffline(siti, "3", "Masuk", -5.61, 122.85, 12.0, "masuk.jpg")
        val a = launch<DashboardGuruActivity>(intent)
        // On Sunday the lock wins over any pending record, so only the locked texts are checked.
        if (sunday) {
            assertEquals("Absensi Libur (Minggu)", a.text(R.id.tvStatusAbsenBadge))
            assertEquals("Absensi Dikunci", a.text(R.id.tvBtnAbsenText))
            return
        }
        assertEquals("Sudah Absen Masuk (Tunda/Offline)", a.text(R.id.tvStatusAbsenBadge))
        assertEquals("Lakukan Absen Pulang", a.text(R.id.tvBtnAbsenText))
        // A second pending record of type Pulang completes the day; the same login intent starts a
        // fresh activity so the badge is read again.
        DatabaseHelper(app).insertAbsenGuruOffline(siti, "3", "Pulang", -5.61, 122.85, 12.0, "pulang.jpg")
        val b = launch<DashboardGuruActivity>(intent)
        assertEquals("Absensi Selesai (Tunda/Offline)", b.text(R.id.tvStatusAbsenBadge))
        assertEquals("Absensi Hari Ini Selesai", b.text(R.id.tvBtnAbsenText))
    }

    @Test
    fun attendanceBadgeFromTheServerThenFromTheLastStateWhenOffline() {
        val intent = login(siti, "guru123")
        if (sunday) {
            assertEquals("Absensi Libur (Minggu)", launch<DashboardGuruActivity>(intent).text(R.id.tvStatusAbsenBadge))
            return
        }
        val a = launch<DashboardGuruActivity>(intent)
        waitUntil { a.text(R.id.tvStatusAbsenBadge) == "Absen Belum Selesai" }
        assertEquals("Lakukan Absensi Hari Ini", a.text(R.id.tvBtnAbsenText))
        // A check-in row dated today() turns the badge to checked-in and the button to check-out.
        stub.Db.exec("INSERT INTO absensi_guru (nip, tanggal, jam_masuk, status) VALUES (?, ?, TIME '07:05:00', 'Hadir')", siti, today())
        val m = launch<DashboardGuruActivity>(intent)
        waitUntil { m.text(R.id.tvStatusAbsenBadge) == "Sudah Absen Masuk" }
        assertEquals("Lakukan Absen Pulang", m.text(R.id.tvBtnAbsenText))
        // A leave status with no check-in counts as done for the day, and the lower-cased status
        // is kept in LAST_ABSEN_STATUS.
        stub.Db.exec("UPDATE absensi_guru SET status = 'Izin', jam_masuk = NULL WHERE nip = ?", siti)
        val b = launch<DashboardGuruActivity>(intent)
        waitUntil { b.text(R.id.tvStatusAbsenBadge) == "Status: Izin" }
        assertEquals("Absensi Hari Ini Selesai", b.text(R.id.tvBtnAbsenText))
        assertEquals("izin", session.getString("LAST_ABSEN_STATUS", ""))
        // no connection: the last state the server gave
        stub.StubServer.stop()
        // The finally block restarts the server even when the wait fails, so later tests are not
        // left offline.
        try {
            val c = launch<DashboardGuruActivity>(intent)
            waitUntil { c.text(R.id.tvStatusAbsenBadge) == "Absensi Selesai (Offline)" }
        } finally {
            stub.StubServer.start()
        }
    }

    @Test
    fun offlineTheSavedSessionStillShowsNameRoleAndMenus() {
        val intent = login(siti, "guru123")
        // Stopping the server after login leaves only the saved session to fill in the name, role
        // and menus.
        stub.StubServer.stop()
        try {
            val a = launch<DashboardGuruActivity>(intent)
            settle()
            assertEquals("Siti Rahmawati, S.Pd.", a.text(R.id.tvNamaGuru))
            assertEquals("Wali Kelas X-1", a.text(R.id.tvStatusGuru))
            (waliMenus + R.id.menuInputNilai + R.id.menuGuruWali).forEach { assertTrue(a.shown(it)) }
            bkMenus.forEach { assertFalse(a.shown(it)) }
        } finally {
            stub.StubServer.start()
        }
    }

    @Test
    fun remindersRingBeforeTodaysLessonsAndOpenTheDashboard() {
        // the lessons lie up to an hour ahead today: the app and the stand-in run in a zone where it is noon now
        val zone = TimeZone.getDefault()
        // The offset is 12 minus the current UTC hour, so local time reads noon of some minute: at
        // 21:40 UTC the offset is -9 and local time is 12:40, leaving the lessons an hour ahead
        // still on today.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - ZonedDateTime.now(ZoneOffset.UTC).hour)))
        try {
            reminders()
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    private fun reminders() {
        // the manifest declares USE_EXACT_ALARM, which Android 13 and later grant, so canScheduleExactAlarms() holds
        assertTrue(app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
                .requestedPermissions!!.contains(Manifest.permission.USE_EXACT_ALARM))
        // Lesson starts are cut to whole minutes, and at() puts each reminder 20 minutes earlier:
        // at 12:00, later starts at 13:00 with an alarm at 12:40, while soon starts at 12:10 and
        // its 11:50 alarm must not be set.
        val now = LocalTime.now()
        val later = now.plusMinutes(60).withSecond(0).withNano(0)
        val soon = now.plusMinutes(10).withSecond(0).withNano(0) // its reminder time has passed
        // dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so % 7 maps Sunday to index 0,
        // "Minggu", and Monday to 1, "Senin".
        val hari = arrayOf("Minggu", "Senin", "Selasa", "Rabu", "Kamis", "Jumat", "Sabtu")[today().dayOfWeek.value % 7]
        // later gets mapel 6 and soon mapel 3; the notification below expects the lesson at later
        // to read Sejarah in class XII-1. Each lesson starts and ends at the same time.
        for ((start, mapel) in listOf(later to 6, soon to 3))
            stub.Db.exec("INSERT INTO jadwal (tahun_id, kelas_id, mapel_id, nip_guru, hari, jam_ke, jam_mulai, jam_selesai, ruang)"
                    + " VALUES (2, 3, ?, ?, ?, '7-8', ?, ?, 'R.301')", mapel, siti, hari, start, start)
        // Makes the shadow's canScheduleExactAlarms() return true, in line with the permission
        // asserted above.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Alarm times are compared in whole epoch seconds in the zone set above, since triggerAtMs
        // is in milliseconds and the lesson time has no seconds.
        fun at(t: LocalTime) = today().atTime(t.minusMinutes(20)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() / 1000

        open()
        waitUntil { am.scheduledAlarms.any { it.triggerAtMs / 1000 == at(later) } }
        assertFalse(am.scheduledAlarms.any { it.triggerAtMs / 1000 == at(soon) })
        // single also proves the later lesson got exactly one alarm.
        val alarm = am.scheduledAlarms.single { it.triggerAtMs / 1000 == at(later) }
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)

        // Firing the alarm sends its pending intent, which is expected to post exactly one
        // notification.
        am.fireAlarm(alarm)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitUntil { nm.allNotifications.isNotEmpty() }
        val n = nm.allNotifications.single()
        // Zero-padded, so a 13:05 start reads "13:05" as the expected text.
        val jam = "%02d:%02d".format(later.hour, later.minute)
        assertEquals("Waktunya Mengajar! \uD83D\uDD14", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("$jam - Sejarah di Kelas XII-1", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(DashboardGuruActivity::class.java.name, tap.component!!.className)
        // The flags are compared whole, so any extra flag fails the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, tap.flags)
    }

    @Test
    fun forcedUpdateLeavesTheApp() {
        // The update notice is published before launch so the dashboard sees it when it starts.
        publish(true, "Versi 1.1 wajib dipasang.")
        checkUpdateDialog(open(), true, "Versi 1.1 wajib dipasang.", "school.example")
    }

    @Test
    fun backTwiceLeavesAndLogoutAsksFirst() {
        val intent = login(siti, "guru123")
        val a = launch<DashboardGuruActivity>(intent)
        // The first back press only warns; the second, right after it, finishes the activity.
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals("Tekan sekali lagi untuk keluar", latestToast())
        assertFalse(a.isFinishing)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
        // Logout is tried on a fresh activity because a is already finishing.
        logoutThroughDialog(launch(intent), R.id.btnLogoutTop, "Yakin ingin keluar dan hapus sesi?")
    }

    @Test
    fun quickAttendanceSettingsAndEachMenuStartItsScreen() {
        val a = open()
        waitUntil { a.text(R.id.tvStatusGuru) == "Wali Kelas X-1" }
        val dayLocked = listOf(R.id.btnAbsenCepat to AbsensiActivity::class.java, R.id.menuAbsensiSiswa to AbsensiSiswaPiketActivity::class.java)
        // On Sunday both day-locked entries only show a toast; on other days they open their
        // screens like the other cards.
        if (sunday) {
            a.click(R.id.btnAbsenCepat)
            assertEquals("Absensi dikunci pada hari Minggu", latestToast())
            a.click(R.id.menuAbsensiSiswa)
            assertEquals("Menu Absensi Siswa dikunci pada hari Minggu", latestToast())
            // null shows that neither locked click queued an intent.
            assertEquals(null, shadowOf(a).nextStartedActivity)
        } else assertCardsStart(a, dayLocked)
        assertCardsStart(a, listOf(
            R.id.btnSettingsTop to PengaturanActivity::class.java,
            R.id.menuJadwalMengajar to JadwalMengajarActivity::class.java,
            R.id.menuJurnalMengajar to RiwayatJurnalActivity::class.java,
            R.id.menuCatatPelanggaran to InputPelanggaranActivity::class.java,
            R.id.menuCatatKebaikan to InputKebaikanActivity::class.java,
            R.id.menuArsipSekolah to ArsipSekolahActivity::class.java,
            R.id.menuEkstrakurikuler to EkskulActivity::class.java,
            R.id.menuBukuDigital to BukuDigitalGuruActivity::class.java,
            R.id.menuUploadRPM to UploadRPMGuruActivity::class.java,
            R.id.menuInputNilai to InputNilaiActivity::class.java,
            R.id.menuRekapAbsenWali to RekapAbsenWaliActivity::class.java,
            R.id.menuRekapPoinWali to RekapPoinWaliActivity::class.java,
            R.id.menuGuruWali to GuruWaliPoinActivity::class.java))
    }
}
