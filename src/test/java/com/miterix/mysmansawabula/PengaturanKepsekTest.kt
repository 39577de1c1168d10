/*
 * Checks the principal's settings screen, with a login before every test through @Before. open
 * waits until the NIP header is filled, which marks the profile as loaded, before any field is
 * read. The first test loads the profile, picks dates, returns a gallery photo, and saves fields,
 * password and photo in one request. It then reads the rows back with stub.Db and the stored photo
 * with stub.Store. The other tests cover an old password of spaces alone being ignored, the checks
 * made before anything is sent, and the server refusing a wrong old password.
 */
package com.miterix.mysmansawabula

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.*
import com.google.android.material.textfield.TextInputEditText
import org.junit.*
import org.junit.Assert.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class PengaturanKepsekTest : AppTest() {
    /**
     * The NIP is both the login username and the key for the database lookups below.
     */
    private val nip = "196805121990031004"

    @Before
    fun session() { login(nip, "kepsek123") }

    /** As the dashboard's settings icon opens it, once the profile has loaded. */
    private fun open(): PengaturanKepsekActivity {
        val a = launch<PengaturanKepsekActivity>(Intent(app, PengaturanKepsekActivity::class.java))
        waitUntil { a.findViewById<TextView>(R.id.tvNipDisplay).text.toString() == "NIP. $nip" }
        return a
    }

    private fun Activity.et(id: Int) = findViewById<TextInputEditText>(id)
    /**
     * Gives the spinner's selected value as text, for comparing with stored strings.
     */
    private fun Activity.sel(id: Int) = findViewById<Spinner>(id).selectedItem.toString()

    private fun pickDate(field: TextInputEditText, y: Int, m: Int, d: Int) {
        // Clicking the field opens a DatePickerDialog, which is then filled and confirmed.
        field.performClick()
        val dlg = ShadowDialog.getLatestDialog() as DatePickerDialog
        // The month is zero-based, so the 4 passed by the first test means May.
        dlg.updateDate(y, m, d)
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper lets the date-set callback write the field before the caller
        // reads it.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun loadsProfileAndSavesFieldsPasswordAndPhotoInOneRequest() {
        val a = open()
        assertEquals("Drs. Hasanuddin, M.Pd.", a.et(R.id.etNama).text.toString())
        assertEquals("1968-05-12", a.et(R.id.etTglLahir).text.toString())
        assertEquals("hasanuddin@school.example", a.et(R.id.etEmail).text.toString())
        assertEquals("Pembina Utama Muda (IV/c)", a.sel(R.id.spPangkat))
        assertEquals("Islam", a.sel(R.id.spAgama))

        pickDate(a.et(R.id.etTglLahir), 1968, 4, 13)
        // Month 0 is January, so the field shows month 01.
        pickDate(a.et(R.id.etTmt), 1991, 0, 2)
        assertEquals("1968-05-13", a.et(R.id.etTglLahir).text.toString())
        assertEquals("1991-01-02", a.et(R.id.etTmt).text.toString())

        a.click(R.id.btnGantiFoto)
        // The photo button starts an activity for result with ACTION_PICK; the started intent is
        // captured so a result can be sent back to it.
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // what a gallery hands back: a uri the app reads through the content resolver
        val photo = Uri.parse("android.resource://${app.packageName}/drawable/ic_close")
        val jpeg = byteArrayOf(-1, -40, -1, -32, 0, 16, 74, 70, 73, 70, 0, -1, -39)
        // The shadow content resolver returns these bytes for the URI, so the app reads them as
        // the picked image.
        shadowOf(app.contentResolver).registerInputStream(photo, jpeg.inputStream())
        // Delivering the result with the same intent routes it to the screen's pending request.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(photo))

        // The name carries a non-ASCII apostrophe, which must survive the request and the database
        // unchanged.
        a.et(R.id.etNama).setText("Dr. Hasanuddin Ma\u2019ruf, M.Pd.") // a typographic apostrophe
        a.et(R.id.etNoHp).setText("081299988877")
        // Position 1 of the religion spinner is Kristen, as the stored value below shows.
        a.findViewById<Spinner>(R.id.spAgama).setSelection(1)
        a.et(R.id.etPassLama).setText("kepsek123")
        a.et(R.id.etPassBaru).setText("rahasia1")
        a.click(R.id.btnSimpan)
        waitUntil { latestToast() == "Berhasil disimpan!" }
        // After a save, the old-password field is cleared and the button is enabled again, so this
        // wait covers the whole request.
        waitUntil { a.et(R.id.etPassLama).text!!.isEmpty() && a.findViewById<android.widget.Button>(R.id.btnSimpan).isEnabled }

        val g = stub.Db.row("SELECT g.*, u.password, u.foto_profil FROM guru g JOIN users u ON u.user_id = g.user_id WHERE nip = ?", nip)!!
        assertEquals("Dr. Hasanuddin Ma\u2019ruf, M.Pd.", g["nama_lengkap"])
        assertEquals("081299988877", g["nomor_telepon"])
        assertEquals("1968-05-13", g["tanggal_lahir"])
        assertEquals("Kristen", g["agama"])
        assertEquals("rahasia1", g["password"])
        // The photo must be stored byte for byte under the user photo folder, with the file name
        // the users table records.
        assertArrayEquals(jpeg, stub.Store.read("assets/user_photos/" + g["foto_profil"]))

        // A fresh activity reloads from the server, so it shows only what was kept, including the
        // TMT date that was picked.
        val b = open() // the next load shows what was kept
        assertEquals("Dr. Hasanuddin Ma\u2019ruf, M.Pd.", b.et(R.id.etNama).text.toString())
        assertEquals("081299988877", b.et(R.id.etNoHp).text.toString())
        assertEquals("1991-01-02", b.et(R.id.etTmt).text.toString())
        assertEquals("Kristen", b.sel(R.id.spAgama))
    }

    @Test
    fun spacesLeftInTheOldPasswordAloneDoNotStopTheSave() {
        val a = open()
        a.et(R.id.etNoHp).setText("081299988877")
        // An old password of spaces alone, with no new one, counts as no password change, so the
        // other fields save and the password stays.
        a.et(R.id.etPassLama).setText("  ")
        a.click(R.id.btnSimpan)
        waitUntil { a.findViewById<android.widget.Button>(R.id.btnSimpan).isEnabled }
        assertEquals("Berhasil disimpan!", latestToast())
        assertEquals("081299988877", stub.Db.str("SELECT nomor_telepon FROM guru WHERE nip = ?", nip))
        assertEquals("kepsek123", stub.Db.str("SELECT password FROM users WHERE username = ?", nip))
    }

    @Test
    fun checksNameAndPasswordsBeforeSendingAndServerChecksTheOldPassword() {
        val a = open()
        // Remembering the toast count lets the test show that the three failing clicks sent
        // nothing.
        val toasts = ShadowToast.shownToastCount()
        a.et(R.id.etNama).setText("")
        a.click(R.id.btnSimpan)
        // Each check stops the save and marks one field's error, in the order name, old password,
        // new password length.
        assertEquals("Nama wajib diisi", a.et(R.id.etNama).error)
        a.et(R.id.etNama).setText("Drs. Hasanuddin, M.Pd.")
        a.et(R.id.etPassBaru).setText("rahasia1")
        a.click(R.id.btnSimpan)
        assertEquals("Isi password lama", a.et(R.id.etPassLama).error)
        a.et(R.id.etPassLama).setText("salah")
        // A three-character new password fails the six-character minimum before the old password
        // is ever sent.
        a.et(R.id.etPassBaru).setText("123")
        a.click(R.id.btnSimpan)
        assertEquals("Min 6 karakter", a.et(R.id.etPassBaru).error)
        assertEquals(toasts, ShadowToast.shownToastCount()) // nothing sent

        a.et(R.id.etPassBaru).setText("rahasia1")
        a.click(R.id.btnSimpan)
        // This time the wrong old password reaches the server and is refused; the stored password
        // stays, and the field keeps its text.
        waitUntil { latestToast() == "Password lama salah" }
        assertEquals("kepsek123", stub.Db.str("SELECT password FROM users WHERE username = ?", nip))
        assertEquals("salah", a.et(R.id.etPassLama).text.toString())
    }
}
