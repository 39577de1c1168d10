/*
 * Shows a points report in two modes: a daily list filtered by date and by pelanggaran or
 * kebaikan, and a semester balance list filtered by class. onCreate binds the views, loads the
 * class list for the spinner and sends a first daily query. Every later query goes through
 * loadData. It posts the shared fields currentMode, currentTarget, currentDate and selectedKelasId
 * to one endpoint and shows the JSON rows through HarianAdapter or SemesterAdapter. Both kinds of
 * request share one Volley queue, which is stopped in onDestroy.
 */
package com.miterix.mysmansawabula

import android.app.DatePickerDialog
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

class LaporanPoinActivity : AppCompatActivity() {

    private lateinit var rgMode: RadioGroup
    private lateinit var layoutTarget: LinearLayout
    private lateinit var layoutFilterTanggal: LinearLayout
    private lateinit var layoutFilterKelas: LinearLayout
    private lateinit var spinnerKelas: Spinner

    private lateinit var btnPelanggaran: Button
    private lateinit var btnKebaikan: Button
    private lateinit var btnDate: TextView
    private lateinit var btnCari: Button
    private lateinit var btnCariSemester: Button
    private lateinit var rvData: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var headerTable: LinearLayout
    private var tvHeaderSiswa: TextView? = null
    private var tvHeaderNet: TextView? = null

    /**
     * Starts as "harian", matching the first loadData call from onCreate; the radio listener
     * switches it between "harian" and "semester".
     */
    private var currentMode = "harian"
    private var currentTarget = "pelanggaran"
    private var currentDate = ""
    private val calendar = Calendar.getInstance()

    /**
     * listKelasNama and listKelasId are parallel lists: index i of one matches index i of the
     * other and the spinner position.
     */
    private val listKelasNama = ArrayList<String>()
    private val listKelasId = ArrayList<String>()
    /**
     * Starts empty, which is the same id as the "Semua Kelas" default option.
     */
    private var selectedKelasId = ""
    /**
     * Lazy, so the queue is created on the first add in loadDataKelas; both request methods share
     * it.
     */
    private val requestQueue by lazy { Volley.newRequestQueue(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_laporan_poin)
        window.statusBarColor = Color.parseColor("#00695C")

        // initViews must run first because the listeners and loadData touch the lateinit views it
        // assigns.
        initViews()
        setupListeners()
        loadDataKelas()

        // currentDate is set before the first loadData so the opening query carries today's date
        // in yyyy-MM-dd form.
        currentDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.time)
        btnDate.text = currentDate
        loadData()
    }

    private fun initViews() {
        rgMode = findViewById(R.id.rgMode)
        layoutTarget = findViewById(R.id.layoutTarget)
        btnPelanggaran = findViewById(R.id.btnPelanggaran)
        btnKebaikan = findViewById(R.id.btnKebaikan)
        btnDate = findViewById(R.id.btnDate)
        btnCari = findViewById(R.id.btnCari)
        btnCariSemester = findViewById(R.id.btnCariSemester)
        rvData = findViewById(R.id.rvData)
        tvEmpty = findViewById(R.id.tvEmpty)
        headerTable = findViewById(R.id.headerTable)
        layoutFilterTanggal = findViewById(R.id.layoutFilterTanggal)
        layoutFilterKelas = findViewById(R.id.layoutFilterKelas)
        spinnerKelas = findViewById(R.id.spinnerKelas)

        // The header row is inflated from item_rekap_poin, the same layout SemesterAdapter uses
        // for its rows, so its columns line up with the semester list.
        headerTable.removeAllViews()
        val headerView = LayoutInflater.from(this).inflate(R.layout.item_rekap_poin, headerTable, false)
        val tvNama = headerView.findViewById<TextView>(R.id.tvNama)
        val tvKelas = headerView.findViewById<TextView>(R.id.tvKelas)
        val tvNet = headerView.findViewById<TextView>(R.id.tvBersih)

        tvNama.text = "Siswa"
        // The class column is hidden in the header only; semester rows still show it.
        tvKelas.visibility = View.GONE
        tvNet.text = "Total Poin"
        tvNet.textSize = 14f

        headerTable.addView(headerView)
        rvData.layoutManager = LinearLayoutManager(this)
    }

    private fun setupListeners() {
        rgMode.setOnCheckedChangeListener { _, checkedId ->
            rvData.adapter = null

            if (checkedId == R.id.rbHarian) {
                currentMode = "harian"
                layoutTarget.visibility = View.VISIBLE
                layoutFilterTanggal.visibility = View.VISIBLE
                layoutFilterKelas.visibility = View.GONE
                btnCariSemester.visibility = View.GONE
                headerTable.visibility = View.GONE
                loadData()
            } else {
                currentMode = "semester"
                layoutTarget.visibility = View.GONE
                layoutFilterTanggal.visibility = View.GONE
                layoutFilterKelas.visibility = View.VISIBLE
                btnCariSemester.visibility = View.VISIBLE
                headerTable.visibility = View.VISIBLE
                tvEmpty.text = "Silakan pilih kelas dan klik Tampilkan"
                tvEmpty.visibility = View.VISIBLE
            }
        }

        // The button colors are updated before the reload so they match the target that the
        // request sends.
        btnPelanggaran.setOnClickListener { currentTarget = "pelanggaran"; updateBtnStyle(); loadData() }
        btnKebaikan.setOnClickListener { currentTarget = "kebaikan"; updateBtnStyle(); loadData() }

        btnDate.setOnClickListener {
            // The picker only updates currentDate and the label; the new date is sent on the next
            // btnCari click.
            val dpd = DatePickerDialog(this, { _, y, m, d ->
                calendar.set(y, m, d)
                currentDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.time)
                btnDate.text = currentDate
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
            dpd.show()
        }

        btnCari.setOnClickListener { loadData() }
        btnCariSemester.setOnClickListener { loadData() }

        spinnerKelas.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // The bounds check covers a callback fired before the id list is filled. Example:
                // with two classes loaded, position 2 picks listKelasId[2], the second class id,
                // and position 0 picks the empty id.
                if (position < listKelasId.size) selectedKelasId = listKelasId[position]
            }
            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
    }

    private fun loadDataKelas() {
        val url = "https://sekolah.example/api/kepsek/api_laporan_poin.php"
        val req = object : StringRequest(Request.Method.POST, url, { response ->
            try {
                val json = JSONObject(response)
                // When status is not "success", both lists and the spinner keep their previous
                // contents.
                if(json.getString("status") == "success") {
                    val dataArray = json.getJSONArray("data")
                    // Clearing both lists together keeps them the same length, so spinner
                    // positions still map onto ids.
                    listKelasNama.clear(); listKelasId.clear()
                    listKelasNama.add("Semua Kelas"); listKelasId.add("") // Opsi Default

                    for(i in 0 until dataArray.length()) {
                        val item = dataArray.getJSONObject(i)
                        listKelasNama.add(item.getString("nama_kelas"))
                        listKelasId.add(item.getString("kelas_id"))
                    }
                    val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listKelasNama)
                    spinnerKelas.adapter = adapter
                }
            } catch(e:Exception){ Toast.makeText(this, "Gagal memuat kelas", Toast.LENGTH_SHORT).show() }
        }, { Toast.makeText(this, "Gagal memuat kelas", Toast.LENGTH_SHORT).show() }) {
            // Volley sends these params as the form body of the POST; only the mode value is sent,
            // and it selects the class list.
            override fun getParams() = mapOf("mode" to "get_kelas")
        }
        requestQueue.add(req)
    }

    private fun updateBtnStyle() {
        if (currentTarget == "pelanggaran") {
            // The pelanggaran color here is the same one HarianAdapter and SemesterAdapter use for
            // positive points.
            btnPelanggaran.background.setTint(Color.parseColor("#D32F2F")); btnPelanggaran.setTextColor(Color.WHITE)
            btnKebaikan.background.setTint(Color.parseColor("#CCCCCC")); btnKebaikan.setTextColor(Color.BLACK)
        } else {
            btnKebaikan.background.setTint(Color.parseColor("#388E3C")); btnKebaikan.setTextColor(Color.WHITE)
            btnPelanggaran.background.setTint(Color.parseColor("#CCCCCC")); btnPelanggaran.setTextColor(Color.BLACK)
        }
    }

    private fun loadData() {
        // The loading text stays visible if the reply is dropped because the mode changed, or if
        // its status is not "success".
        tvEmpty.text = "Memuat data..."
        tvEmpty.visibility = View.VISIBLE
        rvData.visibility = View.GONE
        // The mode is copied here so the reply can be checked against currentMode when it arrives.
        val mode = currentMode

        val url = "https://sekolah.example/api/kepsek/api_laporan_poin.php"

        val req = object : StringRequest(Request.Method.POST, url,
            { res ->
                if (mode == currentMode) try {
                    val json = JSONObject(res)
                    if (json.getString("status") == "success") {
                        val arr = json.getJSONArray("data")
                        // An empty data array counts as a successful reply, and "Data Kosong" is
                        // shown instead of the rows.
                        if (arr.length() > 0) {
                            tvEmpty.visibility = View.GONE
                            rvData.visibility = View.VISIBLE

                            // The adapter is chosen from the mode that was asked for. An answer for a
                            // mode that was left while it was in flight is not shown.
                            if (mode == "harian") {
                                rvData.adapter = HarianAdapter(arr)
                            } else {
                                rvData.adapter = SemesterAdapter(arr)
                            }
                        } else {
                            tvEmpty.text = "Data Kosong"
                            tvEmpty.visibility = View.VISIBLE
                            rvData.visibility = View.GONE
                        }
                    }
                } catch (e: Exception) { e.printStackTrace(); tvEmpty.text = "Error data" }
            },
            { tvEmpty.text = "Gagal Koneksi"; Toast.makeText(this, "Gagal Koneksi", Toast.LENGTH_SHORT).show() }
        ) {
            // The fields other than mode are read when the request body is built, not when loadData
            // is called. In semester mode the stale tanggal and target are still sent.
            override fun getParams(): Map<String, String> {
                return mapOf(
                    "mode" to mode,
                    "target" to currentTarget,
                    "tanggal" to currentDate,
                    "kelas_id" to selectedKelasId
                )
            }
        }
        // Requests are not cancelled when a newer one is sent; each reply that passes the mode
        // check replaces the adapter.
        requestQueue.add(req)
    }

    override fun onDestroy() {
        // Stopping the queue halts its dispatchers, so queued requests are not sent after the
        // activity is gone.
        requestQueue.stop()
        super.onDestroy()
    }

    // ADAPTER HARIAN (TANPA CLICK LISTENER)
    inner class HarianAdapter(val data: JSONArray) : RecyclerView.Adapter<HarianAdapter.VH>() {
        /**
         * Rows use item_laporan_poin, a different layout from the rekap header, so no table header
         * is shown in daily mode.
         */
        override fun onCreateViewHolder(p: ViewGroup, v: Int) = VH(LayoutInflater.from(p.context).inflate(R.layout.item_laporan_poin, p, false))
        /**
         * The rows are read from the JSONArray by index at bind time; there is no parsed model
         * list.
         */
        override fun getItemCount() = data.length()
        override fun onBindViewHolder(h: VH, i: Int) {
            val item = data.getJSONObject(i)
            h.tvNama.text = item.getString("nama_lengkap")
            // A missing nama_lengkap, nama_kelas or jenis key makes getString throw while the row
            // is bound.
            h.tvKet.text = "${item.getString("nama_kelas")} \u2022 ${item.getString("jenis")}"

            // A missing or non-numeric poin becomes 0.
            val poin = item.optInt("poin", 0)
            // The sign and color come from currentTarget at bind time, not from the row. Example:
            // poin 4 reads "+4 Poin" under pelanggaran and "-4 Poin" under kebaikan.
            if (currentTarget == "pelanggaran") {
                h.tvPoin.text = "+$poin Poin"; h.tvPoin.setTextColor(Color.parseColor("#D32F2F"))
            } else {
                h.tvPoin.text = "-$poin Poin"; h.tvPoin.setTextColor(Color.parseColor("#388E3C"))
            }
        }
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tvNama: TextView = v.findViewById(R.id.tvNama)
            val tvKet: TextView = v.findViewById(R.id.tvKelasJenis)
            val tvPoin: TextView = v.findViewById(R.id.tvPoin)
        }
    }

    // ADAPTER SEMESTER (TANPA CLICK LISTENER)
    inner class SemesterAdapter(val data: JSONArray) : RecyclerView.Adapter<SemesterAdapter.VH>() {
        override fun onCreateViewHolder(p: ViewGroup, v: Int) = VH(LayoutInflater.from(p.context).inflate(R.layout.item_rekap_poin, p, false))
        override fun getItemCount() = data.length()
        override fun onBindViewHolder(h: VH, i: Int) {
            val item = data.getJSONObject(i)
            h.tvNama.text = item.getString("nama_lengkap")
            h.tvKelas.text = item.getString("nama_kelas")

            // A missing saldo_live is shown as 0.
            val saldo = item.optInt("saldo_live", 0)
            h.tvBersih.text = "$saldo"

            // Only a strictly positive balance takes the pelanggaran color. Example: 5 takes that
            // color, while 0 or -3 takes the kebaikan color.
            if(saldo > 0) h.tvBersih.setTextColor(Color.parseColor("#D32F2F"))
            else h.tvBersih.setTextColor(Color.parseColor("#388E3C"))

            // Hapus fungsi klik di sini juga
            h.itemView.setOnClickListener(null)
            h.itemView.isClickable = false
        }
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tvNama: TextView = v.findViewById(R.id.tvNama)
            val tvKelas: TextView = v.findViewById(R.id.tvKelas)
            val tvBersih: TextView = v.findViewById(R.id.tvBersih)
        }
    }
}
