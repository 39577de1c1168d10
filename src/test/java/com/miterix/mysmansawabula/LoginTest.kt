/*
 * Checks the login screen and what a login leaves in the session preferences, using seeded
 * accounts of several roles. launcher resolves the package's launch intent and asserts that it
 * targets MainActivity before starting it. login, from the test base, returns the started Intent,
 * whose target and flags are checked. The session persists between logins within one test, so the
 * role test clears it before each case. The online test depends on the order of the reports sent
 * at start and at stop.
 */
package com.miterix.mysmansawabula

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

class LoginTest : AppTest() {

    private fun launcher(): MainActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        return launch(intent)
    }

    @Test
    fun appStartsOnTheLoginFormAndChecksEmptyFields() {
        val main = launcher()
        // The footer year comes from the current calendar, so the expected text is built the same
        // way rather than fixed.
        val year = Calendar.getInstance().get(Calendar.YEAR)
        assertEquals("© $year MySchool Portal. All Rights Reserved.", main.findViewById<TextView>(R.id.tvCopyright).text.toString())

        // Only the password is filled in. The empty username alone must produce the toast, keep
        // the button enabled, hide the progress bar and start nothing.
        main.findViewById<EditText>(R.id.etPassword).setText("guru123")
        main.findViewById<Button>(R.id.btnLogin).performClick()
        assertEquals("Username dan Password wajib diisi!", latestToast())
        assertTrue(main.findViewById<Button>(R.id.btnLogin).isEnabled)
        assertEquals(View.GONE, main.findViewById<ProgressBar>(R.id.progressBar).visibility)
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun eachRoleOpensItsDashboardWithItsSession() {
        val cases = listOf(
            Triple("196805121990031004", "kepsek123", DashboardKepsekActivity::class.java),
            Triple("198503142010012001", "guru123", DashboardGuruActivity::class.java),
            Triple("198709182011012005", "bk123", DashboardGuruActivity::class.java),
            Triple("0081234561", "siswa123", MainContainerActivity::class.java),
            Triple("7401011203780001", "ortu123", DashboardOrtuActivity::class.java))
        for ((user, pass, screen) in cases) {
            // Clears the session before each case so the values checked below come from this login
            // only.
            session.edit().clear().commit()
            val intent = login(user, pass)
            assertEquals(screen.name, intent.component!!.className)
            // With these two flags together the dashboard starts as a new task and the old task is
            // cleared, so Back does not return to the form.
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
            assertEquals(user, session.getString("NIP_USERNAME", null))
            assertTrue(session.getInt("USER_ID", 0) > 0)
            assertTrue(session.getString("NAMA", "")!!.isNotBlank())
        }
        // the last login was the parent; the homeroom teacher's flags come from the response too
        assertEquals(6, session.getInt("ROLE_ID", 0))
        session.edit().clear().commit()
        login("198503142010012001", "guru123")
        assertEquals(3, session.getInt("ROLE_ID", 0))
        // IS_WALI and NAMA_KELAS are checked only for this account, after a cleared session, so
        // they come from this login alone.
        assertTrue(session.getBoolean("IS_WALI", false))
        assertEquals("X-1", session.getString("NAMA_KELAS", null))
    }

    @Test
    fun wrongPasswordKeepsTheFormAndAdminIsSentAway() {
        val main = launcher()
        main.findViewById<EditText>(R.id.etUsername).setText("198503142010012001")
        main.findViewById<EditText>(R.id.etPassword).setText("salah")
        main.findViewById<Button>(R.id.btnLogin).performClick()
        // The button stays disabled while the request runs, so its re-enabling marks the failed
        // response as handled.
        waitUntil { main.findViewById<Button>(R.id.btnLogin).isEnabled }
        assertEquals("Username atau Password Salah", latestToast())
        assertFalse(main.isFinishing)
        // A failed login writes nothing to the session.
        assertFalse(session.contains("NAMA"))

        main.findViewById<EditText>(R.id.etUsername).setText("admin")
        main.findViewById<EditText>(R.id.etPassword).setText("admin123")
        main.findViewById<Button>(R.id.btnLogin).performClick()
        // This account gets its own toast instead of the wrong-password one. Still no activity
        // starts and no session is saved.
        waitUntil { latestToast() == "Admin harap login melalui Laptop/PC" }
        assertNull(shadowOf(main).nextStartedActivity)
        assertFalse(session.contains("NAMA"))
    }

    @Test
    fun savedSessionOpensTheDashboardWithoutTheForm() {
        // A stored NAMA with ROLE_ID 4 is enough for create alone to start the guru dashboard and
        // finish, with no form input.
        session.edit().putString("NAMA", "Guru").putInt("ROLE_ID", 4).commit()
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val main = controller.get()
        assertEquals(DashboardGuruActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun appReportsOnlineInForegroundAndOfflineInBackground() {
        session.edit().putInt("USER_ID", 3).commit()
        // Resets the flag first, so reaching 1 shows that the start reported online.
        stub.Db.exec("UPDATE users SET is_online = 0 WHERE user_id = 3")
        val controller = Robolectric.buildActivity(MainActivity::class.java).create().start()
        waitUntil { stub.Db.num("SELECT is_online FROM users WHERE user_id = 3").toInt() == 1 }
        settle() // the start sends 1 twice (first report and first ping); the stop's 0 must come after both
        controller.stop()
        waitUntil { stub.Db.num("SELECT is_online FROM users WHERE user_id = 3").toInt() == 0 }
    }
}
