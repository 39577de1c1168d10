/*
 * Exercises the principal's lesson-plan (RPM) supervision screen, logged in as the principal
 * before each test. open() waits for the six teacher rows, and review() picks a subject in one row
 * and opens that row's review dialog. The first test covers the per-subject badges, the file-open
 * intents and a saved Revisi that clears the ticked files in rpm_guru and rpm_file, and then
 * checks the decision again from the teacher's upload screen. The second test checks that leaving
 * Revisi unticks every box, so the approval keeps the files. Spinner selections and clicks only
 * take effect when idle() drains the main looper.
 */
package com.miterix.mysmansawabula

import android.content.Intent
import android.os.Looper
import android.view.*
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import org.junit.*
import org.junit.Assert.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class SupervisiRPMKepsekTest : AppTest() {
    @Before
    fun session() { login("196805121990031004", "kepsek123") }

    /**
     * Runs every task queued on the main looper; spinner selections deliver their callbacks there,
     * so without this the next assertion would still see the old state.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * RecyclerView only creates row views during layout, so the list is measured and laid out
     * before its children are read.
     */
    private fun RecyclerView.rows(): List<View> {
        // An exact 480 by 6000 frame is tall enough for all six rows; a shorter frame could leave
        // rows unbound, and first { } on a name would then throw.
        measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 480, 6000)
        return (0 until childCount).map { getChildAt(it) }
    }

    /**
     * Flattens a view tree depth-first, with the view itself before its children; a view that is
     * not a ViewGroup yields only itself. Dialog widgets are found this way because they are
     * matched by type, tag or text rather than by id.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
    private fun open(): Pair<SupervisiRPMKepsekActivity, RecyclerView> {
        val a = launch<SupervisiRPMKepsekActivity>(Intent(app, SupervisiRPMKepsekActivity::class.java))
        val rv = a.findViewById<RecyclerView>(R.id.rvGuruRPM)
        // The list loads from the server asynchronously; six items means every teacher row has
        // arrived.
        waitUntil { rv.adapter!!.itemCount == 6 }
        return a to rv
    }

    /** The row of a teacher with the subject at [mapel] chosen, and its review dialog opened. */
    private fun review(rv: RecyclerView, nama: String, mapel: Int): View {
        // Throws NoSuchElementException when no laid-out row shows that name.
        val row = rv.rows().first { it.text(R.id.tvNamaGuru) == nama }
        row.findViewById<Spinner>(R.id.spinnerMapelKepsek).setSelection(mapel)
        idle()
        row.findViewById<Button>(R.id.btnReview).performClick()
        idle()
        // The dialog opened by the click is the latest dialog shown, and its decor view holds all
        // of its widgets.
        return ShadowDialog.getLatestDialog().window!!.decorView
    }

    @Test
    fun statusBySubjectReviewFilesAndSaveARevision() {
        val (a, rv) = open()
        val siti = rv.rows().first { it.text(R.id.tvNamaGuru) == "Siti Rahmawati, S.Pd." }
        val sp = siti.findViewById<Spinner>(R.id.spinnerMapelKepsek)
        // Index 1 in this order is Matematika (Kelas 10), the subject that review() opens below.
        assertEquals(listOf("Bahasa Indonesia (Kelas 10)", "Matematika (Kelas 10)", "Matematika (Kelas 11)"),
            (0 until sp.count).map { sp.getItemAtPosition(it).toString() })
        // At index 0 nothing is uploaded, so the review button is disabled and shows the waiting
        // text instead.
        assertEquals("Belum Upload", siti.text(R.id.badgeStatusUpload))
        assertFalse(siti.findViewById<Button>(R.id.btnReview).isEnabled)
        assertEquals("MENUNGGU GURU UPLOAD", siti.text(R.id.btnReview))

        // The assertions below still read the earlier row reference, so they rely on the adapter
        // rebinding that same view after the subject changes.
        val dlg = review(rv, "Siti Rahmawati, S.Pd.", 1)
        assertEquals("Sudah Upload", siti.text(R.id.badgeStatusUpload))
        assertEquals("Belum Diperiksa", siti.text(R.id.badgeStatusValidasi))
        // getValue throws for a label that is absent, so each lookup also checks that the button
        // exists; associateBy keeps the last button for a repeated label.
        val buttons = dlg.all().filterIsInstance<Button>().associateBy { it.text.toString() }
        assertFalse(buttons.getValue("Program Semester (Genap) (Belum Diupload)").isEnabled)
        buttons.getValue("Buka: Capaian Pembelajaran").performClick()
        assertEquals("https://school.example/assets/file_rpm/rpm_51_cp.pdf", started(a).dataString)
        buttons.getValue("Buka: RPM Ke-2").performClick()
        assertEquals("https://school.example/assets/file_rpm/rpm_51_modul_2.pdf", started(a).dataString)

        // Seven boxes: five for the uploaded fixed slots and two for the extra RPMs.
        val boxes = dlg.all().filterIsInstance<CheckBox>()
        assertEquals(7, boxes.size) // five uploaded files and two extra RPMs
        assertTrue(boxes.all { it.visibility == View.GONE })
        // single() fails if the dialog has more than one spinner.
        dlg.all().filterIsInstance<Spinner>().single().setSelection(1) // Revisi
        idle()
        assertTrue(boxes.all { it.visibility == View.VISIBLE })
        // Fixed-slot boxes are tagged with their column name.
        boxes.first { it.tag == "file_cp" }.performClick()
        // Extra-RPM boxes carry a row id as their tag; this one is the modul 2 row, since only
        // modul 1 is left afterwards.
        boxes.first { it.tag == "52" }.performClick()
        dlg.all().filterIsInstance<EditText>().single().setText("Perbaiki CP dan modul 2")
        buttons.getValue("SIMPAN VALIDASI").performClick()
        // The toast counts the ticked boxes: file_cp plus one extra RPM gives 2.
        waitUntil { latestToast() == "Validasi tersimpan: Revisi (2 berkas harus diunggah ulang)" }
        // Saving reloads the list, so the test waits for all rows again before reading one.
        waitUntil { rv.adapter!!.itemCount == 6 }

        // what the teacher's upload screen reads back: the status, the note and the files to upload again
        val r = stub.Db.row("SELECT * FROM rpm_guru WHERE rpm_id = 51")!!
        assertEquals(listOf("Revisi", "Perbaiki CP dan modul 2"), listOf(r["status_validasi"], r["catatan_kepsek"]))
        // A ticked fixed slot is stored as NULL, which the teacher sees as a file to upload again.
        assertNull(r["file_cp"])
        // The ATP box was left unticked, so its file name survives.
        assertEquals("rpm_51_atp.pdf", r["file_atp"])
        assertEquals(listOf("rpm_51_modul_1.pdf"), stub.Db.rows("SELECT file_path FROM rpm_file WHERE rpm_id = 51").map { it["file_path"] })
        // The row is looked up again because the reload may bind a different view.
        val again = rv.rows().first { it.text(R.id.tvNamaGuru) == "Siti Rahmawati, S.Pd." }
        again.findViewById<Spinner>(R.id.spinnerMapelKepsek).setSelection(1)
        idle()
        assertEquals("Revisi", again.text(R.id.badgeStatusValidasi))

        // the teacher's upload screen shows the principal's decision
        session.edit().clear().commit()
        login("198503142010012001", "guru123")
        val u = launch<UploadRPMGuruActivity>(Intent(app, UploadRPMGuruActivity::class.java))
        // Each spinner must first reach its count of two choices; rpm 51 belongs to this teacher's
        // Matematika and X-1.
        choose(u, R.id.spinnerMapel, "Matematika", 2)
        choose(u, R.id.spinnerKelas, "X-1", 2)
        waitUntil { u.findViewById<TextView>(R.id.tvStatusValidasi).text.toString() == "Revisi" }
        assertEquals("Perbaiki CP dan modul 2", u.findViewById<TextView>(R.id.tvCatatanKepsek).text.toString())
    }

    /** Waits for [count] choices in the spinner, picks [item] and lays the screen out so the choice is reported. */
    private fun choose(a: android.app.Activity, id: Int, item: String, count: Int) {
        val sp = a.findViewById<Spinner>(id)
        waitUntil { sp.adapter?.count == count }
        // Selects by visible text, and first() throws if no entry matches.
        sp.setSelection((0 until count).first { sp.getItemAtPosition(it).toString() == item })
        val d = a.window.decorView
        // The same exact measure-and-layout pattern as rows(), with a frame of 480 by 4000.
        d.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        d.layout(0, 0, 480, 4000)
        idle()
    }

    @Test
    fun leavingRevisionUnticksTheFilesSoApprovalDeletesNothing() {
        val (_, rv) = open()
        // This plan (rpm 52) already carries Revisi and a note, so the dialog opens prefilled.
        val dlg = review(rv, "Budi Santoso, S.Pd.", 1) // Fisika (Kelas 11), sent back for revision
        val status = dlg.all().filterIsInstance<Spinner>().single()
        assertEquals("Revisi", status.selectedItem.toString())
        assertEquals("Capaian Pembelajaran belum diunggah.", dlg.all().filterIsInstance<EditText>().single().text.toString())
        val boxes = dlg.all().filterIsInstance<CheckBox>()
        // Ticks a box while the status is Revisi so that the next step has something to clear.
        boxes.first { it.tag == "file_atp" }.performClick()
        status.setSelection(2) // Disetujui
        idle()
        // Moving away from Revisi unticks every box, not only hides them.
        assertTrue(boxes.none { it.isChecked })
        dlg.all().filterIsInstance<Button>().first { it.text == "SIMPAN VALIDASI" }.performClick()
        waitUntil { latestToast() == "Validasi tersimpan: Disetujui" }
        val r = stub.Db.row("SELECT * FROM rpm_guru WHERE rpm_id = 52")!!
        assertEquals("Disetujui", r["status_validasi"])
        // The box was cleared before saving, so the approval keeps the ATP file.
        assertEquals("rpm_52_atp.pdf", r["file_atp"])
    }
}
