/*
 * Tests the suggestion form. The MODE_API extra selects the student ("siswa") or parent ("ortu")
 * path. The form checks the category and the text, then sends, and on success it finishes with a
 * thank-you toast after inserting a row in saran. saran lists the table in id order, so last() is
 * the newest row and size shows whether anything was added. The tests cover the field errors in
 * order, the 500-character cap, each role sending on its own path, a student refused on the parent
 * path, and a send with no session.
 */
package com.miterix.mysmansawabula

import android.content.Intent
import android.graphics.Color
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class InputSaranTest : AppTest() {

    private fun open(mode: String) =
        launch<InputSaranActivity>(Intent(app, InputSaranActivity::class.java).putExtra("MODE_API", mode))

    private fun InputSaranActivity.fill(kategori: String, isi: String) {
        findViewById<TextInputEditText>(R.id.etKategori).setText(kategori)
        findViewById<TextInputEditText>(R.id.etIsiSaran).setText(isi)
    }

    private fun saran() = stub.Db.rows("SELECT user_id, pengirim_role, kategori, isi_saran FROM saran ORDER BY saran_id")

    @Test
    fun studentSendsASuggestionAfterTheLengthChecks() {
        login("0081234561", "siswa123")
        val before = saran().size
        val screen = open("siswa")
        val isi = screen.findViewById<TextInputEditText>(R.id.etIsiSaran)

        screen.click(R.id.btnKirimSaran)
        // The category is checked first, before the text.
        assertEquals("Kategori wajib diisi", screen.findViewById<TextInputEditText>(R.id.etKategori).error)
        screen.fill("Fasilitas", "")
        screen.click(R.id.btnKirimSaran)
        assertEquals("Isi saran tidak boleh kosong", isi.error)
        screen.fill("Fasilitas", "  pendek  ")
        screen.click(R.id.btnKirimSaran)
        // The short word is still too short with its padding spaces, and none of the three failed
        // attempts writes a row.
        assertEquals("Saran terlalu pendek", isi.error)
        assertEquals(before, saran().size)

        // the field stops at 500 characters and the counter turns red there
        screen.fill("Fasilitas", "a".repeat(600))
        // 600 characters are typed but only 500 are kept, and the counter shows the cap.
        assertEquals("500/500", screen.text(R.id.tvCounter))
        assertEquals(Color.RED, screen.findViewById<TextView>(R.id.tvCounter).currentTextColor)

        screen.fill("Fasilitas", "Kipas angin kelas X-1 rusak, mohon diperbaiki.")
        // The sentence has 46 characters, so the counter follows the actual length.
        assertEquals("46/500", screen.text(R.id.tvCounter))
        screen.click(R.id.btnKirimSaran)
        // The button label changes while the request is in flight.
        assertEquals("MENGIRIM...", screen.text(R.id.btnKirimSaran))
        waitUntil { screen.isFinishing }
        assertEquals("Terima kasih, saran Anda telah terkirim", latestToast())
        val row = saran().last()
        // user_id is the account's user id (8 here), not the NISN used to log in.
        assertEquals(8, (row["user_id"] as Number).toInt())
        assertEquals("siswa", row["pengirim_role"])
        assertEquals("Fasilitas", row["kategori"])
        assertEquals("Kipas angin kelas X-1 rusak, mohon diperbaiki.", row["isi_saran"])
    }

    @Test
    fun parentSendsThroughTheParentsEndpoint() {
        login("7401011203780001", "ortu123")
        val screen = open("ortu")
        screen.fill("Keamanan", "Mohon gerbang sekolah dijaga saat jam pulang.")
        screen.click(R.id.btnKirimSaran)
        waitUntil { screen.isFinishing }
        val row = saran().last()
        // The parent's own user id, 14, is stored with the role ortu.
        assertEquals(14, (row["user_id"] as Number).toInt())
        assertEquals("ortu", row["pengirim_role"])
    }

    @Test
    fun aStudentOnTheParentsEndpointIsRefusedAndKeepsTheText() {
        login("0081234561", "siswa123")
        val before = saran().size
        val screen = open("ortu")
        screen.fill("Fasilitas", "Perpustakaan perlu buku baru.")
        screen.click(R.id.btnKirimSaran)
        // The button becoming enabled again marks the end of the refused request.
        waitUntil { screen.findViewById<TextView>(R.id.btnKirimSaran).isEnabled }
        assertEquals("Gagal: Akun ini bukan akun orang tua", latestToast())
        assertFalse(screen.isFinishing)
        assertEquals("KIRIM SEKARANG", screen.text(R.id.btnKirimSaran))
        // After the refusal the typed text stays in the field, so the sender need not type it
        // again.
        assertEquals("Perpustakaan perlu buku baru.", screen.text(R.id.etIsiSaran))
        assertEquals(before, saran().size)
    }

    @Test
    fun withoutSessionNothingIsSent() {
        // No login happens here, so there is no session to send under.
        val screen = open("siswa")
        screen.fill("Fasilitas", "Perpustakaan perlu buku baru.")
        screen.click(R.id.btnKirimSaran)
        assertEquals("Sesi Username tidak valid. Silakan Logout & Login lagi.", latestToast())
        assertTrue(screen.findViewById<TextView>(R.id.btnKirimSaran).isEnabled)
        // The text passed the field checks, since no error is set, and the send stopped at the
        // session check.
        assertNull(screen.findViewById<TextInputEditText>(R.id.etIsiSaran).error)
    }
}
