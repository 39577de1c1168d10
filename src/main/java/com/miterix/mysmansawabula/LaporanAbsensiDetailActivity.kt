package com.miterix.mysmansawabula

import android.app.DatePickerDialog
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.json.JSONObject
import org.json.JSONException

class LaporanAbsensiDetailActivity : AppCompatActivity() {

    private lateinit var tvTitle: TextView
    private lateinit var tvPeriode: TextView
    private lateinit var layoutPickDate: LinearLayout
    private lateinit var tvDateDisplay: TextView
    private lateinit var layoutSpinner: FrameLayout
    private lateinit var spKelas: Spinner
    private lateinit var btnProses: Button
    private lateinit var tableHeader: TableLayout
    private lateinit var tableAbsensi: TableLayout
    private lateinit var tvEmpty: TextView

    /**
     * Any value other than "guru" takes the student branches when rendering, but the class spinner
     * is shown only for exactly "siswa".
     */
    var reportType = "" // 'guru' atau 'siswa'
    /**
     * Kept in yyyy-MM-dd form and sent as start_date, separately from the shorter text shown on
     * screen.
     */
    var selectedDate = ""
    /**
     * Stays empty for staff reports and until a class is chosen, so kelas_id is then sent as an
     * empty string.
     */
    var selectedKelasId = ""

    private val kelasNames = ArrayList<String>()
    /**
     * Parallel to kelasNames by spinner position, with a placeholder at index 0. Its emptiness
     * also marks that the spinner has not been filled yet.
     */
    val kelasIds = ArrayList<String>()

    // Menandai load pertama (saat pertama kali buka layar Siswa)
    private var isFirstLoad = true

    /**
     * Created in onCreate and stopped in onDestroy, so it only lives as long as this screen.
     */
    private lateinit var requestQueue: RequestQueue

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_laporan_absensi_detail)
        window.statusBarColor = Color.parseColor("#00695C")

        // A missing extra falls back to the staff report.
        reportType = intent.getStringExtra("TYPE") ?: "guru"

        requestQueue = Volley.newRequestQueue(applicationContext)

        // The order matters: views must be bound before setupState uses them, and setupState must
        // set selectedDate before loadData's request reads it.
        initViews()
        setupState()
        loadData()
    }

    override fun onDestroy() {
        // Stopping the queue halts its dispatchers, so queued requests are not processed after the
        // screen is destroyed.
        requestQueue.stop()
        super.onDestroy()
    }

    private fun initViews() {
        tvTitle = findViewById(R.id.tvTitleDetail)
        tvPeriode = findViewById(R.id.tvPeriodeDetail)
        layoutPickDate = findViewById(R.id.btnPickDate)
        tvDateDisplay = findViewById(R.id.tvDateDisplay)
        layoutSpinner = findViewById(R.id.layoutSpinner)
        spKelas = findViewById(R.id.spKelasDetail)
        btnProses = findViewById(R.id.btnProses)
        tableHeader = findViewById(R.id.tableHeader)
        tableAbsensi = findViewById(R.id.tableAbsensi)
        tvEmpty = findViewById(R.id.tvEmpty)
    }

    private fun setupState() {
        tvTitle.text = if (reportType == "guru") "Rekap Guru & Staf" else "Rekap Siswa"
        layoutSpinner.visibility = if (reportType == "siswa") View.VISIBLE else View.GONE

        // Default Date (Hari Ini)
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        // Shows only the day and the Indonesian month abbreviation, without the year; the value
        // sent to the server comes from sdf instead.
        val sdfDisplay = SimpleDateFormat("dd MMM", Locale("id", "ID"))
        val now = Date()
        selectedDate = sdf.format(now)
        tvDateDisplay.text = sdfDisplay.format(now)

        val activity = this

        layoutPickDate.setOnClickListener {
            // A fresh Calendar opens the picker on today, not on the date chosen before. The month
            // m is zero-based, which matches Calendar.set.
            val cal = Calendar.getInstance()
            DatePickerDialog(activity, { _, y, m, d ->
                cal.set(y, m, d)
                val newDate = cal.time
                // Picking a date only updates state; nothing reloads until Proses is pressed.
                selectedDate = sdf.format(newDate)
                tvDateDisplay.text = sdfDisplay.format(newDate)
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
        }

        btnProses.setOnClickListener {
            activity.loadData()
        }
    }

    private fun loadData() {
        // Jangan hapus view jika sedang load pertama layar siswa
        if (reportType == "guru" || !isFirstLoad) {
            // isFirstLoad turns false only in the auto-select branch below, so if the server
            // returns no classes, later student loads skip this clearing. The success handler
            // still clears both tables before drawing.
            tableHeader.removeAllViews()
            tableAbsensi.removeAllViews()
            tvEmpty.visibility = View.GONE
        }

        val url = "https://school.example/api/kepsek/api_laporan_absensi.php"
        val activity = this

        val req = object : StringRequest(Method.POST, url, { res ->
            try {
                val json = JSONObject(res)
                // Shows "-" when the response has no date_range.
                activity.tvPeriode.text = "Periode: " + json.optString("date_range", "-")

                // This flag is local to the response, and true means a second request is already
                // queued. Drawing this response's data would only be replaced by the second one.
                var isAutoReloading = false

                // Populate Spinner Jika Siswa + First Load
                if (activity.reportType == "siswa" && activity.kelasIds.isEmpty() && json.has("list_kelas")) {
                    val arrK = json.getJSONArray("list_kelas")
                    activity.kelasNames.clear()
                    activity.kelasIds.clear()

                    // The placeholder with an empty id keeps kelasIds indexes aligned with spinner
                    // positions.
                    activity.kelasNames.add("-- Pilih Kelas --")
                    activity.kelasIds.add("")

                    for (i in 0 until arrK.length()) {
                        val k = arrK.getJSONObject(i)
                        activity.kelasNames.add(k.getString("nama_kelas"))
                        activity.kelasIds.add(k.getString("kelas_id"))
                    }

                    val adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, activity.kelasNames)
                    activity.spKelas.adapter = adapter

                    activity.spKelas.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                            // Choosing the placeholder sets the id back to "". A selection alone
                            // does not reload.
                            activity.selectedKelasId = activity.kelasIds[pos]
                        }
                        override fun onNothingSelected(parent: AdapterView<*>?) {}
                    }

                    // Auto Select Kelas 1
                    if (activity.kelasIds.size > 1) {
                        activity.spKelas.setSelection(1)
                        // The id is also set directly so it is in place before the reload below is
                        // queued, whenever the listener fires.
                        activity.selectedKelasId = activity.kelasIds[1]
                        activity.isFirstLoad = false // Tandai sudah load awal sekali
                        isAutoReloading = true // Prevent rendering data kosong
                        // Example: three classes give kelasIds of size 4, so index 1 is chosen and
                        // a second request goes out with its kelas_id. That response skips this
                        // block, because kelasIds is no longer empty, and is drawn. With zero
                        // classes the size stays 1, and the first response is drawn instead.
                        activity.loadData() // Panggil ulang otomatis
                    }
                }

                if (!isAutoReloading) {
                    // A missing "data" key throws here. Like any key error in the row rendering,
                    // it ends in the Toast below.
                    val arr = json.getJSONArray("data")
                    activity.tableHeader.removeAllViews()
                    activity.tableAbsensi.removeAllViews()

                    // An empty array shows the message and leaves out the header row.
                    if (arr.length() > 0) {
                        activity.renderTableHeader()
                        for (i in 0 until arr.length()) {
                            activity.renderTableRow(arr.getJSONObject(i), i)
                        }
                    } else {
                        activity.tvEmpty.visibility = View.VISIBLE
                        activity.tvEmpty.text = "Data tidak ditemukan."
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(activity, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }, { Toast.makeText(activity, "Gagal koneksi", Toast.LENGTH_SHORT).show() }) {
            override fun getParams(): Map<String, String> {
                // Sent as form fields; the server decides what kelas_id means for the staff type.
                return mapOf("type" to activity.reportType, "start_date" to activity.selectedDate, "kelas_id" to activity.selectedKelasId)
            }
        }
        requestQueue.add(req)
    }

    /**
     * The header sits in its own table, separate from the rows. Column widths here (160 plus four
     * times 40 dp) must match renderTableRow's widths so the columns line up. Both branches
     * currently build the same columns.
     */
    private fun renderTableHeader() {
        val tr = TableRow(this)
        tr.setBackgroundColor(Color.parseColor("#E0F2F1"))
        tr.setPadding(0, dpToPx(12), 0, dpToPx(12))

        tr.addView(createCell("NAMA LENGKAP", true, 160, Color.BLACK, true))

        if (reportType == "guru") {
            tr.addView(createCell("H", true, 40, Color.parseColor("#2E7D32"), true)) // Hijau
            tr.addView(createCell("S", true, 40, Color.parseColor("#F9A825"), true)) // Kuning
            tr.addView(createCell("I", true, 40, Color.parseColor("#1565C0"), true)) // Biru
            tr.addView(createCell("A", true, 40, Color.parseColor("#C62828"), true)) // Merah
        } else {
            tr.addView(createCell("H", true, 40, Color.parseColor("#2E7D32"), true))
            tr.addView(createCell("S", true, 40, Color.parseColor("#F9A825"), true))
            tr.addView(createCell("I", true, 40, Color.parseColor("#1565C0"), true))
            tr.addView(createCell("A", true, 40, Color.parseColor("#C62828"), true))
        }
        tableHeader.addView(tr)
    }

    /**
     * Staff rows read flat rekap_* fields, while student rows read a nested "rekap" object keyed
     * H/S/I/A. A missing key throws JSONException from getString, leaving the rows added so far on
     * screen. Backgrounds alternate by index: even rows are white.
     */
    @Throws(JSONException::class)
    private fun renderTableRow(item: JSONObject, index: Int) {
        val tr = TableRow(this)
        tr.setBackgroundColor(if (index % 2 == 0) Color.WHITE else Color.parseColor("#FAFAFA"))
        tr.setPadding(0, dpToPx(12), 0, dpToPx(12))

        tr.addView(createCell(item.getString("nama_lengkap"), false, 160, Color.DKGRAY, false))

        if (reportType == "guru") {
            val h = item.getString("rekap_hadir")
            val s = item.getString("rekap_sakit")
            val i = item.getString("rekap_izin")
            val a = item.getString("rekap_alfa")
            tr.addView(createCell(h, true, 40, Color.BLACK, true))
            tr.addView(createCell(s, true, 40, Color.BLACK, true))
            tr.addView(createCell(i, true, 40, Color.BLACK, true))
            // Only the exact string "0" is greyed; any other alfa count is shown in red.
            tr.addView(createCell(a, true, 40, if(a=="0") Color.LTGRAY else Color.RED, true))
        } else {
            val r = item.getJSONObject("rekap")
            tr.addView(createCell(r.getString("H"), true, 40, Color.BLACK, true))
            tr.addView(createCell(r.getString("S"), true, 40, Color.BLACK, true))
            tr.addView(createCell(r.getString("I"), true, 40, Color.BLACK, true))
            val a = r.getString("A")
            tr.addView(createCell(a, true, 40, if(a=="0") Color.LTGRAY else Color.RED, true))
        }
        tableAbsensi.addView(tr)
        val line = View(this)
        // TableLayout is a LinearLayout, so these params apply; -1 is MATCH_PARENT, which gives a
        // full-width 1 dp divider after each row.
        line.layoutParams = LinearLayout.LayoutParams(-1, dpToPx(1))
        line.setBackgroundColor(Color.parseColor("#EEEEEE"))
        tableAbsensi.addView(line)
    }

    private fun createCell(txt: String, center: Boolean, widthDp: Int, color: Int, bold: Boolean): TextView {
        val tv = TextView(this)
        tv.text = txt
        tv.setTextColor(color)
        tv.textSize = 14f
        if (bold) tv.setTypeface(null, Typeface.BOLD)
        // Width is fixed in dp and converted to pixels; -2 is WRAP_CONTENT for the height.
        tv.layoutParams = TableRow.LayoutParams(dpToPx(widthDp), -2)
        tv.gravity = if (center) Gravity.CENTER else Gravity.START or Gravity.CENTER_VERTICAL
        // Only left-aligned (name) cells get horizontal padding, keeping text off the column
        // edges.
        if (!center) tv.setPadding(dpToPx(10), 0, dpToPx(5), 0)
        return tv
    }

    /**
     * The result is truncated: 40 dp at density 2.75 is 110.0 px, giving 110, and 12 dp at density
     * 1.33 is 15.96 px, giving 15.
     */
    private fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()
}
