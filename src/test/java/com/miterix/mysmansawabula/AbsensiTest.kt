/*
 * Drives the teacher's selfie attendance screen end to end against the stub server and its
 * database. Each test sets the network state, then logs in and launches the screen through open().
 * It feeds the screen GPS fixes through locate() and a camera frame through capture(), both of
 * which call the screen's private callbacks by reflection instead of real hardware. dialog() then
 * waits for the result dialog by its title. The tests check the button's state and label, the row
 * and photo on the server, or the copy kept on the phone with its queued sync.
 */
package com.miterix.mysmansawabula

import android.Manifest
import android.content.Intent
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.camera.core.ImageCapture
import androidx.work.WorkManager
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import stub.Db
import stub.Store
import java.io.File
import java.time.Duration

/** AbsensiActivity: the teacher's selfie attendance inside the school's radius, online or kept offline. */
class AbsensiTest : AppTest() {

    /**
     * The teacher whose attendance most tests record; open() logs in as this user unless given
     * another.
     */
    private val nip = "198503142010012001"
    /**
     * The school's point; fixes are placed relative to it to fall inside or outside the radius.
     */
    private val schoolLat = -5.614058
    private val schoolLon = 122.852979

    /**
     * A getter, so each use reads the connectivity service of the current application.
     */
    private val cm get() = app.getSystemService(ConnectivityManager::class.java)

    private fun online() {
        // Wi-Fi transport capabilities attached to the active network make the screen see a
        // connection.
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** WorkManager as the manifest's start-up provider should have set it up (it is not, under this host; see the report). */
    private fun workManager() {
        // getInstance throws IllegalStateException when WorkManager has not been initialised, and
        // only then is it set up here with a default configuration, so a repeat call does nothing.
        try {
            WorkManager.getInstance(app)
        } catch (e: IllegalStateException) {
            WorkManager.initialize(app, androidx.work.Configuration.Builder().build())
        }
    }

    private fun offline() {
        // The offline path enqueues a sync job, so WorkManager must be ready before the screen
        // saves anything.
        workManager()
        shadowOf(cm).setDefaultNetworkActive(false)
        shadowOf(cm).setActiveNetworkInfo(null)
    }

    private fun open(user: String = nip, pass: String = "guru123", before: () -> Unit = {}): AbsensiActivity {
        // Granted before the launch so the screen can start the camera and location updates
        // without asking.
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        // Cleared first because open() can run twice in one test, and the previous login's session
        // must not carry over.
        session.edit().clear().commit()
        login(user, pass)
        // Runs after the login and before the launch, so a session value set here survives the
        // clear above and is in place when the screen starts.
        before()
        return launch(Intent(app, AbsensiActivity::class.java)) // as DashboardGuru's quick-attendance card
    }

    private fun AbsensiActivity.status() = findViewById<TextView>(R.id.tvStatusAbsen).text.toString()
    private fun AbsensiActivity.send() = findViewById<Button>(R.id.btnKirimAbsen)
    /**
     * Lists every label in the attendance-type spinner, so a test can check which choices today's
     * state allows.
     */
    private fun AbsensiActivity.choices() = findViewById<Spinner>(R.id.spinnerJenisAbsen).adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } }

    /** A fix from the fused location provider, handed to the screen's own location callback. */
    private fun locate(screen: AbsensiActivity, lat: Double, lon: Double, accuracy: Float) {
        // The private locationCallback field is read by reflection, so the fix goes straight to
        // the screen's handler without any location provider.
        val f = AbsensiActivity::class.java.getDeclaredField("locationCallback").apply { isAccessible = true }
        val loc = Location("fused").apply { latitude = lat; longitude = lon; this.accuracy = accuracy }
        (f.get(screen) as LocationCallback).onLocationResult(LocationResult.create(listOf(loc)))
    }

    /** The front camera's frame for the capture started by the send button, handed to the screen's capture callback. */
    private fun capture(screen: AbsensiActivity) {
        // The screen's capture callback class takes the screen as its only constructor argument;
        // single() fails unless that class has exactly one constructor.
        val ctor = Class.forName("com.miterix.mysmansawabula.AbsensiActivity\$ambilFotoDanKirim\$1").declaredConstructors.single()
        ctor.isAccessible = true
        (ctor.newInstance(screen) as ImageCapture.OnImageCapturedCallback).onCaptureSuccess(cameraFrame(48, 64, 270))
    }

    private fun dialog(title: String): AlertDialog {
        // Polls until the newest dialog carries the expected title, because the result only comes
        // after the capture has been sent or saved.
        settle { (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString() == title }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun todaysStateOnOpenTheRadiusRulesAndASelfieInsideTheSchoolIsRecorded() {
        online()
        val screen = open()
        // With no record for today, the screen first loads the arrival state.
        settle { screen.status() == "Status: Belum Absen Masuk" }
        assertEquals(listOf("Masuk"), screen.choices())

        locate(screen, schoolLat, schoolLon, 10f)
        assertTrue(screen.send().isEnabled)
        assertEquals("AMBIL FOTO & ABSEN", screen.send().text.toString())
        locate(screen, schoolLat + 0.01, schoolLon, 10f) // about 1.1 km away
        assertFalse(screen.send().isEnabled)
        assertEquals("DILUAR JANGKAUAN SEKOLAH", screen.send().text.toString())
        // The point is inside, but a 100 m accuracy makes the screen refuse the fix as too rough.
        locate(screen, schoolLat, schoolLon, 100f)
        assertEquals("AKURASI GPS BURUK", screen.send().text.toString())

        screen.click(R.id.btnRefreshLokasi)
        assertEquals("Mencari ulang lokasi...", latestToast())
        assertEquals("MENCARI LOKASI...", screen.send().text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)) // the updates start again
        // 0.0002 degrees of latitude is about 22 m from the school point, which the test expects
        // to be inside the radius.
        locate(screen, schoolLat + 0.0002, schoolLon, 8f)
        assertTrue(screen.send().isEnabled)

        capture(screen)
        val ok = dialog("BERHASIL")
        assertTrue(ok.message().startsWith("Absen Masuk berhasil pukul "))
        ok.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screen.isFinishing)
        // The row is read straight from the server database for today; sumber APP marks it as sent
        // from the app.
        val row = Db.row("SELECT * FROM absensi_guru WHERE nip = ? AND tanggal = CURRENT_DATE", nip)!!
        assertEquals("APP", row["sumber"])
        // The file name stored in foto_masuk must name a photo the server kept.
        assertTrue(Store.exists("assets/absensi_guru/" + row["foto_masuk"]))

        // A second opening after the arrival has been recorded offers only departure.
        val again = open()
        settle { again.status() == "Status: Sudah Masuk (Siap Pulang)" }
        assertEquals(listOf("Pulang"), again.choices())
    }

    @Test
    fun aFixOrARefreshWhileTheSelfieIsSentKeepsTheSendButtonDisabled() {
        online()
        val screen = open()
        settle { screen.status() == "Status: Belum Absen Masuk" }
        locate(screen, schoolLat, schoolLon, 10f)
        screen.send().performClick()
        assertEquals("MENGIRIM...", screen.send().text.toString())
        // the host has no camera, whose capture error re-enables the button; on a phone it stays off while the photo is taken
        screen.send().isEnabled = false
        capture(screen)
        locate(screen, schoolLat, schoolLon, 8f) // the next fix arrives while the selfie is on its way
        // A fix that arrives during the upload must not turn the button back on.
        assertFalse(screen.send().isEnabled)
        screen.click(R.id.btnRefreshLokasi)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        locate(screen, schoolLat, schoolLon, 8f)
        assertFalse(screen.send().isEnabled)
        assertEquals("MENGIRIM...", screen.send().text.toString())
        dialog("BERHASIL")
        // Exactly one row shows the selfie was sent once, despite the fixes and the refresh during
        // the upload.
        assertEquals(1, Db.num("SELECT COUNT(*) FROM absensi_guru WHERE nip = ?", nip))
    }

    @Test
    fun aLeaveLocksTheScreenAndARefusedSelfieOffersToTryAgain() {
        online()
        // A leave record for today, inserted before the screen loads, puts the screen in the leave
        // state.
        Db.exec("INSERT INTO absensi_guru (nip, tanggal, status, keterangan) VALUES (?, CURRENT_DATE, 'Izin', 'Urusan keluarga')", nip)
        val onLeave = open()
        settle { onLeave.status() == "Status: Terdata IZIN" }
        assertEquals("ANDA TERDATA IZIN", onLeave.send().text.toString())
        assertFalse(onLeave.send().isEnabled)
        onLeave.click(R.id.btnRefreshLokasi)
        // While the teacher is on leave, the refresh button does not restart the location search,
        // so its toast never appears.
        assertNotEquals("Mencari ulang lokasi...", latestToast())

        val budi = "198807222014031002"
        val screen = open(budi)
        settle { screen.status() == "Status: Belum Absen Masuk" }
        // meanwhile the teacher's arrival was recorded from another phone
        Db.exec("INSERT INTO absensi_guru (nip, tanggal, jam_masuk, status) VALUES (?, CURRENT_DATE, TIME '07:05:00', 'Hadir')", budi)
        locate(screen, schoolLat, schoolLon, 5f)
        capture(screen)
        val failed = dialog("GAGAL")
        // The server refuses the arrival because the row inserted above already holds jam_masuk.
        assertEquals("Anda sudah absen masuk hari ini", failed.message())
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // After a refusal the button is on again with its normal label, and the screen stays open
        // for another try.
        assertTrue(screen.send().isEnabled)
        assertEquals("AMBIL FOTO & ABSEN", screen.send().text.toString())
        assertFalse(screen.isFinishing)
    }

    @Test
    fun withoutNetworkTheSelfieIsKeptOnThePhoneAndItsSyncIsEnqueued() {
        offline()
        // With no network the screen takes today's state from the session value, so masuk leads to
        // departure.
        val screen = open { session.edit().putString("LAST_ABSEN_STATUS", "masuk").commit() }
        assertEquals("Status OFFLINE: Lanjut Absen Pulang", screen.status())
        assertEquals(listOf("Pulang"), screen.choices())
        locate(screen, schoolLat, schoolLon, 12f)
        capture(screen)
        val kept = dialog("Absen (OFFLINE) BERHASIL")
        assertTrue(kept.message().startsWith("Data Pulang berhasil disimpan di HP."))

        // The pending record sits in the phone's local database with the departure type.
        assertEquals("Pulang", DatabaseHelper(app).getPendingAbsenGuruStatus(nip))
        val photos = File(app.filesDir, "absen_offline").listFiles()!!
        assertEquals(1, photos.size)
        // The single kept photo is named after the teacher's NIP and is not empty.
        assertTrue(photos[0].name.startsWith("offline_absen_${nip}_") && photos[0].length() > 0)
        // One job is queued under the unique name SyncOfflineGuru to send the record later.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("SyncOfflineGuru").get().size)
        assertNull(Db.row("SELECT * FROM absensi_guru WHERE nip = ?", nip))
        kept.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun whenTheServerCannotBeReachedTheSelfieIsKeptOnThePhoneToo() {
        online()
        workManager()
        val screen = open()
        settle { screen.status() == "Status: Belum Absen Masuk" }
        locate(screen, schoolLat, schoolLon, 6f)
        // With the stub server stopped while Wi-Fi is still reported, the upload fails and the
        // screen takes the same offline save path.
        stub.StubServer.stop()
        try {
            capture(screen)
            assertTrue(dialog("Absen (OFFLINE) BERHASIL").message().startsWith("Data Masuk berhasil disimpan di HP."))
            assertEquals("Masuk", DatabaseHelper(app).getPendingAbsenGuruStatus(nip))
        } finally {
            // Restarted in finally, so the server is back even when an assertion above fails.
            stub.StubServer.start()
        }
    }
}
