/*
 * Drives the grade-entry screen under Robolectric as a logged-in teacher. The test picks a year,
 * an assessment type, a subject and a class through spinners, loads the class's students into a
 * RecyclerView, types grades and saves. It then checks the toast and reads the nilai table through
 * stub.Db. Every test starts from open, which resets the session and waits for the first spinner
 * to be filled. Spinner.choose advances the main looper after each selection, so the listener and
 * any list it reloads have run before the next assertion. The expected names, counts and grades
 * come from the stub database's seed.
 */
package com.miterix.mysmansawabula

import android.content.Intent
import android.os.Looper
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

    /**
     * Teacher account that open logs in as, with the password given there.
     */
    private val nip = "198503142010012001"

    private fun Spinner.choose(item: String) {
        // Matches the item by its toString text; first throws if no item has that text, so a
        // misspelt choice fails here rather than selecting the wrong row.
        val pos = (0 until adapter.count).first { adapter.getItem(it).toString() == item }
        setSelection(pos)
        // Advancing the clock by 100 ms runs the selection callback and anything it posts, such as
        // refilling the class spinner after a subject change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    private fun Spinner.items() = (0 until adapter.count).map { adapter.getItem(it).toString() }

    private fun open(): InputNilaiActivity {
        // Clearing the stored session first matters when open is called a second time in the same
        // test, as the reload check does.
        session.edit().clear().commit()
        login(nip, "guru123")
        val screen = launch<InputNilaiActivity>(Intent(app, InputNilaiActivity::class.java)) // as DashboardGuru's card
        // The type spinner gaining an adapter is the sign that the screen's initial load finished.
        settle { screen.findViewById<Spinner>(R.id.spJenisNilai).adapter != null }
        return screen
    }

    @Test
    fun chooseTheClassLoadItsStudentsAndSaveEveryGradeThatAReloadShows() {
        val screen = open()
        val tahun = screen.findViewById<Spinner>(R.id.spTahun)
        assertEquals(listOf("2026/2027 Ganjil", "2025/2026 Genap"), tahun.items())
        assertEquals("2026/2027 Ganjil", tahun.selectedItem) // the active year
        // The assessment-type spinner offers twelve kinds, UTS among them.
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
        // Saving before any students are loaded is refused with this toast.
        assertEquals("Tidak ada data untuk disimpan", latestToast())

        screen.click(R.id.btnLoadSiswa)
        settle { latestToast() == "Data Loaded" }
        val rv = screen.findViewById<RecyclerView>(R.id.rvInputNilai)
        val list = rows(rv)
        assertEquals(listOf("Ahmad Fauzi", "Nur Aisyah", "Rizky Pratama"), list.map { it.findViewById<TextView>(R.id.tvNamaSiswa).text.toString() })
        assertEquals("0081234561", list[0].findViewById<TextView>(R.id.tvNisnSiswa).text.toString())
        // The middle value has a decimal part, so the save path must accept fractional grades.
        listOf("85", "90.5", "78").forEachIndexed { i, v -> list[i].findViewById<EditText>(R.id.etNilaiSiswa).setText(v) }
        screen.findViewById<EditText>(R.id.etKeteranganGlobal).setText("UTS semester ganjil")
        screen.click(R.id.btnSimpanNilai)
        settle { latestToast() == "Nilai UTS berhasil disimpan untuk 3 siswa" }
        // Reads back the second student's UTS grade. The ids 1 and 2 are the ones the seed gives
        // Matematika and the active year.
        assertEquals(90.5, Db.row("SELECT nilai FROM nilai WHERE nisn = '0081234562' AND mapel_id = 1 AND tahun_id = 2 AND jenis_nilai = 'UTS'")!!["nilai"].toString().toDouble(), 0.0)

        // A fresh screen with the same choices must show the saved grades and the shared note, not
        // blank fields.
        val again = open()
        again.findViewById<Spinner>(R.id.spJenisNilai).choose("UTS")
        again.findViewById<Spinner>(R.id.spMapel).choose("Matematika")
        again.findViewById<Spinner>(R.id.spKelas).choose("X-1")
        again.click(R.id.btnLoadSiswa)
        // Waits for the three rows as well as the toast, so the fields read below belong to the
        // reloaded list.
        settle { latestToast() == "Data Loaded" && again.findViewById<RecyclerView>(R.id.rvInputNilai).adapter!!.itemCount == 3 }
        assertEquals(listOf("85", "90.5", "78"), rows(again.findViewById(R.id.rvInputNilai)).map { it.findViewById<EditText>(R.id.etNilaiSiswa).text.toString() })
        assertEquals("UTS semester ganjil", again.findViewById<EditText>(R.id.etKeteranganGlobal).text.toString())
    }

    @Test
    fun gradesAreSavedUnderTheSubjectTheyWereLoadedForThoughTheSpinnerMovedOn() {
        val screen = open()
        screen.findViewById<Spinner>(R.id.spJenisNilai).choose("UTS")
        val mapel = screen.findViewById<Spinner>(R.id.spMapel)
        mapel.choose("Matematika")
        screen.findViewById<Spinner>(R.id.spKelas).choose("X-1")
        screen.click(R.id.btnLoadSiswa)
        settle { latestToast() == "Data Loaded" }
        val list = rows(screen.findViewById(R.id.rvInputNilai))
        // Loading fills rows that already have a grade stored for this subject, type and year.
        assertEquals("82", list[0].findViewById<EditText>(R.id.etNilaiSiswa).text.toString()) // Ahmad's Matematika UTS
        list[1].findViewById<EditText>(R.id.etNilaiSiswa).setText("75")
        mapel.choose("Bahasa Indonesia") // also taught in X-1; the list on screen is still Matematika's
        screen.click(R.id.btnSimpanNilai)
        // Only two rows are counted: Ahmad's loaded 82 and the typed 75. The third row stays blank
        // and is not saved.
        settle { latestToast() == "Nilai UTS berhasil disimpan untuk 2 siswa" }
        assertEquals(75.0, Db.row("SELECT nilai FROM nilai WHERE nisn = '0081234562' AND mapel_id = 1 AND tahun_id = 2 AND jenis_nilai = 'UTS'")!!["nilai"].toString().toDouble(), 0.0)
        // The subject spinner moved to Bahasa Indonesia before saving, yet nothing is stored under
        // mapel_id 2.
        assertEquals(0, Db.num("SELECT COUNT(*) FROM nilai WHERE mapel_id = 2"))
    }

    @Test
    fun aGradeOutOfRangeIsRefusedAndNoneOfTheClassIsSaved() {
        val before = Db.rows("SELECT * FROM nilai ORDER BY nilai_id") // other seeds hold grades, 'UH 1' of X-1 among them
        val screen = open()
        screen.findViewById<Spinner>(R.id.spJenisNilai).choose("UH 1")
        screen.findViewById<Spinner>(R.id.spMapel).choose("Matematika")
        screen.findViewById<Spinner>(R.id.spKelas).choose("XI-1")
        screen.click(R.id.btnLoadSiswa)
        settle { latestToast() == "Data Loaded" }
        val list = rows(screen.findViewById(R.id.rvInputNilai))
        assertEquals(2, list.size)
        list[0].findViewById<EditText>(R.id.etNilaiSiswa).setText("80")
        // A value above 100 makes the whole save fail.
        list[1].findViewById<EditText>(R.id.etNilaiSiswa).setText("120")
        screen.click(R.id.btnSimpanNilai)
        settle { latestToast()?.startsWith("Gagal: ") == true }
        // The error names the NISN of the first student whose grade is out of range.
        assertEquals("Gagal: Nilai siswa 0071234564 harus 0 sampai 100", latestToast())
        // The first student's valid 80 is not stored either, so the save is all or nothing for the
        // class.
        assertNull(Db.row("SELECT n.nilai FROM nilai n JOIN siswa s ON s.nisn = n.nisn JOIN kelas k ON k.kelas_id = s.kelas_id"
            + " WHERE n.jenis_nilai = 'UH 1' AND k.nama_kelas = 'XI-1'"))
        // Comparing every row shows that the grades of other seeds were left unchanged as well.
        assertEquals(before, Db.rows("SELECT * FROM nilai ORDER BY nilai_id"))
    }
}
