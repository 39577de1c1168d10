/*
 * Logs in as a student, opens the school rules screen and waits for the period label to fill
 * before reading the list. One test checks that the list opens on active violations with the
 * severe-offence note shown, and that the good-deeds tab lists only active kebaikan rows and hides
 * that note. The other test deactivates every kebaikan rule and expects a toast and an empty
 * adapter for that tab.
 */
package com.miterix.mysmansawabula

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TataTertibTest : AppTest() {

    private fun open(): TataTertibActivity {
        login("0081234561", "siswa123")
        val screen = launch<TataTertibActivity>(Intent(app, TataTertibActivity::class.java))
        // The label is filled once the rules arrive, so its prefix shows that loading has
        // finished.
        waitUntil { screen.text(R.id.tvPeriode).startsWith("Tahun Ajaran") }
        return screen
    }

    @Test
    fun rulesShowPelanggaranFirstAndTheTabsSwitch() {
        val screen = open()
        assertEquals("Tahun Ajaran 2026/2027", screen.text(R.id.tvPeriode))
        val rv = screen.findViewById<RecyclerView>(R.id.rvRules)
        var rows = rv.rows()
        // The expected count comes from the server's active violation rules, so the check follows
        // the seed data.
        assertEquals(stub.Db.num("SELECT COUNT(*) FROM poin_master WHERE aktif = 1 AND jenis = 'pelanggaran'"), rows.size)
        assertTrue(rows.all { it.text(R.id.tvTipe) == "PELANGGARAN" })
        assertTrue(rows.any { it.text(R.id.tvDeskripsi) == "Berkelahi" && it.text(R.id.tvPoin) == "75" })
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.tvInfoBerat).visibility)

        screen.click(R.id.btnTabKebaikan)
        rows = rv.rows()
        assertEquals(stub.Db.num("SELECT COUNT(*) FROM poin_master WHERE aktif = 1 AND jenis = 'kebaikan'"), rows.size)
        // Kebaikan rules are labelled PRESTASI in each row.
        assertTrue(rows.all { it.text(R.id.tvTipe) == "PRESTASI" })
        assertEquals(View.GONE, screen.findViewById<View>(R.id.tvInfoBerat).visibility)

        screen.click(R.id.btnTabPelanggaran)
        assertEquals("PELANGGARAN", rv.rows().first().text(R.id.tvTipe))
    }

    @Test
    fun aTabWithoutRulesSaysSo() {
        // Deactivated before the screen opens, so the tab loads with no rows.
        stub.Db.exec("UPDATE poin_master SET aktif = 0 WHERE jenis = 'kebaikan'")
        val screen = open()
        screen.click(R.id.btnTabKebaikan)
        assertEquals("Tidak ada data kategori ini", latestToast())
        assertEquals(0, screen.findViewById<RecyclerView>(R.id.rvRules).adapter!!.itemCount)
    }
}
