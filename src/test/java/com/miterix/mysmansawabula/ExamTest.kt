/*
 * Tests the exam screens, each launched directly with the extras it reads: the room participant
 * list, the committee decree page, the room map PDF and the room report form. Between steps the
 * tests change data through stub.Db and then relaunch or trigger a refresh with pullToRefresh(),
 * showing that the screens follow the changed data. allText() flattens a view tree so its text can
 * be searched.
 */
package com.miterix.mysmansawabula

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URL

/** The exam screens, launched by the host from their manifest entries with the extras they read. */
class ExamTest : AppTest() {

    private val siti = "198503142010012001"

    /**
     * Joins the texts of every descendant depth-first with spaces, ignoring visibility; leaves
     * that are not TextViews give empty strings, so the result can carry extra spaces.
     */
    private fun allText(v: View): String =
        if (v is ViewGroup) (0 until v.childCount).joinToString(" ") { allText(v.getChildAt(it)) }
        else (v as? TextView)?.text?.toString() ?: ""

    /**
     * Calls the refresh listener kept in the layout's private mListener field, the call a pull
     * gesture ends in, with no gesture at all; a renamed field or an unset listener makes it
     * throw.
     */
    private fun pullToRefresh(layout: SwipeRefreshLayout) {
        val f = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (f.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test
    fun roomsAndParticipantsPickSearchAndRefresh() {
        val a = launch(RuangUjianActivity::class.java) { putExtra("UJIAN_ID", 1) }
        val info = a.findViewById<TextView>(R.id.tvInfoKapasitasRuang)
        val list = a.findViewById<LinearLayout>(R.id.containerPesertaRuang)
        waitUntil { info.text.isNotEmpty() }
        // Three of four seats in room 1 are filled, with one row per participant.
        assertEquals("Ruang 01: Terisi 3 dari 4 kursi", info.text.toString())
        assertEquals(3, list.childCount)
        assertTrue(allText(list).contains("Moving IPA"))

        val search = a.findViewById<EditText>(R.id.etCariPesertaRuang)
        // A lower-case query finds the row showing 'Moving IPA', so matching ignores case and is
        // not limited to the name.
        search.setText("moving ipa")
        assertEquals(1, list.childCount)
        assertTrue(allText(list).contains("Putri Ayu Lestari"))
        search.setText("tidak ada")
        // trim drops the spaces allText adds around the lone message.
        assertEquals("Siswa tidak ditemukan.", allText(list).trim())
        search.setText("")

        a.findViewById<Spinner>(R.id.spinnerRuangUjian).setSelection(1)
        waitUntil { info.text.startsWith("Ruang 02") }
        assertEquals("Ruang 02: Terisi 1 dari 4 kursi", info.text.toString())
        assertEquals("Daftar Peserta — Ruang 02", a.findViewById<TextView>(R.id.tvHeaderDaftarPeserta).text.toString())

        // One more student is moved into room 2; only a refresh shows the count rising to two.
        stub.Db.exec("UPDATE ujian_peserta SET ruang_id = 2, nomor_urut = 2 WHERE nisn = '0081234562'")
        pullToRefresh(a.findViewById(R.id.swipeRefreshRuang))
        waitUntil { info.text.contains("Terisi 2") }
        assertEquals(2, list.childCount)
    }

    @Test
    fun aRefreshWithoutRoomsLeavesNoRoomToPick() {
        val a = launch(RuangUjianActivity::class.java) { putExtra("UJIAN_ID", 1) }
        val info = a.findViewById<TextView>(R.id.tvInfoKapasitasRuang)
        waitUntil { info.text.isNotEmpty() }
        // the admin moves every room to another exam
        stub.Db.exec("INSERT INTO ujian (ujian_id, nama_ujian, tahun_id) VALUES (2, 'Sumatif Tengah Semester', 2)")
        stub.Db.exec("UPDATE ujian_ruang SET ujian_id = 2")
        pullToRefresh(a.findViewById(R.id.swipeRefreshRuang))
        // With no room left, the info text gives the empty message.
        waitUntil { info.text.toString() == "Belum ada ruangan ujian yang diatur admin." }
        // the spinner offers no room: an old entry, picked, would index the emptied room list
        assertEquals(0, a.findViewById<Spinner>(R.id.spinnerRuangUjian).adapter?.count ?: 0)
    }

    @Test
    fun committeeDecreeLoadsForTheUserAndPrints() {
        login(siti, "guru123")
        val a = launch(SkPanitiaActivity::class.java) {
            putExtra("UJIAN_ID", 1)
            putExtra("NAMA_UJIAN", "Sumatif Akhir")
        }
        val url = shadowOf(a.findViewById<WebView>(R.id.webViewSkPanitia)).lastLoadedUrl
        // The page URL carries the exam id and the signed-in user's nip.
        assertEquals("https://sekolah.example/api/guru/api_view_sk_panitia.php?ujian_id=1&nip=$siti", url)
        val page = URL(url).readText()
        assertTrue(page.contains("421.3/045/SMAN1-WBL/2026"))
        // The decree table marks the user's own row with a background colour.
        assertTrue(page.contains("<tr style=\"background:#fff3cd\"><td>3</td><td>Siti Rahmawati, S.Pd.</td>"))

        a.click(R.id.btnPrintSkPdf)
        assertFalse(latestToast() == "Gagal membuka dialog cetak PDF.")
    }

    @Test
    fun roomMapIsFetchedAndOpensOutsideOrShowsTheEmptyCard() {
        val a = launch(DenahRuangActivity::class.java)
        val konten = a.findViewById<LinearLayout>(R.id.layoutKontenDenahPdf)
        waitUntil { konten.visibility == View.VISIBLE }
        assertEquals("Sumatif Akhir Semester Ganjil", a.findViewById<TextView>(R.id.tvNamaUjianDenah).text.toString())
        // The map is saved into the cache under a fixed name; the %%EOF marker shows the whole
        // file has been written, not only its first bytes.
        val pdf = File(a.cacheDir, "denah_ruang_aktif.pdf")
        waitUntil { pdf.length() > 0 && pdf.readText().contains("%%EOF") }
        assertTrue(pdf.readText().contains("Meja  2  Putri Ayu Lestari"))

        a.click(R.id.btnBukaPdfEksternal)
        val view = started(a)
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The external viewer gets the remote file URL, not the cached copy.
        assertEquals("https://school.example/uploads/denah/denah_ruang_1.pdf", view.dataString)

        // With the map not yet decided, the empty card shows and the open button starts nothing.
        stub.Db.exec("UPDATE ujian SET denah_ditetapkan = FALSE")
        val b = launch(DenahRuangActivity::class.java)
        val kosong = b.findViewById<CardView>(R.id.cardDenahKosong)
        waitUntil { kosong.visibility == View.VISIBLE }
        assertEquals("Denah Belum Ditentukan", b.findViewById<TextView>(R.id.tvJudulDenahKosong).text.toString())
        b.click(R.id.btnBukaPdfEksternal)
        assertNull(shadowOf(b).nextStartedActivity)
    }

    @Test
    fun roomReportIsPrefilledSavedAndShownSaved() {
        // A Sakit attendance record for today, which the form uses to prefill the absent list.
        stub.Db.exec("INSERT INTO absensi_siswa (nisn, tanggal, status) VALUES ('0081234563', CURRENT_DATE, 'Sakit')")
        login(siti, "guru123")
        // Launched twice with the same extras: once to fill and save, once to see the saved report
        // load back.
        val open = {
            launch(BeritaAcaraActivity::class.java) {
                putExtra("UJIAN_ID", 1); putExtra("JADWAL_ID", 2); putExtra("RUANG_ID", 2)
            }
        }
        val a = open()
        val badge = a.findViewById<TextView>(R.id.tvStatusBaBadge)
        waitUntil { badge.text.startsWith("Belum Disimpan") }
        settle() // the spinner's first selection may load the room twice; edits follow the last answer
        assertEquals(2, a.findViewById<Spinner>(R.id.spinnerJadwalRuang).count)
        // JADWAL_ID 2 selects the second of the two session entries.
        assertEquals(1, a.findViewById<Spinner>(R.id.spinnerJadwalRuang).selectedItemPosition)
        assertEquals("Bahasa Indonesia, Bahasa Inggris", a.findViewById<TextView>(R.id.tvDaftarMapelSesi).text.toString())
        assertEquals("1", a.findViewById<EditText>(R.id.etJumlahSeharusnya).text.toString())
        assertEquals("0", a.findViewById<EditText>(R.id.etJumlahHadir).text.toString())
        assertEquals("Rizky Pratama (Sakit)", a.findViewById<EditText>(R.id.etDaftarTidakHadir).text.toString())

        a.findViewById<EditText>(R.id.etJumlahHadir).setText("1")
        // The absent count follows expected minus present: 1 - 1 = 0.
        assertEquals("0", a.findViewById<EditText>(R.id.etJumlahTidakHadir).text.toString())
        a.findViewById<EditText>(R.id.etDaftarTidakHadir).setText("-")
        a.findViewById<EditText>(R.id.etCatatanKejadian).setText("Ujian berjalan tertib")
        a.click(R.id.btnSimpanBeritaAcara)
        waitUntil { badge.text.startsWith("Sudah Diisi") }
        assertEquals("Berita acara berhasil disimpan.", latestToast())
        // After saving, the badge names who filled the report and the button label turns to an
        // update.
        assertEquals("Sudah Diisi (Siti Rahmawati, S.Pd.)", badge.text.toString())
        assertEquals("PERBARUI BERITA ACARA", a.findViewById<TextView>(R.id.tvBtnSimpanBa).text.toString())

        val b = open()
        waitUntil { b.findViewById<TextView>(R.id.tvStatusBaBadge).text.startsWith("Sudah Diisi") }
        settle()
        assertEquals("1", b.findViewById<EditText>(R.id.etJumlahHadir).text.toString())
        assertEquals("Ujian berjalan tertib", b.findViewById<EditText>(R.id.etCatatanKejadian).text.toString())
    }

    @Test
    fun aRefusedRoomReportKeepsItsUnsavedLabel() {
        login(siti, "guru123")
        val a = launch(BeritaAcaraActivity::class.java) {
            putExtra("UJIAN_ID", 1); putExtra("JADWAL_ID", 2); putExtra("RUANG_ID", 2)
        }
        waitUntil { a.findViewById<TextView>(R.id.tvStatusBaBadge).text.startsWith("Belum Disimpan") }
        settle()
        // meanwhile the committee took her off the room's supervision
        stub.Db.exec("DELETE FROM ujian_pengawas WHERE nip = ?", siti)
        a.click(R.id.btnSimpanBeritaAcara)
        waitUntil { latestToast() == "Anda bukan pengawas ruangan ini pada sesi tersebut." }
        // A refused save keeps the unsaved label and leaves the button enabled for another try.
        assertEquals("SIMPAN BERITA ACARA", a.findViewById<TextView>(R.id.tvBtnSimpanBa).text.toString())
        assertTrue(a.findViewById<CardView>(R.id.btnSimpanBeritaAcara).isEnabled)
    }

    @Test
    fun roomReportListFromPassedDataOrNoneForANonSupervisor() {
        login(siti, "guru123")
        // Fetches the session list the way a caller would, posting nip and exam id form-encoded,
        // and the response text is handed over as DATA_JSON.
        val info = URL("https://sekolah.example/api/guru/api_get_info_sumatif.php").openConnection().run {
            doOutput = true
            getOutputStream().write("nip=$siti&ujian_id=1".toByteArray())
            getInputStream().readBytes().decodeToString()
        }
        // Supervisors are removed only after the list is fetched, so the list still has entries
        // while the detail request is refused.
        stub.Db.exec("DELETE FROM ujian_pengawas")
        val a = launch(BeritaAcaraActivity::class.java) { putExtra("DATA_JSON", info) }
        assertEquals(2, a.findViewById<Spinner>(R.id.spinnerJadwalRuang).count)
        assertEquals(0, a.findViewById<Spinner>(R.id.spinnerJadwalRuang).selectedItemPosition)
        // the list came from the extra; the detail is asked of the stand-in, which no longer lists her
        waitUntil { latestToast() == "Anda bukan pengawas ruangan ini pada sesi tersebut." }

        // The session is cleared before signing in as a teacher who supervises no room in this
        // exam.
        session.edit().clear().commit()
        login("199105052020121004", "guru123")
        val b = launch(BeritaAcaraActivity::class.java) { putExtra("UJIAN_ID", 1) }
        val detail = b.findViewById<TextView>(R.id.tvInfoDetailRuang)
        waitUntil { detail.text.isNotEmpty() }
        assertEquals("Anda tidak memiliki jadwal mengawas ruangan pada ujian ini.", detail.text.toString())
        assertFalse(b.findViewById<CardView>(R.id.btnSimpanBeritaAcara).isEnabled)
    }
}
