/*
 * Tests for the principal's QR attendance scanner, opened from the duty-attendance menu through
 * its scan button. Scans are fed in with scanQr, which calls the scanner's decode callback
 * directly. Each result is checked on the indicator, the counter and the result text, and in the
 * stub database, where the principal's records carry source KEPSEK and the principal's NIP.
 */
package com.miterix.mysmansawabula

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ScanQRKepsekTest : AppTest() {
    private val nip = "196805121990031004"

    private fun openScanner(): ScanQRKepsekActivity {
        login(nip, "kepsek123")
        val menu = launch<AbsensiPiketKepsekActivity>(Intent(app, AbsensiPiketKepsekActivity::class.java))
        menu.click(R.id.btnScanQR)
        return launch(started(menu))
    }

    @Test
    fun thePrincipalsScansAreRecordedPerMode() {
        val a = openScanner()
        scanQr(a, "SMANSA-0071234565")
        waitUntil { a.text(R.id.tvScanCounter) == "1" }
        assertEquals("BERHASIL", a.text(R.id.tvScanIndicatorText))
        assertTrue(a.text(R.id.tvScanResult).startsWith("MASUK BERHASIL: Muhammad Ilham (XI-1)"))
        val row = stub.Db.row("SELECT sumber, nip_pencatat FROM absensi_siswa WHERE nisn = '0071234565' AND tanggal = CURRENT_DATE")!!
        assertEquals("KEPSEK", row["sumber"])
        assertEquals(nip, row["nip_pencatat"])

        // Idling the main looper lets the indicator's timed reset run before the next scan. A
        // repeated check-in is then reported as already recorded and leaves the counter at 1.
        idleFor(600)
        scanQr(a, "SMANSA-0071234565")
        waitUntil { a.text(R.id.tvScanIndicatorText) == "SUDAH ABSEN" }
        assertEquals("1", a.text(R.id.tvScanCounter))

        idleFor(800)
        // Switching to check-out zeroes the counter. The bare NISN, without the card prefix, is
        // accepted as well.
        a.click(R.id.btnPulang)
        assertEquals("0", a.text(R.id.tvScanCounter))
        scanQr(a, "0071234565")
        waitUntil { a.text(R.id.tvScanCounter) == "1" }
        assertTrue(a.text(R.id.tvScanResult).startsWith("PULANG BERHASIL: Muhammad Ilham"))
    }

    @Test
    fun offlineThePrincipalsScannerRefuses() {
        val a = openScanner()
        val before = stub.Db.num("SELECT COUNT(*) FROM absensi_siswa") // other screens' seeds have earlier days
        // With no active network the scan fails at once, and no row is written.
        goOffline(app)
        scanQr(a, "SMANSA-0071234565")
        assertEquals("TIDAK ADA INTERNET!\nScanner Kepsek membutuhkan koneksi internet.", a.text(R.id.tvScanResult))
        assertEquals("GAGAL", a.text(R.id.tvScanIndicatorText))
        assertEquals(before, stub.Db.num("SELECT COUNT(*) FROM absensi_siswa"))
        assertEquals(0, stub.Db.num("SELECT COUNT(*) FROM absensi_siswa WHERE nisn = '0071234565' AND tanggal = CURRENT_DATE"))
    }
}
