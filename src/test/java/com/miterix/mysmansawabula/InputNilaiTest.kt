package com.miterix.mysmansawabula

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stub.Db
import java.time.Duration

/** InputNilaiActivity with InputNilaiAdapter: a teacher's grades of a class. */
class InputNilaiTest : AppTest() {

    private val nip = "198503142010012001"

    private fun settle(timeoutMs: Long = 15000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting")
            Thread.sleep(10)
        }
    }

    private fun rows(rv: RecyclerView): List<View> {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 20000)
        return (0 until (rv.adapter?.itemCount ?: 0)).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun Spinner.choose(item: String) {
        val pos = (0 until adapter.count).first { adapter.getItem(it).toString() == item }
        setSelection(pos)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    private fun Spinner.items() = (0 until adapter.count).map { adapter.getItem(it).toString() }

    private fun open(): InputNilaiActivity {
        session.edit().clear().commit()
        login(nip, "guru123")
        val screen = launch<InputNilaiActivity>(Intent(app, InputNilaiActivity::class.java)) // as DashboardGuru's card
        settle { screen.findViewById<Spinner>(R.id.spJenisNilai).adapter != null }
        return screen
    }

    @Test
    fun chooseTheClassLoadItsStudentsAndSaveEveryGradeThatAReloadShows() {
        val screen = open()
        val tahun = screen.findViewById<Spinner>(R.id.spTahun)
        assertEquals(listOf("2026/2027 Ganjil", "2025/2026 Genap"), tahun.items())
        assertEquals("2026/2027 Ganjil", tahun.selectedItem) // the active year
        assertEquals(12, screen.findViewById<Spinner>(R.id.spJenisNilai).adapter.count)
        screen.findViewById<Spinner>(R.id.spJenisNilai).choose("UTS")

        val mapel = screen.findViewById<Spinner>(R.id.spMapel)
        val kelas = screen.findViewById<Spinner>(R.id.spKelas)
        assertEquals(setOf("Matematika", "Bahasa Indonesia"), mapel.items().toSet())
        mapel.choose("Bahasa Indonesia")
        assertEquals(listOf("X-1"), kelas.items()) // the class list follows the subject
        mapel.choose("Matematika")
        assertEquals(listOf("X-1", "XI-1"), kelas.items())
        kelas.choose("X-1")

        screen.click(R.id.btnSimpanNilai)
        assertEquals("Tidak ada data untuk disimpan", latestToast())

        screen.click(R.id.btnLoadSiswa)
        settle { latestToast() == "Data Loaded" }
        val rv = screen.findViewById<RecyclerView>(R.id.rvInputNilai)
        val list = rows(rv)
        assertEquals(listOf("Ahmad Fauzi", "Nur Aisyah", "Rizky Pratama"), list.map { it.findViewById<TextView>(R.id.tvNamaSiswa).text.toString() })
        assertEquals("0081234561", list[0].findViewById<TextView>(R.id.tvNisnSiswa).text.toString())
        listOf("85", "90.5", "78").forEachIndexed { i, v -> list[i].findViewById<EditText>(R.id.etNilaiSiswa).setText(v) }
        screen.findViewById<EditText>(R.id.etKeteranganGlobal).setText("UTS semester ganjil")
        screen.click(R.id.btnSimpanNilai)
        settle { latestToast() == "Nilai UTS berhasil disimpan untuk 3 siswa" }
        assertEquals(90.5, Db.row("SELECT nilai FROM nilai WHERE nisn = '0081234562' AND mapel_id = 1 AND tahun_id = 2 AND jenis_nilai = 'UTS'")!!["nilai"].toString().toDouble(), 0.0)

        val again = open()
        again.findViewById<Spinner>(R.id.spJenisNilai).choose("UTS")
        again.findViewById<Spinner>(R.id.spMapel).choose("Matematika")
        again.findViewById<Spinner>(R.id.spKelas).choose("X-1")
        again.click(R.id.btnLoadSiswa)
        settle { latestToast() == "Data Loaded" && again.findViewById<RecyclerView>(R.id.rvInputNilai).adapter!!.itemCount == 3 }
        assertEquals(listOf("85", "90.5", "78"), rows(again.findViewById(R.id.rvInputNilai)).map { it.findViewById<EditText>(R.id.etNilaiSiswa).text.toString() })
        assertEquals("UTS semester ganjil", again.findViewById<EditText>(R.id.etKeteranganGlobal).text.toString())
    }

    @Test
    fun aGradeOutOfRangeIsRefusedAndNoneOfTheClassIsSaved() {
        val screen = open()
        screen.findViewById<Spinner>(R.id.spJenisNilai).choose("UH 1")
        screen.findViewById<Spinner>(R.id.spMapel).choose("Matematika")
        screen.findViewById<Spinner>(R.id.spKelas).choose("XI-1")
        screen.click(R.id.btnLoadSiswa)
        settle { latestToast() == "Data Loaded" }
        val list = rows(screen.findViewById(R.id.rvInputNilai))
        assertEquals(2, list.size)
        list[0].findViewById<EditText>(R.id.etNilaiSiswa).setText("80")
        list[1].findViewById<EditText>(R.id.etNilaiSiswa).setText("120")
        screen.click(R.id.btnSimpanNilai)
        settle { latestToast()?.startsWith("Gagal: ") == true }
        assertEquals("Gagal: Nilai siswa 0071234564 harus 0 sampai 100", latestToast())
        assertNull(Db.row("SELECT nilai FROM nilai WHERE jenis_nilai = 'UH 1'"))
    }
}
