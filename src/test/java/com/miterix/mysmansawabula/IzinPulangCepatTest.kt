/*
 * Robolectric tests of the early-leave permit screen, run against the stub server and database
 * from AppTest and the stub package. Each test starts with the camera allowed and Wi-Fi faked as
 * connected. open logs a teacher in, and show waits until the roster is loaded. A student is
 * chosen through the search box's click listener or by handing text to the scanner's own callback.
 * Saving is checked online (row and photo on the server), when the server refuses, and offline (a
 * row in the local database plus unique WorkManager work named SyncOfflineAbsen, for which
 * freshWorkManager must run first).
 */
package com.miterix.mysmansawabula

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.provider.MediaStore
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.CompoundBarcodeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class IzinPulangCepatTest : AppTest() {

    /**
     * Status text the screen shows in the student-name field once the roster is loaded and nothing
     * is selected; show and every rescan wait for it before acting.
     */
    private val ready = "Data Siap! Silakan Scan/Cari."

    @Before
    fun cameraAllowedAndOnline() {
        // Runs before every test, so the scanner starts without a permission prompt and the screen
        // is online unless a test calls wifi(false).
        shadowOf(app as Application).grantPermissions(Manifest.permission.CAMERA)
        wifi(true)
    }

    /** Wi-Fi on, or no network at all. */
    private fun wifi(on: Boolean) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Both the legacy NetworkInfo and the NetworkCapabilities of the active network are faked,
        // so a connectivity check through either API sees the same state.
        val state = if (on) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, on, on))
        val caps = ShadowNetworkCapabilities.newInstance()
        if (on) shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // The capabilities are attached to whatever network Robolectric reports as active, so they
        // follow the NetworkInfo set above; with Wi-Fi off they carry no transport.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    private fun open(): IzinPulangCepatActivity {
        // Logging in before launch puts the teacher's id in the session; show alone reuses that
        // session for a second screen in the same test.
        login("198503142010012001", "guru123")
        return show()
    }

    private fun show(): IzinPulangCepatActivity {
        val a = launch<IzinPulangCepatActivity>(Intent(app, IzinPulangCepatActivity::class.java))
        // The wait also requires six suggestion entries, the roster size this test expects, so
        // pick can find every student.
        waitUntil { name(a) == ready && a.findViewById<AutoCompleteTextView>(R.id.acCariSiswa).adapter.count == 6 }
        return a
    }

    private fun name(a: Activity) = a.findViewById<TextView>(R.id.tvNamaSiswa).text.toString()

    private fun pick(a: Activity, nama: String) {
        val ac = a.findViewById<AutoCompleteTextView>(R.id.acCariSiswa)
        // Entries read as "name (class)", so the name followed by " (" selects one entry; first
        // throws NoSuchElementException when nothing matches.
        val pos = (0 until ac.adapter.count).first { ac.adapter.getItem(it).toString().startsWith("$nama (") }
        // The listener is called directly with a null parent and view, as if the entry had been
        // tapped, so only the position and id carry the choice.
        ac.onItemClickListener.onItemClick(null, null, pos, pos.toLong())
    }

    /** What the scanner hands to the screen's callback when a card's QR is in front of the camera. */
    private fun scan(a: Activity, text: String) {
        val view = a.findViewById<CompoundBarcodeView>(R.id.barcodeScannerView).barcodeView
        // The callback the screen registered lives in a private field of BarcodeView, so it is
        // read by reflection and called directly instead of decoding camera frames.
        val cb = BarcodeView::class.java.getDeclaredField("callback").apply { isAccessible = true }.get(view) as BarcodeCallback
        cb.barcodeResult(BarcodeResult(Result(text, null, null, BarcodeFormat.QR_CODE), null))
    }

    /** The evidence photo: the camera app answers with its thumbnail. */
    private fun photo(a: Activity) {
        a.click(R.id.btnAmbilFoto)
        // Robolectric records the capture intent instead of opening a camera app, so the test
        // answers it itself.
        val capture = shadowOf(a).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        val bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        // The bitmap goes in the "data" extra, where a capture intent returns its thumbnail when
        // no output file is given.
        shadowOf(a).receiveResult(capture.intent, Activity.RESULT_OK, Intent().putExtra("data", bmp))
        assertNotNull(a.findViewById<ImageView>(R.id.imgBukti).drawable)
    }

    @Test
    fun aCameraAnswerWithoutAThumbnailLeavesThePhotoEmpty() {
        val a = open()
        a.click(R.id.btnAmbilFoto)
        val capture = shadowOf(a).nextStartedActivityForResult
        // An OK result with an empty intent carries no thumbnail; the following pick shows the
        // screen stays usable.
        shadowOf(a).receiveResult(capture.intent, Activity.RESULT_OK, Intent())
        assertNull(a.findViewById<ImageView>(R.id.imgBukti).drawable)
        pick(a, "Ahmad Fauzi")
        assertEquals("Ahmad Fauzi", name(a))
    }

    /**
     * Same yyyy-MM-dd form as the date suffix of the cached recap key checked below.
     */
    private fun today() = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

    @Test
    fun rosterIsSyncedOnOpenAndStudentsAreFoundByNameOrCard() {
        // Gives one student a record for today with a leave time of 11:30, so scanning that card
        // later is refused.
        stub.Db.exec("INSERT INTO absensi_siswa (nisn, tanggal, jam_masuk, jam_pulang, status, status_pulang) VALUES ('0081234562', CURRENT_DATE, '07:00:00', '11:30:00', 'Hadir', 'Pulang')")
        val a = open()
        val cache = app.getSharedPreferences("OFFLINE_ROSTER_PREF", Context.MODE_PRIVATE)
        assertTrue(cache.getString("REKAP_V3__${today()}", "")!!.contains("Ahmad Fauzi"))
        assertTrue(cache.contains("ROSTER_BASE_V3_"))

        pick(a, "Ahmad Fauzi")
        assertEquals("Ahmad Fauzi", name(a))
        assertEquals("X-1", a.findViewById<TextView>(R.id.tvKelasSiswa).text.toString())

        a.click(R.id.btnScanUlang)
        waitUntil { name(a) == ready }
        // A card text with the SMANSA- prefix finds a student just as a bare number does below,
        // and the search box then shows "name (class)".
        scan(a, "SMANSA-0081234563")
        assertEquals("Rizky Pratama", name(a))
        assertEquals("Rizky Pratama (X-1)", a.findViewById<AutoCompleteTextView>(R.id.acCariSiswa).text.toString())

        a.click(R.id.btnScanUlang)
        waitUntil { name(a) == ready }
        scan(a, "0081234562")
        // An already-left student is refused at scan time, and the class field shows the recorded
        // time cut to hours and minutes, so 11:30:00 appears as 11:30.
        assertEquals("DITOLAK: Siswa Sudah Pulang!", name(a))
        assertTrue(a.findViewById<TextView>(R.id.tvKelasSiswa).text.startsWith("Tercatat pulang pada jam: 11:30"))
        // A refused scan leaves no student selected, so saving asks for one.
        a.click(R.id.btnSimpan)
        assertEquals("Silakan pilih/scan siswa terlebih dahulu!", latestToast())

        scan(a, "KARTU-LAIN")
        assertEquals("Siswa tidak ditemukan!", name(a))
        assertEquals("Kartu tidak valid atau siswa belum terdaftar.", a.findViewById<TextView>(R.id.tvKelasSiswa).text.toString())
    }

    @Test
    fun earlyLeaveIsSubmittedWithItsChecksAndPhoto() {
        val a = open()
        // Save checks the student first, then the reason; the reason is demanded even before any
        // photo is taken.
        a.click(R.id.btnSimpan)
        assertEquals("Silakan pilih/scan siswa terlebih dahulu!", latestToast())
        pick(a, "Ahmad Fauzi")
        a.click(R.id.btnSimpan)
        assertEquals("Alasan pulang wajib diisi!", latestToast())
        photo(a)
        a.findViewById<EditText>(R.id.etKeterangan).setText("Sakit perut")
        a.click(R.id.btnSimpan)
        waitUntil { a.isFinishing }
        assertTrue(latestToast()!!.startsWith("Izin pulang cepat Ahmad Fauzi tersimpan"))
        val row = stub.Db.row("SELECT status, status_pulang, jam_pulang, keterangan, nip_pencatat, foto_bukti FROM absensi_siswa WHERE nisn = '0081234561' AND tanggal = CURRENT_DATE")!!
        assertEquals(listOf("Pulang Cepat", "Pulang Cepat", "Sakit perut", "198503142010012001"),
            listOf(row["status"], row["status_pulang"], row["keterangan"], row["nip_pencatat"]))
        val jpeg = stub.Store.read(row["foto_bukti"].toString())!!
        // FF D8 is the JPEG start-of-image marker, so the stored evidence is the thumbnail encoded
        // as JPEG.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), jpeg.take(2))

        // the second student has left already: the server refuses and the screen stays
        val b = show()
        pick(b, "Nur Aisyah")
        // The record is added after the screen loaded its roster, so only the server knows the
        // student left; its 12:10:00 comes back in the refusal as 12:10, and the screen stays
        // open.
        stub.Db.exec("INSERT INTO absensi_siswa (nisn, tanggal, jam_masuk, jam_pulang, status) VALUES ('0081234562', CURRENT_DATE, '07:00:00', '12:10:00', 'Hadir')")
        b.findViewById<EditText>(R.id.etKeterangan).setText("Urusan keluarga")
        b.click(R.id.btnSimpan)
        waitUntil { latestToast() == "Nur Aisyah sudah tercatat pulang pukul 12:10" }
        assertTrue(!b.isFinishing)
    }

    private fun freshWorkManager() {
        // WorkManager keeps its instance in these static fields, and initialize throws when one is
        // already set, so clearing both gives each test a fresh instance with a default
        // configuration.
        for (f in listOf("sDelegatedInstance", "sDefaultInstance"))
            WorkManagerImpl::class.java.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
        WorkManager.initialize(app, Configuration.Builder().build())
    }

    private fun queued(): List<List<String>> {
        // Reads the permits waiting in the app's local database as four columns per row, in this
        // order, walking the cursor to its end before closing it.
        val c = DatabaseHelper(app).getUnsyncedIzinPulang()
        val rows = ArrayList<List<String>>()
        while (c.moveToNext()) rows.add(listOf("nisn", "keterangan", "nip_guru", "file_foto").map { c.getString(c.getColumnIndexOrThrow(it)) })
        c.close()
        return rows
    }

    @Test
    fun offlineThePermitItsPhotoAndTheSyncAreQueued() {
        freshWorkManager()
        val wm = WorkManager.getInstance(app)
        // Opening once while online stores today's roster, which the offline screen then loads;
        // show still waits for six suggestions.
        open().finish() // today's roster is cached while online
        wifi(false)
        val a = show()
        pick(a, "Putri Ayu Lestari")
        photo(a)
        a.findViewById<EditText>(R.id.etKeterangan).setText("Dijemput orang tua")
        a.click(R.id.btnSimpan)
        assertEquals("TERSENDA (OFFLINE)\nIzin akan dikirim saat sinyal pulih.", latestToast())
        assertTrue(a.isFinishing)
        val row = queued().single()
        assertEquals(listOf("0071234564", "Dijemput orang tua", "198503142010012001"), row.take(3))
        // The photo is kept as a non-empty file under izin_offline in the app's files directory,
        // named from the student's id.
        assertTrue(row[3].startsWith("IZIN_0071234564_") && File(app.filesDir, "izin_offline/" + row[3]).length() > 0)
        val work = wm.getWorkInfosForUniqueWork("SyncOfflineAbsen").get()
        assertEquals(listOf(WorkInfo.State.ENQUEUED), work.map { it.state })
        assertEquals(0, stub.Db.num("SELECT COUNT(*) FROM absensi_siswa WHERE tanggal = CURRENT_DATE"))

        // on Wi-Fi, but the server cannot be reached: the permit goes the same way
        wm.cancelUniqueWork("SyncOfflineAbsen").result.get() // the queued sync is another job's: keep it out of the way
        wifi(true)
        val b = show()
        pick(b, "Muhammad Ilham")
        b.findViewById<EditText>(R.id.etKeterangan).setText("Tidak enak badan")
        // With the stub server stopped the save fails on the network while Wi-Fi still reports
        // connected; the 40-second wait leaves room for the connection attempt to give up.
        stub.StubServer.stop()
        try {
            b.click(R.id.btnSimpan)
            waitUntil(40000) { b.isFinishing }
            assertEquals("KONEKSI PUTUS\nData dialihkan ke Mode Offline.", latestToast())
            assertEquals(listOf("0071234564", "0071234565"), queued().map { it[0] })
            // No photo was taken for the second permit, and its file column is expected to be
            // empty.
            assertEquals("", queued()[1][3])
            assertEquals(1, wm.getWorkInfosForUniqueWork("SyncOfflineAbsen").get().size)
        } finally {
            // Runs even when an assertion fails, so later tests find no leftover work and a
            // running server.
            wm.cancelUniqueWork("SyncOfflineAbsen").result.get()
            stub.StubServer.start()
        }
    }
}
