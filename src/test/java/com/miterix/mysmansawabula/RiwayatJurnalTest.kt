package com.miterix.mysmansawabula

import android.Manifest
import android.app.DatePickerDialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** RiwayatJurnalActivity (the teacher's weekly journal history and its PDF) and DetailJurnalGuruActivity. */
class RiwayatJurnalTest : AppTest() {

    private val nip = "198503142010012001"
    private val lastMonday = LocalDate.now().with(DayOfWeek.MONDAY).minusDays(7)

    private fun settle(timeoutMs: Long = 15000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting")
            Thread.sleep(10)
        }
    }

    private fun rows(rv: RecyclerView): List<View> {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 20000)
        return (0 until (rv.adapter?.itemCount ?: 0)).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun history(): RiwayatJurnalActivity {
        login(nip, "guru123")
        val screen = launch<RiwayatJurnalActivity>(Intent(app, RiwayatJurnalActivity::class.java)) // as DashboardGuru's card
        settle { screen.findViewById<Spinner>(R.id.spinnerTahunAjaran).adapter != null && screen.findViewById<RecyclerView>(R.id.rvRiwayat).adapter != null }
        return screen
    }

    private fun pickWeek(screen: RiwayatJurnalActivity, day: LocalDate) {
        screen.click(R.id.btnPilihTanggal)
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        dialog.updateDate(day.year, day.monthValue - 1, day.dayOfMonth)
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun weekAndYearChooseTheJournalListWithItsBadges() {
        val screen = history()
        val spinner = screen.findViewById<Spinner>(R.id.spinnerTahunAjaran)
        assertEquals(2, spinner.adapter.count)
        assertEquals("2026/2027 Ganjil", spinner.selectedItem)
        val rv = screen.findViewById<RecyclerView>(R.id.rvRiwayat)
        assertEquals(7, rows(rv).size) // this week: the teacher's seven lessons, Monday to Saturday

        pickWeek(screen, lastMonday.plusDays(2)) // a Wednesday: the week runs Monday..Saturday
        val id = java.util.Locale("id", "ID")
        assertEquals(DateTimeFormatter.ofPattern("dd MMM", id).format(lastMonday) + " - "
                + DateTimeFormatter.ofPattern("dd MMM", id).format(lastMonday.plusDays(5)),
            screen.findViewById<TextView>(R.id.tvFilterTanggal).text.toString())
        settle { rows(rv).firstOrNull()?.text(R.id.tvMateri) == "Persamaan kuadrat" }
        val week = rows(rv)
        assertEquals(7, week.size)
        assertEquals("Hadir", week[0].text(R.id.tvStatusBadge))
        assertEquals("Matematika", week[0].text(R.id.tvMapel))
        assertEquals("X-1 • 07:30 - 09:00", week[0].text(R.id.tvKelasJam))
        assertTrue(week[0].text(R.id.tvTanggal).startsWith("Senin, "))
        assertEquals("Fungsi komposisi", week[1].text(R.id.tvMateri))
        assertEquals("Belum mengisi jurnal", week[2].text(R.id.tvMateri)) // a lesson without a journal
        assertEquals("Alpa", week[2].text(R.id.tvStatusBadge))

        spinner.setSelection(1) // last year's timetable is empty
        settle { screen.findViewById<TextView>(R.id.tvEmpty).visibility == View.VISIBLE }
        assertEquals("Tidak ada jadwal pada rentang ini.", screen.findViewById<TextView>(R.id.tvEmpty).text.toString())
        assertEquals(View.GONE, rv.visibility)
    }

    @Test
    fun downloadSavesTheWeeksPdfInDownloadsWithItsNotification() {
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val screen = history()
        pickWeek(screen, lastMonday)
        shadowOf(screen.contentResolver).setNextDatabaseIdForInserts(0)
        val pdf = ByteArrayOutputStream()
        shadowOf(screen.contentResolver).registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI.toString() + "/1"), pdf)

        screen.findViewById<FloatingActionButton>(R.id.fabDownload).performClick()
        assertEquals(false, screen.findViewById<FloatingActionButton>(R.id.fabDownload).isEnabled)
        settle { latestToast() == "DOWNLOAD BERHASIL! ✅" }
        assertTrue(screen.findViewById<FloatingActionButton>(R.id.fabDownload).isEnabled)
        val values = shadowOf(screen.contentResolver).insertStatements.last().contentValues
        assertTrue(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).startsWith("Jurnal_Guru_${lastMonday}_"))
        assertEquals("application/pdf", values.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        val text = String(pdf.toByteArray(), Charsets.ISO_8859_1)
        assertTrue(text.startsWith("%PDF"))
        assertTrue(text.contains("Siti Rahmawati") && text.contains("Persamaan kuadrat") && text.contains("Belum Diisi"))

        val notes = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val done = notes.getNotification(101)
        assertEquals("Download Selesai", shadowOf(done).contentText.toString())
    }

    @Test
    fun detailShowsATeachersWeekWithFinalStatusAndInputTime() {
        login("196805121990031004", "kepsek123")
        // as LaporanJurnalActivity's row builds it
        val screen = launch<DetailJurnalGuruActivity>(Intent(app, DetailJurnalGuruActivity::class.java)
            .putExtra("NIP", nip).putExtra("NAMA", "Siti Rahmawati, S.Pd.").putExtra("TANGGAL", lastMonday.plusDays(6).toString()))
        val rv = screen.findViewById<RecyclerView>(R.id.rvDetail)
        settle { rv.adapter != null }
        assertEquals("Siti Rahmawati, S.Pd.", screen.findViewById<TextView>(R.id.tvNamaGuru).text.toString())
        val f = DateTimeFormatter.ofPattern("dd-MM-yyyy")
        assertEquals("Periode: ${f.format(lastMonday)} s/d ${f.format(lastMonday.plusDays(5))}", screen.findViewById<TextView>(R.id.tvPeriode).text.toString())
        val week = rows(rv)
        assertEquals(7, week.size)
        assertEquals("Senin, " + DateTimeFormatter.ofPattern("dd MMM", java.util.Locale.US).format(lastMonday), week[0].text(R.id.tvHariTanggal))
        assertEquals("07:30-09:00 • X-1", week[0].text(R.id.tvJamKelas))
        assertEquals("Hadir", week[0].text(R.id.tvStatus))
        assertEquals("Diinput pukul: 08:55 WITA", week[0].text(R.id.tvJamInput))
        assertEquals("Alfa", week[2].text(R.id.tvStatus))
        assertEquals(View.GONE, week[2].findViewById<View>(R.id.tvJamInput).visibility)

        val next = launch<DetailJurnalGuruActivity>(Intent(app, DetailJurnalGuruActivity::class.java)
            .putExtra("NIP", nip).putExtra("NAMA", "Siti").putExtra("TANGGAL", lastMonday.plusDays(14).toString()))
        settle { next.findViewById<RecyclerView>(R.id.rvDetail).adapter != null }
        assertTrue(rows(next.findViewById(R.id.rvDetail)).all { it.text(R.id.tvStatus) == "Jadwal Belum Tiba" })
    }
}
