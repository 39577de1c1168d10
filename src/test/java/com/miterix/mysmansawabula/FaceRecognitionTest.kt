/*
 * Tests the live face scanner by handing its private matcher vectors directly, with no camera
 * frames or model output, and checks the overlay, the counter and the attendance rows in the stub
 * database. storedFace and faceSeen are internal so the enrollment test can reuse them: one reads
 * a student's saved vector back from its JSON array, and the other invokes findMatchingFace by
 * reflection. The first test covers a check-in, a repeat scan on the same day and a switch to
 * departure mode. The second shows that a vector far from every stored one records nothing.
 */
package com.miterix.mysmansawabula

import android.Manifest
import android.app.Application
import android.content.Intent
import android.view.View
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** A student's stored face vector, as the face model would give it for that student. */
internal fun storedFace(nisn: String): FloatArray {
    // The vector column holds a JSON array of numbers; each is read as a double and narrowed to
    // Float.
    val arr = JSONArray(stub.Db.str("SELECT vektor FROM wajah_siswa WHERE nisn = ?", nisn))
    return FloatArray(arr.length()) { arr.getDouble(it).toFloat() }
}

/** What the detector and the model hand FaceRecognitionActivity for one frame. */
internal fun FaceRecognitionActivity.faceSeen(vector: FloatArray) {
    FaceRecognitionActivity::class.java.getDeclaredMethod("findMatchingFace", FloatArray::class.java)
        .apply { isAccessible = true }.invoke(this, vector)
}

class FaceRecognitionTest : AppTest() {

    private fun openScanner(): FaceRecognitionActivity {
        login("198503142010012001", "guru123")
        val menu = launch<AbsensiSiswaPiketActivity>(Intent(app, AbsensiSiswaPiketActivity::class.java))
        menu.click(R.id.btnScanWajah)
        // Camera permission is granted before the scanner is launched.
        shadowOf(app as Application).grantPermissions(Manifest.permission.CAMERA)
        val a = launch<FaceRecognitionActivity>(started(menu))
        waitUntil { a.findViewById<View>(R.id.boxLoadingData).visibility == View.GONE }
        return a
    }

    @Test
    fun aRecognisedFaceIsRecordedWithItsOverlayAndCounter() {
        val a = openScanner()
        // The model-load toast is expected in this environment; matching still runs because the
        // vectors go straight to the matcher and never through the model.
        assertTrue(org.robolectric.shadows.ShadowToast.showedToast("Model AI Gagal Dimuat"))
        // A copy of the stored vector with its first component raised by 0.05, still close enough
        // to be matched.
        val ahmad = storedFace("0081234561").also { it[0] += 0.05f }
        a.faceSeen(ahmad)
        waitUntil { a.text(R.id.tvScanCounter) == "1" }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.boxStatusLive).visibility)
        assertEquals("Ahmad Fauzi", a.text(R.id.tvNamaLive))
        assertEquals("BERHASIL", a.text(R.id.tvScanIndicatorText))
        assertTrue(a.text(R.id.tvWaktuLive).startsWith("MASUK BERHASIL: Ahmad Fauzi"))
        assertEquals("WAJAH", stub.Db.str("SELECT sumber FROM absensi_siswa WHERE nisn = '0081234561' AND tanggal = CURRENT_DATE"))

        // After 600 ms the status overlay must have closed before the same face is shown again.
        idleFor(600)
        assertEquals(View.GONE, a.findViewById<View>(R.id.boxStatusLive).visibility)
        a.faceSeen(ahmad)
        // A second scan of a student already recorded today shows the already-present indicator
        // and leaves the counter at 1.
        waitUntil { a.text(R.id.tvScanIndicatorText) == "SUDAH ABSEN" }
        assertEquals("1", a.text(R.id.tvScanCounter))

        idleFor(800)
        // Switching to departure mode resets the counter to 0; the departure scan that follows
        // must fill jam_pulang for today's row.
        a.click(R.id.cvModePulang)
        assertEquals("0", a.text(R.id.tvScanCounter))
        a.faceSeen(storedFace("0071234564"))
        waitUntil { a.text(R.id.tvScanCounter) == "1" }
        assertEquals("Putri Ayu Lestari", a.text(R.id.tvNamaLive))
        assertEquals(1, stub.Db.num("SELECT COUNT(*) FROM absensi_siswa WHERE nisn = '0071234564' AND tanggal = CURRENT_DATE AND jam_pulang IS NOT NULL"))
    }

    @Test
    fun aFaceFarFromEveryRegisteredOneIsNotSent() {
        val a = openScanner()
        val before = stub.Db.num("SELECT COUNT(*) FROM absensi_siswa") // other screens' seeds have earlier days
        // A one-hot vector, 1 in the first component and 0 elsewhere, is far from every stored
        // face, so nothing is shown or written.
        a.faceSeen(FloatArray(192) { if (it == 0) 1f else 0f })
        idleFor(100)
        assertEquals(View.GONE, a.findViewById<View>(R.id.boxStatusLive).visibility)
        assertEquals(before, stub.Db.num("SELECT COUNT(*) FROM absensi_siswa"))
        assertEquals(0, stub.Db.num("SELECT COUNT(*) FROM absensi_siswa WHERE tanggal = CURRENT_DATE"))
    }
}
