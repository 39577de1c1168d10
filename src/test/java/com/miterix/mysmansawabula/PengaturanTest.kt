package com.miterix.mysmansawabula

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.text.method.PasswordTransformationMethod
import android.view.MotionEvent
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stub.Db
import stub.Store
import java.io.File
import java.time.Duration

/** PengaturanActivity: the teacher's profile, password and photo. */
class PengaturanTest : AppTest() {

    private val nip = "198503142010012001"

    private fun settle(timeoutMs: Long = 15000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting")
            Thread.sleep(10)
        }
    }

    private fun Activity.field(id: Int) = findViewById<EditText>(id)

    private fun open(): PengaturanActivity {
        login(nip, "guru123")
        val screen = launch<PengaturanActivity>(Intent(app, PengaturanActivity::class.java)) // as DashboardGuru's settings button
        settle { screen.field(R.id.etNip).text.toString() == nip }
        return screen
    }

    @Test
    fun profileLoadsAndIsSavedWithBirthDatePasswordAndPhotoInOneRequest() {
        val screen = open()
        assertEquals("Siti Rahmawati, S.Pd.", screen.field(R.id.etNamaLengkap).text.toString())
        assertEquals("1985-03-14", screen.field(R.id.etTanggalLahir).text.toString())
        assertEquals("Perempuan", screen.findViewById<Spinner>(R.id.spJenisKelamin).selectedItem)

        screen.field(R.id.etNamaLengkap).setText(" ")
        screen.click(R.id.btnSimpan)
        assertEquals("Nama Lengkap wajib diisi", latestToast())
        screen.field(R.id.etNamaLengkap).setText("Siti Rahmawati, S.Pd., M.Pd.")

        screen.field(R.id.etTanggalLahir).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(1986, 4, 20)
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("1986-05-20", screen.field(R.id.etTanggalLahir).text.toString())

        screen.click(R.id.btnGantiFoto)
        val request = shadowOf(screen).nextStartedActivityForResult
        assertEquals("image/*", request.intent.type)
        val photo = File(app.cacheDir, "selfie.jpg")
        photo.outputStream().use { Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))

        screen.field(R.id.etPassLama).setText("guru123")
        screen.field(R.id.etPassBaru).setText("rahasia1")
        screen.field(R.id.etPassKonfirm).setText("rahasia2")
        screen.click(R.id.btnSimpan)
        assertEquals("Konfirmasi sandi tidak cocok", latestToast())
        screen.field(R.id.etPassKonfirm).setText("rahasia1")
        screen.click(R.id.btnSimpan)
        assertEquals("Menyimpan...", screen.findViewById<Button>(R.id.btnSimpan).text.toString())
        settle { latestToast() == "Profil Berhasil Diperbarui!" }

        val g = Db.row("SELECT g.nama_lengkap, g.tanggal_lahir, u.password, u.foto_profil FROM guru g JOIN users u ON u.user_id = g.user_id WHERE g.nip = ?", nip)!!
        assertEquals("Siti Rahmawati, S.Pd., M.Pd.", g["nama_lengkap"])
        assertEquals("1986-05-20", g["tanggal_lahir"])
        assertEquals("rahasia1", g["password"])
        assertTrue(Store.read("assets/user_photos/${g["foto_profil"]}")!!.contentEquals(photo.readBytes()))
        assertEquals("Siti Rahmawati, S.Pd., M.Pd.", session.getString("NAMA", null))
        assertEquals("https://school.example/assets/user_photos/${g["foto_profil"]}", session.getString("FOTO_PROFIL", null))
        assertEquals("", screen.field(R.id.etPassBaru).text.toString())
        assertEquals("SIMPAN PERUBAHAN", screen.findViewById<Button>(R.id.btnSimpan).text.toString())
    }

    @Test
    fun passwordEyeShowsAndHidesAndAWrongOldPasswordIsRefused() {
        val screen = open()
        val pass = screen.field(R.id.etPassBaru)
        fun tapEye() {
            val x = pass.right - 2f
            pass.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, 5f, 0))
        }
        assertTrue(pass.transformationMethod is PasswordTransformationMethod)
        tapEye()
        assertFalse(pass.transformationMethod is PasswordTransformationMethod)
        tapEye()
        assertTrue(pass.transformationMethod is PasswordTransformationMethod)

        screen.field(R.id.etPassLama).setText("salah99")
        pass.setText("rahasia1")
        screen.field(R.id.etPassKonfirm).setText("rahasia1")
        screen.click(R.id.btnSimpan)
        settle { latestToast() == "Sandi lama salah" }
        assertTrue(screen.findViewById<Button>(R.id.btnSimpan).isEnabled)
        assertEquals("guru123", Db.str("SELECT password FROM users WHERE username = ?", nip))
    }
}
