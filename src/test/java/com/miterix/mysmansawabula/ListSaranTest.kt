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

    private fun View.texts(): List<String> = when (this) {
        is TextView -> if (visibility == View.VISIBLE) listOf(text.toString()) else emptyList()
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    private fun RecyclerView.row(isi: String): View? {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(9000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 9000)
        return (0 until childCount).map { getChildAt(it) }.firstOrNull { it.texts().contains(isi) }
    }

    private val KIPAS = "Mohon kipas angin di kelas X-1 diperbaiki."
    private val UJIAN = "Mohon jadwal ujian diumumkan lebih awal."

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
        val kipas = rv.row(KIPAS)!!
        assertTrue(kipas.texts().containsAll(listOf("Nur Aisyah", "BARU", "Siswa - Kelas X-1", "Kategori: Fasilitas", "Tandai Dibaca")))
        val ujian = rv.row(UJIAN)!!.texts()
        assertTrue(ujian.containsAll(listOf("Abdul Rahman", "Orang Tua dari Ahmad Fauzi, Putri Ayu Lestari", "Kategori: Akademik")))
        assertTrue("read by the counsellor already", !ujian.contains("BARU") && !ujian.contains("Tandai Dibaca"))

        kipas.findViewById<View>(R.id.btnTandaiBaca).performClick()
        waitUntil { rv.row(KIPAS)?.texts()?.contains("BARU") == false }
        assertEquals(listOf(1, 0), stub.Db.row("SELECT dibaca_bk, dibaca_kepsek FROM saran WHERE isi_saran = ?", KIPAS).values.toList())

        rv.row(UJIAN)!!.findViewById<View>(R.id.btnHapus).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals(1, stub.Db.num("SELECT COUNT(*) FROM saran WHERE isi_saran = ?", UJIAN))
        rv.row(UJIAN)!!.findViewById<View>(R.id.btnHapus).performClick()
        val dlg: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Yakin ingin menghapus saran ini?", dlg.findViewById<TextView>(android.R.id.message).text.toString())
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { latestToast() == "Saran dihapus" && rv.row(UJIAN) == null }
        assertEquals(0, stub.Db.num("SELECT COUNT(*) FROM saran WHERE isi_saran = ?", UJIAN))
        assertTrue(rv.row(KIPAS) != null)
    }

    @Test
    fun thePrincipalKeepsItsOwnUnreadLabels() {
        val (_, rv) = open("196805121990031004", "kepsek123")
        assertTrue(rv.row(KIPAS)!!.texts().contains("BARU"))
        assertTrue(rv.row(UJIAN)!!.texts().contains("BARU")) // read by the counsellor, not by the principal
    }
}
