/*
 * Drives the suggestion list as two staff accounts through Robolectric and checks each rendered
 * row against the database behind the stub server. open logs in, launches ListSaranActivity and
 * waits for its adapter. row lays the list out at a fixed size and returns the child whose visible
 * texts hold both the suggestion text and the sender. saran reads the same suggestion back with
 * SQL. In the first test the flag snapshot is taken before any click, and the delete starts only
 * after the flags are compared.
 */
package com.miterix.mysmansawabula

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog

class ListSaranTest : AppTest() {

    /**
     * Only visible TextViews contribute, collected depth-first through ViewGroups, so a label set
     * to GONE is absent. The checks that a row lacks BARU or Tandai Dibaca rely on that.
     */
    private fun View.texts(): List<String> = when (this) {
        is TextView -> if (visibility == View.VISIBLE) listOf(text.toString()) else emptyList()
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    /** The row of [isi] sent by [from] (another seed has a suggestion with the same text from another sender). */
    private fun RecyclerView.row(isi: String, from: String): View? {
        // Lays the list out at 1080 by 9000 pixels so it binds its children without a window.
        // childCount covers only rows that were laid out.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(9000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 9000)
        // Both strings must be in one row because the same text also comes from another sender.
        // The result is null when nothing matches, which is how the delete test sees that the row
        // is gone.
        return (0 until childCount).map { getChildAt(it) }.firstOrNull { it.texts().containsAll(listOf(isi, from)) }
    }

    private val SISWA = "Nur Aisyah"
    private val ORTU = "Abdul Rahman"

    /** The saran row of [isi] sent by the user whose name is [from]. */
    private fun saran(cols: String, isi: String, from: String) = stub.Db.row("SELECT $cols FROM saran s JOIN v_pengguna v ON v.user_id = s.user_id"
        + " WHERE s.isi_saran = ? AND v.nama_lengkap = ?", isi, from)

    private val KIPAS = "Mohon kipas angin di kelas X-1 diperbaiki."
    private val UJIAN = "Mohon jadwal ujian diumumkan lebih awal."

    /**
     * Login comes first so the activity starts with a session. The adapter is not yet set when
     * launch returns, hence the wait.
     */
    private fun open(user: String, pass: String): Pair<ListSaranActivity, RecyclerView> {
        login(user, pass)
        val a: ListSaranActivity = launch(Intent(app, ListSaranActivity::class.java))
        val rv = a.findViewById<RecyclerView>(R.id.rvSaran)
        waitUntil { rv.adapter != null }
        return a to rv
    }

    @Test
    fun counsellorReadsMarksOneReadAndDeletesOneAfterConfirming() {
        val (a, rv) = open("198709182011012005", "bk123")
        val kipas = rv.row(KIPAS, SISWA)!!
        assertTrue(kipas.texts().containsAll(listOf("Nur Aisyah", "BARU", "Siswa - Kelas X-1", "Kategori: Fasilitas", "Tandai Dibaca")))
        val ujian = rv.row(UJIAN, ORTU)!!.texts()
        assertTrue(ujian.containsAll(listOf("Abdul Rahman", "Orang Tua dari Ahmad Fauzi, Putri Ayu Lestari", "Kategori: Akademik")))
        assertTrue("read by the counsellor already", !ujian.contains("BARU") && !ujian.contains("Tandai Dibaca"))
        // Snapshot of every suggestion's two read flags, ordered by id so it can be compared list
        // to list after the mark.
        val before = stub.Db.rows("SELECT saran_id, dibaca_bk, dibaca_kepsek FROM saran ORDER BY saran_id")

        kipas.findViewById<View>(R.id.btnTandaiBaca).performClick()
        // The ?. chain yields null while the row is not laid out, and null == false is false, so
        // the wait goes on until the row reappears without BARU.
        waitUntil { rv.row(KIPAS, SISWA)?.texts()?.contains("BARU") == false }
        val marked = saran("s.saran_id, s.dibaca_bk, s.dibaca_kepsek", KIPAS, SISWA)!!
        // Only dibaca_bk becomes 1; dibaca_kepsek stays 0.
        assertEquals(listOf(1, 0), listOf(marked["dibaca_bk"], marked["dibaca_kepsek"]))
        // only that one: every other suggestion (the same text from another sender too) keeps its flags
        assertEquals(before.filter { it["saran_id"] != marked["saran_id"] },
            stub.Db.rows("SELECT saran_id, dibaca_bk, dibaca_kepsek FROM saran WHERE saran_id <> ? ORDER BY saran_id", marked["saran_id"]))

        rv.row(UJIAN, ORTU)!!.findViewById<View>(R.id.btnHapus).performClick()
        // Cancelling leaves the suggestion in place, so that text still counts 1.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals(1, stub.Db.num("SELECT COUNT(*) FROM saran WHERE isi_saran = ?", UJIAN))
        val total = stub.Db.num("SELECT COUNT(*) FROM saran")
        rv.row(UJIAN, ORTU)!!.findViewById<View>(R.id.btnHapus).performClick()
        val dlg: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Yakin ingin menghapus saran ini?", dlg.findViewById<TextView>(android.R.id.message).text.toString())
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Success needs both the toast and the row missing from a fresh layout.
        waitUntil { latestToast() == "Saran dihapus" && rv.row(UJIAN, ORTU) == null }
        assertEquals(0, stub.Db.num("SELECT COUNT(*) FROM saran WHERE isi_saran = ?", UJIAN))
        assertEquals(total - 1, stub.Db.num("SELECT COUNT(*) FROM saran"))
        assertTrue(rv.row(KIPAS, SISWA) != null)
    }

    @Test
    fun thePrincipalKeepsItsOwnUnreadLabels() {
        // Nothing is marked in this test; BARU is checked as this account sees both rows.
        val (_, rv) = open("196805121990031004", "kepsek123")
        assertTrue(rv.row(KIPAS, SISWA)!!.texts().contains("BARU"))
        assertTrue(rv.row(UJIAN, ORTU)!!.texts().contains("BARU")) // read by the counsellor, not by the principal
    }
}
