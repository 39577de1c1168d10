/*
 * Tests recording a good deed for a student: choosing a class narrows the student spinner,
 * choosing a category fills a list of point cards, a tapped card becomes the selection, and saving
 * writes a poin_siswa row and closes the form. The homeroom recap afterwards counts the deed under
 * points out for that mentee.
 */
package com.miterix.mysmansawabula

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.LocalDate

class InputKebaikanTest : AppTest() {

    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    /**
     * The point cards are the direct children of the list layout, in display order.
     */
    private fun LinearLayout.cards() = (0 until childCount).map { getChildAt(it) }

    @Test
    fun recordsAGoodDeedThatLowersTheMentorsRecap() {
        login("198503142010012001", "guru123")
        val a: InputKebaikanActivity = launch(Intent(app, InputKebaikanActivity::class.java))
        val list = a.findViewById<LinearLayout>(R.id.layoutDaftarPoin)
        // Waits for the first student list and the first cards to load before any filter is
        // changed.
        waitUntil { a.findViewById<Spinner>(R.id.spinnerSiswa).count == 3 && list.childCount > 0 }
        a.findViewById<Spinner>(R.id.spinnerKelas).setSelection(1) // XI-1
        waitUntil { a.findViewById<Spinner>(R.id.spinnerSiswa).count == 2 }
        assertEquals("Muhammad Ilham", a.findViewById<Spinner>(R.id.spinnerSiswa).getItemAtPosition(0))
        a.findViewById<Spinner>(R.id.spinnerKategori).setSelection(1) // Sikap
        waitUntil { list.cards().first().texts().first() == "Menjadi petugas upacara" }
        assertEquals(listOf(listOf("Menjadi petugas upacara", "5 Poin"), listOf("Membantu kegiatan sekolah", "10 Poin")),
            list.cards().map { it.texts() })

        val selected = a.findViewById<TextView>(R.id.tvSelectedPoin)
        // Tapping a card selects it and shows its name and points.
        list.cards()[1].performClick()
        assertEquals("TERPILIH: Membantu kegiatan sekolah (10 Poin)", selected.text.toString())
        list.cards()[1].performClick() // a second tap takes the choice back
        assertEquals("Belum ada kebaikan dipilih", selected.text.toString())
        a.click(R.id.btnSimpan)
        // Saving with nothing selected only shows this toast.
        assertEquals("Pilih siswa & jenis kebaikan!", latestToast())

        list.cards()[1].performClick()
        a.click(R.id.btnSimpan)
        waitUntil { a.isFinishing }
        assertEquals("Berhasil Disimpan!", latestToast())
        // The newest row for the student; the assertion reads its values in the SELECT's column
        // order.
        val row = stub.Db.row("SELECT poin_id, jenis, poin, tanggal FROM poin_siswa WHERE nisn = '0071234565' ORDER BY id DESC LIMIT 1")
        assertEquals(listOf(12, "kebaikan", 10, LocalDate.now().toString()), row.values.toList())

        // Ilham is one of this teacher's mentees: 60 in, now 10 out
        val wali: GuruWaliPoinActivity = launch(Intent(app, GuruWaliPoinActivity::class.java))
        val rv = wali.findViewById<RecyclerView>(R.id.rvRekapPoin)
        waitUntil { rv.adapter?.itemCount == 3 }
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(9000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 9000)
        // The balance column is in minus out, so the 10-point good deed turns +60 into 50.
        assertEquals(listOf("Muhammad Ilham", "0071234565 - Kelas XI-1", "Masuk ", "+60", "   Keluar ", "-10", "50"), rv.getChildAt(1).texts())
    }
}
