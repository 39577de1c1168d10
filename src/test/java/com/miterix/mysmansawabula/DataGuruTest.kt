/*
 * Robolectric tests for the principal's paged teacher directory. The first page holds five
 * teachers, and scrolling to the end appends the sixth. Rows show the homeroom class where one
 * applies, and tvPurnabakti for a teacher set to Nonaktif. Search by name or NIP narrows the list,
 * and a query with no match shows the empty label.
 */
package com.miterix.mysmansawabula

import android.content.Intent
import android.view.*
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import org.junit.*
import org.junit.Assert.*

class DataGuruTest : AppTest() {
    @Before
    fun session() { login("196805121990031004", "kepsek123") }

    // A short height lays out only the top rows, so the test reads the start of the list; the
    // default 4000 lays out every loaded row.
    private fun RecyclerView.rows(height: Int = 4000): List<View> {
        measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        layout(0, 0, 480, height)
        return (0 until childCount).map { getChildAt(it) }
    }

    @Test
    fun pagedDirectoryLoadsTheNextPageOnScrolling() {
        // Setting this account to Nonaktif is what should make tvPurnabakti visible on that
        // teacher's row.
        stub.Db.exec("UPDATE guru SET status_akun = 'Nonaktif' WHERE nip = '198709182011012005'")
        val a = launch<DataGuruActivity>(Intent(app, DataGuruActivity::class.java))
        val rv = a.findViewById<RecyclerView>(R.id.rvGuru)
        waitUntil { rv.adapter!!.itemCount == 5 } // page 1
        val first = rv.rows(120)
        assertEquals("Andi Saputra, S.Pd.", first[0].text(R.id.tvNama))
        assertEquals("NIP: 199105052020121004", first[0].text(R.id.tvNIP))
        assertEquals(View.GONE, first[0].findViewById<View>(R.id.tvWaliKelas).visibility)
        // Scrolling far past the end should load page 2, and waiting for six items shows it was
        // appended rather than replacing page 1.
        rv.scrollBy(0, 5000)
        waitUntil { rv.adapter!!.itemCount == 6 } // page 2 appended
        val rows = rv.rows()
        val siti = rows.first { it.text(R.id.tvNama) == "Siti Rahmawati, S.Pd." }
        assertEquals("Wali Kelas X-1", siti.text(R.id.tvWaliKelas))
        assertEquals(View.VISIBLE, siti.findViewById<View>(R.id.tvWaliKelas).visibility)
        val rina = rows.first { it.text(R.id.tvNama) == "Rina Marlina, S.Psi." }
        assertEquals(View.VISIBLE, rina.findViewById<View>(R.id.tvPurnabakti).visibility)
        assertEquals("Guru BK", rina.text(R.id.tvJabatan))
    }

    @Test
    fun searchByNameOrNipAndNoMatchShowsTheEmptyLabel() {
        val a = launch<DataGuruActivity>(Intent(app, DataGuruActivity::class.java))
        val rv = a.findViewById<RecyclerView>(R.id.rvGuru)
        waitUntil { rv.adapter!!.itemCount == 5 }
        a.findViewById<EditText>(R.id.etSearch).setText("198807222014031002")
        // The query is submitted with btnSearch after the text is set.
        a.click(R.id.btnSearch)
        waitUntil { rv.adapter!!.itemCount == 1 }
        assertEquals("Budi Santoso, S.Pd.", rv.rows()[0].text(R.id.tvNama))
        a.findViewById<EditText>(R.id.etSearch).setText("tidak ada")
        a.click(R.id.btnSearch)
        // A query with no match empties the adapter and shows tvEmpty.
        waitUntil { a.findViewById<View>(R.id.tvEmpty).visibility == View.VISIBLE }
        assertEquals(0, rv.adapter!!.itemCount)
    }
}
