/*
 * Drives the teacher's lesson-plan upload screen: logs in, picks files into slots by answering the
 * document picker, submits, and checks both the screen and the rpm_guru, rpm_file and stored-file
 * state. Slots are cards in layoutFormUpload for the fixed documents and layoutMultiRpm for extra
 * RPMs. The first child of each card holds, in order, a label or header, a pick button, the
 * file-name text and an open button. The tests cover a first upload that locks the form until
 * approval, a revision where only the slots the principal deleted can be picked again, the 10 MB
 * limit, and a teacher with no schedule.
 */
package com.miterix.mysmansawabula

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stub.Db
import stub.Store
import java.io.File

/** UploadRPMGuruActivity: a teacher's lesson plan (RPM) files per subject and class. */
class UploadRPMGuruTest : AppTest() {

    private val nip = "198503142010012001"

    /**
     * Clears any earlier session so that each call can log in as a different teacher; all of them
     * share one password.
     */
    private fun open(user: String = nip): UploadRPMGuruActivity {
        session.edit().clear().commit()
        login(user, "guru123")
        return launch(Intent(app, UploadRPMGuruActivity::class.java)) // as DashboardGuru's card
    }

    private fun UploadRPMGuruActivity.status() = findViewById<TextView>(R.id.tvStatusValidasi).text.toString()

    /** The views of a slot card: label (or header), pick button, file name, open button. */
    private fun slot(screen: Activity, container: Int, i: Int): ViewGroup =
        ((screen.findViewById<LinearLayout>(container).getChildAt(i) as ViewGroup).getChildAt(0)) as ViewGroup

    /**
     * Child 2 of a slot is the text showing the file's state or name.
     */
    private fun ViewGroup.fileName() = (getChildAt(2) as TextView).text.toString()

    /** Presses the slot's pick button and answers the document picker with a file. */
    private fun pick(screen: UploadRPMGuruActivity, button: View, name: String, bytes: ByteArray = "%PDF-1.4 $name".toByteArray()) {
        // The pick button starts the picker for a result, which Robolectric records instead of
        // showing.
        button.performClick()
        // The intent fetched here is the one answered below, and it must be a GET_CONTENT request.
        val request = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        val file = File(app.cacheDir, name).apply { writeBytes(bytes) }
        // Feeds RESULT_OK with a file URI back to the screen, as the picker would.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun firstUploadOfPickedSlotsAndAnExtraPlanLocksUntilThePrincipalApprovesThenFilesOpen() {
        val screen = open()
        // The default choice is the first subject and class, which have no plan yet.
        settle { screen.status() == "Belum Pernah Upload" } // Bahasa Indonesia, X-1: nothing uploaded yet
        assertEquals("Bahasa Indonesia", screen.findViewById<Spinner>(R.id.spinnerMapel).selectedItem.toString())
        assertEquals("Belum ada file di server.", slot(screen, R.id.layoutFormUpload, 0).fileName())

        // Submitting with no picked file only shows a toast.
        screen.click(R.id.btnSubmit)
        assertEquals("Anda belum memilih file baru satupun untuk diunggah!", latestToast())

        pick(screen, slot(screen, R.id.layoutFormUpload, 0).getChildAt(1), "analisis.pdf")
        pick(screen, slot(screen, R.id.layoutFormUpload, 2).getChildAt(1), "atp.docx")
        // A picked file is shown as ready with its own name, and its extension is kept.
        assertEquals("Siap Diupload: atp.docx", slot(screen, R.id.layoutFormUpload, 2).fileName())
        screen.click(R.id.btnTambahRpm)
        // Two extra slots are added; they are numbered by position, so the second is labelled
        // Dokumen RPM 2.
        screen.click(R.id.btnTambahRpm)
        assertEquals(2, screen.findViewById<LinearLayout>(R.id.layoutMultiRpm).childCount)
        pick(screen, slot(screen, R.id.layoutMultiRpm, 0).getChildAt(1), "rpm_pertemuan1.pdf")
        assertEquals("Siap Diupload: rpm_pertemuan1.pdf", slot(screen, R.id.layoutMultiRpm, 0).fileName())
        val second = slot(screen, R.id.layoutMultiRpm, 1)
        assertEquals("Dokumen RPM 2", ((second.getChildAt(0) as ViewGroup).getChildAt(0) as TextView).text.toString())
        (second.getChildAt(0) as ViewGroup).getChildAt(1).performClick() // ✖ HAPUS of an unsaved slot
        assertEquals(1, screen.findViewById<LinearLayout>(R.id.layoutMultiRpm).childCount)

        screen.click(R.id.btnSubmit)
        settle { latestToast() == "Berhasil Terupload!" }
        settle { screen.status() == "Belum Diperiksa" }
        // The plan is looked up by the ids of the default subject and class for this teacher.
        val rpm = Db.row("SELECT * FROM rpm_guru WHERE nip = ? AND mapel_id = 2 AND kelas_id = 1", nip)!!
        assertTrue(rpm["file_atp"].toString().endsWith(".docx") && Store.exists("assets/file_rpm/" + rpm["file_atp"]))
        // Slot 1 was never picked, so its column stays NULL.
        assertEquals(null, rpm["file_cp"])
        // Only the remaining extra slot is sent, which gives one rpm_file row.
        assertEquals(1, Db.num("SELECT COUNT(*) FROM rpm_file WHERE rpm_id = ?", rpm["rpm_id"]))
        val btnSubmit = screen.findViewById<Button>(R.id.btnSubmit)
        assertFalse(btnSubmit.isEnabled)
        // While the plan is waiting for review, submit and add are disabled and every saved slot
        // is locked.
        assertEquals("TERKUNCI (Belum Diperiksa)", btnSubmit.text.toString())
        assertFalse(screen.findViewById<Button>(R.id.btnTambahRpm).isEnabled)
        val first = slot(screen, R.id.layoutFormUpload, 0)
        assertEquals("Sudah terupload: ${rpm["file_analisis_minggu"]}", first.fileName())
        assertFalse(first.getChildAt(1).isEnabled)
        assertEquals("MENUNGGU DISETUJUI KEPSEK", (first.getChildAt(3) as Button).text.toString())
        assertFalse(first.getChildAt(3).isEnabled)
        // A saved extra slot hides its delete button.
        assertEquals(View.GONE, (slot(screen, R.id.layoutMultiRpm, 0).getChildAt(0) as ViewGroup).getChildAt(1).visibility)

        // The approval is written straight to the table; the screen reads it only when a subject
        // is chosen again.
        Db.exec("UPDATE rpm_guru SET status_validasi = 'Disetujui', catatan_kepsek = 'Lengkap, terima kasih.' WHERE rpm_id = ?", rpm["rpm_id"])
        val approved = screen // the principal's approval shows once the subject is chosen again
        approved.findViewById<Spinner>(R.id.spinnerMapel).setSelection(1)
        // Matematika, X-1 shows its own plan: none in 03-teacher.sql, 08-principal.sql seeds one (files kept)
        val other = Db.row("SELECT status_validasi, file_analisis_minggu FROM rpm_guru WHERE nip = ? AND mapel_id = 1 AND kelas_id = 1"
            + " AND tahun_id = (SELECT tahun_id FROM tahun_ajaran WHERE is_aktif = 1)", nip)
        // The expected state is read from the database, so this holds whether or not the seed has
        // a plan for that subject.
        settle { approved.status() == (other?.get("status_validasi") ?: "Belum Pernah Upload")
            && slot(approved, R.id.layoutFormUpload, 0).fileName() ==
                (other?.let { "Sudah terupload: ${it["file_analisis_minggu"]}" } ?: "Belum ada file di server.") }
        // Switching back reloads the first plan, now approved.
        approved.findViewById<Spinner>(R.id.spinnerMapel).setSelection(0)
        settle { approved.status() == "Disetujui" }
        assertEquals("Lengkap, terima kasih.", approved.findViewById<TextView>(R.id.tvCatatanKepsek).text.toString())
        val open = slot(approved, R.id.layoutFormUpload, 0).getChildAt(3) as Button
        assertEquals("BUKA / DOWNLOAD BERKAS", open.text.toString())
        // Once approved, the open button starts a view intent for the stored file.
        open.performClick()
        val view = started(approved)
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://school.example/assets/file_rpm/${rpm["file_analisis_minggu"]}", view.dataString)
    }

    @Test
    fun aRevisionShowsThePrincipalsNoteAndOnlyTheDeletedSlotsCanBeUploadedAgain() {
        // Moves this teacher's Matematika lessons out of X-1, so the class spinner offers only
        // XI-1.
        Db.exec("UPDATE jadwal SET mapel_id = 2 WHERE nip_guru = ? AND mapel_id = 1 AND kelas_id = 1", nip) // Matematika only in XI-1 now
        val screen = open()
        settle { screen.status() == "Belum Pernah Upload" }
        screen.findViewById<Spinner>(R.id.spinnerMapel).setSelection(1) // Matematika
        settle { screen.status() == "Revisi" }
        // With a single class the screen selects XI-1 by itself.
        assertEquals("XI-1", screen.findViewById<Spinner>(R.id.spinnerKelas).selectedItem.toString())
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.layoutCatatan).visibility)
        assertEquals("ATP belum sesuai dengan CP. Unggah ulang ATP, Prota dan Promes.", screen.findViewById<TextView>(R.id.tvCatatanKepsek).text.toString())
        assertTrue(screen.findViewById<TextView>(R.id.tvTglUpload).text.startsWith("Upload Terakhir: "))
        assertEquals("UPLOAD BERKAS REVISI & TAMBAHAN", screen.findViewById<Button>(R.id.btnSubmit).text.toString())

        val kept = slot(screen, R.id.layoutFormUpload, 0)
        assertEquals("Sudah terupload: seed_analisis_minggu_xi1.pdf", kept.fileName())
        assertFalse(kept.getChildAt(1).isEnabled)
        val deleted = slot(screen, R.id.layoutFormUpload, 2)
        // A slot the principal cleared shows this text and is the only kind of fixed slot whose
        // pick button stays enabled.
        assertEquals("❌ Dihapus Kepsek, Wajib Diupload Ulang!", deleted.fileName())
        assertTrue(deleted.getChildAt(1).isEnabled)
        val extra = slot(screen, R.id.layoutMultiRpm, 0)
        assertEquals("Sudah terupload: seed_rpm_xi1_1.pdf", extra.fileName())
        // The saved extra RPM cannot be removed during a revision.
        assertEquals(View.GONE, (extra.getChildAt(0) as ViewGroup).getChildAt(1).visibility)

        val open = kept.getChildAt(3) as Button
        // A kept file is labelled as correct and locked, yet it still opens.
        assertEquals("BERKAS SUDAH BENAR (Terkunci)", open.text.toString())
        open.performClick()
        assertEquals("https://school.example/assets/file_rpm/seed_analisis_minggu_xi1.pdf", started(screen).dataString)
        assertTrue(Store.exists("assets/file_rpm/seed_analisis_minggu_xi1.pdf"))

        // Only the cleared ATP slot gets a new file before resubmitting.
        pick(screen, deleted.getChildAt(1), "atp_revisi.pdf")
        screen.click(R.id.btnSubmit)
        settle { latestToast() == "Berhasil Terupload!" }
        settle { screen.status() == "Belum Diperiksa" }
        // rpm_id 1 is the seeded XI-1 plan that was under revision.
        val rpm = Db.row("SELECT * FROM rpm_guru WHERE rpm_id = 1")!!
        assertTrue(Store.exists("assets/file_rpm/" + rpm["file_atp"]))
        // The CP file, which the principal did not delete, is left untouched.
        assertEquals("seed_cp_xi1.pdf", rpm["file_cp"])
    }

    @Test
    fun aFileOverTenMegabytesIsRefusedAndTheSlotStaysEmpty() {
        val screen = open()
        settle { screen.status() == "Belum Pernah Upload" }
        val first = slot(screen, R.id.layoutFormUpload, 0)
        // 10 × 1024 × 1024 + 1 = 10,485,761 bytes, one byte over the limit.
        pick(screen, first.getChildAt(1), "besar.pdf", ByteArray(10 * 1024 * 1024 + 1))
        assertEquals("Ukuran file terlalu besar! Maks 10MB.", latestToast())
        assertEquals("Belum ada file di server.", first.fileName())
    }

    @Test
    fun aTeacherWithoutSubjectsSeesNoForm() {
        // With no schedule rows, the teacher has no subject to choose.
        Db.exec("DELETE FROM jadwal WHERE nip_guru = '199105052020121004'")
        val screen = open("199105052020121004")
        settle { screen.findViewById<View>(R.id.layoutDataKosong).visibility == View.VISIBLE }
        assertEquals("Tidak ada mapel yang diajarkan", screen.findViewById<TextView>(R.id.tvKosongText).text.toString())
        assertEquals(View.GONE, screen.findViewById<View>(R.id.layoutAreaUpload).visibility)
        assertFalse(screen.findViewById<Spinner>(R.id.spinnerMapel).isEnabled)
    }
}
