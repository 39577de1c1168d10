/*
 * Stores school attendance records offline in a local SQLite database with four tables: student
 * scans, teacher arrival and departure with location and photo file name, teacher early-leave
 * permits, and principal extra attendance. Each insert stamps the local time as a "yyyy-MM-dd
 * HH:mm:ss" string and sets status_sync to 0. The sync readers return rows still at 0, oldest
 * first, and the update methods set a row to 1 by id. Same-day checks match the "yyyy-MM-dd"
 * prefix of that timestamp with LIKE. Cleanup deletes only rows already set to 1 and older than
 * seven days, so a row must be marked synced before it can ever be removed.
 */
package com.miterix.mysmansawabula

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The constructor passes the fixed name and version to SQLiteOpenHelper, which calls onCreate on a
 * fresh install and onUpgrade when the stored version is lower.
 */
class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val DATABASE_NAME = "AbsenSekolahOffline.db"
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade with the device's old version,
         * so every new table also needs a matching upgrade block.
         */
        private const val DATABASE_VERSION = 4 // Upgrade versi ke 4

        // Nama Tabel Utama Scan Hadir Harian Siswa
        const val TABLE_ABSEN_SCAN = "tbl_absen_scan"
        /**
         * These column names are shared by several tables, so the same constant means the same
         * column name in each table that defines it.
         */
        const val COL_ID = "id"
        const val COL_NISN = "nisn"
        const val COL_TYPE = "scan_type"
        const val COL_NIP_GURU = "nip_guru"
        const val COL_USER_ID = "user_id"
        const val COL_TIMESTAMP = "waktu_scan"
        /**
         * In every table, 0 means not yet sent and 1 means sent, as set by the insert and update
         * methods below.
         */
        const val COL_STATUS_SYNC = "status_sync"

        // Nama Tabel Izin Pulang Offline Guru
        const val TABLE_IZIN_PULANG = "tbl_izin_pulang_offline"
        const val COL_KET = "keterangan"
        const val COL_FILE_FOTO = "file_foto"

        // Nama Tabel Absen Kedatangan & Kepulangan Guru Offline
        const val TABLE_ABSEN_GURU = "tbl_absen_guru_offline"
        const val COL_JENIS = "jenis_absen"
        const val COL_LAT = "latitude"
        const val COL_LON = "longitude"
        const val COL_ACC = "accuracy"

        // Nama Tabel Absen Ekstra Khusus Kepala Sekolah Offline
        const val TABLE_ABSEN_KEPSEK = "tbl_absen_kepsek_offline"
    }

    /**
     * Builds the full version 4 schema directly. Each table gets an index on status_sync, because
     * the sync, status and cleanup queries all filter on that column.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // Table Asli Siswa
        val createTableQuery = """
            CREATE TABLE $TABLE_ABSEN_SCAN (
                $COL_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COL_NISN TEXT NOT NULL,
                $COL_TYPE TEXT NOT NULL,
                $COL_NIP_GURU TEXT NOT NULL,
                $COL_USER_ID TEXT NOT NULL,
                $COL_TIMESTAMP TEXT NOT NULL,
                $COL_STATUS_SYNC INTEGER DEFAULT 0
            )
        """.trimIndent()
        db.execSQL(createTableQuery)
        // Supports the nisn lookup in isDuplicateScanOffline.
        db.execSQL("CREATE INDEX idx_nisn ON $TABLE_ABSEN_SCAN($COL_NISN)")
        db.execSQL("CREATE INDEX idx_sync ON $TABLE_ABSEN_SCAN($COL_STATUS_SYNC)")

        // Table Absen Kedatangan Guru
        val createTableGuru = """
            CREATE TABLE $TABLE_ABSEN_GURU (
                $COL_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COL_NIP_GURU TEXT NOT NULL,
                $COL_USER_ID TEXT NOT NULL,
                $COL_JENIS TEXT NOT NULL,
                $COL_TIMESTAMP TEXT NOT NULL,
                $COL_LAT REAL NOT NULL,
                $COL_LON REAL NOT NULL,
                $COL_ACC REAL NOT NULL,
                $COL_FILE_FOTO TEXT NOT NULL,
                $COL_STATUS_SYNC INTEGER DEFAULT 0
            )
        """.trimIndent()
        db.execSQL(createTableGuru)
        db.execSQL("CREATE INDEX idx_sync_guru ON $TABLE_ABSEN_GURU($COL_STATUS_SYNC)")

        // Table Izin Pulang Guru
        val createTableIzinPulang = """
            CREATE TABLE $TABLE_IZIN_PULANG (
                $COL_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COL_NISN TEXT NOT NULL,
                $COL_KET TEXT NOT NULL,
                $COL_NIP_GURU TEXT NOT NULL,
                $COL_USER_ID TEXT NOT NULL,
                $COL_FILE_FOTO TEXT NOT NULL,
                $COL_TIMESTAMP TEXT NOT NULL,
                $COL_STATUS_SYNC INTEGER DEFAULT 0
            )
        """.trimIndent()
        db.execSQL(createTableIzinPulang)
        db.execSQL("CREATE INDEX idx_sync_izin ON $TABLE_IZIN_PULANG($COL_STATUS_SYNC)")

        // Table Absen Ekstra Kepala Sekolah
        val createTableKepsek = """
            CREATE TABLE $TABLE_ABSEN_KEPSEK (
                $COL_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COL_NIP_GURU TEXT NOT NULL,
                $COL_USER_ID TEXT NOT NULL,
                $COL_JENIS TEXT NOT NULL,
                $COL_TIMESTAMP TEXT NOT NULL,
                $COL_LAT REAL NOT NULL,
                $COL_LON REAL NOT NULL,
                $COL_ACC REAL NOT NULL,
                $COL_FILE_FOTO TEXT NOT NULL,
                $COL_STATUS_SYNC INTEGER DEFAULT 0
            )
        """.trimIndent()
        db.execSQL(createTableKepsek)
        db.execSQL("CREATE INDEX idx_sync_kepsek ON $TABLE_ABSEN_KEPSEK($COL_STATUS_SYNC)")
    }

    /**
     * The blocks add up rather than exclude each other. A device on version 2 runs both blocks in
     * order, while a device on version 3 runs only the principal-table block.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 3) {
            val createTableIzinPulang = """
                CREATE TABLE $TABLE_IZIN_PULANG (
                    $COL_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                    $COL_NISN TEXT NOT NULL,
                    $COL_KET TEXT NOT NULL,
                    $COL_NIP_GURU TEXT NOT NULL,
                    $COL_USER_ID TEXT NOT NULL,
                    $COL_FILE_FOTO TEXT NOT NULL,
                    $COL_TIMESTAMP TEXT NOT NULL,
                    $COL_STATUS_SYNC INTEGER DEFAULT 0
                )
            """.trimIndent()
            // This definition must stay the same as the one in onCreate, so upgraded and fresh
            // installs end up with identical tables.
            db.execSQL(createTableIzinPulang)
            db.execSQL("CREATE INDEX idx_sync_izin ON $TABLE_IZIN_PULANG($COL_STATUS_SYNC)")
        }
        // Upgrade versi lama (Kurang dari 4) ke versi 4 (Tambahkan Kepsek)
        if (oldVersion < 4) {
            val createTableKepsek = """
                CREATE TABLE $TABLE_ABSEN_KEPSEK (
                    $COL_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                    $COL_NIP_GURU TEXT NOT NULL,
                    $COL_USER_ID TEXT NOT NULL,
                    $COL_JENIS TEXT NOT NULL,
                    $COL_TIMESTAMP TEXT NOT NULL,
                    $COL_LAT REAL NOT NULL,
                    $COL_LON REAL NOT NULL,
                    $COL_ACC REAL NOT NULL,
                    $COL_FILE_FOTO TEXT NOT NULL,
                    $COL_STATUS_SYNC INTEGER DEFAULT 0
                )
            """.trimIndent()
            db.execSQL(createTableKepsek)
            db.execSQL("CREATE INDEX idx_sync_kepsek ON $TABLE_ABSEN_KEPSEK($COL_STATUS_SYNC)")
        }
    }

    // ================= OPERASIONAL ABSEN SISWA HARIAN =================
    fun insertScanDataOffline(nisn: String, type: String, nipGuru: String, userId: String): Boolean {
        val db = this.writableDatabase
        // The fixed-width format makes string order match time order, which the ORDER BY clauses
        // and the cleanup's "<" comparison depend on. Its date part is the prefix that the
        // same-day LIKE checks match.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val currentTime = sdf.format(Date())

        val values = ContentValues().apply {
            put(COL_NISN, nisn)
            put(COL_TYPE, type)
            put(COL_NIP_GURU, nipGuru)
            put(COL_USER_ID, userId)
            put(COL_TIMESTAMP, currentTime)
            put(COL_STATUS_SYNC, 0) // 0 = Belum tersinkron
        }

        val result = db.insert(TABLE_ABSEN_SCAN, null, values)
        db.close()
        // SQLiteDatabase.insert returns -1 on failure, and that case becomes false here.
        return result != -1L
    }

    /**
     * Returns an open cursor over pending student scans, oldest first. The database is not closed
     * here because the caller still reads from the cursor, and the caller must close it.
     */
    fun getUnsyncedData(): Cursor {
        val db = this.readableDatabase
        return db.rawQuery("SELECT * FROM $TABLE_ABSEN_SCAN WHERE $COL_STATUS_SYNC = 0 ORDER BY $COL_TIMESTAMP ASC", null)
    }

    /**
     * If the id matches no row, zero rows are updated and nothing signals it.
     */
    fun updateStatusSynced(id: Int) {
        val db = this.writableDatabase
        val values = ContentValues().apply {
            put(COL_STATUS_SYNC, 1) // Ubah status jadi 1 (Sudah Tersinkron)
        }
        db.update(TABLE_ABSEN_SCAN, values, "$COL_ID=?", arrayOf(id.toString()))
        db.close()
    }

    /**
     * Reports whether this student already has a scan of this type today, whether or not it has
     * been synced yet.
     */
    fun isDuplicateScanOffline(nisn: String, type: String): Boolean {
        val db = this.readableDatabase
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val today = sdf.format(Date())
        // The pattern is today's "yyyy-MM-dd" followed by "%", so it matches any timestamp from
        // that calendar day whatever the clock time.
        val cursor = db.rawQuery(
            "SELECT * FROM $TABLE_ABSEN_SCAN WHERE $COL_NISN = ? AND $COL_TYPE = ? AND $COL_TIMESTAMP LIKE ?",
            arrayOf(nisn, type, "$today%")
        )
        // Only the row count is used. Any count above zero counts as a duplicate.
        val count = cursor.count
        cursor.close()
        db.close()
        return count > 0
    }

    // ================= OPERASIONAL ABSEN KEDATANGAN & KEPULANGAN GURU =================
    fun insertAbsenGuruOffline(nip: String, userId: String, jenisAbsen: String, lat: Double, lon: Double, acc: Double, fileName: String): Boolean {
        val db = this.writableDatabase
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val currentTime = sdf.format(Date())

        val values = ContentValues().apply {
            put(COL_NIP_GURU, nip)
            put(COL_USER_ID, userId)
            put(COL_JENIS, jenisAbsen)
            put(COL_TIMESTAMP, currentTime)
            put(COL_LAT, lat)
            put(COL_LON, lon)
            put(COL_ACC, acc)
            put(COL_FILE_FOTO, fileName)
            put(COL_STATUS_SYNC, 0) // Belum tersinkronisasi
        }

        val result = db.insert(TABLE_ABSEN_GURU, null, values)
        db.close()
        return result != -1L
    }

    /**
     * Returns the jenis_absen value of this teacher's newest unsynced record from today, chosen by
     * the highest id. It returns null when there is none, including when all of today's rows are
     * already synced.
     */
    fun getPendingAbsenGuruStatus(nip: String): String? {
        val db = this.readableDatabase
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val today = sdf.format(Date())

        val cursor = db.rawQuery(
            "SELECT $COL_JENIS FROM $TABLE_ABSEN_GURU WHERE $COL_NIP_GURU = ? AND $COL_TIMESTAMP LIKE ? AND $COL_STATUS_SYNC = 0 ORDER BY $COL_ID DESC LIMIT 1",
            arrayOf(nip, "$today%")
        )

        var status: String? = null
        // moveToFirst is false on an empty result, so status stays null.
        if (cursor.moveToFirst()) {
            status = cursor.getString(0)
        }
        cursor.close()
        db.close()
        return status
    }


    // ================= OPERASIONAL IZIN PULANG GURU =================
    fun insertIzinPulangOffline(nisn: String, ket: String, nipGuru: String, userId: String, fileName: String): Boolean {
        val db = this.writableDatabase
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val currentTime = sdf.format(Date())

        val values = ContentValues().apply {
            put(COL_NISN, nisn)
            put(COL_KET, ket)
            put(COL_NIP_GURU, nipGuru)
            put(COL_USER_ID, userId)
            put(COL_FILE_FOTO, fileName)
            put(COL_TIMESTAMP, currentTime)
            put(COL_STATUS_SYNC, 0) // 0 = Belum tersinkron
        }

        val result = db.insert(TABLE_IZIN_PULANG, null, values)
        db.close()
        return result != -1L
    }

    /**
     * Like getUnsyncedData, this leaves the database open and hands the caller a cursor that the
     * caller must close.
     */
    fun getUnsyncedIzinPulang(): Cursor {
        val db = this.readableDatabase
        return db.rawQuery("SELECT * FROM $TABLE_IZIN_PULANG WHERE $COL_STATUS_SYNC = 0 ORDER BY $COL_TIMESTAMP ASC", null)
    }

    /**
     * Marks one permit row as sent. An unknown id changes nothing.
     */
    fun updateIzinPulangSynced(id: Int) {
        val db = this.writableDatabase
        val values = ContentValues().apply {
            put(COL_STATUS_SYNC, 1) // Ubah status jadi 1 (Sudah Tersinkron)
        }
        db.update(TABLE_IZIN_PULANG, values, "$COL_ID=?", arrayOf(id.toString()))
        db.close()
    }

    // ================= OPERASIONAL ABSEN EKSTRA KEPSEK KHUSUS OFFLINE=================
    fun insertAbsenKepsekOffline(nip: String, userId: String, jenisAbsen: String, lat: Double, lon: Double, acc: Double, fileName: String): Boolean {
        val db = this.writableDatabase
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val currentTime = sdf.format(Date())

        val values = ContentValues().apply {
            put(COL_NIP_GURU, nip)
            put(COL_USER_ID, userId)
            put(COL_JENIS, jenisAbsen)
            put(COL_TIMESTAMP, currentTime)
            put(COL_LAT, lat)
            put(COL_LON, lon)
            put(COL_ACC, acc)
            put(COL_FILE_FOTO, fileName)
            put(COL_STATUS_SYNC, 0) // Belum tersinkronisasi
        }

        val result = db.insert(TABLE_ABSEN_KEPSEK, null, values)
        db.close()
        return result != -1L
    }

    /**
     * Unlike getPendingAbsenGuruStatus, this has no status_sync filter. It returns the newest type
     * recorded today whether synced or not, or null if there is none today.
     */
    fun getLastAbsenKepsekToday(nip: String): String? {
        val db = this.readableDatabase
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val today = sdf.format(Date())

        val cursor = db.rawQuery(
            "SELECT $COL_JENIS FROM $TABLE_ABSEN_KEPSEK WHERE $COL_NIP_GURU = ? AND $COL_TIMESTAMP LIKE ? ORDER BY $COL_ID DESC LIMIT 1",
            arrayOf(nip, "$today%")
        )

        var status: String? = null
        if (cursor.moveToFirst()) {
            status = cursor.getString(0)
        }
        cursor.close()
        db.close()
        return status
    }

    /**
     * Removes synced rows older than seven days from all four tables. Unsynced rows are kept no
     * matter how old they are.
     */
    fun autoCleanupOldData() {
        val db = this.writableDatabase
        val calendar = Calendar.getInstance()

        // Hapus data lama yang statusnya sudah terkirim/synced = 1 dan berusia lebih dari 7 hari
        calendar.add(Calendar.DAY_OF_YEAR, -7)
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        // The cutoff is the current clock time seven days back, in the stored format. For example,
        // a run at "10:00:00" deletes synced rows stamped before 10:00:00 on the date seven days
        // earlier, and keeps that day's later rows.
        val limitDate = sdf.format(calendar.time)

        // The same condition is applied to each table in turn, all using one shared cutoff string.
        db.delete(TABLE_ABSEN_SCAN, "$COL_STATUS_SYNC = 1 AND $COL_TIMESTAMP < ?", arrayOf(limitDate))
        db.delete(TABLE_ABSEN_GURU, "$COL_STATUS_SYNC = 1 AND $COL_TIMESTAMP < ?", arrayOf(limitDate))
        db.delete(TABLE_IZIN_PULANG, "$COL_STATUS_SYNC = 1 AND $COL_TIMESTAMP < ?", arrayOf(limitDate))
        db.delete(TABLE_ABSEN_KEPSEK, "$COL_STATUS_SYNC = 1 AND $COL_TIMESTAMP < ?", arrayOf(limitDate))
        db.close()
    }
}
