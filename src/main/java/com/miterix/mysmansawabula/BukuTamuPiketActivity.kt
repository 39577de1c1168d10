/*
 * Shows a guest book loaded from a school server, lets the user filter it and moves a guest's
 * visit status forward. Filter state lives in three fields, selectedTanggal, selectedKategori and
 * selectedTahunId, which the date dialog, the category spinner and the academic-year spinner write
 * and fetchDataTamu reads to build its GET query. onCreate wires the views and filters, then
 * fetchTahunAjaran loads the year list; the year spinner's listener triggers list loads, and if
 * the year request fails the loader calls fetchDataTamu itself. Tapping a row opens
 * tampilkanDialogVerifikasi, whose buttons call updateStatusTamu, and a successful update reloads
 * the list. Network calls run on background threads and UI changes go back through runOnUiThread.
 */
package com.miterix.mysmansawabula

import android.app.DatePickerDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlin.concurrent.thread

import org.json.JSONObject

class BukuTamuPiketActivity : AppCompatActivity() {

    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var rvBukuTamu: RecyclerView

    private lateinit var spinTahunAjaran: Spinner
    private lateinit var spinKategori: Spinner
    private lateinit var btnPilihWaktu: Button

    /**
     * Holds either a yyyy-MM-dd date or the word "semua" for the whole semester, and is sent
     * unchanged as the tanggal parameter.
     */
    private var selectedTanggal: String = ""
    /**
     * One of "semua", "umum" or "khusus", mapped from category spinner positions 0, 1 and 2.
     */
    private var selectedKategori: String = "semua"

    // Tahun ajaran yang dipilih
    private var selectedTahunId: String = ""
    /**
     * Kept index-for-index with the year spinner's entries, with the placeholder at index 0
     * holding an empty id, so a spinner position can be used directly as a list index.
     */
    private val tahunAjaranList = ArrayList<TahunAjaranModel>()

    private val apiUrl = "https://www.school.example/api/guru/api_buku_tamu.php"
    /**
     * The adapter holds this same list object, so it is cleared and refilled in place rather than
     * replaced.
     */
    private val tamuList = ArrayList<TamuModel>()
    private lateinit var adapter: TamuAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_buku_tamu_piket)

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#0D47A1")

        swipeRefresh = findViewById(R.id.swipeRefresh)
        rvBukuTamu = findViewById(R.id.rvBukuTamu)

        spinTahunAjaran = findViewById(R.id.spinTahunAjaran)
        spinKategori = findViewById(R.id.spinKategori)
        btnPilihWaktu = findViewById(R.id.btnPilihWaktu)

        rvBukuTamu.layoutManager = LinearLayoutManager(this)
        adapter = TamuAdapter(tamuList) { tamu -> tampilkanDialogVerifikasi(tamu) }
        rvBukuTamu.adapter = adapter

        // Pull-to-refresh reloads with whatever filter values are currently stored.
        swipeRefresh.setOnRefreshListener { fetchDataTamu() }

        setupSpinnerKategori()
        // Runs before fetchTahunAjaran can trigger any load, so the first request already carries
        // today's date.
        setDefaultDate()
        setupFilterWaktu()

        // Tarik data Tahun Ajaran dari server
        fetchTahunAjaran()
    }

    private fun setDefaultDate() {
        // Locale.US keeps the digits Western on any device locale, and the pattern matches the
        // shape the date picker branch builds by hand.
        val sdfDate = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        selectedTanggal = sdfDate.format(Date())
        btnPilihWaktu.text = "Waktu: Hari Ini"
    }

    private fun setupFilterWaktu() {
        btnPilihWaktu.setOnClickListener {
            val options = arrayOf("📅 Hanya Hari Ini", "🔍 Pilih Tanggal Spesifik...", "📚 Tampilkan Seluruh Semester Ini")
            AlertDialog.Builder(this)
                .setTitle("Filter Waktu Kunjungan")
                .setItems(options) { _, which ->
                    when (which) {
                        0 -> { setDefaultDate(); fetchDataTamu() }
                        1 -> {
                            val c = Calendar.getInstance()
                            // The picker opens on the current date. monthOfYear is zero-based, so
                            // picking the 7th of March gives monthOfYear 2, which becomes "03" and
                            // hr "07", a query date of year-03-07 and a label of 07/03/year.
                            DatePickerDialog(this, { _, year, monthOfYear, dayOfMonth ->
                                val bln = (monthOfYear + 1).toString().padStart(2, '0')
                                val hr = dayOfMonth.toString().padStart(2, '0')
                                selectedTanggal = "$year-$bln-$hr"
                                btnPilihWaktu.text = "Waktu: $hr/$bln/$year"
                                fetchDataTamu()
                            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
                        }
                        2 -> {
                            // The word "semua" replaces a date in the same tanggal parameter, and
                            // the button label changes to match.
                            selectedTanggal = "semua"
                            btnPilihWaktu.text = "Waktu: 1 Semester"
                            fetchDataTamu()
                        }
                    }
                }.show()
        }
    }

    private fun setupSpinnerKategori() {
        val kategoriArray = arrayOf("Semua Kategori", "Tamu Umum", "Tamu Khusus")
        val spinAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, kategoriArray)
        spinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinKategori.adapter = spinAdapter

        spinKategori.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // The spinner fires onItemSelected once when its adapter is first set. This flag
            // swallows that call so the category spinner does not start a fetch of its own. The
            // first load comes from the tahun ajaran spinner, or from its loader if that fails.
            private var isFirstLoad = true
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Spinner positions follow kategoriArray: 0 is all, 1 general and 2 special
                // guests.
                selectedKategori = when (position) {
                    1 -> "umum"; 2 -> "khusus"; else -> "semua"
                }
                if (!isFirstLoad) fetchDataTamu()
                isFirstLoad = false
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    // --- AMBIL DAFTAR TAHUN AJARAN ---
    private fun fetchTahunAjaran() {
        // The worker fills tahunAjaranList and local values only; the spinner and its listener are
        // touched inside runOnUiThread.
        thread {
            try {
                val url = URL("$apiUrl?action=get_tahun_ajaran")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                val response = conn.inputStream.bufferedReader().readText()
                val jsonObject = JSONObject(response)

                if (jsonObject.getString("status") == "success") {
                    val jsonArray = jsonObject.getJSONArray("data")
                    // The list is cleared before rebuilding so that a repeated call does not
                    // duplicate entries, and the placeholder goes first into both lists to keep
                    // them aligned.
                    tahunAjaranList.clear()

                    val spinnerData = ArrayList<String>()
                    spinnerData.add("-- Semua Tahun Ajaran --")
                    tahunAjaranList.add(TahunAjaranModel("", "-- Semua Tahun Ajaran --"))

                    var activeIndex = 0 // Buat nyari posisi yang is_aktif = 1

                    for (i in 0 until jsonArray.length()) {
                        val obj = jsonArray.getJSONObject(i)
                        val id = obj.getString("tahun_id")
                        // A label reads "start/end - semester", built from three fields of the
                        // row.
                        val nama = "${obj.getString("tahun_mulai")}/${obj.getString("tahun_selesai")} - ${obj.getString("semester")}"

                        tahunAjaranList.add(TahunAjaranModel(id, nama))
                        spinnerData.add(nama)

                        // Cek kalau ini lagi aktif, otomatis pilih
                        if (obj.getInt("is_aktif") == 1) {
                            // If several rows have is_aktif 1, the last one wins. For example, an
                            // active row at i = 2 maps to spinner position 3 because of the
                            // placeholder.
                            activeIndex = i + 1 // +1 karena index 0 adalah "Semua"
                        }
                    }

                    runOnUiThread {
                        val spinAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, spinnerData)
                        spinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                        // Setting a new adapter puts the spinner back on position 0, the
                        // placeholder.
                        spinTahunAjaran.adapter = spinAdapter

                        // Set posisi default ke TA Aktif
                        if (activeIndex > 0) spinTahunAjaran.setSelection(activeIndex)

                        spinTahunAjaran.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                                // This works only because tahunAjaranList and spinnerData were
                                // filled in the same order.
                                selectedTahunId = tahunAjaranList[position].id
                                fetchDataTamu() // Tarik data buku tamu sesuai TA yang dipilih
                            }
                            override fun onNothingSelected(parent: AdapterView<*>?) {}
                        }
                    }
                } else {
                    // The guest list still loads on failure, using whatever selectedTahunId
                    // already holds.
                    runOnUiThread { Toast.makeText(this, "Gagal memuat tahun ajaran", Toast.LENGTH_SHORT).show(); fetchDataTamu() }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread { Toast.makeText(this, "Gagal memuat tahun ajaran", Toast.LENGTH_SHORT).show(); fetchDataTamu() }
            }
        }
    }

    private fun fetchDataTamu() {
        // The indicator is cleared again on the UI thread after every response or after an
        // exception.
        swipeRefresh.isRefreshing = true

        thread {
            try {
                // All three filter fields are read when the worker runs and are placed into the
                // query exactly as stored.
                val fullUrl = "$apiUrl?action=get_tamu&tanggal=$selectedTanggal&kategori=$selectedKategori&tahun_id=$selectedTahunId"
                val url = URL(fullUrl)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"

                // use closes the reader before the connection is released.
                val response = conn.inputStream.bufferedReader().use { it.readText() }
                conn.disconnect()
                val jsonObject = JSONObject(response)

                if (jsonObject.getString("status") == "success") {
                    val jsonArray = jsonObject.getJSONArray("data")
                    // The list is rebuilt from scratch on each successful response, so entries
                    // never accumulate across refreshes. It is built here and swapped in on the UI
                    // thread, where the list reads the adapter's data.
                    val loaded = ArrayList<TamuModel>()

                    for (i in 0 until jsonArray.length()) {
                        val obj = jsonArray.getJSONObject(i)
                        // Constructor arguments are positional, so their order must match
                        // TamuModel. A missing key makes getString throw, which lands in the catch
                        // block.
                        loaded.add(TamuModel(
                            obj.getString("id_gabung"), obj.getString("kategori"),
                            obj.getString("nama_lengkap"), obj.getString("asal"),
                            obj.getString("bertemu_dengan"), obj.getString("keperluan"),
                            obj.getString("status"), obj.getString("jam_datang")
                        ))
                    }

                    runOnUiThread {
                        swipeRefresh.isRefreshing = false
                        tamuList.clear()
                        tamuList.addAll(loaded)
                        adapter.notifyDataSetChanged()
                    }
                } else {
                    runOnUiThread {
                        swipeRefresh.isRefreshing = false; Toast.makeText(this, "Gagal memuat data tamu", Toast.LENGTH_SHORT).show()
                        // A non-success status empties the list on screen, while the exception
                        // path below leaves the previous rows visible.
                        tamuList.clear(); adapter.notifyDataSetChanged()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread { swipeRefresh.isRefreshing = false; Toast.makeText(this, "Gagal memuat data tamu", Toast.LENGTH_SHORT).show() }
            }
        }
    }

    private fun tampilkanDialogVerifikasi(tamu: TamuModel) {
        // The view is inflated with no parent because the dialog supplies the container.
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_verifikasi_tamu, null)
        val dialog = AlertDialog.Builder(this).setView(dialogView).create()
        // The window background is made transparent so that only the inflated layout's own drawing
        // shows around the content.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val tvNama = dialogView.findViewById<TextView>(R.id.tvDialogNama)
        val tvStatus = dialogView.findViewById<TextView>(R.id.tvDialogStatus)
        val btnBertemu = dialogView.findViewById<Button>(R.id.btnDialogBertemu)
        val btnSelesai = dialogView.findViewById<Button>(R.id.btnDialogSelesai)
        val btnBatal = dialogView.findViewById<Button>(R.id.btnDialogBatal)

        tvNama.text = tamu.namaLengkap
        tvStatus.text = "Status Kunjungan Saat Ini: ${tamu.status}"

        // Only "Menunggu" and "Bertemu" switch the buttons. Any other status leaves both with the
        // visibility set in the layout.
        if (tamu.status == "Menunggu") {
            btnBertemu.visibility = View.VISIBLE; btnSelesai.visibility = View.GONE
        } else if (tamu.status == "Bertemu") {
            btnBertemu.visibility = View.GONE; btnSelesai.visibility = View.VISIBLE
        }

        // The dialog closes right away, and the result of the update appears later as a toast.
        btnBertemu.setOnClickListener { updateStatusTamu(tamu.idGabung, "Bertemu"); dialog.dismiss() }
        btnSelesai.setOnClickListener { updateStatusTamu(tamu.idGabung, "Selesai"); dialog.dismiss() }
        btnBatal.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    private fun updateStatusTamu(idGabung: String, statusBaru: String) {
        // On success the indicator stays on into fetchDataTamu, which clears it once the reload
        // finishes. The failure paths clear it here.
        swipeRefresh.isRefreshing = true
        thread {
            try {
                val url = URL(apiUrl)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"; conn.doOutput = true
                // The body is key=value pairs joined with &, written to the output stream before
                // the response is read.
                val params = "action=update_status&id_gabung=${idGabung}&status=${statusBaru}"
                // The writer is flushed and closed before inputStream is requested, so the whole
                // body is sent first.
                OutputStreamWriter(conn.outputStream).use { writer -> writer.write(params); writer.flush() }

                val response = conn.inputStream.bufferedReader().use { it.readText() }
                conn.disconnect()
                val jsonObject = JSONObject(response)

                runOnUiThread {
                    // The JSON is parsed on the worker, but its status is checked on the UI
                    // thread, and on success the list reloads with the current filters.
                    if (jsonObject.getString("status") == "success") {
                        Toast.makeText(this, "Berhasil update status", Toast.LENGTH_SHORT).show()
                        fetchDataTamu()
                    } else {
                        swipeRefresh.isRefreshing = false; Toast.makeText(this, "Gagal update status", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace(); runOnUiThread { swipeRefresh.isRefreshing = false; Toast.makeText(this, "Error jaringan", Toast.LENGTH_SHORT).show() }
            }
        }
    }
}
