/*
 * Tests the student's extracurricular screens: the list of clubs the signed-in student belongs to
 * and the attendance timeline a row opens. open() returns once the list has either an adapter or a
 * visible empty text, so it serves the empty case too. Seeded attendance or membership is trimmed
 * through stub.Db before the screens load, so counts and order are exact.
 */
package com.miterix.mysmansawabula

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test

class EkskulSiswaTest : AppTest() {

    private fun open(): EkskulSiswaActivity {
        val screen = launch<EkskulSiswaActivity>(Intent(app, EkskulSiswaActivity::class.java))
        waitUntil {
            screen.findViewById<RecyclerView>(R.id.rvMyEkskul).adapter != null ||
                screen.findViewById<View>(R.id.tvEmpty).visibility == View.VISIBLE
        }
        return screen
    }

    /**
     * Ahmad's club record is the students' seed (04-student.sql): Pramuka 'Tali temali dasar' (Hadir) and 'Semaphore
     * dan morse' (Izin), Basket 'Latihan dribble' (Hadir). Other seeds record him at meetings of their own (the points
     * seed's Pramuka meeting of this week); those are taken out so the counts and the timeline below are exact.
     */
    private fun onlyTheStudentSeedsMeetings(nisn: String) {
        // Parameters bind in order: the nisn, then the three kept materials; every other
        // attendance row of this student is deleted.
        stub.Db.exec("DELETE FROM absen_ekskul WHERE nisn = ? AND kegiatan_id NOT IN (SELECT kegiatan_id FROM kegiatan_ekskul"
            + " WHERE materi IN (?, ?, ?))", nisn, "Tali temali dasar", "Semaphore dan morse", "Latihan dribble")
    }

    @Test
    fun studentSeesClubsAndARowOpensTheAttendanceTimeline() {
        onlyTheStudentSeedsMeetings("0081234561")
        login("0081234561", "siswa123")
        val screen = open()
        val rows = screen.findViewById<RecyclerView>(R.id.rvMyEkskul).rows()
        assertEquals(listOf("Basket", "Pramuka (Putra)"), rows.map { it.text(R.id.tvNamaEkskul) })
        assertEquals("Andi Saputra, S.Pd.", rows[1].text(R.id.tvPembina))
        assertEquals("Budi Santoso, S.Pd.", rows[0].text(R.id.tvPembina))
        // One Hadir and one Izin for Pramuka give a count of 1, so only Hadir is counted.
        assertEquals("1", rows[1].text(R.id.tvCountHadir))

        rows[1].performClick()
        val intent = started(screen)
        assertEquals(DetailAbsenEkskulActivity::class.java.name, intent.component!!.className)
        // The extras carry the id as a string and the club name without its group.
        assertEquals("1", intent.getStringExtra("ID"))
        assertEquals("Pramuka", intent.getStringExtra("NAMA"))

        val detail = launch<DetailAbsenEkskulActivity>(intent)
        assertEquals("Pramuka", detail.text(R.id.tvHeaderNamaEkskul))
        val rv = detail.findViewById<RecyclerView>(R.id.rvTimeline)
        waitUntil { rv.adapter != null }
        val timeline = rv.rows()
        assertEquals(listOf("Semaphore dan morse", "Tali temali dasar"), timeline.map { it.text(R.id.tvMateriItem) })
        assertEquals("15:00 - 17:00", timeline[0].text(R.id.tvJamItem))
        assertEquals("IZIN", timeline[0].text(R.id.tvStatusAbsen))
        assertEquals("HADIR", timeline[1].text(R.id.tvStatusAbsen))
        assertEquals(3, timeline[0].text(R.id.tvTanggalItem).split("\n").size)
    }

    @Test
    fun aStudentInNoClubSeesTheEmptyText() {
        login("0081234562", "siswa123")
        // The membership is removed before open() launches the screen, so the first load already
        // finds no club.
        stub.Db.exec("DELETE FROM anggota_ekskul WHERE nisn = '0081234562'")
        val screen = open()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.tvEmpty).visibility)
    }

    @Test
    fun aClubWithoutMeetingsSaysThereIsNoHistory() {
        login("0061234566", "siswa123")
        // Clearing earlier toasts makes the first non-null latestToast the one this screen posts.
        org.robolectric.shadows.ShadowToast.reset()
        val detail = launch<DetailAbsenEkskulActivity>(Intent(app, DetailAbsenEkskulActivity::class.java)
            .putExtra("ID", "2").putExtra("NAMA", "Basket"))
        waitUntil { latestToast() != null }
        assertEquals("Belum ada riwayat.", latestToast())
        // With no history the timeline gets no adapter at all.
        assertEquals(null, detail.findViewById<RecyclerView>(R.id.rvTimeline).adapter)
    }
}
