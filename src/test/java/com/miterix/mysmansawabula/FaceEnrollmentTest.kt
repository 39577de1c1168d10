/*
 * Drives the face-enrollment screen under Robolectric without a camera or model: it logs in, goes
 * from the duty menu through the student list to the enrollment screen, and then feeds hand-built
 * face vectors into the screen's private methods by reflection. The first test checks the
 * five-step progress and that a sample taken too soon is ignored. It then checks the vector and
 * sample count in the stub database, the list's new status after it reloads, and that the scanner
 * recognises the student. The second test shows that a refused save puts the steps back to the
 * first and stores nothing.
 */
package com.miterix.mysmansawabula

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import androidx.recyclerview.widget.RecyclerView
import com.google.mlkit.vision.face.Face
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import kotlin.math.sin
import kotlin.math.sqrt

class FaceEnrollmentTest : AppTest() {
    /**
     * Set by openEnrollment and kept so the first test can pause and resume this same list after
     * enrollment; reading it before openEnrollment has run throws.
     */
    private lateinit var list: ActivityController<CariSiswaEnrollmentActivity>
    /**
     * A blank 400 by 400 frame passed alongside every detector result and sample.
     */
    private val frame = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)

    /** The duty menu's enrollment card, then Nur Aisyah's row (not enrolled yet). */
    private fun openEnrollment(): FaceEnrollmentActivity {
        login("198503142010012001", "guru123")
        val menu = launch<AbsensiSiswaPiketActivity>(Intent(app, AbsensiSiswaPiketActivity::class.java))
        menu.click(R.id.btnFaceEnrollment)
        // The list is built from the intent the menu started, not launched fresh, so it gets
        // whatever extras the card put there.
        list = Robolectric.buildActivity(CariSiswaEnrollmentActivity::class.java, started(menu)).setup()
        val cari = list.get()
        waitUntil { cari.findViewById<RecyclerView>(R.id.rvSiswaEnroll).adapter!!.itemCount == 6 }
        cari.row("Nur Aisyah").performClick()
        return launch(started(cari))
    }

    /**
     * Invokes a private method of the screen by name through reflection; it takes the first
     * declared method with that name, so overloads are not told apart.
     */
    private fun FaceEnrollmentActivity.call(name: String, vararg args: Any?) {
        FaceEnrollmentActivity::class.java.declaredMethods.first { it.name == name }
            .apply { isAccessible = true }.invoke(this, *args)
    }

    /**
     * Builds a Face through its declared single-Rect constructor, made accessible, so the test
     * controls only the bounding box the screen sees.
     */
    private fun face(box: Rect): Face =
        Face::class.java.getDeclaredConstructor(Rect::class.java).apply { isAccessible = true }.newInstance(box)

    /** The model's vector for one pose of the same face: a unit vector with a little noise. */
    private fun sample(step: Int): FloatArray {
        // Component i is sin(0.3 i), plus 0.05 only at index step; for step 2, component 2 is
        // sin(0.6) + 0.05. A step outside 0..191, such as -1, adds nothing and gives the
        // noise-free vector.
        val v = FloatArray(192) { sin(it * 0.3f) + if (it == step) 0.05f else 0f }
        // n is the Euclidean length, so dividing each component by it on the next line gives a
        // unit vector.
        val n = sqrt(v.fold(0f) { s, x -> s + x * x })
        return FloatArray(192) { v[it] / n }
    }

    @Test
    fun theFaceIsCapturedInStepsAndStoredSoTheStudentIsEnrolledAndRecognised() {
        val a = openEnrollment()
        assertEquals("Langkah 1 dari 5", a.text(R.id.tvProgressStep))
        assertEquals("Hadapkan wajah lurus ke kamera", a.text(R.id.tvInstruksi))

        // the detector's answers for frames that give no sample
        a.call("periksaWajah", emptyList<Face>(), frame)
        assertEquals("Wajah tidak terdeteksi", a.text(R.id.tvRealtimeFeedback))
        // A 50 by 60 box in the 400 by 400 frame is answered as too far away, and the step stays
        // at the first.
        a.call("periksaWajah", listOf(face(Rect(10, 10, 60, 70))), frame)
        assertEquals("Wajah terlalu jauh, dekatkan ke kamera", a.text(R.id.tvRealtimeFeedback))
        assertEquals("Langkah 1 dari 5", a.text(R.id.tvProgressStep))

        // Five accepted samples, one per step; the fifth instruction is checked before its sample,
        // because once that sample is in, the screen finishes.
        for (step in 0 until 5) {
            if (step == 4) assertEquals("Tundukkan kepala sedikit", a.text(R.id.tvInstruksi))
            a.call("simpanSampel", sample(step), frame)
            if (step < 4) {
                assertEquals("Langkah ${step + 2} dari 5", a.text(R.id.tvProgressStep))
                // A second sample straight after an accepted one must not count; the progress
                // check in the next iteration proves the step did not move.
                a.call("simpanSampel", sample(9), frame) // too soon: the student is still turning
                // Lets enough time pass for the next sample to be accepted.
                idleFor(1200)
            }
        }
        waitUntil { a.isFinishing }
        assertEquals("Wajah Nur Aisyah berhasil direkam", latestToast())
        assertEquals(5, stub.Db.num("SELECT jumlah_sampel FROM wajah_siswa WHERE nisn = '0081234562'"))
        val stored = storedFace("0081234562")
        // The stored vector is compared with the noise-free vector sample(-1), allowing 0.01 in
        // every component.
        val expected = sample(-1)
        assertEquals(192, stored.size)
        assertTrue(stored.indices.all { kotlin.math.abs(stored[it] - expected[it]) < 0.01f })

        // back on the list, which reloads: enrolled now
        list.pause().resume()
        waitUntil { list.get().findViewById<RecyclerView>(R.id.rvSiswaEnroll).adapter!!.itemCount == 6 }
        assertEquals("Sudah Direkam", list.get().row("Nur Aisyah").text(R.id.tvStatusEnroll))

        // and the face scanner recognises her
        val menu = launch<AbsensiSiswaPiketActivity>(Intent(app, AbsensiSiswaPiketActivity::class.java))
        menu.click(R.id.btnScanWajah)
        val scanner = launch<FaceRecognitionActivity>(started(menu))
        waitUntil { scanner.findViewById<android.view.View>(R.id.boxLoadingData).visibility == android.view.View.GONE }
        // The scanner gets one of the enrollment samples rather than the stored vector, so
        // recognition has to tolerate that small difference.
        scanner.faceSeen(sample(3))
        waitUntil { scanner.text(R.id.tvScanCounter) == "1" }
        assertEquals("Nur Aisyah", scanner.text(R.id.tvNamaLive))
    }

    @Test
    fun aRefusedEnrollmentStartsTheStepsAgain() {
        val a = openEnrollment()
        for (step in 0 until 4) { a.call("simpanSampel", sample(step), frame); idleFor(1200) }
        // Removing the officer's NIP from the session before the fifth sample makes the final save
        // refuse.
        session.edit().remove("NIP_USERNAME").commit()
        a.call("simpanSampel", sample(4), frame)
        waitUntil { a.text(R.id.tvRealtimeFeedback) == "Sesi petugas tidak valid. Silakan login ulang." }
        // After the refusal the screen stays open and restarts from the first step, and no row
        // exists for the student.
        assertEquals("Langkah 1 dari 5", a.text(R.id.tvProgressStep))
        assertFalse(a.isFinishing)
        assertEquals(0, stub.Db.num("SELECT COUNT(*) FROM wajah_siswa WHERE nisn = '0081234562'"))
    }
}
