/*
 * Logs in as a teacher, opens the student duty menu and checks its date header. It then clicks
 * every card in turn and checks which activity each one starts, ending with the agenda card, which
 * only shows a toast.
 */
package com.miterix.mysmansawabula

import android.content.Intent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AbsensiSiswaPiketTest : AppTest() {

    @Test
    fun eachCardOfTheDutyMenuStartsItsScreen() {
        login("198503142010012001", "guru123")
        // DashboardGuru's card menuAbsensiSiswa
        val menu = launch<AbsensiSiswaPiketActivity>(Intent(app, AbsensiSiswaPiketActivity::class.java))
        assertEquals(SimpleDateFormat("EEEE, dd MMMM yyyy", Locale("id", "ID")).format(Date()),
            menu.findViewById<TextView>(R.id.tvDateDisplay).text.toString())
        // Each entry pairs a card's view id with the activity class its click should start.
        val cards = mapOf(
            R.id.btnScanQR to ScanQRSiswaActivity::class.java,
            R.id.btnScanWajah to FaceRecognitionActivity::class.java,
            R.id.btnInputHarian to InputPengecualianSiswaActivity::class.java,
            R.id.btnIzinKeluar to IzinKeluarSiswaActivity::class.java,
            R.id.btnIzinPulang to IzinPulangCepatActivity::class.java,
            R.id.btnPantauIzin to MonitoringIzinActivity::class.java,
            R.id.btnRiwayatHarian to RekapAbsensiPiketActivity::class.java,
            R.id.btnFaceEnrollment to CariSiswaEnrollmentActivity::class.java)
        for ((card, screen) in cards) {
            menu.click(card)
            // started() takes the intent off the activity's queue, so each check sees only the
            // intent from the click just made.
            assertEquals(screen.name, started(menu).component!!.className)
        }
        // the duty agenda has no screen yet: a toast only
        menu.click(R.id.btnAgendaPiket)
        assertEquals("Menu Agenda Piket segera hadir!", latestToast())
        // Null here means the agenda click queued no activity start at all.
        assertNull(shadowOf(menu).nextStartedActivity)
    }
}
