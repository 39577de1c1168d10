/*
 * Tests the counselling points recap as seen by the BK login. open waits for the list's adapter,
 * rows lays out the whole list, and row finds a row by its first text. The first test checks the
 * per-student point columns and colors, the class filter and the detail screen it opens. The
 * second runs the clean-streak reward through its confirm and result dialogs and checks the
 * reloaded points. nextAlert tells each new dialog from the previous one by identity, because
 * ShadowDialog reports only the latest.
 */
package com.miterix.mysmansawabula

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class RekapPoinBKTest : AppTest() {

    /**
     * Takes every TextView's text depth first, hidden or not.
     */
    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    private fun RecyclerView.rows(): List<View> {
        // A height of 20000 pixels leaves room to bind every row.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 20000)
        return (0 until childCount).map { getChildAt(it) }
    }

    /**
     * Throws when no row's first text is name.
     */
    private fun RecyclerView.row(name: String) = rows().first { it.texts().first() == name }

    private fun open(): RekapPoinBKActivity {
        login("198709182011012005", "bk123")
        val a: RekapPoinBKActivity = launch(Intent(app, RekapPoinBKActivity::class.java))
        waitUntil { a.findViewById<RecyclerView>(R.id.rvRekapBK).adapter != null }
        return a
    }

    /** The next dialog of the given class after [previous], once it has shown up. */
    private fun nextAlert(previous: Dialog?): AlertDialog {
        // The comparison is by reference, so the same dialog still showing never counts as the
        // next one.
        waitUntil { ShadowDialog.getLatestDialog().let { it !== previous && it is AlertDialog } }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun listsEveryStudentFiltersByClassAndOpensTheDetail() {
        val a = open()
        val rv = a.findViewById<RecyclerView>(R.id.rvRekapBK)
        assertEquals(6, rv.adapter!!.itemCount)
        val ilham = rv.row("Muhammad Ilham")
        // The net column is masuk minus keluar, so 60 − 0 gives 60. Ilham's 60 is red, Rizky's row
        // orange and Nur Aisyah's green.
        assertEquals(listOf("Muhammad Ilham", "XI-1 • 0071234565", "Masuk ", "+60", "   Keluar ", "-0", "60"), ilham.texts())
        assertEquals(Color.parseColor("#D32F2F"), ilham.findViewById<TextView>(R.id.tvPoinBersih).currentTextColor)
        assertEquals(Color.parseColor("#F57C00"), rv.row("Rizky Pratama").findViewById<TextView>(R.id.tvPoinBersih).currentTextColor)
        assertEquals(Color.parseColor("#388E3C"), rv.row("Nur Aisyah").findViewById<TextView>(R.id.tvPoinBersih).currentTextColor)

        val spinner = a.findViewById<Spinner>(R.id.spinnerKelas)
        assertEquals("-- Semua Kelas --", spinner.getItemAtPosition(0))
        spinner.setSelection(2) // XI-1
        // The chosen class id is set asynchronously, so the test waits for it before applying.
        waitUntil { a.selectedKelasId == "2" }
        // The class filter takes effect only when Terapkan is clicked.
        a.click(R.id.btnTerapkan)
        waitUntil { rv.adapter!!.itemCount == 2 }
        assertEquals(listOf("Muhammad Ilham", "Putri Ayu Lestari"), rv.rows().map { it.texts().first() })

        rv.rows()[0].performClick()
        val detail = started(a)
        assertEquals(DetailPoinSiswaActivity::class.java.name, detail.component!!.className)
        assertEquals("0071234565", detail.getStringExtra("NISN"))
        assertEquals("0", detail.getStringExtra("TAHUN_ID"))
    }

    @Test
    fun cleanStreakRewardIsOfferedConfirmedAndReloaded() {
        val a = open()
        val rv = a.findViewById<RecyclerView>(R.id.rvRekapBK)
        a.click(R.id.btnProsesBeruntun)
        val check = nextAlert(null)
        val text = check.window!!.decorView.texts().joinToString("\n")
        // The count is read from the dialog text and reused to check the result message.
        val count = Regex("Ditemukan (\\d+) siswa yang bersih dari pelanggaran selama 6 hari terakhir").find(text)!!.groupValues[1]
        assertTrue(text, text.contains("Rizky Pratama") && text.contains("Total Poin Bersih: 20") && text.contains("Dinda Maharani"))
        assertTrue(!text.contains("Muhammad Ilham") && !text.contains("Nur Aisyah")) // a violation 3 days ago / no points
        check.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        val done = nextAlert(check)
        assertEquals("Sukses memberikan reward kepada $count siswa.\nData poin telah diperbarui.",
            done.findViewById<TextView>(android.R.id.message)!!.text.toString())
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // After the reward, Rizky's net falls from 20 to 15, and Dinda's 5 masuk are matched by 5
        // keluar for a net of 0.
        waitUntil { rv.adapter != null && rv.row("Rizky Pratama").texts().last() == "15" }
        assertEquals(listOf("Dinda Maharani", "XII-1 • 0061234566", "Masuk ", "+5", "   Keluar ", "-5", "0"), rv.row("Dinda Maharani").texts())

        // rewarded today: nobody qualifies again, and the dialog offers nothing to run
        a.click(R.id.btnProsesBeruntun)
        val again = nextAlert(done)
        assertEquals("Tidak ada siswa yang memenuhi syarat reward saat ini (Bersih 6 hari & Poin > 0).",
            again.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals("OK", again.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        // A negative button that is missing and one that is not visible both count as absent.
        assertNull(again.getButton(DialogInterface.BUTTON_NEGATIVE).takeIf { it.visibility == View.VISIBLE })
    }
}
