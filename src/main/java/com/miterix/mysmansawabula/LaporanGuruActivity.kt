/*
 * Shows a teacher attendance report for a chosen date, either per day or as weekly totals.
 * onCreate fills selectedDate with today, shows it and loads at once; later loads happen only when
 * the show button is pressed. loadData posts the date and reportMode to the server and passes the
 * returned JSON "data" array straight to the inner LaporanAdapter. The adapter lays out each row
 * according to the mode it was given. Daily rows can open showPhotoDialog, and weekly rows open
 * DetailAbsenGuruActivity for the Monday–Saturday week around selectedDate.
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
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

class LaporanGuruActivity : AppCompatActivity() {

    // UI
    private lateinit var tvSubtitle: TextView
    private lateinit var btnPilihTanggal: TextView
    private lateinit var btnTampilkan: Button
    private lateinit var rgJenisLaporan: RadioGroup
    private lateinit var rvLaporan: RecyclerView
    private lateinit var tvEmpty: TextView

    // Logika
    private val calendar = Calendar.getInstance()
    /**
     * Kept as "yyyy-MM-dd" text; it is sent as "tanggal" and parsed back by weekly row clicks, so
     * its format must stay in step with the SimpleDateFormat patterns below.
     */
    var selectedDate = ""
    /**
     * Either "harian" or "mingguan"; it is read when the request parameters are built and again
     * when the adapter is created.
     */
    var reportMode = "harian"
    /**
     * Created on first use in loadData and stopped in onDestroy.
     */
    private val requestQueue by lazy { Volley.newRequestQueue(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_laporan_guru)
        window.statusBarColor = Color.parseColor("#00695C")

        // initViews must run first: the lateinit views and selectedDate used by setupListeners,
        // updateDateDisplay and loadData are only assigned there.
        initViews()
        setupListeners()

        updateDateDisplay()
        loadData()
    }

    private fun initViews() {
        tvSubtitle = findViewById(R.id.tvSubtitle)
        btnPilihTanggal = findViewById(R.id.btnPilihTanggal)
        btnTampilkan = findViewById(R.id.btnTampilkan)
        rgJenisLaporan = findViewById(R.id.rgJenisLaporan)
        rvLaporan = findViewById(R.id.rvLaporan)
        tvEmpty = findViewById(R.id.tvEmpty)

        rvLaporan.layoutManager = LinearLayoutManager(this)

        // Default Tanggal Hari Ini
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        // Locale.US keeps the digits ASCII whatever the device language, so the server always
        // receives the same date format.
        selectedDate = sdf.format(calendar.time)
    }

    private fun setupListeners() {
        btnPilihTanggal.setOnClickListener {
            val datePicker = DatePickerDialog(this, { _, year, month, day ->
                calendar.set(year, month, day)
                val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                selectedDate = sdf.format(calendar.time)
                // Picking a date only updates the label; the list is not reloaded until
                // btnTampilkan is pressed.
                updateDateDisplay()
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
            datePicker.show()
        }

        // Any checked button other than rbHarian counts as weekly, and changing the mode does not
        // reload by itself.
        rgJenisLaporan.setOnCheckedChangeListener { _, checkedId ->
            reportMode = if (checkedId == R.id.rbHarian) "harian" else "mingguan"
        }

        btnTampilkan.setOnClickListener {
            loadData()
        }
    }

    private fun updateDateDisplay() {
        btnPilihTanggal.text = selectedDate
    }

    private fun loadData() {
        // This text stays in place if the server answers with a status other than "success",
        // because that branch does nothing.
        tvSubtitle.text = "Sedang memuat data..."
        val url = "https://school-portal.example/api/kepsek/api_laporan_guru.php"

        val stringRequest = object : StringRequest(Method.POST, url,
            Response.Listener { response ->
                try {
                    val json = JSONObject(response)
                    if (json.getString("status") == "success") {
                        tvSubtitle.text = json.getString("title")
                        val dataArray = json.getJSONArray("data")

                        // An empty array hides the list and shows the empty message instead of
                        // attaching an adapter with zero rows.
                        if (dataArray.length() > 0) {
                            rvLaporan.visibility = View.VISIBLE
                            tvEmpty.visibility = View.GONE
                            // The adapter takes the reportMode value held when the response
                            // arrives.
                            rvLaporan.adapter = LaporanAdapter(dataArray, reportMode)
                        } else {
                            rvLaporan.visibility = View.GONE
                            tvEmpty.visibility = View.VISIBLE
                            tvEmpty.text = "Tidak ada data absensi."
                        }
                    }
                } catch (e: Exception) {
                    // Reached when the body is not JSON or lacks "status", "title" or "data",
                    // since getString and getJSONArray throw on missing keys.
                    tvSubtitle.text = "Error Parsing Data"
                    e.printStackTrace()
                }
            },
            Response.ErrorListener {
                tvSubtitle.text = "Gagal Koneksi Server"
            }) {

            // Volley calls this when it builds the POST body, so the current reportMode and
            // selectedDate are read at that moment, sent as form fields.
            override fun getParams(): MutableMap<String, String> {
                return mutableMapOf(
                    "mode" to reportMode,
                    "tanggal" to selectedDate
                )
            }
        }
        requestQueue.add(stringRequest)
    }

    override fun onDestroy() {
        // Stops the queue's dispatch threads so no further requests are processed for this
        // activity.
        requestQueue.stop()
        super.onDestroy()
    }

    // Fungsi Popup Foto Fullscreen
    private fun showPhotoDialog(url: String, nama: String) {
        // Builds a borderless dialog with a transparent background stretched to MATCH_PARENT, so
        // the photo layout fills the screen; only the close icon dismisses it in this code.
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_foto_fullscreen)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        val imgFull = dialog.findViewById<ImageView>(R.id.imgFull)
        val btnClose = dialog.findViewById<ImageView>(R.id.btnClose)
        val tvNama = dialog.findViewById<TextView>(R.id.tvNamaFoto)

        tvNama.text = nama

        // Glide is bound to the activity, so the load follows its lifecycle.
        Glide.with(this)
            .load(url)
            .into(imgFull)

        btnClose.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    // --- ADAPTER LOGIC ---
    inner class LaporanAdapter(private val data: JSONArray, private val mode: String) : RecyclerView.Adapter<LaporanAdapter.Holder>() {

        /**
         * Every row inflates both the daily and weekly containers; binding switches between them
         * by visibility.
         */
        inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvNama: TextView = itemView.findViewById(R.id.tvNamaGuru)
            val tvNip: TextView = itemView.findViewById(R.id.tvNip)
            val imgGuru: ImageView = itemView.findViewById(R.id.imgGuru)

            // Komponen Harian
            val layoutHarian: LinearLayout = itemView.findViewById(R.id.layoutHarian)
            val tvMasuk: TextView = itemView.findViewById(R.id.tvJamMasuk)
            val tvKeluar: TextView = itemView.findViewById(R.id.tvJamKeluar)
            val tvStatus: TextView = itemView.findViewById(R.id.tvStatusBadge)

            // Komponen Mingguan
            val layoutMingguan: LinearLayout = itemView.findViewById(R.id.layoutMingguan)
            val tvHadir: TextView = itemView.findViewById(R.id.tvTotalHadir)
            val tvAlfa: TextView = itemView.findViewById(R.id.tvTotalAlfa)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_laporan_guru, parent, false)
            return Holder(v)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            // Each position maps to one JSON object in the array; getJSONObject throws if the
            // entry is not an object.
            val item = data.getJSONObject(position)
            val nama = item.optString("nama_lengkap", "-")

            holder.tvNama.text = nama
            holder.tvNip.text = "NIP: " + item.optString("nip", "-")

            // Reset Listener Ikon di awal
            holder.imgGuru.setOnClickListener(null)
            // Rows are recycled, so the tint and click listener left by a previous binding are
            // cleared before this row sets its own.
            holder.imgGuru.clearColorFilter()

            // Only the exact string "harian" selects daily layout; any other mode is treated as
            // weekly.
            if (mode == "harian") {
                // --- MODE HARIAN ---
                holder.layoutHarian.visibility = View.VISIBLE
                holder.layoutMingguan.visibility = View.GONE
                // Restored here because weekly binding hides the photo and the holder may have
                // been used for a weekly row.
                holder.imgGuru.visibility = View.VISIBLE

                // A missing status_tag falls back to "alfa", which ends in the red Alfa badge
                // below.
                val status = item.optString("status_tag", "alfa")
                val fotoAbsen = item.optString("foto_absensi", "") // Ambil nama file foto

                // 1. LOGIC FOTO ABSENSI
                if (fotoAbsen.isNotEmpty() && fotoAbsen != "null") {
                    // The literal text "null" is also rejected above, since optString can return
                    // it when the JSON value is null.
                    val urlAbsen = "https://school-portal.example/assets/absensi_guru/$fotoAbsen"

                    // Shows a placeholder while loading and the red cancel icon if the download
                    // fails, cropped to a circle; the same URL opens fullscreen on tap.
                    Glide.with(this@LaporanGuruActivity)
                        .load(urlAbsen)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.ic_settings_gear)
                        .error(R.drawable.ic_cancel_red)
                        .circleCrop()
                        .into(holder.imgGuru)

                    holder.imgGuru.setOnClickListener {
                        showPhotoDialog(urlAbsen, nama)
                    }

                } else {
                    // 2. LOGIC STATIC IMAGE (Belum Absen / Lampiran)
                    Glide.with(this@LaporanGuruActivity).clear(holder.imgGuru)

                    // The Glide clear just above cancels any load still pending for this recycled
                    // view so it cannot overwrite the static icon. Izin and sakit get a tinted
                    // clipboard icon, and every other status gets the cancel icon.
                    if (status == "izin" || status == "sakit") {
                        holder.imgGuru.setImageResource(R.drawable.ic_clipboard_check)
                        holder.imgGuru.setColorFilter(Color.parseColor("#17A2B8"))

                        holder.imgGuru.setOnClickListener {
                            Toast.makeText(this@LaporanGuruActivity, "Status: ${status.uppercase()} (Tanpa Lampiran)", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        holder.imgGuru.setImageResource(R.drawable.ic_cancel_red)

                        holder.imgGuru.setOnClickListener {
                            Toast.makeText(this@LaporanGuruActivity, "Tidak ada data (Alfa)", Toast.LENGTH_SHORT).show()
                        }
                    }
                }

                // In daily mode the row itself takes no taps; only the photo icon responds.
                holder.itemView.isClickable = false // Matikan total klik di item harian
                holder.itemView.setOnClickListener(null)

                // Logic Text Jam & Status
                if (status == "izin" || status == "sakit") {
                    // For example "sakit" becomes "Ket: Sakit", and the out time is shown as "-".
                    holder.tvMasuk.text = "Ket: " + status.replaceFirstChar { it.uppercase() }
                    holder.tvKeluar.text = "-"
                } else {
                    holder.tvMasuk.text = "In: " + item.optString("jam_masuk_fmt", "-")
                    holder.tvKeluar.text = "Out: " + item.optString("jam_keluar_fmt", "-")
                }

                // Statuses not listed here, including "alfa" and unknown values, show the red Alfa
                // badge.
                when(status) {
                    "hadir" -> {
                        holder.tvStatus.text = "Hadir"
                        holder.tvStatus.setBackgroundResource(R.drawable.bg_badge_status_blue)
                        holder.tvStatus.setTextColor(Color.parseColor("#0D47A1"))
                    }
                    "selesai" -> {
                        holder.tvStatus.text = "Selesai"
                        holder.tvStatus.setBackgroundResource(R.drawable.bg_badge_status_green)
                        holder.tvStatus.setTextColor(Color.parseColor("#1B5E20"))
                    }
                    "terlambat" -> {
                        holder.tvStatus.text = "Terlambat"
                        holder.tvStatus.setBackgroundResource(R.drawable.bg_badge_status)
                        holder.tvStatus.setTextColor(Color.parseColor("#F57F17"))
                    }
                    "izin" -> {
                        holder.tvStatus.text = "Izin"
                        holder.tvStatus.setBackgroundResource(R.drawable.bg_badge_status_blue)
                        holder.tvStatus.setTextColor(Color.WHITE)
                    }
                    "sakit" -> {
                        holder.tvStatus.text = "Sakit"
                        holder.tvStatus.setBackgroundResource(R.drawable.bg_badge_status_blue)
                        holder.tvStatus.setTextColor(Color.WHITE)
                    }
                    else -> {
                        holder.tvStatus.text = "Alfa"
                        holder.tvStatus.setBackgroundResource(R.drawable.bg_badge_status)
                        holder.tvStatus.setTextColor(Color.RED)
                    }
                }

            } else {
                // --- MODE MINGGUAN ---
                holder.layoutHarian.visibility = View.GONE
                // Weekly rows show only the totals, so the status badge and photo are hidden.
                holder.tvStatus.visibility = View.GONE
                holder.layoutMingguan.visibility = View.VISIBLE

                holder.imgGuru.visibility = View.GONE

                // Counts are read as strings with "0" as default, so numeric or text values from
                // the server display the same way.
                val hadir = item.optString("total_hadir", "0")
                val sakit = item.optString("total_sakit", "0")
                val izin = item.optString("total_izin", "0")
                val alfa = item.optString("total_alfa", "0")

                holder.tvHadir.text = "Hadir: $hadir"
                holder.tvAlfa.text = "S: $sakit   I: $izin   A: $alfa"
                holder.tvAlfa.setTextColor(Color.DKGRAY)

                // Logic Navigasi ke Detail Absen Guru
                holder.itemView.isClickable = true // Aktifkan klik
                // The click handler reads selectedDate when tapped, so it uses the date current at
                // that moment, not the date the list was loaded for.
                holder.itemView.setOnClickListener {
                    try {
                        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                        // A parse failure, the !! below, or a missing "nama_lengkap" or "nip" all
                        // end in the catch and show the toast.
                        val dateObj = sdf.parse(selectedDate)

                        val cal = Calendar.getInstance()
                        cal.time = dateObj!!

                        val dayOfWeek = cal.get(Calendar.DAY_OF_WEEK)
                        // Calendar numbers Sunday 1 through Saturday 7, with Monday 2. Wednesday
                        // (4) gives 2-4=-2, back to Monday; Saturday (7) gives -5; Sunday gives
                        // -6, so a Sunday belongs to the week that began six days earlier.
                        val diffToMonday = if (dayOfWeek == Calendar.SUNDAY) -6 else (Calendar.MONDAY - dayOfWeek)
                        cal.add(Calendar.DAY_OF_MONTH, diffToMonday)

                        val tglSenin = sdf.format(cal.time)
                        // Monday plus 5 days is Saturday, so the detail range covers six days.
                        cal.add(Calendar.DAY_OF_MONTH, 5) // Tambah 5 hari = Sabtu
                        val tglSabtu = sdf.format(cal.time)

                        val intent = Intent(this@LaporanGuruActivity, DetailAbsenGuruActivity::class.java)
                        // getString is used here instead of optString, so a missing name or NIP
                        // throws into the catch and no screen is opened.
                        intent.putExtra("NAMA", item.getString("nama_lengkap"))
                        intent.putExtra("NIP", item.getString("nip"))
                        intent.putExtra("TGL_AWAL", tglSenin)
                        intent.putExtra("TGL_AKHIR", tglSabtu)
                        startActivity(intent)

                    } catch (e: Exception) {
                        Toast.makeText(this@LaporanGuruActivity, "Gagal memproses tanggal", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        /**
         * Row count is the length of the array passed in; the adapter never changes it.
         */
        override fun getItemCount(): Int = data.length()
    }
}
