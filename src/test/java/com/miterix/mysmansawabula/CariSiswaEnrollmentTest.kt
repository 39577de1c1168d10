/*
 * Robolectric tests for the list a teacher uses to pick a student for face recording. The teacher
 * logs in and reaches the list from the duty-attendance menu. The tests check each row's
 * enrollment status and text, the live search by name or NISN, and that a row click starts
 * FaceEnrollmentActivity for that student. They also check that repeated resumes during a reload
 * do not duplicate rows. The top-level helpers force a layout on a fixed frame so RecyclerView
 * creates child views without a real screen, and row() picks a child by its name text.
 */
package com.miterix.mysmansawabula

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

/** The rows the list shows, laid out as on a phone's screen. */
internal fun CariSiswaEnrollmentActivity.rows(): List<View> {
    // RecyclerView creates child views only during layout, so measuring and laying out at an exact
    // size makes childCount equal the rows that fit; 4000 pixels holds the six students these
    // tests expect, and a shorter frame would drop the rows below it.
    val rv = findViewById<RecyclerView>(R.id.rvSiswaEnroll)
    rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    rv.layout(0, 0, 1080, 4000)
    return (0 until rv.childCount).map { rv.getChildAt(it) }
}

internal fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

/**
 * first throws NoSuchElementException when no row shows exactly that name, so a missing student
 * fails the test here.
 */
internal fun CariSiswaEnrollmentActivity.row(nama: String) = rows().first { it.text(R.id.tvNamaSiswa) == nama }

class CariSiswaEnrollmentTest : AppTest() {

    private fun openList(): CariSiswaEnrollmentActivity {
        login("198503142010012001", "guru123")
        val menu = launch<AbsensiSiswaPiketActivity>(Intent(app, AbsensiSiswaPiketActivity::class.java))
        menu.click(R.id.btnFaceEnrollment)
        val a = launch<CariSiswaEnrollmentActivity>(started(menu))
        // Returns only once all six students are in the adapter, so row lookups in the tests never
        // read a half-loaded list.
        waitUntil { a.findViewById<RecyclerView>(R.id.rvSiswaEnroll).adapter!!.itemCount == 6 }
        return a
    }

    @Test
    fun studentsShowTheirEnrollmentAndSearchFindsThemByNameOrNisn() {
        val a = openList()
        assertEquals(6, a.rows().size)
        assertEquals("Sudah Direkam", a.row("Ahmad Fauzi").text(R.id.tvStatusEnroll))
        assertEquals("NISN: 0081234561  |  X-1", a.row("Ahmad Fauzi").text(R.id.tvNisnKelas))
        assertEquals("Belum Direkam", a.row("Nur Aisyah").text(R.id.tvStatusEnroll))
        assertEquals("✖", a.row("Nur Aisyah").text(R.id.tvIconStatus))

        val search = a.findViewById<EditText>(R.id.etSearchSiswa)
        // The search matches case-insensitively and by substring: "PUTRI" finds exactly one name,
        // and the NISN fragment below matches two students.
        search.setText("PUTRI")
        assertEquals(listOf("Putri Ayu Lestari"), a.rows().map { it.text(R.id.tvNamaSiswa) })
        search.setText("00712345")
        assertEquals(2, a.rows().size)
        // A query with no match empties the list and shows tvEmpty with the not-found text;
        // clearing the query brings back all six and hides it again.
        search.setText("tidak ada")
        assertEquals(0, a.rows().size)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvEmpty).visibility)
        assertEquals("Siswa tidak ditemukan", a.text(R.id.tvEmpty))
        search.setText("")
        assertEquals(6, a.rows().size)
        assertEquals(View.GONE, a.findViewById<View>(R.id.tvEmpty).visibility)
    }

    @Test
    fun aRowOpensFaceEnrollmentForThatStudent() {
        val a = openList()
        a.row("Nur Aisyah").performClick()
        val next = started(a)
        assertEquals(FaceEnrollmentActivity::class.java.name, next.component!!.className)
        assertEquals("0081234562", next.getStringExtra("NISN"))
        assertEquals("Nur Aisyah", next.getStringExtra("NAMA"))
    }

    @Test
    fun comingBackTwiceWhileTheListReloadsShowsEachStudentOnce() {
        login("198503142010012001", "guru123")
        val menu = launch<AbsensiSiswaPiketActivity>(Intent(app, AbsensiSiswaPiketActivity::class.java))
        menu.click(R.id.btnFaceEnrollment)
        // Built through an ActivityController rather than launch so the test can drive pause and
        // resume by hand.
        val c = Robolectric.buildActivity(CariSiswaEnrollmentActivity::class.java, started(menu)).setup()
        val rv = c.get().findViewById<RecyclerView>(R.id.rvSiswaEnroll)
        waitUntil { rv.adapter!!.itemCount == 6 }
        c.pause().resume() // back from another screen: the list reloads
        c.pause().resume() // and again, before that reload has answered
        settle()
        // Both the adapter count and the laid-out rows must stay at six, so a second reload
        // overlapping the first must not stack its results on top.
        assertEquals(6, rv.adapter!!.itemCount)
        assertEquals(6, c.get().rows().size)
    }
}
