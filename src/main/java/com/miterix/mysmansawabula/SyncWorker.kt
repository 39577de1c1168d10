/*
 * Runs as a WorkManager background job that uploads four batches of offline-recorded rows to the
 * server, one after another: siswa scans, guru attendance with photos, izin pulang records with
 * photos, and kepsek attendance with photos. Each batch reads the rows still unsynced, builds one
 * JSON array, and POSTs it as a single form field beside a mode value. On a "success" reply it
 * marks as synced only the ids the server lists in synced_ids, and for photo batches it deletes
 * those rows' photo files first. A failed batch sets one shared flag but does not stop the later
 * batches, and that flag picks retry or success at the end.
 */
package com.miterix.mysmansawabula

import android.content.ContentValues
import android.content.Context
import android.util.Base64
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * WorkManager calls doWork on a background thread, so the blocking network and file I/O below does
 * not run on the main thread.
 */
class SyncWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    /**
     * Uses one DatabaseHelper for all four batches and returns Result.retry() if any batch failed,
     * otherwise Result.success().
     */
    override fun doWork(): Result {
        val dbHelper = DatabaseHelper(applicationContext)
        // Shared by all four batches and never reset once set, so one failed batch makes the whole
        // run retry. The next run resends every row of every batch that is still unsynced.
        var isRetryNeeded = false

        val cursorSiswa = dbHelper.getUnsyncedData()
        // With no unsynced rows no request is made, but the cursor is still closed below.
        if (cursorSiswa.count > 0) {
            val jsonArraySiswa = JSONArray()
            while (cursorSiswa.moveToNext()) {
                val obj = JSONObject()
                // The local row id is sent so the server can echo it back in synced_ids, which is
                // the only way a row gets marked as synced.
                obj.put("id", cursorSiswa.getInt(cursorSiswa.getColumnIndexOrThrow("id")))
                obj.put("nisn", cursorSiswa.getString(cursorSiswa.getColumnIndexOrThrow("nisn")))
                obj.put("scan_type", cursorSiswa.getString(cursorSiswa.getColumnIndexOrThrow("scan_type")))
                obj.put("nip_guru", cursorSiswa.getString(cursorSiswa.getColumnIndexOrThrow("nip_guru")))
                obj.put("user_id", cursorSiswa.getString(cursorSiswa.getColumnIndexOrThrow("user_id")))
                obj.put("waktu_scan", cursorSiswa.getString(cursorSiswa.getColumnIndexOrThrow("waktu_scan")))
                jsonArraySiswa.put(obj)
            }
            try {
                // Uses 15-second timeouts, while the three photo batches use 30 seconds because
                // their payloads carry Base64 images.
                val url = URL("https://attendance.example/api/guru/api_absensi_siswa_piket.php")
                val conn = url.openConnection() as HttpURLConnection
                try {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 15000
                conn.readTimeout = 15000
                // The JSON is URL-encoded because its quotes, colons and brackets would otherwise
                // break the form body. For example, [{"id":1}] is sent as
                // %5B%7B%22id%22%3A1%7D%5D.
                val postData = "mode=sync_offline&data_sync=" + URLEncoder.encode(jsonArraySiswa.toString(), "UTF-8")
                // Writing the body sends the request. The responseCode read next waits for the
                // server's reply.
                OutputStreamWriter(conn.outputStream).use { writer -> writer.write(postData); writer.flush() }
                // A non-200 status or a status other than "success" leaves every row unsynced and
                // requests a retry.
                if (conn.responseCode == 200) {
                    val jsonResponse = JSONObject(BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() })
                    // Only the listed ids are marked. If ids 3, 4 and 5 are sent and synced_ids is
                    // [3, 5], row 4 stays unsynced and is sent again next run, yet this batch does
                    // not ask for a retry.
                    if (jsonResponse.getString("status") == "success") {
                        val syncedIds = jsonResponse.getJSONObject("data").getJSONArray("synced_ids")
                        // A missing data object or synced_ids array throws here and is caught
                        // below as a retry.
                        for (i in 0 until syncedIds.length()) { dbHelper.updateStatusSynced(syncedIds.getInt(i)) }
                    } else { isRetryNeeded = true }
                } else { isRetryNeeded = true }
                } finally { conn.disconnect() }
            } catch (e: Exception) { isRetryNeeded = true }
        }
        // Closed after the upload whether or not a request was made.
        cursorSiswa.close()

        val dbReadable = dbHelper.readableDatabase
        // Queries the table directly rather than through a helper method, picking only rows with
        // status_sync = 0.
        val cursorGuru = dbReadable.rawQuery("SELECT * FROM tbl_absen_guru_offline WHERE status_sync = 0", null)
        if (cursorGuru.count > 0) {
            val jsonArrayGuru = JSONArray()
            while (cursorGuru.moveToNext()) {
                // The photo is read from the app's files folder by its stored file name.
                val fotoName = cursorGuru.getString(cursorGuru.getColumnIndexOrThrow("file_foto"))
                // Stays empty if the file is missing or cannot be read, and the record is still
                // sent with an empty image_data.
                var base64Image = ""
                try {
                    val file = File(applicationContext.filesDir, "absen_offline/$fotoName")
                    // NO_WRAP keeps the Base64 text on one line with no newlines inside the JSON
                    // string. The whole file is read into memory.
                    if (file.exists()) base64Image = Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
                } catch(e: Exception){}

                val obj = JSONObject()
                obj.put("id", cursorGuru.getInt(cursorGuru.getColumnIndexOrThrow("id")))
                // The server keys differ from the column names: nip comes from nip_guru and
                // waktu_absen from waktu_scan.
                obj.put("nip", cursorGuru.getString(cursorGuru.getColumnIndexOrThrow("nip_guru")))
                obj.put("user_id", cursorGuru.getString(cursorGuru.getColumnIndexOrThrow("user_id")))
                obj.put("jenis_absen", cursorGuru.getString(cursorGuru.getColumnIndexOrThrow("jenis_absen")))
                obj.put("waktu_absen", cursorGuru.getString(cursorGuru.getColumnIndexOrThrow("waktu_scan")))
                // Coordinates are read as doubles, so a NULL column comes back as 0.0.
                obj.put("lat", cursorGuru.getDouble(cursorGuru.getColumnIndexOrThrow("latitude")))
                obj.put("lon", cursorGuru.getDouble(cursorGuru.getColumnIndexOrThrow("longitude")))
                obj.put("image_data", base64Image)
                jsonArrayGuru.put(obj)
            }

            try {
                val url = URL("https://attendance.example/api/guru/api_absen_native.php")
                val conn = url.openConnection() as HttpURLConnection
                try {
                // Longer 30-second timeouts allow for the larger photo payload.
                conn.requestMethod = "POST"; conn.doOutput = true; conn.connectTimeout = 30000; conn.readTimeout = 30000
                val postData = "mode=sync_offline_guru&data_sync=" + URLEncoder.encode(jsonArrayGuru.toString(), "UTF-8")
                OutputStreamWriter(conn.outputStream).use { writer -> writer.write(postData); writer.flush() }

                if (conn.responseCode == 200) {
                    val jsonResponse = JSONObject(BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() })
                    if (jsonResponse.getString("status") == "success") {

                        // Remove the stored photo of every synced record, then mark it as synced
                        val syncedIds = jsonResponse.getJSONObject("data").getJSONArray("synced_ids")
                        // One writable handle is reused for every id in the loop.
                        val dbWrite = dbHelper.writableDatabase
                        for (i in 0 until syncedIds.length()) {
                            val id = syncedIds.getInt(i)

                            // The file name is looked up before the row is flagged. If the work
                            // stops between the delete and the update, the row stays unsynced
                            // without its photo and is later resent with an empty image_data.
                            val c = dbWrite.rawQuery("SELECT file_foto FROM tbl_absen_guru_offline WHERE id = ?", arrayOf(id.toString()))
                            if(c.moveToFirst()) {
                                val f = java.io.File(applicationContext.filesDir, "absen_offline/" + c.getString(0))
                                // The result of delete is ignored, so a file that cannot be
                                // removed does not stop the row from being marked as synced.
                                if(f.exists()) f.delete()
                            }
                            c.close()

                            val values = ContentValues().apply {
                                put("status_sync", 1)
                            }
                            // Setting status_sync to 1 drops the row from the status_sync = 0
                            // query on later runs.
                            dbWrite.update("tbl_absen_guru_offline", values, "id=?", arrayOf(id.toString()))
                        }

                    } else { isRetryNeeded = true }
                } else { isRetryNeeded = true }
                } finally { conn.disconnect() }
            } catch(e: Exception) { isRetryNeeded = true }
        }
        // Closed after the upload whether or not a request was made.
        cursorGuru.close()

        // ====================================================================
        // SINKRONISASI IZIN PULANG CEPAT
        // ====================================================================
        val cursorIzin = dbHelper.getUnsyncedIzinPulang()
        // As with the other batches, an empty result skips the request.
        if (cursorIzin.count > 0) {
            val jsonArrayIzin = JSONArray()
            while (cursorIzin.moveToNext()) {
                val fotoName = cursorIzin.getString(cursorIzin.getColumnIndexOrThrow("file_foto"))
                var base64Image = ""
                try {
                    // Izin photos are kept in their own folder, izin_offline, apart from the
                    // teacher photos.
                    val file = File(applicationContext.filesDir, "izin_offline/$fotoName")
                    if (file.exists()) base64Image = Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
                } catch(e: Exception){}

                val obj = JSONObject()
                obj.put("id", cursorIzin.getInt(cursorIzin.getColumnIndexOrThrow("id")))
                obj.put("nisn", cursorIzin.getString(cursorIzin.getColumnIndexOrThrow("nisn")))
                obj.put("keterangan", cursorIzin.getString(cursorIzin.getColumnIndexOrThrow("keterangan")))
                obj.put("nip_guru", cursorIzin.getString(cursorIzin.getColumnIndexOrThrow("nip_guru")))
                obj.put("user_id", cursorIzin.getString(cursorIzin.getColumnIndexOrThrow("user_id")))
                // waktu_izin is filled from the waktu_scan column.
                obj.put("waktu_izin", cursorIzin.getString(cursorIzin.getColumnIndexOrThrow("waktu_scan")))
                obj.put("image_data", base64Image)
                jsonArrayIzin.put(obj)
            }

            try {
                // Same endpoint as the siswa batch. The mode value sync_pulang_cepat tells the two
                // requests apart.
                val url = URL("https://attendance.example/api/guru/api_absensi_siswa_piket.php")
                val conn = url.openConnection() as HttpURLConnection
                try {
                conn.requestMethod = "POST"; conn.doOutput = true; conn.connectTimeout = 30000; conn.readTimeout = 30000
                // This batch is encoded the same way as the others: one URL-encoded JSON array
                // under data_sync.
                val postData = "mode=sync_pulang_cepat&data_sync=" + URLEncoder.encode(jsonArrayIzin.toString(), "UTF-8")
                OutputStreamWriter(conn.outputStream).use { writer -> writer.write(postData); writer.flush() }

                if (conn.responseCode == 200) {
                    val jsonResponse = JSONObject(BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() })
                    if (jsonResponse.getString("status") == "success") {
                        val syncedIds = jsonResponse.getJSONObject("data").getJSONArray("synced_ids")
                        for (i in 0 until syncedIds.length()) {
                            val id = syncedIds.getInt(i)

                            val c = dbHelper.writableDatabase.rawQuery("SELECT file_foto FROM tbl_izin_pulang_offline WHERE id = ?", arrayOf(id.toString()))
                            if(c.moveToFirst()) {
                                val f = java.io.File(applicationContext.filesDir, "izin_offline/" + c.getString(0))
                                if(f.exists()) f.delete()
                            }
                            c.close()

                            // Unlike the teacher and kepsek batches, the synced flag is set
                            // through the helper, not by a direct update. The helper closes the
                            // database, so each row's query above asks the helper for it again.
                            dbHelper.updateIzinPulangSynced(id)
                        }
                    } else { isRetryNeeded = true }
                } else { isRetryNeeded = true }
                } finally { conn.disconnect() }
            } catch(e: Exception) { isRetryNeeded = true }
        }
        // Closed after the upload whether or not a request was made.
        cursorIzin.close()

        // ====================================================================
        // SINKRONISASI ABSEN KEPALA SEKOLAH
        // ====================================================================

        val cursorKepsek = dbHelper.readableDatabase.rawQuery("SELECT * FROM tbl_absen_kepsek_offline WHERE status_sync = 0", null)
        // This batch has the same shape as the teacher batch, but with its own table, photo folder
        // and endpoint.
        if (cursorKepsek.count > 0) {
            val jsonArrayKepsek = JSONArray()
            while (cursorKepsek.moveToNext()) {
                val fotoName = cursorKepsek.getString(cursorKepsek.getColumnIndexOrThrow("file_foto"))
                var base64Image = ""
                try {
                    val file = File(applicationContext.filesDir, "absen_kepsek_offline/$fotoName")
                    if (file.exists()) base64Image = Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
                } catch(e: Exception){}

                val obj = JSONObject()
                obj.put("id", cursorKepsek.getInt(cursorKepsek.getColumnIndexOrThrow("id")))
                obj.put("nip", cursorKepsek.getString(cursorKepsek.getColumnIndexOrThrow("nip_guru")))
                obj.put("user_id", cursorKepsek.getString(cursorKepsek.getColumnIndexOrThrow("user_id")))
                obj.put("jenis_absen", cursorKepsek.getString(cursorKepsek.getColumnIndexOrThrow("jenis_absen")))
                obj.put("waktu_absen", cursorKepsek.getString(cursorKepsek.getColumnIndexOrThrow("waktu_scan")))
                obj.put("lat", cursorKepsek.getDouble(cursorKepsek.getColumnIndexOrThrow("latitude")))
                obj.put("lon", cursorKepsek.getDouble(cursorKepsek.getColumnIndexOrThrow("longitude")))
                obj.put("image_data", base64Image)
                jsonArrayKepsek.put(obj)
            }

            try {
                // Posts to its own kepsek endpoint with the mode sync_offline_kepsek.
                val url = URL("https://attendance.example/api/kepsek/api_absen_kepsek.php")
                val conn = url.openConnection() as HttpURLConnection
                try {
                conn.requestMethod = "POST"; conn.doOutput = true; conn.connectTimeout = 30000; conn.readTimeout = 30000
                val postData = "mode=sync_offline_kepsek&data_sync=" + URLEncoder.encode(jsonArrayKepsek.toString(), "UTF-8")
                OutputStreamWriter(conn.outputStream).use { writer -> writer.write(postData); writer.flush() }

                if (conn.responseCode == 200) {
                    val jsonResponse = JSONObject(BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() })
                    if (jsonResponse.getString("status") == "success") {
                        val syncedIds = jsonResponse.getJSONObject("data").getJSONArray("synced_ids")
                        val dbWrite = dbHelper.writableDatabase
                        for (i in 0 until syncedIds.length()) {
                            val id = syncedIds.getInt(i)
                            // The photo file is removed before the row's status_sync is set to 1,
                            // in the same order as the guru batch.
                            val c = dbWrite.rawQuery("SELECT file_foto FROM tbl_absen_kepsek_offline WHERE id = ?", arrayOf(id.toString()))
                            if(c.moveToFirst()) {
                                val f = java.io.File(applicationContext.filesDir, "absen_kepsek_offline/" + c.getString(0))
                                if(f.exists()) f.delete()
                            }
                            c.close()
                            val values = ContentValues().apply { put("status_sync", 1) }
                            // Only rows listed in synced_ids are updated. All other kepsek rows
                            // keep status_sync = 0 and are resent on the next run.
                            dbWrite.update("tbl_absen_kepsek_offline", values, "id=?", arrayOf(id.toString()))
                        }
                    } else { isRetryNeeded = true }
                } else { isRetryNeeded = true }
                } finally { conn.disconnect() }
            } catch(e: Exception) { isRetryNeeded = true }
        }
        // Closed after the upload whether or not a request was made.
        cursorKepsek.close()

        // Runs after all four batches, whatever their outcome, so it sees the synced flags set in
        // this run.
        dbHelper.autoCleanupOldData()
        // Result.retry() has WorkManager run this work again under its backoff policy, and the
        // next run rebuilds every batch from the current unsynced rows.
        return if (isRetryNeeded) Result.retry() else Result.success()
    }
}
