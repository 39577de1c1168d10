/*
 * Robolectric tests for a coach's club history list and its session detail screen. The history
 * helper walks the real navigation: login, the club list, a tap on the club's row, the hub
 * launched from the intent that tap started, then the history button. It waits until the month
 * filter chips are built. Expected counts come from SQL over the stub database through the putri
 * query tail, so sessions added by other seeds do not break the assertions. The last test follows
 * one session into the detail screen, checks its extras, rows and recap, then saves the PDF report
 * and reads it back through MediaStore.
 */
package com.miterix.mysmansawabula

import android.Manifest
import android.app.Application
import android.content.ContentUris
import android.content.Intent
import android.graphics.Color
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stub.Db

/** The coach's history: RiwayatEkskul and DetailRiwayat. */
class RiwayatEkskulTest : AppTest() {

    /** Login, the dashboard's Ekskul card, the club row, then the hub's history card. */
    private fun history(user: String, club: String): RiwayatEkskulActivity {
        login(user, "guru123")
        val list = launch<EkskulActivity>(Intent(app, EkskulActivity::class.java))
        val rv = list.findViewById<RecyclerView>(R.id.rvEkskul)
        // Rows are looked up only once the club list has an adapter; first throws if no row shows
        // the club's name.
        waitUntil { rv.adapter != null }
        rv.rows().first { it.text(R.id.tvNamaEkskul) == club }.performClick()
        // The hub is launched from the intent taken from the list screen with started, so it
        // receives whatever extras the row tap put there.
        val hub = launch<DetailEkskulActivity>(started(list))
        hub.click(R.id.btnRiwayatEkskul)
        val r = launch<RiwayatEkskulActivity>(started(hub))
        // The container gets its chips only after the month data is in, so a child count above
        // zero means later chip lookups can find their labels.
        waitUntil { r.findViewById<LinearLayout>(R.id.layoutFilterContainer).childCount > 0 }
        return r
    }

    /**
     * Each row is reduced to "date|topic", so whole timelines compare as plain string lists.
     */
    private fun RiwayatEkskulActivity.sessions() =
        findViewById<RecyclerView>(R.id.rvRiwayat).rows().map { "${it.text(R.id.tvTanggal)}|${it.text(R.id.tvMateri)}" }

    private fun RiwayatEkskulActivity.chip(label: String): TextView {
        val box = findViewById<LinearLayout>(R.id.layoutFilterContainer)
        // Chips are TextViews added directly to the container; first throws if no chip shows the
        // label.
        return (0 until box.childCount).map { box.getChildAt(it) as TextView }.first { it.text.toString() == label }
    }

    /** Sessions of Pramuka's 'Putri' group (Siti's): the three past ones of 10-clubs.sql and any other seed's ones. */
    private val putri = "FROM kegiatan_ekskul k JOIN ekskul e ON e.ekskul_id = k.ekskul_id WHERE e.nama_ekskul = 'Pramuka' AND k.nama_kelompok = 'Putri'"

    @Test
    fun historyListsTheGroupsSessionsWithCountsAndFiltersByMonth() {
        val r = history("198503142010012001", "Pramuka")
        assertEquals("Riwayat: Pramuka", r.findViewById<TextView>(R.id.tvHeaderRiwayat).text.toString())
        val box = r.findViewById<LinearLayout>(R.id.layoutFilterContainer)
        val chips = (0 until box.childCount).map { (box.getChildAt(it) as TextView).text.toString() }
        // "Semua", then the group's months newest first; those of 10-clubs.sql are the oldest (other seeds date theirs from today)
        assertEquals("Semua", chips[0])
        assertEquals(listOf("Maret 2026", "Februari 2026"), chips.takeLast(2))
        // YEAR*100+MONTH packs each year-month into one number, so March and February of one year
        // count as two months and so do March of two different years. One more chip is added for
        // "Semua".
        assertEquals(1 + Db.num("SELECT COUNT(DISTINCT YEAR(k.tanggal) * 100 + MONTH(k.tanggal)) $putri"), chips.size)
        val all = Db.num("SELECT COUNT(*) $putri")
        assertEquals(all, r.sessions().size)
        assertEquals(listOf("Sabtu, 14 Maret 2026|Peraturan baris-berbaris", "Sabtu, 7 Maret 2026|Semaphore", "Sabtu, 14 Februari 2026|Tali temali"),
            r.sessions().takeLast(3))
        // Sessions are newest first and the three seeded ones are the last three, so index all − 3
        // is the newest of them; with 5 sessions that is rows[2].
        val first = r.findViewById<RecyclerView>(R.id.rvRiwayat).rows()[all - 3]
        assertEquals(listOf("15:30 - 17:00", "Aula | Putri", "H: 0", "S: 0", "I: 1", "A: 1"),
            listOf(R.id.tvJam, R.id.tvLokasi, R.id.tvHadir, R.id.tvSakit, R.id.tvIzin, R.id.tvAlpa).map { first.text(it) })

        // Tapping a month chip reloads the list for that month only. The selected chip then takes
        // the dark blue text and the others white.
        r.chip("Februari 2026").performClick()
        waitUntil { r.findViewById<RecyclerView>(R.id.rvRiwayat).adapter!!.itemCount == 1 }
        assertEquals(listOf("Sabtu, 14 Februari 2026|Tali temali"), r.sessions())
        assertEquals(Color.parseColor("#0D47A1"), r.chip("Februari 2026").currentTextColor)
        assertEquals(Color.WHITE, r.chip("Semua").currentTextColor)
        r.chip("Semua").performClick()
        // Waiting for the full count again shows that "Semua" restores the unfiltered list.
        waitUntil { r.findViewById<RecyclerView>(R.id.rvRiwayat).adapter!!.itemCount == all }
    }

    @Test
    fun aSecondFilterTappedBeforeTheFirstAnswersShowsOnlyItsSessions() {
        val r = history("198503142010012001", "Pramuka")
        // Two taps are issued back to back, so both requests are outstanding at once. After the
        // settle, the list must hold the full set of the last tapped filter, with the month's
        // session exactly once.
        r.chip("Februari 2026").performClick()
        r.chip("Semua").performClick()
        settle()
        assertEquals(Db.num("SELECT COUNT(*) $putri"), r.findViewById<RecyclerView>(R.id.rvRiwayat).adapter!!.itemCount)
        assertEquals(1, r.sessions().count { it == "Sabtu, 14 Februari 2026|Tali temali" })
    }

    @Test
    fun clubWithoutSessionsShowsNoData() {
        val r = history("199105052020121004", "Jurnalistik")
        assertEquals("Tidak ada data.", r.findViewById<TextView>(R.id.tvEmpty).text.toString())
        // A club with no sessions gets only the "Semua" chip and no month chips.
        assertEquals(1, r.findViewById<LinearLayout>(R.id.layoutFilterContainer).childCount)
    }

    @Test
    fun sessionDetailShowsItsStudentsAndSavesThePdfReportToDownloads() {
        val r = history("198503142010012001", "Pramuka")
        // single fails unless exactly one row carries this date.
        r.findViewById<RecyclerView>(R.id.rvRiwayat).rows().single { it.text(R.id.tvTanggal) == "Sabtu, 14 Februari 2026" }.performClick()
        val i = started(r)
        // The session id is read from the database, so the expected KEGIATAN_ID extra and the PDF
        // file name follow whatever id the seed was given.
        val id = Db.num("SELECT k.kegiatan_id $putri AND k.tanggal = DATE '2026-02-14' AND k.materi = 'Tali temali'")
        assertEquals(listOf("1", id.toString(), "Putri", "Sabtu, 14 Februari 2026", "Tali temali"),
            listOf("EKSKUL_ID", "KEGIATAN_ID", "KELOMPOK", "TANGGAL", "MATERI").map { i.getStringExtra(it) })
        val d = launch<DetailRiwayatActivity>(i)
        assertEquals("Materi: Tali temali", d.findViewById<TextView>(R.id.tvMateriDetail).text.toString())
        assertEquals("Total: 2 Siswa  |  H:1  S:1  I:0  A:0", d.findViewById<TextView>(R.id.tvRekapDetail).text.toString())
        val rv = d.findViewById<RecyclerView>(R.id.rvSiswaRiwayat)
        waitUntil { rv.adapter != null }
        val rows = rv.rows()
        assertEquals(listOf("Nur Aisyah|X-1| | Putri|HADIR", "Putri Ayu Lestari|XI-1| | Putri|SAKIT"),
            rows.map { listOf(R.id.tvNamaSiswa, R.id.tvKelasSiswa, R.id.tvKelompokSiswa, R.id.tvStatus).joinToString("|") { v -> it.text(v) } })
        assertEquals(Color.parseColor("#E8F5E9"), rows[0].findViewById<CardView>(R.id.cvStatus).cardBackgroundColor.defaultColor)

        shadowOf(app as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        d.click(R.id.fabDownload)
        // The FAB must be enabled again once the success toast has shown.
        waitUntil { latestToast() == "DOWNLOAD SUKSES! ✅" }
        assertTrue(d.findViewById<View>(R.id.fabDownload).isEnabled)
        val downloads = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        val cols = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH)
        // Downloads must hold exactly one row, the report; its id, display name and relative path
        // are read from it.
        val (rowId, name, path) = d.contentResolver.query(downloads, cols, null, null, null)!!.use { c ->
            assertEquals(1, c.count)
            c.moveToFirst()
            Triple(c.getLong(0), c.getString(1), c.getString(2))
        }
        // The name holds the session id and then a numeric suffix; for id 7 that is
        // Laporan_Ekskul_7_ followed by digits and .pdf.
        assertTrue(name, name.matches(Regex("Laporan_Ekskul_${id}_\\d+\\.pdf")))
        assertTrue(path, path.startsWith(Environment.DIRECTORY_DOWNLOADS))
        val saved = d.contentResolver.openInputStream(ContentUris.withAppendedId(downloads, rowId))!!.use { it.readBytes() }
        // ISO-8859-1 maps every byte to one char, so the binary PDF can be searched as text
        // without decoding failures.
        val pdf = String(saved, Charsets.ISO_8859_1)
        assertTrue(pdf.startsWith("%PDF"))
        // Lines are matched literally. The backslashed parentheses are how a PDF literal string
        // escapes parentheses, so that is how the club line appears in the file.
        for (line in listOf("Ekskul   : Pramuka \\(Kelompok Putri\\)", "1    Nur Aisyah", "2    Putri Ayu Lestari            XI-1     Sakit    Demam",
                "Rekap: H 1  S 1  I 0  A 0"))
            assertTrue(line, pdf.contains(line))
    }
}
