/*
 * Checks the student point detail screen reached as a user reaches it: a recap list is launched,
 * the student's row is tapped, and the intent that tap started is launched. The tests read the
 * profile header, the point history with its colours and running balance, and the follow-up log.
 * They also cover the refusal for a student deactivated after the list loaded, and the PDF report
 * saved to the Downloads collection with its completion notification. texts() and relayout() turn
 * a forced full layout into the strings a user would see.
 */
package com.miterix.mysmansawabula

import android.Manifest
import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Color
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Locale

class DetailPoinSiswaTest : AppTest() {

    /**
     * Collects texts depth-first in child order, keeping only visible TextViews; a group that is
     * invisible or gone drops its whole subtree, so a hidden note line never shows up in a row's
     * list.
     */
    private fun View.texts(): List<String> = when (this) {
        is TextView -> if (visibility == View.VISIBLE) listOf(text.toString()) else emptyList()
        is ViewGroup -> if (visibility == View.VISIBLE) (0 until childCount).flatMap { getChildAt(it).texts() } else emptyList()
        else -> emptyList()
    }

    private fun shown(a: DetailPoinSiswaActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * An exact 1080 by 9000 layout makes every row of these short lists an attached child that can
     * be read.
     */
    private fun View.relayout() {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(9000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 9000)
    }

    /** The detail as a row tap of the list screen [list] starts it, for the student [name]. */
    private fun detailFromRow(list: Class<out android.app.Activity>, rvId: Int, name: String): DetailPoinSiswaActivity {
        val a: android.app.Activity = launch(Intent(app, list))
        val rv = a.findViewById<RecyclerView>(rvId)
        waitUntil { rv.adapter != null }
        // After the full layout the first row whose first visible text is the name is tapped;
        // first throws if no row matches or if a row has no visible text at all.
        rv.relayout()
        (0 until rv.childCount).map { rv.getChildAt(it) }.first { it.texts().first() == name }.performClick()
        val d: DetailPoinSiswaActivity = launch(started(a))
        // A filled name header marks the detail request as answered.
        waitUntil { shown(d, R.id.tvNamaSiswa).isNotEmpty() }
        d.findViewById<View>(android.R.id.content).relayout()
        return d
    }

    /**
     * Formats the date daysAgo days before today as day and short month in the Indonesian locale,
     * the form of the history date column.
     */
    private fun dayMonth(daysAgo: Long) =
        SimpleDateFormat("dd MMM", Locale("id", "ID")).format(java.sql.Date.valueOf(LocalDate.now().minusDays(daysAgo)))

    @Test
    fun showsProfileBalanceHistoryAndNoFollowUps() {
        login("198503142010012001", "guru123")
        val d = detailFromRow(RekapPoinWaliActivity::class.java, R.id.rvRekapPoin, "Rizky Pratama")
        // History is newest first and the bracket is the balance after each entry: +5 gives 5, +20
        // gives 25, -5 gives 20, which matches the total in the header.
        assertEquals(listOf("Rizky Pratama", "0081234563", "X-1", "20", "Periode: Ganjil 2026/2027"),
            listOf(R.id.tvNamaSiswa, R.id.tvNisn, R.id.tvKelas, R.id.tvTotalPoin, R.id.tvPeriodeInfo).map { shown(d, it) })
        val rv = d.findViewById<RecyclerView>(R.id.rvHistory)
        val rows = (0 until rv.childCount).map { rv.getChildAt(it) }
        assertEquals(listOf(
            listOf(dayMonth(10), "08:00", "Menjadi petugas upacara", "Oleh: Rina Marlina, S.Psi.", "-5", "(20)"),
            listOf(dayMonth(15), "10:05", "Membolos pada jam pelajaran", "Oleh: Budi Santoso, S.Pd.", "+20", "(25)",
                "Catatan: Tidak masuk jam ke-3 dan ke-4"),
            listOf(dayMonth(20), "07:40", "Terlambat datang ke sekolah", "Oleh: Siti Rahmawati, S.Pd.", "+5", "(5)")),
            rows.map { it.texts() })
        // A decrease is drawn in one colour and an increase in another, read from the point text's
        // current colour.
        assertEquals(Color.parseColor("#10B981"), rows[0].findViewById<TextView>(R.id.tvPoinVal).currentTextColor)
        assertEquals(Color.parseColor("#EF4444"), rows[1].findViewById<TextView>(R.id.tvPoinVal).currentTextColor)
        assertEquals(View.GONE, d.findViewById<View>(R.id.tvEmptyHistory).visibility)
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.tvEmptyLogs).visibility)
    }

    @Test
    fun aStudentDeactivatedWhileTheListIsOpenGetsTheServersMessage() {
        login("198503142010012001", "guru123")
        val a: android.app.Activity = launch(Intent(app, RekapPoinWaliActivity::class.java))
        val rv = a.findViewById<RecyclerView>(R.id.rvRekapPoin)
        waitUntil { rv.adapter != null }
        rv.relayout()
        // The student is deactivated after the list has loaded, so the row can still be tapped but
        // the detail request is refused; the period header then falls back to a dash.
        stub.Db.exec("UPDATE siswa SET status_akun = 'Nonaktif' WHERE nisn = '0081234563'")
        (0 until rv.childCount).map { rv.getChildAt(it) }.first { it.texts().first() == "Rizky Pratama" }.performClick()
        val d: DetailPoinSiswaActivity = launch(started(a))
        settle()
        assertEquals("Siswa tidak ditemukan", latestToast())
        assertEquals("Periode: -", shown(d, R.id.tvPeriodeInfo))
    }

    @Test
    fun followUpsAndThePdfReportIntoDownloads() {
        login("198709182011012005", "bk123")
        val d = detailFromRow(RekapPoinBKActivity::class.java, R.id.rvRekapBK, "Muhammad Ilham")
        val logs = d.findViewById<RecyclerView>(R.id.rvLogs)
        assertEquals(listOf(SimpleDateFormat("dd MMM yyyy", Locale("id", "ID")).format(java.sql.Date.valueOf(LocalDate.now().minusDays(2))),
            "Poin saat itu: ", "60", "Pemanggilan orang tua", "Catatan: Orang tua hadir ke sekolah", "Oleh: Rina Marlina, S.Psi."),
            logs.getChildAt(0).texts())

        // Granted so the completion notification checked below can be posted.
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        d.click(R.id.fabDownload)
        // The outcome toast replaces the starting one.
        waitUntil { latestToast() != "Mulai mengunduh..." }
        assertEquals("DOWNLOAD SUKSES! \u2705", latestToast())
        // The last row of the Downloads query is taken as the report just inserted.
        d.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use { c ->
            assertTrue(c.moveToLast())
            val col = { name: String -> c.getString(c.getColumnIndexOrThrow(name)) }
            assertTrue(col(MediaStore.MediaColumns.DISPLAY_NAME).matches(Regex("Detail_Poin_0071234565_\\d+\\.pdf")))
            assertEquals("Download", col(MediaStore.MediaColumns.RELATIVE_PATH))
            // Read as ISO-8859-1 so each byte maps to one character and the PDF's text can be
            // searched without charset errors.
            val text = File(col(MediaStore.MediaColumns.DATA)).readText(Charsets.ISO_8859_1)
            assertTrue(text.startsWith("%PDF"))
            assertTrue(text, text.contains("Muhammad Ilham") && text.contains("Saldo akhir: 60") && text.contains("Pemanggilan orang tua"))
        }
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(202)
        assertEquals("Download Selesai", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(n.contentIntent).savedIntent.action)

        // without a teacher's session the stand-in refuses the report
        session.edit().remove("NIP_USERNAME").commit()
        d.click(R.id.fabDownload)
        // The failure toast carries the HTTP status of the refused request.
        waitUntil { latestToast()!!.startsWith("Gagal") }
        assertEquals("Gagal: Server Error: 403", latestToast())
    }
}
