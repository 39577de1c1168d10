/*
 * Checks the homeroom teacher's points recap: a teacher with mentees sees one row per mentee,
 * across classes, with points in, points out and the balance, and tapping a row starts the detail
 * screen with that student's NISN. A teacher without mentees sees the empty state and an empty
 * total.
 */
package com.miterix.mysmansawabula

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test

class GuruWaliPoinTest : AppTest() {

    /**
     * Gathers every TextView's text under a view, depth first, in child order.
     */
    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    @Test
    fun showsTheMenteesOfEveryClassAndOpensTheDetail() {
        login("198503142010012001", "guru123")
        val a: GuruWaliPoinActivity = launch(Intent(app, GuruWaliPoinActivity::class.java))
        val rv = a.findViewById<RecyclerView>(R.id.rvRekapPoin)
        waitUntil { rv.adapter != null }
        assertEquals("Total: 3 Siswa Bimbingan", a.findViewById<TextView>(R.id.tvTotalMuridWali).text.toString())
        // Measuring and laying out at 1080 by 9000 makes the RecyclerView create child views for
        // all three rows, so their texts can be read.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(9000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 9000)
        assertEquals(listOf("0081234562 - Kelas X-1", "0071234565 - Kelas XI-1", "0061234566 - Kelas XII-1"),
            (0 until rv.childCount).map { rv.getChildAt(it).texts()[1] })
        // The balance is points in minus points out: +5 and -0 give 5.
        assertEquals(listOf("Dinda Maharani", "0061234566 - Kelas XII-1", "Masuk ", "+5", "   Keluar ", "-0", "5"), rv.getChildAt(2).texts())

        rv.getChildAt(2).performClick()
        // The intent the screen started on tap carries the student's NISN and a TAHUN_ID of the
        // string 0.
        val detail = started(a)
        assertEquals(DetailPoinSiswaActivity::class.java.name, detail.component!!.className)
        assertEquals("0061234566", detail.getStringExtra("NISN"))
        assertEquals("0", detail.getStringExtra("TAHUN_ID"))
    }

    @Test
    fun aTeacherWithoutMenteesSeesTheEmptyState() {
        login("199105052020121004", "guru123")
        val a: GuruWaliPoinActivity = launch(Intent(app, GuruWaliPoinActivity::class.java))
        val empty = a.findViewById<TextView>(R.id.tvEmpty)
        waitUntil { empty.visibility == View.VISIBLE }
        assertEquals("Belum ada siswa Wali.", empty.text.toString())
        assertEquals("Belum ada siswa", a.findViewById<TextView>(R.id.tvTotalMuridWali).text.toString())
    }
}
