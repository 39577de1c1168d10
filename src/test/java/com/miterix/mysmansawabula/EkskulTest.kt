/*
 * Tests the coach's side of the club feature: the list of clubs a teacher coaches, a club's hub,
 * its member list, the new-session form, manual attendance and QR scan attendance. Helpers chain
 * screens the way the app does: clubs() signs in afresh and opens the list, hub() taps a club row
 * and launches the intent it started. choose() opens the hub's bottom sheet and taps a card, and
 * save() fills and submits the form. Outcomes are checked on screen and directly in
 * kegiatan_ekskul and absen_ekskul through stub.Db. Several tests reuse the seeded open Paskibra
 * session found by openPaskibraSession().
 */
package com.miterix.mysmansawabula

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.CompoundBarcodeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stub.Db
import java.time.Duration
import java.time.LocalDate

private const val SITI = "198503142010012001"

/**
 * Returns a child's background tint, which these screens use to colour badges and status buttons;
 * it is null when no tint is set, hence the !! at callers.
 */
private fun tint(v: View, id: Int): ColorStateList? = v.findViewById<View>(id).backgroundTintList

/** The coach's club screens: Ekskul, DetailEkskul, DataAnggota, InputKegiatanEkskul, InputAbsenManual, InputAbsenScan. */
class EkskulTest : AppTest() {

    /** The teacher dashboard's card starts EkskulActivity with no extras. */
    private fun clubs(user: String = SITI): EkskulActivity {
        // Clearing the session first lets one test switch coaches, as the member-list test does,
        // without keys of the earlier login staying behind.
        session.edit().clear().commit()
        login(user, "guru123")
        val a = launch<EkskulActivity>(Intent(app, EkskulActivity::class.java))
        // Either outcome ends the wait: a list with an adapter or the empty text on screen.
        waitUntil { a.findViewById<RecyclerView>(R.id.rvEkskul).adapter != null || a.findViewById<View>(R.id.tvEmpty).isShown }
        return a
    }

    /**
     * first throws if the club is not among the laid-out rows.
     */
    private fun row(list: EkskulActivity, club: String) =
        list.findViewById<RecyclerView>(R.id.rvEkskul).rows().first { it.text(R.id.tvNamaEkskul) == club }

    private fun hub(list: EkskulActivity, club: String): DetailEkskulActivity {
        row(list, club).performClick()
        return launch(started(list))
    }

    /** btnMulaiAbsen, then a card of the bottom sheet; the intent the hub starts. */
    private fun choose(hub: DetailEkskulActivity, card: Int): Intent {
        hub.click(R.id.btnMulaiAbsen)
        // The bottom sheet is a dialog; it must be showing before its card can be tapped.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().findViewById<View>(card).performClick()
        return started(hub)
    }

    /** Fills and saves the new-session form. */
    private fun save(form: InputKegiatanEkskulActivity, materi: String) {
        form.findViewById<EditText>(R.id.etMateri).setText(materi)
        form.findViewById<EditText>(R.id.etLokasi).setText("Aula")
        form.findViewById<EditText>(R.id.etJamMulai).setText("15:00")
        form.findViewById<EditText>(R.id.etJamSelesai).setText("17:00")
        form.click(R.id.btnSimpanLanjut)
        // The form finishing is the sign that the session was saved; a refused save leaves it open
        // and this wait unmet.
        waitUntil { form.isFinishing }
    }

    /**
     * Maps nisn to attendance status for one session; an empty map means nothing is recorded.
     */
    private fun statuses(kegiatanId: Any) =
        Db.rows("SELECT nisn, status_kehadiran FROM absen_ekskul WHERE kegiatan_id = ? ORDER BY nisn", kegiatanId)
            .associate { it["nisn"] to it["status_kehadiran"] }

    /**
     * The seeded Paskibra session is found by its material and returned as a string, the form in
     * which intents carry ids.
     */
    private fun openPaskibraSession() = Db.num("SELECT kegiatan_id FROM kegiatan_ekskul WHERE materi = 'Latihan formasi'").toString()

    // ---------------------------------------------------------------- Ekskul

    @Test
    fun coachSeesTheClubsAndGroupsCoachedAndARowOpensTheHub() {
        val list = clubs()
        val rows = list.findViewById<RecyclerView>(R.id.rvEkskul).rows()
        assertEquals(listOf("Paskibra", "Pramuka"), rows.map { it.text(R.id.tvNamaEkskul) })
        assertEquals(listOf("Koordinator", "Pembina"), rows.map { it.text(R.id.tvPeran) })
        // A club without a group hides the group badge, while Pramuka shows its group after a
        // prefix.
        assertEquals(View.GONE, rows[0].findViewById<View>(R.id.tvKelompokBadge).visibility)
        assertEquals("Kelompok: Putri", rows[1].text(R.id.tvKelompokBadge))
        val icon = rows[1].findViewById<ImageView>(R.id.imgIconEkskul).drawable
        // createdFromResId names the drawable resource the icon was created from.
        assertEquals(R.drawable.ic_scout, shadowOf(icon).createdFromResId)

        rows[1].performClick()
        val i = started(list)
        assertEquals(DetailEkskulActivity::class.java.name, i.component!!.className)
        // Every extra, the group included, is a string.
        assertEquals(listOf("1", "Pramuka", "Pembina", "Putri"),
            listOf("EKSKUL_ID", "NAMA_EKSKUL", "PERAN", "KELOMPOK").map { i.getStringExtra(it) })
    }

    @Test
    fun teacherWhoCoachesNoClubSeesTheServersMessage() {
        val list = clubs("199002102019032003")
        assertEquals("Anda belum terdaftar sebagai pembina ekstrakurikuler", list.findViewById<TextView>(R.id.tvEmpty).text.toString())
        // The server's message fills the empty text and no adapter is set.
        assertNull(list.findViewById<RecyclerView>(R.id.rvEkskul).adapter)
    }

    // ---------------------------------------------------------------- DetailEkskul

    @Test
    fun hubResumesAnOpenSessionAndStartsANewOneWhereNoneIsOpen() {
        val list = clubs()
        val paskibra = hub(list, "Paskibra")
        assertEquals("Paskibra", paskibra.findViewById<TextView>(R.id.tvNamaEkskulDetail).text.toString())
        assertEquals("Koordinator", paskibra.findViewById<TextView>(R.id.tvPeranDetail).text.toString())
        assertEquals(View.GONE, paskibra.findViewById<View>(R.id.tvKelompokDetail).visibility)
        val scan = choose(paskibra, R.id.btnPilihScanQR)
        // An open session today skips the form: the scan choice goes straight to the scanner with
        // that session's id and material.
        assertEquals("Melanjutkan sesi: Latihan formasi", latestToast())
        assertEquals(InputAbsenScanActivity::class.java.name, scan.component!!.className)
        assertEquals(openPaskibraSession(), scan.getStringExtra("KEGIATAN_ID"))
        assertEquals("Latihan formasi", scan.getStringExtra("MATERI"))

        // Pramuka 'Putri' has no open session today: the scan choice goes through the new-session form, then to the scanner.
        val pramuka = hub(list, "Pramuka")
        assertEquals(" | Putri", pramuka.findViewById<TextView>(R.id.tvKelompokDetail).text.toString())
        val form = choose(pramuka, R.id.btnPilihScanQR)
        assertEquals(InputKegiatanEkskulActivity::class.java.name, form.component!!.className)
        // METODE_ABSEN tells the form which attendance screen to open after saving; SCAN leads to
        // the scanner below.
        assertEquals(listOf("1", "Pramuka", "Putri", "SCAN"),
            listOf("EKSKUL_ID", "NAMA_EKSKUL", "KELOMPOK", "METODE_ABSEN").map { form.getStringExtra(it) })
        val f = launch<InputKegiatanEkskulActivity>(form)
        save(f, "Pionering")
        val next = started(f)
        assertEquals(InputAbsenScanActivity::class.java.name, next.component!!.className)
        // The new session's id arrives as a string and is parsed to look the row up.
        assertEquals("Pionering", Db.str("SELECT materi FROM kegiatan_ekskul WHERE kegiatan_id = ?", next.getStringExtra("KEGIATAN_ID")!!.toInt()))
    }

    // ---------------------------------------------------------------- DataAnggota

    @Test
    fun membersListShowsClassGenderAndStatusBadges() {
        val hub = hub(clubs(), "Paskibra")
        hub.click(R.id.btnDataAnggota)
        val i = started(hub)
        assertEquals(DataAnggotaActivity::class.java.name, i.component!!.className)
        // A club without a group passes an empty string, not null, and the subheader then speaks
        // of all members.
        assertEquals("", i.getStringExtra("KELOMPOK"))
        val a = launch<DataAnggotaActivity>(i)
        val rv = a.findViewById<RecyclerView>(R.id.rvAnggota)
        waitUntil { rv.adapter != null }
        assertEquals("Anggota: Paskibra", a.findViewById<TextView>(R.id.tvHeaderAnggota).text.toString())
        assertEquals("Semua anggota", a.findViewById<TextView>(R.id.tvSubHeader).text.toString())
        val rows = rv.rows()
        // Inactive members are listed here, unlike the manual attendance list, which leaves them
        // out.
        assertEquals(listOf("Dinda Maharani|XII-1|P|Aktif", "Muhammad Ilham|XI-1|L|Nonaktif"),
            rows.map { listOf(R.id.tvNama, R.id.tvKelas, R.id.tvGender, R.id.tvStatus).joinToString("|") { id -> it.text(id) } })
        // Gender badges are told apart by background tint and account status by text colour.
        assertEquals(Color.parseColor("#E91E63"), tint(rows[0], R.id.tvGender)!!.defaultColor)
        assertEquals(Color.parseColor("#2196F3"), tint(rows[1], R.id.tvGender)!!.defaultColor)
        assertEquals(Color.parseColor("#28A745"), rows[0].findViewById<TextView>(R.id.tvStatus).currentTextColor)
        assertEquals(Color.parseColor("#DC3545"), rows[1].findViewById<TextView>(R.id.tvStatus).currentTextColor)

        // a club nobody has joined yet
        val empty = hub(clubs("199105052020121004"), "Jurnalistik")
        empty.click(R.id.btnDataAnggota)
        val none = launch<DataAnggotaActivity>(started(empty))
        waitUntil { none.findViewById<View>(R.id.tvEmpty).isShown }
        assertEquals("Belum ada anggota.", none.findViewById<TextView>(R.id.tvEmpty).text.toString())
        assertNull(none.findViewById<RecyclerView>(R.id.rvAnggota).adapter)
    }

    // ---------------------------------------------------------------- InputKegiatanEkskul

    @Test
    fun newSessionFormChecksItsFieldsCreatesTheSessionAndHandsTheGroupOn() {
        val hub = hub(clubs(), "Pramuka")
        val f = launch<InputKegiatanEkskulActivity>(choose(hub, R.id.btnPilihManual))
        // Counting rows first proves that the two refused saves insert nothing.
        val before = Db.num("SELECT COUNT(*) FROM kegiatan_ekskul")
        f.click(R.id.btnSimpanLanjut)
        assertEquals("Materi kegiatan wajib diisi!", latestToast())
        f.findViewById<EditText>(R.id.etMateri).setText("Semaphore lanjutan")
        // Only the end time is cleared, so the second refusal comes from the time check rather
        // than the material check.
        f.findViewById<EditText>(R.id.etJamSelesai).setText("")
        f.click(R.id.btnSimpanLanjut)
        assertEquals("Jam mulai dan selesai wajib diisi!", latestToast())
        assertEquals(before, Db.num("SELECT COUNT(*) FROM kegiatan_ekskul"))

        save(f, "Semaphore lanjutan")
        assertEquals("Sesi berhasil dibuat!", latestToast())
        val manual = started(f)
        assertEquals(InputAbsenManualActivity::class.java.name, manual.component!!.className)
        assertEquals("Putri", manual.getStringExtra("KELOMPOK"))
        val id = manual.getStringExtra("KEGIATAN_ID")!!
        // Times typed as 15:00 are stored with seconds, the date is today, the coach is the
        // signed-in teacher and a new session starts as Berlangsung.
        assertEquals(mapOf("ekskul_id" to 1, "nama_kelompok" to "Putri", "nip" to SITI, "tanggal" to LocalDate.now().toString(),
            "jam_mulai" to "15:00:00", "jam_selesai" to "17:00:00", "materi" to "Semaphore lanjutan", "lokasi" to "Aula", "status" to "Berlangsung"),
            Db.row("SELECT ekskul_id, nama_kelompok, nip, tanggal, jam_mulai, jam_selesai, materi, lokasi, status FROM kegiatan_ekskul"
                + " WHERE kegiatan_id = ?", id.toInt()))

        // The session is open now: the hub resumes it and hands the group on to the manual list as well.
        val again = choose(hub, R.id.btnPilihManual)
        assertEquals("Melanjutkan sesi: Semaphore lanjutan", latestToast())
        assertEquals(listOf(id, "Putri"), listOf(again.getStringExtra("KEGIATAN_ID"), again.getStringExtra("KELOMPOK")))
    }

    // ---------------------------------------------------------------- InputAbsenManual

    @Test
    fun manualListShowsTheGroupSearchesAndSetsOrClearsAStatus() {
        val hub = hub(clubs(), "Pramuka")
        val f = launch<InputKegiatanEkskulActivity>(choose(hub, R.id.btnPilihManual))
        save(f, "Tali temali lanjutan")
        val intent = started(f)
        val id = intent.getStringExtra("KEGIATAN_ID")!!.toInt()
        val m = launch<InputAbsenManualActivity>(intent)
        val rv = m.findViewById<RecyclerView>(R.id.rvSiswa)
        waitUntil { rv.adapter!!.itemCount > 0 }
        assertEquals("Absensi: Pramuka", m.findViewById<TextView>(R.id.tvHeaderManual).text.toString())
        assertEquals("Kegiatan: Tali temali lanjutan", m.findViewById<TextView>(R.id.tvMateriManual).text.toString())
        // only the 'Putri' group of Pramuka, not the whole club
        var rows = rv.rows()
        assertEquals(listOf("Nur Aisyah", "Putri Ayu Lestari"), rows.map { it.text(R.id.tvNamaSiswa) })
        assertEquals(" | Putri", rows[1].text(R.id.tvKelompokSiswa))

        val search = m.findViewById<EditText>(R.id.etSearchSiswa)
        // The query is trimmed and compared without case, so padded upper-case letters still
        // match.
        search.setText("  AYU ")
        assertEquals(listOf("Putri Ayu Lestari"), rv.rows().map { it.text(R.id.tvNamaSiswa) })
        search.setText("Zaki")
        // The not-found text repeats the trimmed query in lower case: 'Zaki' comes back as 'zaki'.
        assertEquals("Siswa 'zaki' tidak ditemukan.", m.findViewById<TextView>(R.id.tvEmpty).text.toString())
        assertTrue(m.findViewById<View>(R.id.tvEmpty).isShown)
        search.setText("")
        rows = rv.rows()
        assertEquals(2, rows.size)

        rows[0].findViewById<View>(R.id.btnHadir).performClick()
        rows[1].findViewById<View>(R.id.btnSakit).performClick()
        // Each tap is written at once; the map is ordered by nisn, not by row.
        waitUntil { statuses(id) == mapOf("0071234564" to "Sakit", "0081234562" to "Hadir") }
        // The active status is marked by its button's tint, and a cleared one returns to the
        // neutral tint checked below.
        assertEquals(Color.parseColor("#28A745"), tint(rows[0], R.id.btnHadir)!!.defaultColor)
        // tapping the active status again clears it
        rows[0].findViewById<View>(R.id.btnHadir).performClick()
        waitUntil { statuses(id) == mapOf("0071234564" to "Sakit") }
        assertEquals(Color.parseColor("#E0E0E0"), tint(rows[0], R.id.btnHadir)!!.defaultColor)
        // The remaining record keeps the coach who marked it.
        assertEquals(SITI, Db.str("SELECT nip_pencatat FROM absen_ekskul WHERE kegiatan_id = ?", id))
    }

    @Test
    fun manualStatusRefusedByTheServerShowsItsMessage() {
        val m = launch<InputAbsenManualActivity>(choose(hub(clubs(), "Paskibra"), R.id.btnPilihManual))
        val rv = m.findViewById<RecyclerView>(R.id.rvSiswa)
        waitUntil { rv.adapter!!.itemCount > 0 }
        val rows = rv.rows()
        assertEquals(listOf("Dinda Maharani"), rows.map { it.text(R.id.tvNamaSiswa) }) // the inactive member is left out
        Db.exec("DELETE FROM anggota_ekskul WHERE nisn = '0061234566'") // she leaves the club while the list is open
        rows[0].findViewById<View>(R.id.btnIzin).performClick()
        // The refusal text comes from the server's answer, and nothing is written.
        waitUntil { latestToast() == "Siswa bukan anggota ekskul ini" }
        assertEquals(emptyMap<Any?, Any?>(), statuses(openPaskibraSession()))
    }

    // ---------------------------------------------------------------- InputAbsenScan

    private fun InputAbsenScanActivity.scan(text: String) {
        // Feeds a decoded QR result straight into the callback the screen gave BarcodeView, read
        // from its private field, so no camera frame is needed; the cast fails if no callback has
        // been set.
        val view = findViewById<CompoundBarcodeView>(R.id.barcodeScannerView).barcodeView
        val callback = BarcodeView::class.java.getDeclaredField("callback").apply { isAccessible = true }.get(view) as BarcodeCallback
        callback.barcodeResult(BarcodeResult(Result(text, null, null, BarcodeFormat.QR_CODE), null))
    }

    @Test
    fun scannedCardIsRecordedOnceAndOthersAreRefused() {
        // The permission is granted before launch so the scanner can start.
        shadowOf(app as Application).grantPermissions(Manifest.permission.CAMERA)
        val s = launch<InputAbsenScanActivity>(choose(hub(clubs(), "Paskibra"), R.id.btnPilihScanQR))
        assertEquals("Absensi: Paskibra", s.findViewById<TextView>(R.id.tvHeaderScan).text.toString())
        assertEquals("Kegiatan: Latihan formasi", s.findViewById<TextView>(R.id.tvMateriKegiatan).text.toString())
        val result = s.findViewById<TextView>(R.id.tvScanResult)
        val counter = s.findViewById<TextView>(R.id.tvScanCounter)
        val id = openPaskibraSession().toInt()

        s.scan("SMANSA-0061234566")
        waitUntil { result.text.toString() == "Dinda Maharani (XII-1) hadir" }
        assertEquals("1", counter.text.toString())
        assertEquals(mapOf("0061234566" to "Hadir"), statuses(id))
        s.scan("SMANSA-0061234566") // the same card while its answer is shown: ignored
        assertEquals("Dinda Maharani (XII-1) hadir", result.text.toString())
        // idleFor advances the paused main-looper clock by one second, running the delayed reset
        // of the result text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("Siap scan berikutnya...", result.text.toString())

        // The bare nisn without the prefix resolves to the same student, who is already recorded.
        s.scan("0061234566")
        waitUntil { result.text.toString() == "Dinda Maharani sudah tercatat hadir" }
        // The reset is waited out again so the next card is not ignored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        s.scan("0071234565")
        // An inactive member is refused, and the counter and the table keep their single record.
        waitUntil { result.text.toString() == "Gagal: Muhammad Ilham bukan anggota aktif Paskibra" }
        assertEquals("1", counter.text.toString())
        assertEquals(mapOf("0061234566" to "Hadir"), statuses(id))
    }
}
