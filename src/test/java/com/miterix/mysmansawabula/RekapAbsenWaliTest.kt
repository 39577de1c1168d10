/*
 * Exercises the homeroom attendance recap screen under Robolectric against data written straight
 * into stub.Db. seedMarch stores daily attendance and club meetings for March 2026, and
 * openOnMarch4 logs in as X-1's homeroom teacher and moves the reference date to 4 March. Each
 * test reads recap rows back as lists of visible texts, laying out the RecyclerView first so its
 * rows exist, and uses waitUntil for the asynchronous answers before asserting. The tests cover
 * the week, month and semester ranges, the club tab, a late club answer after a tab switch, the
 * PDF export and a teacher with no class.
 */
package com.miterix.mysmansawabula

import android.Manifest
import android.app.DatePickerDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.sql.Date

class RekapAbsenWaliTest : AppTest() {

    /**
     * Collects the text of every visible TextView depth first and skips a hidden view with its
     * whole subtree, so a collapsed section adds nothing and the order follows the layout.
     */
    private fun View.texts(): List<String> = when (this) {
        is TextView -> if (visibility == View.VISIBLE) listOf(text.toString()) else emptyList()
        is ViewGroup -> if (visibility == View.VISIBLE) (0 until childCount).flatMap { getChildAt(it).texts() } else emptyList()
        else -> emptyList()
    }

    private fun RecyclerView.row(name: String): View? {
        // A RecyclerView only creates children for rows that fit its bounds, so measuring and
        // laying it out at 1080 by 9000 pixels lets getChildAt reach enough rows.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(9000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 9000)
        // A row is matched by its first visible text, the student name; null comes back when no
        // bound row has it, so waitUntil keeps polling.
        return (0 until childCount).map { getChildAt(it) }.firstOrNull { it.texts().firstOrNull() == name }
    }

    /** Attendance in March 2026 (a week nobody else's data touches): Aisyah and Rizky of X-1, and club meetings. */
    private fun seedMarch() {
        // Statuses by day of month for each NISN. Only 0081234563 has a record outside 2–7 March,
        // an Alpa on the 20th, which the week range leaves out and the month range counts.
        val days = mapOf(
            "0081234562" to listOf("02" to "Hadir", "03" to "Hadir", "04" to "Terlambat", "05" to "Sakit", "06" to "Hadir", "07" to "Hadir"),
            "0081234563" to listOf("02" to "Hadir", "03" to "Alpa", "04" to "Bolos", "05" to "Izin", "06" to "Pulang Cepat", "07" to "Hadir",
                "20" to "Alpa"))
        for ((nisn, list) in days) for ((d, st) in list)
            stub.Db.exec("INSERT INTO absensi_siswa (nisn, tanggal, status) VALUES (?, ?, ?)", nisn, Date.valueOf("2026-03-$d"), st)
        // Inserts one meeting, takes its generated id and records each (nisn, status) pair against
        // it, so every attendance row points at a meeting that exists.
        fun meeting(ekskul: Int, group: String, day: String, vararg att: Pair<String, String>) {
            val id = stub.Db.insert("INSERT INTO kegiatan_ekskul (ekskul_id, nama_kelompok, nip, tanggal, jam_mulai, jam_selesai, materi)"
                + " VALUES (?, ?, '199105052020121004', ?, TIME '15:30:00', TIME '17:00:00', 'Latihan')", ekskul, group, Date.valueOf(day))
            for ((nisn, st) in att) stub.Db.exec("INSERT INTO absen_ekskul (kegiatan_id, nisn, status_kehadiran) VALUES (?, ?, ?)", id, nisn, st)
        }
        // Only the meetings on 3, 4 and 5 March fall in the picked week, so the club tab shows
        // Rizky's two Pramuka meetings as Hadir 1 and Izin 1 and leaves out the Alpa on the 16th.
        meeting(1, "Putra", "2026-03-03", "0081234563" to "Hadir", "0081234561" to "Hadir")
        meeting(1, "Putra", "2026-03-05", "0081234563" to "Izin")
        // Has an empty group name; the club tab test expects this meeting to show as Basket
        // (Umum).
        meeting(2, "", "2026-03-04", "0081234561" to "Alpa")
        meeting(1, "Putra", "2026-03-16", "0081234563" to "Alpa")
    }

    /** Opens the recap as X-1's homeroom teacher and picks Wednesday 4 March 2026 as the reference date. */
    private fun openOnMarch4(): RekapAbsenWaliActivity {
        seedMarch()
        login("198503142010012001", "guru123")
        val a: RekapAbsenWaliActivity = launch(Intent(app, RekapAbsenWaliActivity::class.java))
        val rv = a.findViewById<RecyclerView>(R.id.rvRekap)
        waitUntil { rv.adapter != null }
        // Before any date is picked, the label already ends with the week marker, so week is the
        // starting range.
        assertTrue(a.findViewById<TextView>(R.id.tvFilterTanggal).text.endsWith("(1 Minggu)"))
        a.click(R.id.btnPilihTanggal)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // DatePickerDialog months are zero-based, so 2 selects March.
            updateDate(2026, 2, 4)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Rizky's H count reaches 2 only after the week of 4 March has loaded, which marks the
        // reload after the date change as finished.
        waitUntil { rv.row("Rizky Pratama")?.texts()?.get(2) == "H: 2" }
        return a
    }

    private fun RekapAbsenWaliActivity.rv() = findViewById<RecyclerView>(R.id.rvRekap)

    @Test
    fun weekOfThePickedDateMondayToSaturday() {
        val a = openOnMarch4()
        assertEquals("02 Mar - 07 Mar (1 Minggu)", a.findViewById<TextView>(R.id.tvFilterTanggal).text.toString())
        val rizky = a.rv().row("Rizky Pratama")!!
        assertEquals(listOf("Rizky Pratama", "0081234563", "H: 2", "T: 0", "PC: 1", "B: 1", "S: 0", "I: 1", "A: 1"), rizky.texts())
        // The A count is red when above zero and dark gray at zero, as the two rows check.
        assertEquals(Color.RED, rizky.findViewById<TextView>(R.id.tvA).currentTextColor)
        val aisyah = a.rv().row("Nur Aisyah")!!
        assertEquals(listOf("Nur Aisyah", "0081234562", "H: 4", "T: 1", "PC: 0", "B: 0", "S: 1", "I: 0", "A: 0"), aisyah.texts())
        assertEquals(Color.DKGRAY, aisyah.findViewById<TextView>(R.id.tvA).currentTextColor)
    }

    @Test
    fun monthOfThePickedDateAndTheActiveSemester() {
        val a = openOnMarch4()
        val spinner = a.findViewById<Spinner>(R.id.spinnerRentang)
        // Spinner positions 1 and 2 select the month and semester ranges.
        spinner.setSelection(1)
        waitUntil { a.rv().row("Rizky Pratama")?.texts()?.last() == "A: 2" } // the 20th counts too
        assertEquals("Maret 2026 (1 Bulan)", a.findViewById<TextView>(R.id.tvFilterTanggal).text.toString())

        spinner.setSelection(2)
        val inSemester = { st: String -> stub.Db.num("SELECT COUNT(*) FROM absensi_siswa x JOIN tahun_ajaran t ON t.is_aktif = 1"
            + " WHERE x.nisn = '0081234563' AND x.status = ? AND x.tanggal BETWEEN t.tanggal_mulai AND t.tanggal_selesai", st) }
        val semester = listOf("B: ${inSemester("Bolos")}", "S: 0", "I: ${inSemester("Izin")}", "A: ${inSemester("Alpa")}")
        // the semester's answer replaces the month's rows once it arrives
        waitUntil { a.rentangMode == "semester" && a.rv().row("Rizky Pratama")?.texts()?.takeLast(4) == semester }
        assertEquals("Satu Semester Aktif", a.findViewById<TextView>(R.id.tvFilterTanggal).text.toString())
        assertEquals(View.GONE, a.findViewById<View>(R.id.btnPilihTanggal).visibility)
    }

    @Test
    fun clubTabListsMembersAndExpandsOneStudentAtATime() {
        val a = openOnMarch4()
        a.click(R.id.cardTabEkskul)
        assertEquals(View.GONE, a.findViewById<View>(R.id.cardFilterRentang).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.fabDownload).visibility)
        // The expand area exists only in the club tab's row layout, so its presence shows the club
        // rows have replaced the class rows.
        waitUntil { a.rv().row("Rizky Pratama")?.findViewById<View>(R.id.layoutKlikExpand) != null }
        // Kegiatan counts distinct clubs. Rizky attended two Pramuka (Putra) meetings that week
        // and gets 1, while Ahmad Fauzi attended one Pramuka and one Basket meeting and gets 2.
        assertEquals(listOf("Rizky Pratama", "NISN: 0081234563 (1 Kegiatan)"), a.rv().row("Rizky Pratama")!!.texts())
        assertEquals("NISN: 0081234561 (2 Kegiatan)", a.rv().row("Ahmad Fauzi")!!.texts()[1])

        // Expanding adds the per-club tallies to the row's visible texts and turns the arrow to
        // 270 degrees.
        a.rv().row("Rizky Pratama")!!.findViewById<View>(R.id.layoutKlikExpand).performClick()
        waitUntil { a.rv().row("Rizky Pratama")!!.texts().size > 2 }
        assertEquals(listOf("Pramuka (Putra)", "Hadir", "1", "Sakit", "0", "Izin", "1", "Alpa", "0"), a.rv().row("Rizky Pratama")!!.texts().drop(2))
        assertEquals(270f, a.rv().row("Rizky Pratama")!!.findViewById<View>(R.id.imgExpand).rotation)

        // Expanding a second student collapses the first, so Rizky's row drops back to its name
        // and NISN line.
        a.rv().row("Ahmad Fauzi")!!.findViewById<View>(R.id.layoutKlikExpand).performClick()
        waitUntil { a.rv().row("Rizky Pratama")!!.texts().size == 2 }
        assertEquals(listOf("Basket (Umum)", "Hadir", "0", "Sakit", "0", "Izin", "0", "Alpa", "1",
            "Pramuka (Putra)", "Hadir", "1", "Sakit", "0", "Izin", "0", "Alpa", "0"), a.rv().row("Ahmad Fauzi")!!.texts().drop(2))

        a.click(R.id.cardTabKelas)
        // tvH exists only in the class tab's row layout, so finding it confirms the class rows are
        // back.
        waitUntil { a.rv().row("Rizky Pratama")?.findViewById<View>(R.id.tvH) != null }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.cardFilterRentang).visibility)
    }

    /** True while a Volley answer is posted to the main thread and not yet handled. */
    private fun volleyAnswerWaiting(): Boolean {
        // Walks the main looper's pending messages from the private mMessages head along each
        // Message's next field, both read by reflection.
        val q = android.os.Looper.getMainLooper().queue
        val next = android.os.Message::class.java.getDeclaredField("next").apply { isAccessible = true }
        // Locks the queue object, which MessageQueue itself synchronizes on when it adds or
        // removes messages, so the chain cannot change during the walk.
        synchronized(q) {
            var m = android.os.MessageQueue::class.java.getDeclaredField("mMessages").apply { isAccessible = true }.get(q) as android.os.Message?
            while (m != null) {
                // A message whose callback class is in the com.android.volley package is taken as
                // a Volley response queued but not yet run.
                if (m.callback?.javaClass?.name?.startsWith("com.android.volley.") == true) return true
                m = next.get(m) as android.os.Message?
            }
        }
        return false
    }

    @Test
    fun switchingBackBeforeTheClubAnswerShowsOnlyTheClassRows() {
        val a = openOnMarch4()
        // Settling before the switch lets the class tab's own work finish, so any Volley message
        // found afterwards is taken as the club tab's answer.
        settle()
        a.click(R.id.cardTabEkskul)
        // the club tab's answer is in and waits on the main thread, not yet handled
        val end = System.currentTimeMillis() + 30000
        // Polls every 10 ms for up to 30 seconds and fails if no answer has been queued by then.
        while (!volleyAnswerWaiting()) { assertTrue("no answer came", System.currentTimeMillis() < end); Thread.sleep(10) }
        // Switching back while the club answer is still queued means it is handled after the class
        // tab is active again. The asserts expect it neither to empty nor to replace the class
        // rows.
        a.click(R.id.cardTabKelas)
        settle()
        assertEquals(View.GONE, a.findViewById<View>(R.id.tvEmpty).visibility)
        assertEquals(listOf("Rizky Pratama", "0081234563", "H: 2", "T: 0", "PC: 1", "B: 1", "S: 0", "I: 1", "A: 1"), a.rv().row("Rizky Pratama")!!.texts())
    }

    @Test
    fun pdfRecapOfTheWeekIntoDownloads() {
        val a = openOnMarch4()
        // Granting the notification permission lets the finished-download notification be posted
        // and checked below.
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        a.click(R.id.fabDownload)
        // Waits for any toast other than the start message, which is the download's outcome.
        waitUntil { latestToast() != "Mulai mengunduh..." }
        assertEquals("DOWNLOAD SUKSES! ✅", latestToast())
        // Queries Downloads and takes its last row as the file just written.
        a.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use { c ->
            assertTrue(c.moveToLast())
            val col = { name: String -> c.getString(c.getColumnIndexOrThrow(name)) }
            assertTrue(col(MediaStore.MediaColumns.DISPLAY_NAME).matches(Regex("Rekap_Kelas_minggu_\\d+\\.pdf")))
            // ISO-8859-1 maps each byte to one char, so the binary PDF reads as a string that can
            // be searched without decoding errors.
            val text = File(col(MediaStore.MediaColumns.DATA)).readText(Charsets.ISO_8859_1)
            assertTrue(text.startsWith("%PDF"))
            assertTrue(text, text.contains("Rekap Absensi Kelas X-1") && text.contains("minggu, 2026-03-02 s/d 2026-03-07"))
            // The PDF row holds the NISN, the name and seven counts, with any run of spaces
            // allowed between them.
            assertTrue(text, Regex("0081234563 +Rizky Pratama +2 +0 +0 +1 +1 +1 +1").containsMatchIn(text))
        }
        // Looks up the notification posted under id 303 and checks its text.
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(303)
        assertEquals("Download Selesai", n.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun aTeacherWithoutAClassSeesTheStandInsMessage() {
        // This NIP leads the club meetings in seedMarch but has no homeroom class, so the recap
        // shows its empty message.
        login("199105052020121004", "guru123")
        val a: RekapAbsenWaliActivity = launch(Intent(app, RekapAbsenWaliActivity::class.java))
        val empty = a.findViewById<TextView>(R.id.tvEmpty)
        waitUntil { empty.visibility == View.VISIBLE }
        assertEquals("Anda tidak terdaftar sebagai wali kelas", empty.text.toString())
    }
}
