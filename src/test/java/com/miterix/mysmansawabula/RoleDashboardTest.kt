package com.miterix.mysmansawabula

import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Test

/** The login opens each role's dashboard, and that dashboard shows the user who logged in. */
class RoleDashboardTest : HomeScreenTest() {

    private fun <T : android.app.Activity> as_(user: String, pass: String): T {
        settle()
        session.edit().clear().commit()
        return launch(login(user, pass))
    }

    /**
     * Lets the dashboard checked last finish every request it started before the next user logs in: a late answer
     * writes the session (the principal's dashboard loads twice, on create and on resume, and stores the profile
     * each answer brings), and the next login must not find it there. Quiet = no answer waiting on the main
     * looper and no Volley dispatcher at work, for half a second.
     */

    @Test
    fun eachRolesLoginOpensADashboardWithItsData() {
        val k = as_<DashboardKepsekActivity>("196805121990031004", "kepsek123")
        waitUntil { k.text(R.id.tvStatGuru) == "0/5" }
        assertEquals("Drs. Hasanuddin, M.Pd.", k.text(R.id.tvNamaKepsek))

        val g = as_<DashboardGuruActivity>("198807222014031002", "guru123")
        waitUntil { g.text(R.id.tvStatusGuru) == "Wali Kelas XI-1" }
        assertEquals("Budi Santoso, S.Pd.", g.text(R.id.tvNamaGuru))

        val bk = as_<DashboardGuruActivity>("198709182011012005", "bk123")
        waitUntil { bk.text(R.id.tvStatusGuru) == "Guru Bimbingan Konseling (BK)" }
        assertEquals("Rina Marlina, S.Psi.", bk.text(R.id.tvNamaGuru))

        val s = as_<MainContainerActivity>("0071234564", "siswa123")
        waitUntil { s.text(R.id.tvKelasSiswa) == "XI-1" }
        assertEquals("Putri Ayu Lestari", s.text(R.id.tvNamaSiswa))
        assertEquals("Wali Kelas: Budi Santoso, S.Pd.", s.text(R.id.tvWaliKelas))

        val o = as_<DashboardOrtuActivity>("7401011203780001", "ortu123")
        waitUntil { o.text(R.id.tvNamaSiswa) == "Ahmad Fauzi" }
        assertEquals(2, o.findViewById<LinearLayout>(R.id.layoutListAnak).childCount)
    }
}
