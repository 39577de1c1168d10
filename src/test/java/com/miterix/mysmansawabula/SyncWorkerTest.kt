/*
 * Calls SyncWorker.doWork directly on records queued through DatabaseHelper's offline insert
 * methods, then checks both the server tables and the local queue. offlineRecords() fills each
 * offline table and writes the matching photos under app.filesDir, and pending() counts queue rows
 * still at status_sync = 0. One test expects success: every row is sent and marked except an
 * unknown card, the photos are removed, and attendance rows are stored with source OFFLINE. The
 * other test stops the server, expects retry with nothing lost, and then expects a later run to
 * succeed.
 */
package com.miterix.mysmansawabula

import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stub.Db
import stub.Store
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors

/** SyncWorker with DatabaseHelper: the offline records of the phone sent to the school's server. */
class SyncWorkerTest : AppTest() {

    private val guru = "198503142010012001"
    private val kepsek = "196805121990031004"

    /**
     * Creates the folder if needed and writes six fixed bytes; the same bytes are compared later
     * with the uploaded proof photo.
     */
    private fun photo(folder: String, name: String): File =
        File(File(app.filesDir, folder).apply { mkdirs() }, name).apply { writeBytes(byteArrayOf(-1, -40, -1, 1, 2, 3)) }

    private fun runWorker(): ListenableWorker.Result {
        // the parameters WorkManager would pass; doWork uses none of the executors or updaters
        val params = WorkerParameters::class.java.constructors.single().newInstance(UUID.randomUUID(), Data.EMPTY, emptyList<String>(),
            WorkerParameters.RuntimeExtras(), 0, Executors.newSingleThreadExecutor(), null, null, null, null) as WorkerParameters
        // doWork runs synchronously on the test thread, so its result is final when this returns.
        return SyncWorker(app, params).doWork()
    }

    /**
     * Opens a fresh helper on each call and counts the rows of the table not yet synced.
     */
    private fun pending(table: String) =
        DatabaseHelper(app).readableDatabase.rawQuery("SELECT COUNT(*) FROM $table WHERE status_sync = 0", null).use { it.moveToFirst(); it.getInt(0) }

    /** One record of every kind SyncWorker sends, made by the helper methods the screens use. */
    private fun offlineRecords(): List<File> {
        val db = DatabaseHelper(app)
        // Each insert helper returns true once the row is queued.
        assertTrue(db.insertScanDataOffline("0081234561", "masuk", guru, "3"))
        assertTrue(db.insertScanDataOffline("SMANSA-0071234565", "masuk", guru, "3")) // the card's QR text
        assertTrue(db.insertAbsenGuruOffline(guru, "3", "Masuk", -5.614058, 122.852979, 9.0, "offline_absen_guru.jpg"))
        assertTrue(db.insertIzinPulangOffline("0081234562", "Sakit perut", guru, "3", "IZIN_0081234562.jpg"))
        assertTrue(db.insertIzinPulangOffline("0081234563", "Dijemput", guru, "3", "IZIN_0081234563.jpg")) // a second row of the batch
        assertTrue(db.insertAbsenKepsekOffline(kepsek, "2", "Masuk", -5.614058, 122.852979, 7.0, "kepsek.jpg"))
        // The photo names match those recorded in the rows, so the worker can find each photo and
        // delete it after sending.
        return listOf(photo("absen_offline", "offline_absen_guru.jpg"), photo("izin_offline", "IZIN_0081234562.jpg"),
            photo("izin_offline", "IZIN_0081234563.jpg"),
            photo("absen_kepsek_offline", "kepsek.jpg"))
    }

    @Test
    fun everyKindOfPendingRecordIsSentMarkedSyncedAndItsPhotoRemoved() {
        val photos = offlineRecords()
        // An unknown student number cannot be matched on the server, so this row stays queued.
        assertTrue(DatabaseHelper(app).insertScanDataOffline("9999999999", "masuk", guru, "3")) // a card the school doesn't know
        assertTrue(DatabaseHelper(app).insertScanDataOffline("0071234564", "pulang", guru, "3")) // an exit without an entry
        // With the end time at 23:59:59, any scan time falls before it, so the exit below is
        // stored as an early exit.
        Db.exec("UPDATE pengaturan_sekolah SET nilai = '23:59:59' WHERE kunci = 'jam_pulang'") // before the school's end time

        // The run still reports success even though the unknown card is left pending.
        assertEquals(ListenableWorker.Result.success(), runWorker())

        // Four scans were queued, and only the unknown card's row is still at status_sync 0.
        assertEquals(1, pending("tbl_absen_scan")) // only the unknown card is left for a later run
        // The table name is passed as the message, so a failure names the table that still has
        // rows.
        for (t in listOf("tbl_absen_guru_offline", "tbl_izin_pulang_offline", "tbl_absen_kepsek_offline")) assertEquals(t, 0, pending(t))
        assertTrue(photos.none { it.exists() })
        assertEquals("OFFLINE", Db.str("SELECT sumber FROM absensi_siswa WHERE nisn = '0081234561' AND tanggal = CURRENT_DATE"))
        // The QR text with its prefix is stored under the student number that follows the dash.
        assertEquals(1, Db.num("SELECT COUNT(*) FROM absensi_siswa WHERE nisn = '0071234565' AND jam_masuk IS NOT NULL"))
        val izin = Db.row("SELECT * FROM absensi_siswa WHERE nisn = '0081234562' AND tanggal = CURRENT_DATE")!!
        assertEquals("Pulang Cepat", izin["status"])
        assertEquals("Sakit perut", izin["keterangan"])
        assertEquals("Dijemput", Db.str("SELECT keterangan FROM absensi_siswa WHERE nisn = '0081234563' AND tanggal = CURRENT_DATE"))
        val exit = Db.row("SELECT * FROM absensi_siswa WHERE nisn = '0071234564' AND tanggal = CURRENT_DATE")!! // as the online scan stores it
        assertEquals("Pulang Cepat", exit["status"])
        assertEquals("Pulang Cepat", exit["status_pulang"])
        // The proof photo reached the server's store byte for byte.
        assertTrue(Store.read(izin["foto_bukti"].toString())!!.contentEquals(byteArrayOf(-1, -40, -1, 1, 2, 3)))
        for (nip in listOf(guru, kepsek)) {
            val a = Db.row("SELECT * FROM absensi_guru WHERE nip = ? AND tanggal = CURRENT_DATE", nip)!!
            assertEquals("OFFLINE", a["sumber"])
            // Each teacher or principal photo is stored under assets/absensi_guru by the name
            // recorded in foto_masuk.
            assertTrue(Store.exists("assets/absensi_guru/" + a["foto_masuk"]))
        }
    }

    @Test
    fun whenTheServerCannotBeReachedEveryRowAndPhotoIsKeptForARetry() {
        val photos = offlineRecords()
        // The finally block restarts the server so that the retry below, and later tests, can
        // reach it.
        stub.StubServer.stop()
        try {
            assertEquals(ListenableWorker.Result.retry(), runWorker())
        } finally {
            stub.StubServer.start()
        }
        for (t in listOf("tbl_absen_scan", "tbl_absen_guru_offline", "tbl_izin_pulang_offline", "tbl_absen_kepsek_offline"))
            // Every offline table still holds queued rows after the failed run.
            assertTrue(t, pending(t) > 0)
        assertTrue(photos.all { it.exists() })
        // No attendance row reached the server during the failed attempt.
        assertEquals(0, Db.num("SELECT COUNT(*) FROM absensi_guru WHERE sumber = 'OFFLINE'"))

        assertEquals(ListenableWorker.Result.success(), runWorker()) // the retry, once the server answers
        assertEquals(0, pending("tbl_absen_guru_offline"))
        assertTrue(photos.none { it.exists() })
    }
}
