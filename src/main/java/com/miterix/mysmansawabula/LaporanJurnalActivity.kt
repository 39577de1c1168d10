/*
 * Shows a school journal report in two modes, a daily list ("harian") and a weekly per-teacher
 * summary ("mingguan"), loaded by POST from one endpoint. On start it sets today's date, asks the
 * server once for the class and subject filter lists, and loads the daily data. The filter lists
 * are parallel name/id arrays, and the spinners copy the chosen id into selectedKelasId and
 * selectedMapelId. loadData sends the mode, date, filters and keyword, then fits the adapter to
 * the mode. Daily rows can open a photo zoom dialog, and weekly rows open a detail screen for one
 * teacher.
 */
package com.miterix.mysmansawabula

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.bumptech.glide.Glide

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

class LaporanJurnalActivity : AppCompatActivity() {

    // VIEW
    private lateinit var rgMode: RadioGroup
    /**
     * Visible only in daily mode, while headerMingguan is visible only in weekly mode; the mode
     * listener switches both.
     */
    private lateinit var layoutFilterHarian: LinearLayout
    private lateinit var spKelas: Spinner
    private lateinit var spMapel: Spinner
    private lateinit var etKeyword: EditText
    private lateinit var btnDate: TextView
    private lateinit var btnCari: Button
    private lateinit var rvData: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var headerMingguan: LinearLayout

    // DATA
    private var currentMode = "harian"
    /**
     * Set to today in onCreate and changed by the date picker. It is read when a request is sent
     * and again when a weekly row is tapped.
     */
    private var currentDate = "" // YYYY-MM-DD
    /**
     * Holds the picked date, so the picker reopens on the last chosen day instead of today.
     */
    private val calendar = Calendar.getInstance()

    // FILTER LIST
    private val listKelasNama = ArrayList<String>()
    /**
     * Parallel to listKelasNama: position n in the spinner maps to listKelasId[n]. Index 0 is
     * always the "Semua Kelas" entry with an empty id, so server class k sits at index k+1.
     */
    private val listKelasId = ArrayList<String>()
    private val listMapelNama = ArrayList<String>()
    private val listMapelId = ArrayList<String>()
    /**
     * Stays empty until a spinner selection fires, so the first request sends empty class and
     * subject ids.
     */
    private var selectedKelasId = ""
    private var selectedMapelId = ""
    /**
     * Created on first use, which is in loadFilters during onCreate. Every request in this screen
     * shares this one queue, and onDestroy stops it.
     */
    private val requestQueue by lazy { Volley.newRequestQueue(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_laporan_jurnal)

        // Status Bar Warna Hijau Standar
        window.statusBarColor = Color.parseColor("#00695C")

        // Views must be bound before the listeners attach to them and before btnDate gets its text
        // below.
        initViews()
        setupListeners()

        // Init Tanggal Hari Ini
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        // Formatted with Locale.US so the digits and the yyyy-MM-dd layout sent as "tanggal" don't
        // depend on the device locale.
        currentDate = sdf.format(calendar.time)
        btnDate.text = currentDate

        // Load Filter & Data
        loadFilters()
        // Both requests go on the queue at once, and nothing here orders their answers. The first
        // data request therefore uses whatever filter ids are set when it is sent.
        loadData()
    }

    private fun initViews() {
        rgMode = findViewById(R.id.rgMode)
        layoutFilterHarian = findViewById(R.id.layoutFilterHarian)
        spKelas = findViewById(R.id.spKelas)
        spMapel = findViewById(R.id.spMapel)
        etKeyword = findViewById(R.id.etKeyword)
        btnDate = findViewById(R.id.btnDate)
        btnCari = findViewById(R.id.btnCari)
        rvData = findViewById(R.id.rvData)
        tvEmpty = findViewById(R.id.tvEmpty)
        headerMingguan = findViewById(R.id.headerMingguan)

        // The RecyclerView needs a layout manager before any adapter's rows are laid out.
        rvData.layoutManager = LinearLayoutManager(this)
    }

    private fun setupListeners() {
        // Radio Mode Change
        rgMode.setOnCheckedChangeListener { _, checkedId ->
            rvData.adapter = null
            // The adapter is cleared first, so rows of the old type never sit under the new mode's
            // header while the new request runs. Any checked id other than rbHarian is treated as
            // weekly.
            if (checkedId == R.id.rbHarian) {
                currentMode = "harian"
                layoutFilterHarian.visibility = View.VISIBLE
                headerMingguan.visibility = View.GONE
            } else {
                currentMode = "mingguan"
                layoutFilterHarian.visibility = View.GONE
                headerMingguan.visibility = View.VISIBLE
            }
            loadData()
        }

        // Date Picker
        btnDate.setOnClickListener {
            // Calendar and DatePickerDialog both count months from zero, so m passes straight into
            // calendar.set. Picking a date only updates currentDate and the label; the list
            // changes on the next search or mode switch.
            val dpd = DatePickerDialog(this, { _, y, m, d ->
                calendar.set(y, m, d)
                currentDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.time)
                btnDate.text = currentDate
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
            dpd.show()
        }

        // Spinner Listener
        spKelas.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, p2: Int, p3: Long) {
                // Positions past the end of the id list are ignored, which keeps the previous id
                // instead of throwing.
                if (p2 < listKelasId.size) selectedKelasId = listKelasId[p2]
            }
            override fun onNothingSelected(p0: AdapterView<*>?) {}
        }

        spMapel.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, p2: Int, p3: Long) {
                if (p2 < listMapelId.size) selectedMapelId = listMapelId[p2]
            }
            override fun onNothingSelected(p0: AdapterView<*>?) {}
        }

        // Button Search
        btnCari.setOnClickListener { loadData() }
    }

    /**
     * Posts mode=filter_data and expects data.kelas and data.mapel arrays. Each id list is filled
     * before its adapter is set, so selection events can look up the matching id.
     */
    private fun loadFilters() {
        val url = "https://school.example/api/kepsek/api_laporan_jurnal.php"
        val req = object : StringRequest(Method.POST, url, { response ->
            try {
                val json = JSONObject(response)
                val data = json.getJSONObject("data")

                // Load Kelas
                val arrKelas = data.getJSONArray("kelas")
                // Both lists are cleared so a repeated call does not append duplicate entries,
                // then the "all" entry is put back at index 0.
                listKelasNama.clear(); listKelasId.clear()
                listKelasNama.add("Semua Kelas"); listKelasId.add("")
                for (i in 0 until arrKelas.length()) {
                    val k = arrKelas.getJSONObject(i)
                    listKelasNama.add(k.getString("nama_kelas"))
                    listKelasId.add(k.getString("kelas_id"))
                }
                spKelas.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listKelasNama)

                // Load Mapel
                val arrMapel = data.getJSONArray("mapel")
                listMapelNama.clear(); listMapelId.clear()
                listMapelNama.add("Semua Mapel"); listMapelId.add("")
                for (i in 0 until arrMapel.length()) {
                    val m = arrMapel.getJSONObject(i)
                    listMapelNama.add(m.getString("nama_mapel"))
                    listMapelId.add(m.getString("mapel_id"))
                }
                spMapel.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listMapelNama)

            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(this, "Gagal memuat filter", Toast.LENGTH_SHORT).show()
            }
        }, { Toast.makeText(this, "Gagal memuat filter", Toast.LENGTH_SHORT).show() }) {
            override fun getParams(): MutableMap<String, String> {
                val p = HashMap<String, String>()
                p["mode"] = "filter_data"
                return p
            }
        }
        requestQueue.add(req)
    }

    /**
     * Shows a loading message in place of the list, then posts the current mode with the filters.
     */
    private fun loadData() {
        tvEmpty.text = "Memuat data..."
        tvEmpty.visibility = View.VISIBLE
        rvData.visibility = View.GONE
        // Captured now so the reply can be checked against the mode that is current when it
        // arrives.
        val mode = currentMode

        val url = "https://school.example/api/kepsek/api_laporan_jurnal.php"
        val req = object : StringRequest(Method.POST, url, { response ->
            if (mode == currentMode) try {
                val json = JSONObject(response)
                if (json.getString("status") == "success") {
                    val arr = json.getJSONArray("data")
                    if (arr.length() > 0) {
                        tvEmpty.visibility = View.GONE
                        rvData.visibility = View.VISIBLE
                        // The adapter type follows the mode that was asked for. An answer for a mode
                        // that was left while it was in flight is not shown.
                        if (mode == "harian") {
                            rvData.adapter = HarianAdapter(arr)
                        } else {
                            rvData.adapter = MingguanAdapter(arr)
                        }
                    } else {
                        // The server answered with success but an empty array.
                        tvEmpty.text = "Data Kosong / Tidak Ditemukan"
                        tvEmpty.visibility = View.VISIBLE
                        rvData.visibility = View.GONE
                    }
                }
            } catch (e: Exception) {
                // Only the message text changes here, since tvEmpty has been visible and rvData
                // hidden since the start of loadData.
                tvEmpty.text = "Error Parsing Data"
                e.printStackTrace()
            }
        }, { tvEmpty.text = "Gagal Koneksi Server" }) {
            override fun getParams(): MutableMap<String, String> {
                val p = HashMap<String, String>()
                // getParams is read when the request is sent, so it picks up the date, filters
                // and keyword current at that moment.
                p["mode"] = mode
                p["tanggal"] = currentDate
                p["kelas_id"] = selectedKelasId
                p["mapel_id"] = selectedMapelId
                p["keyword"] = etKeyword.text.toString()
                return p
            }
        }
        requestQueue.add(req)
    }

    /**
     * Stops the queue's dispatchers before the activity is torn down.
     */
    override fun onDestroy() {
        requestQueue.stop()
        super.onDestroy()
    }

    /**
     * Shows one photo full-width with its natural height over a transparent window background. The
     * close icon dismisses the dialog.
     */
    private fun showPhotoDialog(url: String) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_foto_zoom)

        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val imgZoom = dialog.findViewById<ImageView>(R.id.imgZoom)
        val btnClose = dialog.findViewById<ImageView>(R.id.btnClose)

        Glide.with(this).load(url).into(imgZoom)

        btnClose.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    // --- ADAPTER HARIAN ---
    inner class HarianAdapter(val data: JSONArray) : RecyclerView.Adapter<HarianAdapter.VH>() {
        /**
         * Holds the daily row views, including two independent photo card and image pairs.
         */
        inner class VH(view: View) : RecyclerView.ViewHolder(view) {
            val tvJamKelas: TextView = view.findViewById(R.id.tvJamKelas)
            val tvStatus: TextView = view.findViewById(R.id.tvStatus)
            val tvNama: TextView = view.findViewById(R.id.tvNamaGuru)
            val tvMapel: TextView = view.findViewById(R.id.tvMapel)
            val tvMateri: TextView = view.findViewById(R.id.tvMateri)

            val layoutFotoContainer: LinearLayout = view.findViewById(R.id.layoutFotoContainer)
            val cardFoto1: CardView = view.findViewById(R.id.cardFoto1)
            val imgBukti1: ImageView = view.findViewById(R.id.imgBukti1)
            val cardFoto2: CardView = view.findViewById(R.id.cardFoto2)
            val imgBukti2: ImageView = view.findViewById(R.id.imgBukti2)
        }

        /**
         * Inflated with attachToRoot false, because the RecyclerView attaches the row itself.
         */
        override fun onCreateViewHolder(p: ViewGroup, t: Int): VH {
            return VH(LayoutInflater.from(p.context).inflate(R.layout.item_jurnal_harian, p, false))
        }

        override fun getItemCount(): Int = data.length()

        override fun onBindViewHolder(h: VH, i: Int) {
            val item = data.getJSONObject(i)

            h.tvJamKelas.text = "${item.getString("jam_pelajaran")} • ${item.getString("nama_kelas")}"
            h.tvNama.text = item.getString("nama_guru")
            h.tvMapel.text = item.getString("nama_mapel")

            // Status & Badge
            val status = item.getString("status_absensi")
            // A missing "jam_input" falls back to "-", so it is treated the same as a literal "-".
            val jamInput = item.optString("jam_input", "-")

            // For example, status "Hadir" with jam_input "07:15" shows "Hadir (07:15)". "Belum
            // Mengisi" never shows a time, even when one is given.
            if (jamInput != "-" && status != "Belum Mengisi") {
                h.tvStatus.text = "$status ($jamInput)"
            } else {
                h.tvStatus.text = status
            }

            // Color Logic
            val bg = h.tvStatus.background.mutate()
            when (status.lowercase()) {
                "hadir" -> bg.setTint(Color.parseColor("#388E3C"))
                "belum mengisi" -> bg.setTint(Color.parseColor("#D32F2F"))
                "sakit" -> bg.setTint(Color.parseColor("#FBC02D"))
                "izin" -> bg.setTint(Color.parseColor("#FBC02D"))
                "alfa" -> bg.setTint(Color.parseColor("#D32F2F"))
                else -> bg.setTint(Color.GRAY)
            }

            // Materi
            val materi = item.optString("materi", "")
            // Both branches set the text, so a recycled row never shows the previous row's materi.
            if (materi.isNotEmpty()) h.tvMateri.text = materi else h.tvMateri.text = "(Belum ada materi)"

            // --- HANDLE BUKTI KEHADIRAN (2 FOTO) ---
            val urlFoto1 = item.optString("foto_url", "")
            val urlFoto2 = item.optString("foto_url_2", "")

            // Every branch sets visibility, so a recycled holder drops photos from its previous
            // row. When the container is hidden, the inner cards keep their old state but cannot
            // be seen.
            if (urlFoto1.isNotEmpty() || urlFoto2.isNotEmpty()) {
                h.layoutFotoContainer.visibility = View.VISIBLE

                // Foto 1 Logic
                if (urlFoto1.isNotEmpty()) {
                    h.cardFoto1.visibility = View.VISIBLE
                    Glide.with(h.itemView.context).load(urlFoto1).into(h.imgBukti1)
                    // The listener captures this row's own URL, replacing the listener left by an
                    // earlier binding.
                    h.cardFoto1.setOnClickListener { showPhotoDialog(urlFoto1) }
                } else { h.cardFoto1.visibility = View.GONE }

                // Foto 2 Logic
                if (urlFoto2.isNotEmpty()) {
                    h.cardFoto2.visibility = View.VISIBLE
                    Glide.with(h.itemView.context).load(urlFoto2).into(h.imgBukti2)
                    h.cardFoto2.setOnClickListener { showPhotoDialog(urlFoto2) }
                } else { h.cardFoto2.visibility = View.GONE }

            } else {
                h.layoutFotoContainer.visibility = View.GONE
            }
        }
    }

    // --- ADAPTER MINGGUAN ---
    inner class MingguanAdapter(val data: JSONArray) : RecyclerView.Adapter<MingguanAdapter.VH>() {
        /**
         * Holds the weekly summary row: the teacher's name and three totals.
         */
        inner class VH(view: View) : RecyclerView.ViewHolder(view) {
            val tvNama: TextView = view.findViewById(R.id.tvNama)
            val tvJadwal: TextView = view.findViewById(R.id.tvJadwal)
            val tvHadir: TextView = view.findViewById(R.id.tvHadir)
            val tvTidakHadir: TextView = view.findViewById(R.id.tvTidakHadir)
        }

        override fun onCreateViewHolder(p: ViewGroup, t: Int): VH {
            return VH(LayoutInflater.from(p.context).inflate(R.layout.item_rekap_jurnal, p, false))
        }

        override fun getItemCount(): Int = data.length()

        override fun onBindViewHolder(h: VH, i: Int) {
            val item = data.getJSONObject(i)
            h.tvNama.text = item.getString("nama_lengkap")
            // The totals are shown as the strings the server sends, with no number parsing.
            h.tvJadwal.text = item.getString("total_jadwal")
            h.tvHadir.text = item.getString("total_hadir")
            h.tvTidakHadir.text = item.getString("total_tidak_hadir")

            // Klik baris untuk lihat detail
            h.itemView.setOnClickListener {
                // "NIP" uses optString, so it is an empty string when absent. "TANGGAL" reads
                // currentDate at tap time, so a date picked after loading, without a new search,
                // is the one passed.
                val intent = Intent(h.itemView.context, DetailJurnalGuruActivity::class.java)
                intent.putExtra("NIP", item.optString("nip"))
                intent.putExtra("NAMA", item.getString("nama_lengkap"))
                intent.putExtra("TANGGAL", currentDate)
                h.itemView.context.startActivity(intent)
            }
        }
    }
}
