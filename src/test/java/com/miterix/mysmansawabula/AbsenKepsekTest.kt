/*
 * Robolectric tests of AbsenKepsekActivity, the principal's attendance screen. Before each test
 * they grant camera and fine-location permissions, fake Wi-Fi connectivity and log in with one
 * fixed NIP. GPS fixes are pushed by reflection through the activity's private locationCallback.
 * The post-capture steps are invoked through private methods, so no real camera runs. The results
 * are checked in the stub database and file store, in the phone's DatabaseHelper and WorkManager,
 * and in the dialogs, toasts and widget texts the screen shows.
 */
package com.miterix.mysmansawabula

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.camera.core.ImageCapture
import androidx.work.Configuration
import androidx.work.WorkManager
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import java.io.File
import java.time.Duration
import org.junit.*
import org.junit.Assert.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

class AbsenKepsekTest : AppTest() {
    /**
     * The same NIP is used for login and in every database query below.
     */
    private val nip = "196805121990031004"

    @Before
    fun grant() {
        // The app is cast to Application so shadowOf returns the shadow that can grant runtime
        // permissions.
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        online(true)
        login(nip, "kepsek123")
    }

    private fun online(on: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        // Offline is faked by a capability set with no transport type. The screen then reports
        // "Status (Offline)", as the offline test expects.
        if (on) shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Opens the screen as the dashboard's attendance card does and waits for the state check. */
    private fun open(): AbsenKepsekActivity {
        val a = launch<AbsenKepsekActivity>(Intent(app, AbsenKepsekActivity::class.java))
        // A spinner adapter appearing marks the end of the screen's state check.
        waitUntil { a.findViewById<Spinner>(R.id.spinnerJenisAbsen).adapter != null }
        return a
    }

    private fun choices(a: Activity): List<String> {
        val ad = a.findViewById<Spinner>(R.id.spinnerJenisAbsen).adapter
        return (0 until ad.count).map { ad.getItem(it).toString() }
    }

    /**
     * Read afresh on each call, because a location refresh replaces the callback, as the refresh
     * test asserts.
     */
    private fun callback(a: Activity): LocationCallback =
        AbsenKepsekActivity::class.java.getDeclaredField("locationCallback").apply { isAccessible = true }.get(a) as LocationCallback

    /** What the fused location client would deliver. */
    private fun fix(a: Activity, acc: Float) = callback(a).onLocationResult(LocationResult.create(listOf(
        Location("fused").apply { latitude = -5.61412; longitude = 122.85301; accuracy = acc })))

    /** The code after the camera's capture: the JPEG goes to the server (online) or to the phone (offline). */
    private fun captured(a: Activity, online: Boolean) {
        val jpeg = byteArrayOf(-1, -40, -1, -32, 1, 2, 3, -1, -39)
        // The online path receives the bytes both raw and Base64-encoded with flag 0. The offline
        // path receives only the raw bytes.
        if (online) AbsenKepsekActivity::class.java.getDeclaredMethod("kirimDataKeServer", String::class.java, ByteArray::class.java)
            .apply { isAccessible = true }.invoke(a, android.util.Base64.encodeToString(jpeg, 0), jpeg)
        else AbsenKepsekActivity::class.java.getDeclaredMethod("simpanDataOffline", ByteArray::class.java)
            .apply { isAccessible = true }.invoke(a, jpeg)
    }

    private fun dialog(): AlertDialog? = ShadowDialog.getLatestDialog() as? AlertDialog
    private fun msg() = dialog()!!.findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun stateOnOpenThenSelfieInAndOutLocksTheDay() {
        var a = open()
        // With no record today, the choices are check-in, leave and sick.
        assertEquals(listOf("Masuk", "Izin", "Sakit"), choices(a))
        assertEquals("Status: Belum Absen", a.findViewById<TextView>(R.id.tvStatusAbsen).text.toString())
        val btn = a.findViewById<Button>(R.id.btnKirimAbsen)
        // A poor fix must disable the button before a good fix enables it.
        fix(a, 900f)
        assertFalse(btn.isEnabled)
        assertEquals("AKURASI GPS BURUK", btn.text.toString())
        fix(a, 12f)
        assertTrue(btn.isEnabled)
        assertEquals("AMBIL FOTO & KIRIM (Masuk)", btn.text.toString())
        assertTrue(a.findViewById<TextView>(R.id.tvLokasiInfo).text.contains("Jarak dr Sekolah"))

        captured(a, online = true)
        waitUntil { dialog()?.isShowing == true }
        assertTrue(msg().startsWith("Absen Masuk berhasil"))
        // Either Hadir or Terlambat passes, and the stored photo name must point at a file in the
        // store.
        val row = stub.Db.row("SELECT * FROM absensi_guru WHERE nip = ? AND tanggal = CURRENT_DATE", nip)!!
        assertTrue(row["status"] in listOf("Hadir", "Terlambat"))
        assertTrue(stub.Store.exists("assets/absensi_guru/" + row["foto_masuk"]))
        // Confirming the dialog finishes the screen. Idling the main looper lets that finish run.
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(a.isFinishing)

        // After checking in, reopening offers only check-out.
        a = open()
        assertEquals(listOf("Pulang"), choices(a))
        fix(a, 12f)
        captured(a, online = true)
        waitUntil { dialog()?.isShowing == true && msg().startsWith("Absen Pulang") }
        assertTrue(stub.Db.row("SELECT jam_keluar FROM absensi_guru WHERE nip = ? AND tanggal = CURRENT_DATE", nip)!!["jam_keluar"] != null)

        a = open()
        // After check-out, the day is locked: only "Selesai" is offered and the spinner is
        // disabled.
        assertEquals(listOf("Selesai"), choices(a))
        assertEquals("ABSEN SELESAI", a.findViewById<Button>(R.id.btnKirimAbsen).text.toString())
        assertFalse(a.findViewById<Spinner>(R.id.spinnerJenisAbsen).isEnabled)
        fix(a, 12f) // a fix does not unlock a finished day
        assertEquals("ABSEN SELESAI", a.findViewById<Button>(R.id.btnKirimAbsen).text.toString())
    }

    @Test
    fun aPortraitSelfieReachesTheServerUnstretched() {
        val a = open()
        fix(a, 12f)
        // the front camera's landscape frame, rotated upright into a portrait photo
        val ctor = Class.forName("com.miterix.mysmansawabula.AbsenKepsekActivity\$ambilFotoDanKirim\$1").declaredConstructors.single()
        ctor.isAccessible = true
        (ctor.newInstance(a) as ImageCapture.OnImageCapturedCallback).onCaptureSuccess(cameraFrame(64, 48, 270))
        waitUntil { dialog()?.isShowing == true }
        val foto = stub.Db.row("SELECT foto_masuk FROM absensi_guru WHERE nip = ? AND tanggal = CURRENT_DATE", nip)!!["foto_masuk"]
        val photo = javax.imageio.ImageIO.read(java.io.ByteArrayInputStream(stub.Store.read("assets/absensi_guru/$foto")))
        // Rotating 64x48 by 270 gives 48x64 upright. A 480x640 photo keeps that 3:4 ratio, so the
        // image was scaled without being stretched.
        assertEquals(480, photo.width)
        assertEquals(640, photo.height)
    }

    @Test
    fun serverRefusesASecondCheckInAndLeaveLocksTheButton() {
        val a = open()
        // checked in meanwhile from elsewhere (the offline sync): the open screen still offers "Masuk"
        stub.Db.exec("INSERT INTO absensi_guru (nip, tanggal, jam_masuk, status) VALUES (?, CURRENT_DATE, '07:00:00', 'Hadir')", nip)
        fix(a, 12f)
        captured(a, online = true)
        waitUntil { latestToast() == "Anda sudah tercatat hari ini (masuk)" }
        // Still one row: the server refused the second check-in rather than adding a duplicate.
        assertEquals(1, stub.Db.num("SELECT COUNT(*) FROM absensi_guru WHERE nip = ?", nip))

        // A sick record with no check-in time must lock the screen on reopening.
        stub.Db.exec("UPDATE absensi_guru SET status = 'Sakit', jam_masuk = NULL WHERE nip = ?", nip)
        val b = open()
        assertEquals("ANDA SEDANG SAKIT", b.findViewById<Button>(R.id.btnKirimAbsen).text.toString())
        assertEquals("Status: Sakit (Selesai)", b.findViewById<TextView>(R.id.tvStatusAbsen).text.toString())
    }

    @Test
    fun offlineSavesPhotoAndRowQueuesSyncAndShowsTheDialog() {
        // Initialises WorkManager only if it is not already available, because the offline path
        // enqueues sync work.
        try { WorkManager.getInstance(app) } catch (e: IllegalStateException) { WorkManager.initialize(app, Configuration.Builder().build()) }
        online(false)
        var a = open()
        assertEquals("Status (Offline): Belum Absen", a.findViewById<TextView>(R.id.tvStatusAbsen).text.toString())
        assertEquals(listOf("Masuk", "Izin", "Sakit"), choices(a))
        fix(a, 20f)
        captured(a, online = false)
        assertEquals("TERSENDA (OFFLINE)", dialog()!!.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // The phone's own database now records the check-in.
        assertEquals("Masuk", DatabaseHelper(app).getLastAbsenKepsekToday(nip))
        val files = File(app.filesDir, "absen_kepsek_offline").listFiles()!!
        assertTrue(files.single().name.startsWith("Kepsek_${nip}_"))
        // The unique sync work has been enqueued.
        assertFalse(WorkManager.getInstance(app).getWorkInfosForUniqueWork("SyncOfflineAbsen").get().isEmpty())

        // While offline, the local record decides the choices, so only check-out is offered.
        a = open() // still offline: the phone's record decides
        assertEquals(listOf("Pulang"), choices(a))
        assertEquals("Status (Offline): Sudah Masuk (Siap Pulang)", a.findViewById<TextView>(R.id.tvStatusAbsen).text.toString())
    }

    @Test
    fun refreshRestartsLocationUpdatesUnlessTheDayIsFinished() {
        val a = open()
        fix(a, 12f)
        val first = callback(a)
        a.click(R.id.btnRefreshLokasi)
        val btn = a.findViewById<Button>(R.id.btnKirimAbsen)
        assertEquals("Sedang mencari lokasi...", a.findViewById<TextView>(R.id.tvLokasiInfo).text.toString())
        assertEquals("MENCARI LOKASI...", btn.text.toString())
        assertFalse(btn.isEnabled)
        // Idling 600 ms lets the refresh register a new callback object.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertNotSame(first, callback(a))
        fix(a, 12f)
        assertTrue(btn.isEnabled)

        // Inserts a finished day, which must make refresh leave both the button and the location
        // text untouched.
        stub.Db.exec("INSERT INTO absensi_guru (nip, tanggal, jam_masuk, jam_keluar, status) VALUES (?, CURRENT_DATE, '07:00:00', '14:00:00', 'Hadir')", nip)
        val done = open()
        done.click(R.id.btnRefreshLokasi)
        assertEquals("ABSEN SELESAI", done.findViewById<Button>(R.id.btnKirimAbsen).text.toString())
        assertTrue(done.findViewById<TextView>(R.id.tvLokasiInfo).text != "Sedang mencari lokasi...")
    }
}
