/*
 * Exercises the student list screen DataSiswaActivity: its first and next page, the class spinner,
 * the text search and the inactive-account badge. Each test forces a RecyclerView layout with
 * rows(), scrolls past the end so the activity asks for more, and reads row texts from the
 * laid-out children. A class picked in the spinner only counts once search(a) runs. A search sent
 * while a page is still loading must leave only its own matches on screen.
 */
package com.miterix.mysmansawabula

import android.content.Intent
import android.os.Looper
import android.view.*
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import org.junit.*
import org.junit.Assert.*
import org.robolectric.Shadows.shadowOf

class DataSiswaTest : AppTest() {
    @Before
    fun session() { login("196805121990031004", "kepsek123") }

    /**
     * Measures and lays out the list at exactly 480 by height pixels and returns the attached
     * children. Those are only the rows that fit, not every adapter item; the default 4000 fits a
     * whole short list.
     */
    private fun RecyclerView.rows(height: Int = 4000): List<View> {
        measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        layout(0, 0, 480, height)
        return (0 until childCount).map { getChildAt(it) }
    }

    @Test
    fun classFilterSearchAndTheNextPage() {
        stub.Db.exec("UPDATE siswa SET status_akun = 'Nonaktif' WHERE nisn = '0081234563'")
        val a = launch<DataSiswaActivity>(Intent(app, DataSiswaActivity::class.java))
        val rv = a.findViewById<RecyclerView>(R.id.rvSiswa)
        waitUntil { rv.adapter!!.itemCount == 5 }
        val sp = a.findViewById<Spinner>(R.id.spKelas)
        assertEquals(listOf("-- Semua Kelas --", "X-1", "XI-1", "XII-1"), (0 until sp.count).map { sp.getItemAtPosition(it).toString() })
        // At 120 pixels the five rows overflow the view, so the scroll of 5000 reaches the end and
        // a sixth item is loaded; at full height nothing would scroll.
        rv.rows(120)
        rv.scrollBy(0, 5000)
        waitUntil { rv.adapter!!.itemCount == 6 }

        sp.setSelection(1)
        // Runs queued main-looper work, so any spinner listener has already fired before the count
        // is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(6, rv.adapter!!.itemCount) // the class applies on the next search
        search(a)
        waitUntil { rv.adapter!!.itemCount == 3 }
        val rows = rv.rows()
        assertEquals(listOf("Ahmad Fauzi", "NISN: 0081234561", "Wabula, 2 April 2010", "X-1"),
            listOf(R.id.tvNama, R.id.tvNISN, R.id.tvTTL, R.id.tvKelas).map { rows[0].text(it) })
        assertEquals(View.GONE, rows[0].findViewById<View>(R.id.tvStatus).visibility)
        assertEquals(View.VISIBLE, rows[2].findViewById<View>(R.id.tvStatus).visibility) // Rizky, Nonaktif

        a.findViewById<EditText>(R.id.etSearch).setText("nur")
        search(a)
        waitUntil { rv.adapter!!.itemCount == 1 }
        assertEquals("Nur Aisyah", rv.rows()[0].text(R.id.tvNama))
        a.findViewById<EditText>(R.id.etSearch).setText("putri") // XI-1, outside the chosen class
        search(a)
        waitUntil { a.findViewById<View>(R.id.tvEmpty).visibility == View.VISIBLE }
    }

    @Test
    fun aSearchWhileTheNextPageLoadsShowsOnlyItsMatches() {
        val a = launch<DataSiswaActivity>(Intent(app, DataSiswaActivity::class.java))
        val rv = a.findViewById<RecyclerView>(R.id.rvSiswa)
        // Reads the private isLoading flag by reflection, the only signal here that page 2 was
        // asked for but not yet answered; renaming the field makes getDeclaredField throw.
        val loading = a.javaClass.getDeclaredField("isLoading").apply { isAccessible = true }
        waitUntil { rv.adapter!!.itemCount == 5 }
        rv.rows(120)
        rv.scrollBy(0, 5000)
        waitUntil { loading.getBoolean(a) } // the end came into view: page 2 is asked for
        a.findViewById<EditText>(R.id.etSearch).setText("nur")
        a.click(R.id.btnCari) // before page 2 is in
        // Lets both the page-2 answer and the search answer arrive, so the check below proves the
        // late page was not appended to the search result.
        settle()
        assertEquals(listOf("Nur Aisyah"), rv.rows().map { it.text(R.id.tvNama) })
    }
}
