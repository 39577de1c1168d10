/*
 * Tests the student point report as the principal in two views: today's violations and good deeds,
 * and every student's balance for the active year, either across all classes or for one class. The
 * seed first reads each active student's balance from the database, then inserts four point rows.
 * expected() then rebuilds the list the screen should show by adding this test's changes to those
 * earlier balances. A balance counts violations as positive and good deeds as negative. Rows are
 * ordered by highest balance first, then grade, then name.
 */
package com.miterix.mysmansawabula

import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.view.*
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import org.junit.*
import org.junit.Assert.*
import org.robolectric.Shadows.shadowOf

class LaporanPoinTest : AppTest() {
    @Before
    fun seed() {
        login("196805121990031004", "kepsek123")
        // Read before the inserts below. For tahun_id 2, it sums violation points minus good-deed
        // points per active student; the LEFT JOIN keeps students with no points, and COALESCE
        // turns their empty sum into 0.
        before = stub.Db.rows("SELECT s.nama_lengkap, k.nama_kelas, k.tingkat, COALESCE(SUM(CASE WHEN p.jenis = 'pelanggaran' THEN p.poin"
            + " WHEN p.jenis = 'kebaikan' THEN -p.poin END), 0) AS saldo FROM siswa s JOIN kelas k ON k.kelas_id = s.kelas_id"
            + " LEFT JOIN poin_siswa p ON p.nisn = s.nisn AND p.tahun_id = ? WHERE s.status_akun = 'Aktif'"
            + " GROUP BY s.nisn, s.nama_lengkap, k.nama_kelas, k.tingkat", 2)
            .map { Saldo(it["nama_lengkap"].toString(), it["nama_kelas"].toString(), (it["tingkat"] as Number).toInt(), (it["saldo"] as Number).toInt()) }
        // Three rows dated today and one dated three days back through DATEADD; only today's rows
        // belong in the daily lists, while all four change the balances.
        for ((nisn, poinId, jenis, poin, hari) in listOf(
                Row("0081234561", 1, "pelanggaran", 5, 0), Row("0071234564", 8, "pelanggaran", 75, 0),
                Row("0081234562", 11, "kebaikan", 5, 0), Row("0081234561", 9, "kebaikan", 20, -3)))
            stub.Db.exec("INSERT INTO poin_siswa (nisn, poin_id, tahun_id, tanggal, jam_catat, jenis, poin) VALUES (?, ?, 2,"
                + " DATEADD('DAY', ?, CURRENT_DATE), '08:00:00', ?, ?)", nisn, poinId, hari, jenis, poin)
    }

    /**
     * Field order matches the destructuring in the seed loop.
     */
    private data class Row(val nisn: String, val poinId: Int, val jenis: String, val poin: Int, val hari: Int)

    /** A student's balance of the active year (violations minus good deeds). */
    private data class Saldo(val nama: String, val kelas: String, val tingkat: Int, val saldo: Int)

    /** Every active student's balance before this test's rows: other seeds record points of the active year too. */
    private lateinit var before: List<Saldo>

    /** What this test's rows change in the balances: Ahmad +5 -20, Putri +75, Aisyah -5. */
    private val change = mapOf("Ahmad Fauzi" to 5 - 20, "Putri Ayu Lestari" to 75, "Nur Aisyah" to -5)

    /** The balances after this test's rows, highest first (then by grade and name), of [kelas] or every class. */
    private fun expected(kelas: String? = null): List<List<String>> = before.filter { kelas == null || it.kelas == kelas }
        .map { it.copy(saldo = it.saldo + (change[it.nama] ?: 0)) }
        .sortedWith(compareBy<Saldo>({ -it.saldo }, { it.tingkat }, { it.nama }))
        .map { listOf(it.nama, it.kelas, "${it.saldo}") }

    /**
     * Positive balances are expected in red, zero or negative in green; for example "-15" gives
     * green.
     */
    private fun colour(saldo: String) = Color.parseColor(if (saldo.toInt() > 0) "#D32F2F" else "#388E3C")

    private fun RecyclerView.rows(): List<View> {
        // A fixed 480 by 4000 layout binds every row, so findViewHolderForAdapterPosition never
        // returns null for the lists used here.
        measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 480, 4000)
        return (0 until adapter!!.itemCount).map { findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun open(): LaporanPoinActivity {
        val a = launch<LaporanPoinActivity>(Intent(app, LaporanPoinActivity::class.java))
        // Also waits for four class entries, so later spinner selections use the loaded classes.
        waitUntil { a.findViewById<RecyclerView>(R.id.rvData).adapter != null && a.findViewById<Spinner>(R.id.spinnerKelas).count == 4 }
        return a
    }

    @Test
    fun todaysViolationsThenGoodDeeds() {
        val a = open()
        var rows = a.findViewById<RecyclerView>(R.id.rvData).rows()
        // Violations come first by default: two rows, the 5-point and the 75-point entry; the good
        // deeds are absent.
        assertEquals(listOf("Ahmad Fauzi", "X-1 • Terlambat datang ke sekolah", "+5 Poin"),
            listOf(R.id.tvNama, R.id.tvKelasJenis, R.id.tvPoin).map { rows[0].text(it) })
        assertEquals(listOf("Putri Ayu Lestari", "+75 Poin"), listOf(rows[1].text(R.id.tvNama), rows[1].text(R.id.tvPoin)))
        assertEquals(2, rows.size)

        a.click(R.id.btnKebaikan)
        // Only today's good deed is listed; the one dated three days back is left out.
        waitUntil { a.findViewById<RecyclerView>(R.id.rvData).adapter!!.itemCount == 1 }
        rows = a.findViewById<RecyclerView>(R.id.rvData).rows()
        assertEquals(listOf("Nur Aisyah", "X-1 • Menjadi petugas upacara", "-5 Poin"),
            listOf(R.id.tvNama, R.id.tvKelasJenis, R.id.tvPoin).map { rows[0].text(it) })
        // A good deed shows a negative point value in the green colour.
        assertEquals(Color.parseColor("#388E3C"), rows[0].findViewById<TextView>(R.id.tvPoin).currentTextColor)
    }

    @Test
    fun semesterBalanceByClass() {
        val a = open()
        a.click(R.id.btnKebaikan)
        answerQueued() // the daily answer comes after the switch: it is not shown as balances
        a.findViewById<RadioButton>(R.id.rbMingguan).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // After switching to the balance view, the list has no adapter and shows its prompt until
        // Tampilkan is pressed.
        assertNull(a.findViewById<RecyclerView>(R.id.rvData).adapter)
        assertEquals("Silakan pilih kelas dan klik Tampilkan", a.findViewById<TextView>(R.id.tvEmpty).text.toString())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.headerTable).visibility)
        a.click(R.id.btnCariSemester) // every class
        // Six active students across every class.
        waitUntil { a.findViewById<RecyclerView>(R.id.rvData).adapter?.itemCount == 6 }
        val all = a.findViewById<RecyclerView>(R.id.rvData).rows()
        val shown = all.map { r -> listOf(R.id.tvNama, R.id.tvKelas, R.id.tvBersih).map { r.text(it) } }
        // The whole ordered list must match, so both the balances and the sort order are checked.
        assertEquals(expected(), shown)
        all.forEach { assertEquals(colour(it.text(R.id.tvBersih)), it.findViewById<TextView>(R.id.tvBersih).currentTextColor) }

        // Position 1 is the first class after the all-classes entry; expected("X-1") checks that
        // it is that class.
        a.findViewById<Spinner>(R.id.spinnerKelas).setSelection(1)
        shadowOf(Looper.getMainLooper()).idle()
        a.click(R.id.btnCariSemester)
        waitUntil { a.findViewById<RecyclerView>(R.id.rvData).adapter?.itemCount == 3 }
        val x1 = a.findViewById<RecyclerView>(R.id.rvData).rows()
        assertEquals(expected("X-1"), x1.map { r -> listOf(R.id.tvNama, R.id.tvKelas, R.id.tvBersih).map { r.text(it) } })
        x1.forEach { assertEquals(colour(it.text(R.id.tvBersih)), it.findViewById<TextView>(R.id.tvBersih).currentTextColor) }
    }
}
