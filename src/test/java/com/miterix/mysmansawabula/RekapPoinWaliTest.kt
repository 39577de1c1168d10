/*
 * Tests the homeroom points recap for the X-1 teacher, reading each bound row's texts after a
 * forced layout, and the empty state for a teacher with no class.
 */
package com.miterix.mysmansawabula

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test

class RekapPoinWaliTest : AppTest() {

    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    @Test
    fun showsTheHomeroomClassesPointsAndOpensTheDetail() {
        login("198503142010012001", "guru123")
        val a: RekapPoinWaliActivity = launch(Intent(app, RekapPoinWaliActivity::class.java))
        val rv = a.findViewById<RecyclerView>(R.id.rvRekapPoin)
        waitUntil { rv.adapter != null }
        // Lays the list out 9000 pixels tall so every row is bound before the children are read.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(9000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 9000)
        // Only the first two texts of Ahmad Fauzi's row are compared, and the other rows are
        // compared whole. Net is masuk minus keluar, for example 25 − 5 = 20 for Rizky.
        assertEquals(listOf(
            listOf("Ahmad Fauzi", "0081234561"), listOf("Nur Aisyah", "0081234562", "Masuk ", "+0", "   Keluar ", "-20", "-20"),
            listOf("Rizky Pratama", "0081234563", "Masuk ", "+25", "   Keluar ", "-5", "20")),
            (0 until rv.childCount).map { i -> rv.getChildAt(i).texts().let { if (i == 0) it.take(2) else it } })

        // Child 2 is Rizky Pratama, so the detail intent must carry his NISN.
        rv.getChildAt(2).performClick()
        val detail = started(a)
        assertEquals(DetailPoinSiswaActivity::class.java.name, detail.component!!.className)
        assertEquals("0081234563", detail.getStringExtra("NISN"))
        assertEquals("0", detail.getStringExtra("TAHUN_ID"))
    }

    @Test
    fun aTeacherWithoutAClassSeesTheStandInsMessage() {
        login("199105052020121004", "guru123")
        val a: RekapPoinWaliActivity = launch(Intent(app, RekapPoinWaliActivity::class.java))
        val empty = a.findViewById<TextView>(R.id.tvEmpty)
        waitUntil { empty.visibility == View.VISIBLE }
        assertEquals("Anda tidak terdaftar sebagai wali kelas", empty.text.toString())
        // The list is hidden while the message shows.
        assertEquals(View.GONE, a.findViewById<View>(R.id.rvRekapPoin).visibility)
    }
}
