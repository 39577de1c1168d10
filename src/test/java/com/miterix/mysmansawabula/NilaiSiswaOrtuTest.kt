/*
 * Checks the parent's view of a child's grades. The screen is opened either from the parent
 * dashboard's grade menu for a chosen child, or directly with the intent extras the screen reads.
 * The private open helper builds those extras, with an empty photo, for a child who has no grades
 * and for an id that matches no student.
 */
package com.miterix.mysmansawabula

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test

class NilaiSiswaOrtuTest : OrtuScreenTest() {

    private fun open(nisn: String, nama: String, kelas: String) = open<NilaiSiswaOrtuActivity>(
        Intent(app, NilaiSiswaOrtuActivity::class.java).putExtra("NISN_SISWA", nisn).putExtra("NAMA_SISWA", nama)
            .putExtra("KELAS_SISWA", kelas).putExtra("FOTO_SISWA", ""))

    @Test
    fun parentSeesTheChosenChildsGrades() {
        val screen = fromDashboard<NilaiSiswaOrtuActivity>(R.id.menuNilai, "0081234561")
        assertEquals("Ahmad Fauzi", screen.text(R.id.tvNamaSiswa))
        assertEquals("X-1", screen.text(R.id.tvKelasSiswa))
        assertEquals("Semester Ganjil 2026/2027", screen.text(R.id.tvSemesterInfo))
        val rows = screen.findViewById<RecyclerView>(R.id.rvNilaiSiswa).rows()
        assertEquals(listOf("Matematika", "Fisika"), rows.map { it.text(R.id.tvMapel) })
        // Only graded components appear, each with its score, joined by a comma and two spaces.
        assertEquals("Tugas 1: 80,  Tugas 2: 90,  Tugas 3: 85,  UH 1: 78,  UH 2: 88,  UTS: 82,  UAS: 86",
            rows[0].text(R.id.tvNilaiAngka))
        assertEquals("KKM: 75", rows[0].text(R.id.tvKkm))
        // A non-integer score is shown with two decimals here, while whole scores show none.
        assertEquals("Tugas 1: 70,  UH 1: 65.50", rows[1].text(R.id.tvNilaiAngka))

        val other = fromDashboard<NilaiSiswaOrtuActivity>(R.id.menuNilai, "0071234564").findViewById<RecyclerView>(R.id.rvNilaiSiswa).rows()
        assertEquals("Tugas 1: 88,  UTS: 90", other.single().text(R.id.tvNilaiAngka))
    }

    @Test
    fun aChildWithoutGradesAndAnUnknownChildShowTheirText() {
        var screen = open("0071234565", "Muhammad Ilham", "XI-1")
        assertEquals("Belum ada data nilai semester ini.", screen.text(R.id.tvEmptyState))
        // An id with no student gives a different empty text from a student who has no grades.
        screen = open("0000000000", "Siswa", "-")
        assertEquals("Data siswa tidak ditemukan", screen.text(R.id.tvEmptyState))
    }
}
