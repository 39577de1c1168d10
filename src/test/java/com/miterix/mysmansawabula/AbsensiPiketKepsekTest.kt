/*
 * Logs in as the principal, opens the principal's duty menu directly, and checks that its header
 * shows today's date in Indonesian and that each of its two cards starts the expected screen.
 */
package com.miterix.mysmansawabula

import android.content.Intent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AbsensiPiketKepsekTest : AppTest() {

    @Test
    fun eachCardOfThePrincipalsDutyMenuStartsItsScreen() {
        login("196805121990031004", "kepsek123")
        // DashboardKepsek's card menuPiket
        val menu = launch<AbsensiPiketKepsekActivity>(Intent(app, AbsensiPiketKepsekActivity::class.java))
        // The expected text uses the same pattern under the id-ID locale, so the weekday and month
        // names come out in Indonesian.
        assertEquals(SimpleDateFormat("EEEE, dd MMMM yyyy", Locale("id", "ID")).format(Date()),
            menu.findViewById<TextView>(R.id.tvDateDisplay).text.toString())
        menu.click(R.id.btnScanQR)
        assertEquals(ScanQRKepsekActivity::class.java.name, started(menu).component!!.className)
        menu.click(R.id.btnPantauIzin)
        assertEquals(MonitoringIzinKepsekActivity::class.java.name, started(menu).component!!.className)
    }
}
