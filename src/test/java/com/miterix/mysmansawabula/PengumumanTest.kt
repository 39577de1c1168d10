package com.miterix.mysmansawabula

import android.content.Intent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PengumumanTest : AppTest() {

    @Test
    fun noAnnouncementsShowTheEmptyStateAndTheBottomNavigationWorks() {
        stub.Db.exec("DELETE FROM pengumuman")
        login("0081234561", "siswa123")
        val screen = launch(PengumumanActivity::class.java)
        waitUntil { screen.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.layoutEmpty).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.badgeNotif).visibility)

        screen.click(R.id.navMading)
        assertEquals("Fitur Mading segera hadir", latestToast())
        screen.click(R.id.navProfil)
        assertEquals("Fitur Profil segera hadir", latestToast())
        screen.click(R.id.navPengaturan)
        assertEquals("Fitur Akun segera hadir", latestToast())
        screen.click(R.id.navPengumuman)
        assertEquals(false, screen.isFinishing)

        screen.click(R.id.navHome)
        val home = started(screen)
        assertEquals(DashboardSiswaActivity::class.java.name, home.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, home.flags)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun placeholderShowsItsText() {
        val screen = launch(PlaceholderActivity::class.java)
        val text = screen.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as TextView
        assertEquals("Fitur Sedang Dikembangkan\n(Segera Hadir)", text.text.toString())
    }
}
