/*
 * Tests the digital library and the school archive screens under teacher, principal and student
 * logins: listing, searching, filtering, editing, deleting, downloading, reading and uploading
 * books and archive files. Helpers lay a list out at a fixed size to reach a row's views, collect
 * a view tree's texts and a dialog's fields, and answer file pickers with files written to the
 * cache directory. Each test logs in, launches a screen and waits for the list count. It then acts
 * through clicks and dialog buttons and checks toasts, database values through stub.Db and stored
 * files through stub.Store.
 */
package com.miterix.mysmansawabula

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File
import java.time.Duration

class LibraryTest : AppTest() {

    /**
     * Typed shortcut so call sites need no type argument.
     */
    private fun rv(a: Activity, id: Int): RecyclerView = a.findViewById(id)

    /** The row view at [pos], laid out as the list shows it. */
    private fun row(list: RecyclerView, pos: Int): View {
        // Exact width and at most 5000 in height bind the holder at pos; a row that is not laid
        // out gives null and the !! throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, 5000)
        return list.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    /**
     * Walks the tree depth-first and joins every TextView's text with spaces; non-text leaves add
     * empty strings, so tests only use contains on the result.
     */
    private fun texts(v: View): String =
        if (v is ViewGroup) (0 until v.childCount).joinToString(" ") { texts(v.getChildAt(it)) } else (v as? TextView)?.text?.toString() ?: ""

    private fun dialogButton(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** The text fields of the dialog on screen, in order. */
    private fun dialogFields(): List<EditText> {
        val out = ArrayList<EditText>()
        // Collects in layout order, so the indexes tests use (0 for the title, 3 for the category)
        // follow the dialog's layout.
        fun walk(v: View) { if (v is EditText) out.add(v) else if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
        // Starting at the window's decorView reaches every field of the dialog, whatever its
        // layout.
        walk(ShadowDialog.getLatestDialog().window!!.decorView)
        return out
    }

    /** A file a picker would hand back. */
    private fun pickedFile(name: String, bytes: ByteArray): Intent =
        Intent().setData(Uri.fromFile(File(app.cacheDir, name).apply { writeBytes(bytes) }))

    private fun answerPicker(a: Activity, data: Intent) {
        // Takes the activity's oldest unanswered startActivityForResult request and delivers
        // RESULT_OK with the picked file, as a real picker would.
        val request = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, data)
    }

    /**
     * Logs in with the teacher account and opens that teacher's library.
     */
    private fun teacher(): Activity {
        login("198503142010012001", "guru123")
        return launch(BukuDigitalGuruActivity::class.java)
    }

    @Test
    fun teacherLibrarySearchesFiltersEditsAndDeletes() {
        val a = teacher()
        val list = rv(a, R.id.rvBukuDigital)
        // The teacher's library starts with two books.
        waitUntil { list.adapter!!.itemCount == 2 }
        a.findViewById<EditText>(R.id.etSearchBuku).setText("fisika")
        // The search applies while typing: the count drops to one right after setText, with no
        // button press.
        assertEquals(1, list.adapter!!.itemCount)
        a.findViewById<EditText>(R.id.etSearchBuku).setText("")
        a.findViewById<Spinner>(R.id.spFilterKelas).setSelection(1)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The class filter at position 1 leaves one book, checked by its title.
        assertEquals(1, list.adapter!!.itemCount)
        assertTrue(texts(row(list, 0)).contains("Matematika Kelas X"))
        // Position 0 shows every book again, before the edits below.
        a.findViewById<Spinner>(R.id.spFilterKelas).setSelection(0)
        shadowOf(android.os.Looper.getMainLooper()).idle()

        row(list, 0).findViewById<View>(R.id.btnEdit).performClick()
        // Emptying the first field, the title, makes the dialog refuse to save and show a toast.
        dialogFields()[0].setText("")
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Judul & Mapel tidak boleh kosong", latestToast())

        row(list, 0).findViewById<View>(R.id.btnEdit).performClick()
        // Field 0 is the title and field 3 the category; the database check confirms the category
        // was saved.
        dialogFields().let { it[0].setText("Modul Fisika Edisi 2"); it[3].setText("LKS") }
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        waitUntil { latestToast() == "Data berhasil diupdate" }
        assertEquals("LKS", stub.Db.str("SELECT kategori FROM ebook WHERE judul_buku = 'Modul Fisika Edisi 2'"))

        // Waits for the reloaded list to show the new title in row 0 before deleting that row.
        waitUntil { texts(row(list, 0)).contains("Modul Fisika Edisi 2") }
        row(list, 0).findViewById<View>(R.id.btnHapus).performClick()
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        waitUntil { latestToast() == "Berhasil dihapus" && list.adapter!!.itemCount == 1 }
        // Deleting the book also removes its PDF from storage.
        assertFalse(stub.Store.exists("uploads/ebooks/pdf/modul_fisika.pdf"))
    }

    @Test
    fun teacherDownloadsABookAndAMissingFileFails() {
        // POST_NOTIFICATIONS is granted so the finished download can post its notification.
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val a = teacher()
        val list = rv(a, R.id.rvBukuDigital)
        waitUntil { list.adapter!!.itemCount == 2 }
        row(list, 1).findViewById<View>(R.id.btnDownload).performClick()
        waitUntil { latestToast() == "Download Selesai!" }
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // "android.text" is the notification's body-text extra, read from the notification with id
        // 303.
        assertEquals("Download Selesai", shadowOf(nm).getNotification(303).extras.getString("android.text"))

        // Removing the stored file makes the next download fail, and the toast shows the server's
        // 404.
        stub.Store.delete("uploads/ebooks/pdf/modul_fisika.pdf")
        row(list, 0).findViewById<View>(R.id.btnDownload).performClick()
        waitUntil { latestToast() == "Gagal: Server Error: 404" }
    }

    @Test
    fun readingABookHandsTheFetchedPdfToTheViewer() {
        val a = teacher()
        val list = rv(a, R.id.rvBukuDigital)
        waitUntil { list.adapter!!.itemCount == 2 }
        row(list, 1).findViewById<Button>(R.id.btnBaca).performClick()
        val intent = started(a)
        // The intent carries only the stored file name, which the reader then fetches.
        assertEquals("matematika_x.pdf", intent.getStringExtra("PDF_FILE"))
        val baca = launch<BacaBukuActivity>(intent)
        assertEquals("Matematika Kelas X", baca.findViewById<TextView>(R.id.tvJudulHeader).text.toString())
        // The fetched stream reaches the viewer, which hands it to pdfium; pdfium's native library is
        // Android-only, so here the viewer logs its load error instead of showing pages.
        waitUntil { ShadowLog.getLogsForTag("PDFView").any { it.msg == "load pdf error" && it.throwable is UnsatisfiedLinkError } }

        // Same intent with a file name not in storage: the reader shows a toast and hides its
        // progress bar.
        val missing = launch<BacaBukuActivity>(Intent(intent).putExtra("PDF_FILE", "tidak_ada.pdf"))
        waitUntil { latestToast() == "Gagal: File tidak ditemukan di server." }
        assertEquals(View.GONE, missing.findViewById<View>(R.id.progressBarBaca).visibility)
    }

    @Test
    fun uploadingABookChecksTheFormAndListsIt() {
        val a = teacher()
        a.click(R.id.fabUploadBuku)
        val up = launch<UploadBukuActivity>(started(a))
        // Validation stops at the first gap: title and subject first, then the cover, then the
        // PDF, each with its own toast.
        up.click(R.id.btnUploadServer)
        assertEquals("Judul dan Mapel wajib diisi", latestToast())
        up.findViewById<EditText>(R.id.etJudulBuku).setText("LKS Biologi Sel")
        up.findViewById<EditText>(R.id.etMapelBuku).setText("Biologi")
        // The query below expects target_kelas '11' for this choice.
        up.findViewById<Spinner>(R.id.spKelas).setSelection(2)
        up.click(R.id.btnUploadServer)
        assertEquals("Wajib pilih gambar sampul", latestToast())
        up.click(R.id.btnPilihCover)
        // The cover's bytes come from a stored cover file, so the picked file holds a real image.
        answerPicker(up, pickedFile("sampul.png", stub.Store.read("uploads/ebooks/cover/cover_fisika.png")))
        up.click(R.id.btnUploadServer)
        assertEquals("Wajib pilih file PDF", latestToast())
        up.click(R.id.btnPilihPDF)
        // The generated PDF's heading text is searched for later in the uploaded file.
        answerPicker(up, pickedFile("bio.pdf", stub.Pdf().heading("Biologi Sel").bytes()))
        up.click(R.id.btnUploadServer)
        waitUntil { latestToast() == "Berhasil Upload!" }
        // A successful upload finishes the upload screen.
        assertTrue(up.isFinishing)
        // The stored PDF name is read from the new row rather than assumed.
        val pdf = stub.Db.str("SELECT file_pdf FROM ebook WHERE judul_buku = 'LKS Biologi Sel' AND target_kelas = '11'")
        assertTrue(String(stub.Store.read("uploads/ebooks/pdf/$pdf")).contains("Biologi Sel"))

        // A fresh launch loads the list again, now with three books.
        val again = launch(BukuDigitalGuruActivity::class.java)
        waitUntil { rv(again, R.id.rvBukuDigital).adapter!!.itemCount == 3 }
    }

    @Test
    fun aNewPdfThatCannotBeReadIsNotReplacedByTheEarlierOne() {
        val a = teacher()
        a.click(R.id.fabUploadBuku)
        val up = launch<UploadBukuActivity>(started(a))
        up.findViewById<EditText>(R.id.etJudulBuku).setText("LKS Biologi Sel")
        up.findViewById<EditText>(R.id.etMapelBuku).setText("Biologi")
        up.click(R.id.btnPilihCover)
        answerPicker(up, pickedFile("sampul.png", stub.Store.read("uploads/ebooks/cover/cover_fisika.png")))
        up.click(R.id.btnPilihPDF)
        answerPicker(up, pickedFile("bio.pdf", stub.Pdf().heading("Biologi Sel").bytes()))
        up.click(R.id.btnPilihPDF)
        // The second pick points to a file that was never written, so reading it fails; the label
        // shows the failure.
        answerPicker(up, Intent().setData(Uri.fromFile(File(app.cacheDir, "dihapus.pdf"))))
        assertEquals("Gagal membaca file PDF", up.findViewById<TextView>(R.id.tvNamaFilePDF).text.toString())
        up.click(R.id.btnUploadServer)
        // Even though a readable PDF was picked earlier, the failed pick leaves no PDF, so the
        // upload is refused.
        assertEquals("Wajib pilih file PDF", latestToast())
        // Lets pending work finish, so the zero count below cannot be an insert that is still on
        // its way.
        settle()
        assertEquals(0, stub.Db.num("SELECT COUNT(*) FROM ebook WHERE judul_buku = 'LKS Biologi Sel'"))
    }

    @Test
    fun principalSeesCountsAndDeletes() {
        login("196805121990031004", "kepsek123")
        val a = launch(BukuDigitalKepsekActivity::class.java)
        val list = rv(a, R.id.rvBukuDigital)
        waitUntil { list.adapter!!.itemCount == 2 }
        // The principal's library has no class filter.
        assertEquals(View.GONE, a.findViewById<View>(R.id.spFilterKelas).visibility)
        val mtk = row(list, 1)
        // Row 1 shows its view count and download count.
        assertEquals("12", mtk.findViewById<TextView>(R.id.tvCountView).text.toString())
        assertEquals("4", mtk.findViewById<TextView>(R.id.tvCountDownload).text.toString())
        mtk.findViewById<View>(R.id.btnHapus).performClick()
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        waitUntil { latestToast() == "Terhapus" && list.adapter!!.itemCount == 1 }
        row(list, 0).findViewById<View>(R.id.btnHapus).performClick() // the last book: the list empties
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        waitUntil { a.findViewById<View>(R.id.tvEmptyBuku).visibility == View.VISIBLE }
        assertEquals("Belum ada buku.", a.findViewById<TextView>(R.id.tvEmptyBuku).text.toString())
        assertEquals(0, list.adapter!!.itemCount)
    }

    @Test
    fun studentReadingAndDownloadingCountUp() {
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        login("0081234561", "siswa123")
        val a = launch(BukuDigitalSiswaActivity::class.java)
        val list = rv(a, R.id.rvBukuDigital)
        waitUntil { list.adapter!!.itemCount == 2 }
        row(list, 1).findViewById<Button>(R.id.btnBaca).performClick()
        assertEquals(BacaBukuActivity::class.java.name, started(a).component!!.className)
        // Opening the reader raises the view count from 12 to 13, the count the principal test
        // shows for this book.
        waitUntil { stub.Db.num("SELECT jumlah_dilihat FROM ebook WHERE file_pdf = 'matematika_x.pdf'") == 13 }
        row(list, 1).findViewById<View>(R.id.btnDownload).performClick()
        // The download raises its count from 4 to 5.
        waitUntil { stub.Db.num("SELECT jumlah_didownload FROM ebook WHERE file_pdf = 'matematika_x.pdf'") == 5 }
    }

    @Test
    fun teacherArchiveShowsPublicAndOwnFilesChangesAndDeletesOwn() {
        login("198503142010012001", "guru123")
        val a = launch(ArsipSekolahActivity::class.java)
        val list = rv(a, R.id.rvArsipSekolah)
        // The teacher sees two archive files; the entry checked just below is not among them.
        waitUntil { list.adapter?.itemCount == 2 }
        assertFalse(texts(row(list, 0)).contains("Rapat Guru Fisika") || texts(row(list, 1)).contains("Rapat Guru Fisika"))
        // Filter position 2 leaves one file, the teacher's own.
        a.findViewById<Spinner>(R.id.spFilterArsip).setSelection(2)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(1, list.adapter!!.itemCount)
        val own = row(list, 0)
        assertTrue(texts(own).contains("Program Kerja Wali Kelas X-1"))
        a.findViewById<Spinner>(R.id.spFilterArsip).setSelection(0)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Back on all files, the other file in row 1 has no options button.
        assertEquals(View.GONE, row(list, 1).findViewById<View>(R.id.btnMoreOptions).visibility)

        // In the options popup of the teacher's own file, item 2 is hidden and item 1 changes the
        // file's visibility.
        row(list, 0).findViewById<View>(R.id.btnMoreOptions).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        assertFalse(popup.menu.findItem(2).isVisible)
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(1))
        // Each wait step also advances the main looper by 500 ms, so delayed work can run before
        // the toast is checked.
        waitUntil { shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); latestToast() == "Berhasil diubah!" }
        assertEquals("publik", stub.Db.str("SELECT visibilitas FROM arsip WHERE nama_arsip = 'Program Kerja Wali Kelas X-1'"))

        // The file stays listed after the change, so the count returns to two once the list
        // reloads.
        waitUntil { list.adapter!!.itemCount == 2 }
        row(list, 0).findViewById<View>(R.id.btnMoreOptions).performClick()
        // Item 3 asks for confirmation, then deletes both the row and the stored file.
        ShadowPopupMenu.getLatestPopupMenu().let { shadowOf(it).onMenuItemClickListener.onMenuItemClick(it.menu.findItem(3)) }
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        waitUntil { latestToast() == "Arsip dihapus" && list.adapter!!.itemCount == 1 }
        assertFalse(stub.Store.exists("uploads/arsip/proker_wali_x1.pdf"))
    }

    @Test
    fun uploadingAnArchiveChecksTheFormAndShowsProgress() {
        login("198503142010012001", "guru123")
        val arsip = launch(ArsipSekolahActivity::class.java)
        arsip.click(R.id.fabUploadArsip)
        val up = launch<UploadArsipActivity>(started(arsip))
        up.click(R.id.btnUpload)
        // An empty form is refused before any upload starts.
        assertEquals("Mohon lengkapi data dan pilih file!", latestToast())
        up.findViewById<EditText>(R.id.etNamaArsip).setText("Daftar Hadir Rapat")
        up.findViewById<EditText>(R.id.etSemester).setText("Ganjil 2026/2027")
        // The database check below shows position 1 is stored as publik.
        up.findViewById<Spinner>(R.id.spVisibilitas).setSelection(1)
        up.findViewById<LinearLayout>(R.id.btnPilihFile).performClick()
        answerPicker(up, pickedFile("daftar_hadir.pdf", stub.Pdf().heading("Daftar Hadir").bytes()))
        up.click(R.id.btnUpload)
        waitUntil { latestToast() == "Upload Berhasil! ✅" }
        // The progress label ends at 100 after a successful upload.
        assertTrue(up.findViewById<TextView>(R.id.tvPersen).text.contains("100"))
        assertEquals("publik", stub.Db.str("SELECT visibilitas FROM arsip WHERE nama_arsip = 'Daftar Hadir Rapat'"))
    }

    @Test
    fun principalArchiveSearchesUploadsAndDeletes() {
        login("196805121990031004", "kepsek123")
        val a = launch(ArsipKepsekActivity::class.java)
        val list = rv(a, R.id.rvArsip)
        // The principal's archive starts with three entries.
        waitUntil { list.adapter?.itemCount == 3 }
        val search = a.findViewById<EditText>(R.id.etSearchArsip)
        search.setText("rapat")
        // The search runs on the keyboard's search action, not on each change to the text.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitUntil { list.adapter!!.itemCount == 1 }

        a.click(R.id.fabUpload)
        // Confirming the empty upload dialog gives a toast instead of an upload.
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Nama dan File wajib diisi!", latestToast())
        a.click(R.id.fabUpload)
        val form = ShadowDialog.getLatestDialog() as AlertDialog
        form.findViewById<EditText>(R.id.etNamaArsip).setText("Rapat Komite Sekolah")
        form.findViewById<Button>(R.id.btnPilihFile).performClick()
        // The picker result goes to the activity, which owns the dialog; the dialog then shows the
        // picked file's name.
        answerPicker(a, pickedFile("komite.pdf", stub.Pdf().heading("Rapat Komite").bytes()))
        assertEquals("komite.pdf", form.findViewById<TextView>(R.id.tvFileSelected).text.toString())
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // the reload after an upload lists the whole archive again, newest first
        waitUntil { latestToast() == "Berhasil diunggah!" && list.adapter!!.itemCount == 4 }
        assertTrue(texts(row(list, 0)).contains("Rapat Komite Sekolah"))

        // The new upload is in row 0; item 3 of its popup deletes it after confirmation, taking
        // the count back to three.
        row(list, 0).findViewById<View>(R.id.btnMoreOptions).performClick()
        ShadowPopupMenu.getLatestPopupMenu().let { shadowOf(it).onMenuItemClickListener.onMenuItemClick(it.menu.findItem(3)) }
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        waitUntil { latestToast() == "Arsip berhasil dihapus" && list.adapter!!.itemCount == 3 }
    }
}
