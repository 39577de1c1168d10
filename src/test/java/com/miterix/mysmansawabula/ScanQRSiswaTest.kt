/*
 * Tests for the duty teacher's QR scanner, together with scan helpers that the principal's scanner
 * tests also use. scanQr reads the private callback field of the camera's BarcodeView by
 * reflection and hands it a QR result, so no camera runs. The tests cover the check-in and
 * check-out modes with their counter, the indicator's timed reset, a second card ignored while a
 * scan is running, a missing session, and the offline path. Offline scans are kept in the local
 * DatabaseHelper store and a unique WorkManager job named SyncOfflineAbsen is queued. Expected
 * database counts are taken before each scan, because other seeds add earlier days.
 */
package com.miterix.mysmansawabula

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkManager
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.CompoundBarcodeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

/** What the camera's decoder hands the screen's continuous callback for a QR holding [text]. */
internal fun scanQr(a: Activity, text: String) {
    // The compound scanner view wraps the BarcodeView that holds the decode callback.
    val view = a.findViewById<CompoundBarcodeView>(R.id.barcodeScannerView).barcodeView
    // The callback field is private, so reflection opens it. The Result is built with text and
    // format only: no raw bytes, no result points and no source image.
    val f = BarcodeView::class.java.getDeclaredField("callback").apply { isAccessible = true }
    (f.get(view) as BarcodeCallback).barcodeResult(BarcodeResult(Result(text, null, null, BarcodeFormat.QR_CODE), null))
}

/**
 * Advances the main looper's clock by ms, running every delayed post that falls due within that
 * time.
 */
internal fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/**
 * Reads a view's text as a String; the other test files in this package use it too.
 */
internal fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

/**
 * A null active network makes the app's connectivity checks see the device as offline.
 */
internal fun goOffline(c: Context) =
    shadowOf(c.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)

class ScanQRSiswaTest : AppTest() {
    private val nip = "198503142010012001"

    private fun openScanner(): ScanQRSiswaActivity {
        login(nip, "guru123")
        val menu = launch<AbsensiSiswaPiketActivity>(Intent(app, AbsensiSiswaPiketActivity::class.java))
        menu.click(R.id.btnScanQR)
        return launch(started(menu))
    }

    // on a phone the manifest's start-up provider does this; Robolectric runs no providers
    private fun initWorkManager() =
        try { WorkManager.initialize(app, Configuration.Builder().build()) } catch (e: IllegalStateException) {}

    // Today's attendance row for the student, or null when there is none.
    private fun today(nisn: String) = stub.Db.row(
        "SELECT jam_masuk, jam_pulang, sumber, nip_pencatat FROM absensi_siswa WHERE nisn = ? AND tanggal = CURRENT_DATE", nisn)

    @Test
    fun scannedCardsAreRecordedWithIndicatorAndCounterPerMode() {
        val a = openScanner()
        assertEquals("Mode Aktif: ABSEN MASUK", a.text(R.id.tvScanResult))
        scanQr(a, "SMANSA-0081234562")
        waitUntil { a.text(R.id.tvScanCounter) == "1" }
        assertEquals("BERHASIL", a.text(R.id.tvScanIndicatorText))
        assertTrue(a.text(R.id.tvScanResult).startsWith("MASUK BERHASIL: Nur Aisyah (X-1)"))
        // A teacher's scan is stored with source QR and the scanning teacher's NIP.
        assertEquals("QR", today("0081234562")!!["sumber"])
        assertEquals(nip, today("0081234562")!!["nip_pencatat"])

        // After 600 ms the indicator is hidden and the prompt returns, ready for the next card.
        idleFor(600)
        assertEquals("Siap scan berikutnya...", a.text(R.id.tvScanResult))
        assertEquals(View.GONE, a.findViewById<View>(R.id.cvIndicatorContainer).visibility)
        scanQr(a, "0081234562") // the same student by NISN
        waitUntil { a.text(R.id.tvScanIndicatorText) == "SUDAH ABSEN" }
        assertTrue(a.text(R.id.tvScanResult).startsWith("Nur Aisyah SUDAH absen masuk hari ini"))
        assertEquals("1", a.text(R.id.tvScanCounter))

        idleFor(800)
        // A text that is neither a prefixed card code nor a known NISN fails, and the raw text is
        // echoed back.
        scanQr(a, "KARTU-LAIN")
        waitUntil { a.text(R.id.tvScanIndicatorText) == "GAGAL" }
        assertEquals("QR TIDAK DIKENAL: KARTU-LAIN bukan kartu siswa terdaftar", a.text(R.id.tvScanResult))

        idleFor(1500)
        // Switching to check-out zeroes the counter and changes the prompt.
        a.click(R.id.btnPulang)
        assertEquals("0", a.text(R.id.tvScanCounter))
        assertEquals("Mode Aktif: ABSEN PULANG", a.text(R.id.tvScanResult))
        scanQr(a, "SMANSA-0081234562")
        waitUntil { a.text(R.id.tvScanCounter) == "1" }
        assertTrue(a.text(R.id.tvScanResult).startsWith("PULANG BERHASIL: Nur Aisyah"))
        // Check-out fills jam_pulang on the same day's row.
        assertTrue(today("0081234562")!!["jam_pulang"] != null)
    }

    @Test
    fun aCardStillInFrameIsIgnoredWhileItsScanRuns() {
        val a = openScanner()
        val before = stub.Db.num("SELECT COUNT(*) FROM absensi_siswa") // other screens' seeds have earlier days
        // The second card arrives while the first card's request is still running and is dropped,
        // so exactly one row is added.
        scanQr(a, "SMANSA-0081234561")
        scanQr(a, "SMANSA-0081234563")
        waitUntil { a.text(R.id.tvScanCounter) == "1" }
        idleFor(600)
        assertEquals(before + 1, stub.Db.num("SELECT COUNT(*) FROM absensi_siswa"))
        assertEquals(1, stub.Db.num("SELECT COUNT(*) FROM absensi_siswa WHERE nisn = '0081234561' AND tanggal = CURRENT_DATE"))
    }

    @Test
    fun withoutASessionNothingIsSent() {
        val a = openScanner()
        val before = stub.Db.num("SELECT COUNT(*) FROM absensi_siswa") // other screens' seeds have earlier days
        // Removing the teacher's NIP from the session makes the scan fail before any request is
        // sent.
        session.edit().remove("NIP_USERNAME").commit()
        scanQr(a, "SMANSA-0081234561")
        assertEquals("Gagal: Sesi Guru Habis. Silakan Login Ulang.", a.text(R.id.tvScanResult))
        assertEquals("GAGAL", a.text(R.id.tvScanIndicatorText))
        assertEquals(before, stub.Db.num("SELECT COUNT(*) FROM absensi_siswa"))
        assertEquals(0, stub.Db.num("SELECT COUNT(*) FROM absensi_siswa WHERE nisn = '0081234561' AND tanggal = CURRENT_DATE"))
    }

    @Test
    fun offlineScansAreKeptOnThePhoneAndTheSyncIsQueued() {
        // Ahmad came in this morning: the recap the screen caches on opening knows it
        stub.Db.exec("INSERT INTO absensi_siswa (nisn, tanggal, jam_masuk, status, status_masuk) " +
                "VALUES ('0081234561', CURRENT_DATE, '07:00:00', 'Hadir', 'Tepat Waktu')")
        val a = openScanner()
        val roster = app.getSharedPreferences("OFFLINE_ROSTER_PREF", Context.MODE_PRIVATE)
        // The cached recap is keyed by today's date, formatted yyyy-MM-dd in the default locale.
        val key = "REKAP_V3__" + SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        waitUntil { roster.contains(key) }
        // The recap keeps times as HH:mm, so the seeded 07:00:00 appears as 07:00.
        assertTrue(roster.getString(key, "")!!.contains("\"jam_masuk\":\"07:00\""))

        // WorkManager has to be initialized before the offline path can queue its sync job.
        initWorkManager()
        goOffline(app)
        scanQr(a, "SMANSA-0081234561")
        // Offline, a student whom the cached recap already lists as in is refused as already
        // recorded.
        assertEquals("SUDAH ABSEN", a.text(R.id.tvScanIndicatorText))
        assertTrue(a.text(R.id.tvScanResult).startsWith("SUDAH TERSIMPAN (MEMORI)"))

        idleFor(800)
        // A student missing from the recap is stored on the phone and counted, and a sync job is
        // queued.
        scanQr(a, "SMANSA-0081234563")
        assertEquals("TERSENDA (OFFLINE)\nData SMANSA-0081234563 akan dikirim saat sinyal pulih.", a.text(R.id.tvScanResult))
        assertEquals("1", a.text(R.id.tvScanCounter))
        assertTrue(DatabaseHelper(app).isDuplicateScanOffline("SMANSA-0081234563", "masuk"))
        assertFalse(WorkManager.getInstance(app).getWorkInfosForUniqueWork("SyncOfflineAbsen").get().isEmpty())

        idleFor(600)
        // Scanning the same card offline again is caught by the local store, and nothing reaches
        // the server table.
        scanQr(a, "SMANSA-0081234563")
        assertTrue(a.text(R.id.tvScanResult).startsWith("SUDAH TERSIMPAN (MEMORI)"))
        assertEquals(0, stub.Db.num("SELECT COUNT(*) FROM absensi_siswa WHERE nisn = '0081234563'"))
    }

    @Test
    fun whenTheServerDoesNotAnswerTheScanIsKeptOnThePhone() {
        val a = openScanner()
        initWorkManager()
        // With the stub server stopped the request gets no answer, so the scan falls back to the
        // offline store. The finally block restarts the server for later tests.
        stub.StubServer.stop()
        try {
            scanQr(a, "SMANSA-0081234563")
            waitUntil { a.text(R.id.tvScanCounter) == "1" }
            assertEquals("KONEKSI LELET\nDialihkan ke Mode Offline.", a.text(R.id.tvScanResult))
            assertTrue(DatabaseHelper(app).isDuplicateScanOffline("SMANSA-0081234563", "masuk"))
            assertFalse(WorkManager.getInstance(app).getWorkInfosForUniqueWork("SyncOfflineAbsen").get().isEmpty())
        } finally {
            stub.StubServer.start()
        }
    }
}
