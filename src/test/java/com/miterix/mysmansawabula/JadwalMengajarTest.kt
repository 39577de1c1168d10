/*
 * Robolectric tests of the teacher's schedule screen and of the lesson journal it opens, plus
 * helpers used by other teacher-screen tests. lessonToday adds lessons for the current weekday to
 * the stub database. schedule logs in afresh and waits for the list. openJournal taps the open
 * lesson and launches the journal with the intent the schedule started. Photos never go through a
 * camera: capture builds the journal's own capture callback by reflection and hands it a frame
 * from cameraFrame. settle waits for background work and advances the main looper's clock, which
 * spinners and dialogs need.
 */
package com.miterix.mysmansawabula

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stub.Db
import stub.Store
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.time.Duration
import java.time.LocalDate

/** JadwalMengajarActivity (the teaching schedule) and InputJurnalActivity (the journal of a lesson it opens). */
class JadwalMengajarTest : AppTest() {

    private val nip = "198503142010012001"
    /**
     * dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so subtracting one indexes the list;
     * a Wednesday gives 3, index 2, Rabu.
     */
    private val hariIni = listOf("Senin", "Selasa", "Rabu", "Kamis", "Jumat", "Sabtu", "Minggu")[LocalDate.now().dayOfWeek.value - 1]

    /** A lesson of this teacher today in XII-1, from [start] to the end of the day. */
    private fun lessonToday(start: String, mapel: Int = 1): Int =
        Db.insert("INSERT INTO jadwal (tahun_id, kelas_id, mapel_id, nip_guru, hari, jam_ke, jam_mulai, jam_selesai, ruang)"
                + " VALUES (2, 3, ?, ?, ?, '7-8', ?, TIME '23:59:59', 'R.301')", mapel, nip, hariIni, start).toInt()

    private fun schedule(): JadwalMengajarActivity {
        // The session is emptied before logging in, so every call starts from a fresh login.
        session.edit().clear().commit()
        login(nip, "guru123")
        val screen = launch<JadwalMengajarActivity>(Intent(app, JadwalMengajarActivity::class.java)) // as DashboardGuru's card
        // An adapter on the list marks the schedule as loaded.
        settle { screen.findViewById<RecyclerView>(R.id.rvJadwal).adapter != null }
        return screen
    }

    /** The camera's answer to takePhoto(box): the screen's own capture callback gets a frame. */
    private fun capture(screen: InputJurnalActivity, box: Int) {
        val button = screen.findViewById<Button>(if (box == 1) R.id.btnAmbilFoto1 else R.id.btnAmbilFoto2)
        // The capture callback is the anonymous class declared inside takePhoto; its single
        // constructor takes the values that class captured.
        val ctor = Class.forName("com.miterix.mysmansawabula.InputJurnalActivity\$takePhoto\$1").declaredConstructors.single()
        ctor.isAccessible = true
        // Arguments are matched by type rather than position: an int gets the box number, a type
        // the button is an instance of gets the button, and any other parameter gets the activity.
        val args = ctor.parameterTypes.map { if (it == Int::class.javaPrimitiveType) box else if (it.isInstance(button)) button else screen }
        (ctor.newInstance(*args.toTypedArray()) as androidx.camera.core.ImageCapture.OnImageCapturedCallback).onCaptureSuccess(cameraFrame(40, 30, 90))
    }

    private fun openJournal(): Pair<Int, InputJurnalActivity> {
        // Starting at midnight puts this lesson under way; the second, starting at 23:59:59, has
        // not begun for all but the last second of the day.
        val open = lessonToday("00:00:00")
        lessonToday("23:59:59", mapel = 2)
        val screen = schedule()
        val list = rows(screen.findViewById(R.id.rvJadwal))
        val row = list.single { it.text(R.id.tvKelas) == "XII-1" && it.text(R.id.tvMapel) == "Matematika" }
        row.findViewById<Button>(R.id.btnAksi).performClick()
        // The intent the schedule started must carry the open lesson's id as JADWAL_ID.
        val intent = started(screen)
        assertEquals(open, intent.getIntExtra("JADWAL_ID", 0))
        // Granting camera and location before launch keeps the journal from asking for
        // permissions.
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        return open to launch(intent)
    }

    @Test
    fun todaysLessonsShowTheirJournalStateAndOnlyAnOpenOneStartsTheJournal() {
        lessonToday("00:00:00")
        lessonToday("23:59:59", mapel = 2)
        val screen = schedule()
        assertTrue(screen.findViewById<TextView>(R.id.tvHariTanggal).text.startsWith(hariIni))
        val today = rows(screen.findViewById(R.id.rvJadwal))
        // Under the today filter every row is labelled with today's day in capitals.
        assertTrue(today.all { it.text(R.id.tvHariItem) == hariIni.uppercase() })
        val open = today.single { it.text(R.id.tvKelas) == "XII-1" && it.text(R.id.tvMapel) == "Matematika" }
        // A started lesson without a journal offers to fill one, shows it as not filled, and hides
        // the note line.
        assertEquals("ISI JURNAL", open.text(R.id.btnAksi))
        assertEquals("Belum Diisi", open.text(R.id.tvStatusText))
        assertEquals(View.GONE, open.findViewById<View>(R.id.tvKeterangan).visibility)
        assertTrue(open.findViewById<Button>(R.id.btnAksi).isEnabled)
        val notYet = today.single { it.text(R.id.tvMapel) == "Bahasa Indonesia" && it.text(R.id.tvKelas) == "XII-1" }
        // A lesson that has not started is labelled so and its button is disabled.
        assertEquals("BELUM DIMULAI", notYet.text(R.id.btnAksi))
        assertFalse(notYet.findViewById<Button>(R.id.btnAksi).isEnabled)

        open.findViewById<Button>(R.id.btnAksi).performClick()
        val intent = started(screen)
        assertEquals(InputJurnalActivity::class.java.name, intent.component!!.className)
        assertEquals("Matematika", intent.getStringExtra("MAPEL"))
        assertEquals("XII-1", intent.getStringExtra("KELAS"))

        // "Semua": the whole week; lessons of days other than today cannot be opened
        screen.findViewById<Spinner>(R.id.spinnerHari).setSelection(1)
        // A spinner selection reaches its listener through the main looper, so settle runs it
        // until the whole week's nine rows are listed.
        settle { rows(screen.findViewById(R.id.rvJadwal)).size == 9 }
        val week = rows(screen.findViewById(R.id.rvJadwal))
        assertEquals("SENIN", week.first().text(R.id.tvHariItem))
        // Only today's lessons can be opened; every other day's button is disabled.
        assertTrue(week.filter { it.text(R.id.tvHariItem) != hariIni.uppercase() }.none { it.findViewById<Button>(R.id.btnAksi).isEnabled })

        // a day without lessons
        Db.exec("DELETE FROM jadwal WHERE hari = 'Sabtu' AND nip_guru = ?", nip)
        screen.findViewById<Spinner>(R.id.spinnerHari).setSelection(7)
        settle { screen.findViewById<TextView>(R.id.tvEmptyState).visibility == View.VISIBLE }
        assertEquals("Tidak ada jadwal untuk filter ini.", screen.findViewById<TextView>(R.id.tvEmptyState).text.toString())
    }

    @Test
    fun journalNeedsPhotoAndTopicThenIsStoredWithBothPhotosAndTheScheduleShowsIt() {
        val (jadwalId, screen) = openJournal()
        assertEquals("Matematika", screen.findViewById<TextView>(R.id.tvJudulMapel).text.toString())
        assertEquals("XII-1", screen.findViewById<TextView>(R.id.tvJudulKelas).text.toString())
        // The attendance status spinner is disabled, so the status stored below is the screen's
        // own default, Hadir.
        assertFalse(screen.findViewById<Spinner>(R.id.spStatus).isEnabled)

        screen.click(R.id.btnSimpanJurnal)
        // Saving without the first photo is refused before anything else is checked.
        assertEquals("Foto 1 (Kegiatan Kelas) wajib diambil!", latestToast())

        capture(screen, 1)
        // A captured frame shows its preview and relabels the button as a retake.
        assertEquals(View.VISIBLE, screen.findViewById<ImageView>(R.id.ivResult1).visibility)
        assertEquals("FOTO 1 DIAMBIL (KLIK UTK ULANG)", screen.findViewById<Button>(R.id.btnAmbilFoto1).text.toString())
        screen.click(R.id.btnAmbilFoto1) // retake: the photo is dropped
        assertEquals(View.GONE, screen.findViewById<ImageView>(R.id.ivResult1).visibility)
        assertEquals("AMBIL FOTO 1", screen.findViewById<Button>(R.id.btnAmbilFoto1).text.toString())
        capture(screen, 1)
        capture(screen, 2)
        assertEquals("FOTO 2 DIAMBIL (KLIK UTK ULANG)", screen.findViewById<Button>(R.id.btnAmbilFoto2).text.toString())

        screen.click(R.id.btnSimpanJurnal)
        // A missing topic is shown as an error on its field rather than as a toast.
        assertEquals("Materi wajib diisi", screen.findViewById<EditText>(R.id.etMateri).error.toString())
        screen.findViewById<EditText>(R.id.etMateri).setText("Barisan dan deret")
        screen.findViewById<EditText>(R.id.etCatatan).setText("Tugas halaman 12")
        screen.click(R.id.btnSimpanJurnal)
        // The success dialog appears only after the upload, so settle waits for it.
        settle { ShadowDialog.getLatestDialog() is AlertDialog }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Jurnal Kelas berhasil disimpan!", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling lets the dialog's click handler finish the screen.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screen.isFinishing)

        val row = Db.row("SELECT * FROM jurnal WHERE jadwal_id = ? AND tanggal = CURRENT_DATE", jadwalId)
        assertNotNull(row)
        assertEquals("Barisan dan deret", row!!["materi"])
        assertEquals("Tugas halaman 12", row["catatan"])
        assertEquals("Hadir", row["status_absensi"])
        // Both photo keys point at files the stub store holds.
        assertTrue(Store.exists(row["foto"].toString()) && Store.exists(row["foto_2"].toString()))

        // Reopening the schedule reloads it, so the row now reflects the stored journal and its
        // topic.
        val again = schedule()
        val done = rows(again.findViewById(R.id.rvJadwal)).single { it.text(R.id.tvKelas) == "XII-1" && it.text(R.id.tvMapel) == "Matematika" }
        assertEquals("Sudah Diisi", done.text(R.id.tvStatusText))
        assertEquals("Materi: Barisan dan deret", done.text(R.id.tvKeterangan))
        assertEquals("EDIT JURNAL", done.text(R.id.btnAksi))
    }

    @Test
    fun theServerRefusesAJournalForALessonOfAnotherDay() {
        // Any day other than today serves; Selasa is used when today is Senin.
        val other = if (hariIni == "Senin") "Selasa" else "Senin"
        // The lowest schedule id of this teacher on that day.
        val id = Db.num("SELECT MIN(jadwal_id) FROM jadwal WHERE nip_guru = ? AND hari = ?", nip, other)
        login(nip, "guru123")
        val screen = launch<InputJurnalActivity>(Intent(app, InputJurnalActivity::class.java)
            .putExtra("JADWAL_ID", id).putExtra("MAPEL", "Matematika").putExtra("KELAS", "X-1"))
        // Launched without the camera granted, the screen asks for the camera alone.
        val asked = shadowOf(screen).lastRequestedPermission // the camera is asked for when it is not yet allowed
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.CAMERA)
        // Robolectric records the request but sends no answer, so the grant is delivered by hand.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(android.content.pm.PackageManager.PERMISSION_GRANTED))
        capture(screen, 1)
        screen.findViewById<EditText>(R.id.etMateri).setText("Limit")
        screen.click(R.id.btnSimpanJurnal)
        // During the upload the button shows this label; settle waits until it is enabled again
        // after the refusal.
        assertEquals("MENGUNGGAH DATA...", screen.findViewById<Button>(R.id.btnSimpanJurnal).text.toString())
        settle { screen.findViewById<Button>(R.id.btnSimpanJurnal).isEnabled }
        assertEquals("Jurnal hanya dapat diisi pada hari $other", latestToast())
        assertEquals("SIMPAN JURNAL", screen.findViewById<Button>(R.id.btnSimpanJurnal).text.toString())
        // After the refusal, no journal row exists for that lesson today.
        assertEquals(0, Db.num("SELECT COUNT(*) FROM jurnal WHERE jadwal_id = ? AND tanggal = CURRENT_DATE", id))
    }
}

// Helpers shared by the teacher screens' tests.

/** Runs the main looper, moving its clock, until [done] holds: spinners, dialogs' buttons and delayed posts need the clock. */
internal fun settle(timeoutMs: Long = 30000, done: () -> Boolean) {
    // The deadline uses the wall clock, while idleFor moves the looper's own clock.
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        // Each step advances the paused main looper 50 ms and runs whatever became due; done is
        // checked first, so a condition that already holds returns at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting")
        // A short real sleep gives background threads time to post their results.
        Thread.sleep(10)
    }
}

/** Every row of the list, laid out. */
internal fun rows(rv: RecyclerView): List<View> {
    // Measuring at exactly 1080 by 20000 pixels makes the list lay out a view for every item as
    // long as all fit in that height; an item left out has no view holder, and the !! below
    // throws.
    rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
    rv.layout(0, 0, 1080, 20000)
    // A list without an adapter gives an empty result.
    return (0 until (rv.adapter?.itemCount ?: 0)).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
}


/** A camera frame: a small JPEG in plane 0, as CameraX hands it to the capture callback. */
internal fun cameraFrame(w: Int, h: Int, rotation: Int): ImageProxy {
    val out = ByteArrayOutputStream()
    // Only the compressed bytes matter, so the bitmap is left blank.
    Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out)
    val plane = object : ImageProxy.PlaneProxy {
        // Strides are zero because plane 0 holds compressed bytes, not pixel rows.
        override fun getRowStride() = 0
        override fun getPixelStride() = 0
        // Each call wraps a new buffer at position 0, so every reader starts at the first byte.
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(out.toByteArray())
    }
    val info = object : ImageInfo {
        override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
        override fun getTimestamp() = 0L
        // The rotation passed in is reported as the frame's rotation; capture passes 90.
        override fun getRotationDegrees() = rotation
        override fun getSensorToBufferTransformMatrix() = Matrix()
        override fun populateExifData(exifBuilder: ExifData.Builder) {}
    }
    return object : ImageProxy {
        override fun close() {}
        /**
         * The crop covers the whole frame, and setting it or closing the frame does nothing.
         */
        override fun getCropRect() = Rect(0, 0, w, h)
        override fun setCropRect(rect: Rect?) {}
        override fun getFormat() = 256
        override fun getHeight() = h
        override fun getWidth() = w
        override fun getPlanes() = arrayOf<ImageProxy.PlaneProxy>(plane)
        override fun getImageInfo() = info
        override fun getImage() = null
    }
}
