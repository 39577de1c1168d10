package com.miterix.mysmansawabula

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.*
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import org.junit.*
import org.junit.Assert.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The journals of Monday 2026-11-09: Siti's X-1 lesson filled in with two photos, Budi's XI-1 lesson marked sick. */
class LaporanJurnalTest : AppTest() {
    private val siti = "198503142010012001"

    @Before
    fun seed() {
        login("196805121990031004", "kepsek123")
        stub.Store.save("uploads/jurnal/a.jpg", byteArrayOf(1))
        stub.Store.save("uploads/jurnal/b.jpg", byteArrayOf(2))
        val jadwal = "(SELECT jadwal_id FROM jadwal WHERE nip_guru = ? AND hari = 'Senin')"
        stub.Db.exec("INSERT INTO jurnal (jadwal_id, nip, tanggal, jam_input, status_absensi, materi, foto, foto_2) VALUES ($jadwal, ?,"
            + " DATE '2026-11-09', '07:40:00', 'Hadir', 'Persamaan linear', 'uploads/jurnal/a.jpg', 'uploads/jurnal/b.jpg')", siti, siti)
        stub.Db.exec("INSERT INTO jurnal (jadwal_id, nip, tanggal, jam_input, status_absensi, materi) VALUES ($jadwal, ?,"
            + " DATE '2026-11-09', '07:50:00', 'Sakit', '')", "198807222014031002", "198807222014031002")
    }

    private fun RecyclerView.rows(): List<View> {
        measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 480, 6000)
        return (0 until adapter!!.itemCount).map { findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun openOnMonday(): LaporanJurnalActivity {
        val a = launch<LaporanJurnalActivity>(Intent(app, LaporanJurnalActivity::class.java))
        waitUntil { a.findViewById<Spinner>(R.id.spMapel).count == 8 && (a.findViewById<View>(R.id.rvData).visibility == View.VISIBLE
            || a.findViewById<TextView>(R.id.tvEmpty).text.toString() != "Memuat data...") }
        a.findViewById<TextView>(R.id.btnDate).performClick()
        val dp = ShadowDialog.getLatestDialog() as DatePickerDialog
        dp.updateDate(2026, 10, 9)
        dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        return a
    }

    private fun search(a: LaporanJurnalActivity, count: Int): List<View> {
        a.click(R.id.btnCari)
        waitUntil { a.findViewById<RecyclerView>(R.id.rvData).let { it.visibility == View.VISIBLE && it.adapter?.itemCount == count } }
        return a.findViewById<RecyclerView>(R.id.rvData).rows()
    }

    @Test
    fun dailyJournalsWithFiltersAndPhotos() {
        val a = openOnMonday()
        var rows = search(a, 6)
        assertEquals(listOf("Jam 1-2 (07:30-09:00) • X-1", "Siti Rahmawati, S.Pd.", "Matematika", "Hadir (07:40)", "Persamaan linear"),
            listOf(R.id.tvJamKelas, R.id.tvNamaGuru, R.id.tvMapel, R.id.tvStatus, R.id.tvMateri).map { rows[0].text(it) })
        assertEquals(View.VISIBLE, rows[0].findViewById<View>(R.id.cardFoto2).visibility)
        assertEquals(listOf("Sakit (07:50)", "(Belum ada materi)"), listOf(rows[1].text(R.id.tvStatus), rows[1].text(R.id.tvMateri)))
        assertEquals(View.GONE, rows[1].findViewById<View>(R.id.layoutFotoContainer).visibility)
        assertEquals("Belum Mengisi", rows[2].text(R.id.tvStatus))

        rows[0].findViewById<View>(R.id.cardFoto2).performClick()
        val zoom = ShadowDialog.getLatestDialog()
        zoom.findViewById<View>(R.id.imgZoom)!!
        zoom.findViewById<View>(R.id.btnClose).performClick()
        assertFalse(zoom.isShowing)

        a.findViewById<Spinner>(R.id.spKelas).setSelection(1)
        shadowOf(Looper.getMainLooper()).idle()
        rows = search(a, 2)
        assertEquals(listOf("Siti Rahmawati, S.Pd.", "Andi Saputra, S.Pd."), rows.map { it.text(R.id.tvNamaGuru) })
        a.findViewById<EditText>(R.id.etKeyword).setText("inggris")
        rows = search(a, 1)
        assertEquals("Bahasa Inggris", rows[0].text(R.id.tvMapel))
        a.findViewById<EditText>(R.id.etKeyword).setText("kimia")
        a.click(R.id.btnCari)
        waitUntil { a.findViewById<TextView>(R.id.tvEmpty).text.toString() == "Data Kosong / Tidak Ditemukan" }
    }

    @Test
    fun weeklyRecapAndARowOpensTheTeachersWeek() {
        val a = openOnMonday()
        a.click(R.id.btnCari)
        answerQueued() // the daily answer comes after the switch: its rows are not the weekly recap's
        a.findViewById<RadioButton>(R.id.rbMingguan).performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.headerMingguan).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.layoutFilterHarian).visibility)
        waitUntil { a.findViewById<RecyclerView>(R.id.rvData).adapter?.itemCount == 6 }
        val rows = a.findViewById<RecyclerView>(R.id.rvData).rows()
        val s = rows.first { it.text(R.id.tvNama) == "Siti Rahmawati, S.Pd." }
        assertEquals(listOf("7", "1", "6"), listOf(R.id.tvJadwal, R.id.tvHadir, R.id.tvTidakHadir).map { s.text(it) })
        val b = rows.first { it.text(R.id.tvNama) == "Budi Santoso, S.Pd." }
        assertEquals(listOf("6", "0", "6"), listOf(R.id.tvJadwal, R.id.tvHadir, R.id.tvTidakHadir).map { b.text(it) })

        s.performClick()
        val i = started(a)
        assertEquals(DetailJurnalGuruActivity::class.java.name, i.component!!.className)
        assertEquals(listOf(siti, "Siti Rahmawati, S.Pd.", "2026-11-09"), listOf("NIP", "NAMA", "TANGGAL").map { i.getStringExtra(it) })
    }
}
