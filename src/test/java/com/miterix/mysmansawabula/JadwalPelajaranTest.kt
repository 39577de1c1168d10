/*
 * Robolectric tests of the student's weekly timetable, a row of day tabs above the lessons of the
 * chosen day. The day extension finds a tab by its exact text. Selection is read from tab text
 * colours, one for the chosen day and another for the rest.
 */
package com.miterix.mysmansawabula

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Calendar

class JadwalPelajaranTest : AppTest() {

    private fun JadwalPelajaranActivity.day(name: String): TextView {
        val days = findViewById<LinearLayout>(R.id.containerDays)
        // first throws NoSuchElementException when no tab has that name.
        return (0 until days.childCount).map { days.getChildAt(it) as TextView }.first { it.text == name }
    }

    @Test
    fun weeklyTimetableByDayWithTheEmptyDaysText() {
        // Clearing Saturday for the class makes that tab show the empty-day text.
        stub.Db.exec("DELETE FROM jadwal WHERE kelas_id = 1 AND hari = 'Sabtu'")
        login("0081234561", "siswa123")
        val screen = launch<JadwalPelajaranActivity>(Intent(app, JadwalPelajaranActivity::class.java))
        waitUntil { screen.text(R.id.tvKelas) == "Kelas: X-1" }
        assertEquals(6, screen.findViewById<LinearLayout>(R.id.containerDays).childCount)
        // today's day is shown first (Monday on a Sunday)
        val today = listOf("Senin", "Senin", "Selasa", "Rabu", "Kamis", "Jumat", "Sabtu")[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1]
        assertEquals(Color.parseColor("#1565C0"), screen.day(today).currentTextColor)

        val rv = screen.findViewById<RecyclerView>(R.id.rvJadwal)
        // Another day is tapped first so that tapping Senin really changes the selection even when
        // today is Monday.
        screen.day(if (today == "Senin") "Jumat" else "Senin").performClick()
        screen.day("Senin").performClick()
        assertEquals(Color.parseColor("#1565C0"), screen.day("Senin").currentTextColor)
        assertEquals(Color.parseColor("#B3E5FC"), screen.day("Jumat").currentTextColor)
        var rows = rv.rows()
        assertEquals(listOf("Matematika", "Bahasa Inggris"), rows.map { it.text(R.id.tvMapel) })
        // Each row shows its start and end times cut to hours and minutes, with teacher and room.
        assertEquals("07:30 - 09:00", rows[0].text(R.id.tvJam))
        assertEquals("Siti Rahmawati, S.Pd.", rows[0].text(R.id.tvGuru))
        assertEquals("R.101", rows[0].text(R.id.tvRuang))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.tvEmpty).visibility)

        screen.day("Jumat").performClick()
        rows = rv.rows()
        assertEquals(listOf("Matematika", "Bahasa Indonesia"), rows.map { it.text(R.id.tvMapel) })

        screen.day("Sabtu").performClick()
        // Saturday has no lessons after the delete, so the list is empty and the empty text names
        // the day.
        assertEquals(0, rv.adapter!!.itemCount)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.tvEmpty).visibility)
        assertEquals("Libur / Tidak ada jadwal hari Sabtu", screen.text(R.id.tvEmpty))
    }

    @Test
    fun unknownStudentGetsTheServerMessage() {
        // An id the server does not know is written straight into the session, with no login.
        session.edit().putString("NIP_USERNAME", "0000000000").commit()
        val screen = launch<JadwalPelajaranActivity>(Intent(app, JadwalPelajaranActivity::class.java))
        waitUntil { latestToast() != null }
        assertEquals("Data siswa tidak ditemukan", latestToast())
        assertEquals("Kelas: -", screen.text(R.id.tvKelas))
    }
}
