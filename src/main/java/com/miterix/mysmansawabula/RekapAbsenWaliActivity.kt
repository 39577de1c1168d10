/*
 * Shows an attendance recap fetched from a server for the NIP stored in the USER_SESSION
 * preferences, in one of two tabs: per-student counts for the "kelas" category, or a list of
 * students whose extracurricular entries expand on tap for "ekskul". The tab, the spinner range
 * and the picked date are kept in the shared fields kategoriAbsen, rentangMode, startDate and
 * endDate. A tab change, or a range or date change while on the kelas tab, calls loadData, which
 * posts those fields with Volley and installs AdapterKelas or AdapterEkskul. On the kelas tab a
 * floating button first asks for notification and storage permission where needed. It then streams
 * a PDF for the same range on a background executor into Downloads, reporting through a
 * notification and main-thread toasts.
 */
package com.miterix.mysmansawabula

import android.Manifest
import android.app.DatePickerDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONObject

class RekapAbsenWaliActivity : AppCompatActivity() {

    private lateinit var rvRekap: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var fabDownload: FloatingActionButton

    private lateinit var btnPilihTanggal: LinearLayout
    private lateinit var tvFilterTanggal: TextView
    private lateinit var spinnerRentang: Spinner

    // Komponen Tab Switcher
    private lateinit var cardFilterRentang: CardView
    private lateinit var cardTabKelas: CardView
    private lateinit var cardTabEkskul: CardView
    private lateinit var tvTabKelas: TextView
    private lateinit var tvTabEkskul: TextView

    /**
     * Endpoint for the recap POST; it is also the Volley tag, so cancelAll(URL_API) drops any
     * recap request still queued.
     */
    private val URL_API = "https://sekolah.example/api/guru/api_rekap_absen_wali.php"
    /**
     * Endpoint for the PDF; executeManualDownload appends its parameters as a query string instead
     * of posting them.
     */
    private val URL_DOWNLOAD = "https://sekolah.example/api/guru/api_cetak_rekap_absen_android.php"

    /**
     * Range bounds in yyyy-MM-dd form, written by setWeekRangeFromDate and setMonthRangeFromDate
     * and cleared in semester mode; both loadData and the download URL read them.
     */
    var startDate = ""
    var endDate = ""
    /**
     * Holds "minggu", "bulan" or "semester" from the spinner position; updateDateRangeUI uses it
     * to choose how the bounds are derived, and it is sent as rentang.
     */
    var rentangMode = "minggu"

    // KATEGORI ABSEN: "kelas" atau "ekskul"
    var kategoriAbsen = "kelas"

    /**
     * Anchor date for the range, starting at the current date; the picker writes into it, while
     * the week and month helpers work on clones so their arithmetic never shifts it.
     */
    private val selectedCalendar = Calendar.getInstance()
    /**
     * A single worker thread, so download tasks run one after another; the button is also disabled
     * while one runs.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Main-thread handler through which the download worker posts toasts, button state and
     * notification updates.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var requestQueue: RequestQueue

    /**
     * Channel id used both when creating the channel and when building the download notification.
     */
    private val CHANNEL_ID = "download_absen_channel"
    /**
     * Reusing one id lets the finished or failed notice replace the ongoing progress notice.
     */
    private val NOTIF_ID = 303

    /**
     * One row of the kelas tab; pc and b are read with optInt, so a response without those keys
     * shows 0, while a missing key among the other counts makes the whole parse fail.
     */
    data class RekapKelasModel(val nama: String, val nisn: String, val h: Int, val t: Int, val s: Int, val i: Int, val a: Int, val pc: Int, val b: Int)
    /**
     * One student in the ekskul tab, with the entries parsed from that student's ekskul_list
     * array.
     */
    data class RekapEkskulModel(val nama: String, val nisn: String, val ekskulList: ArrayList<DetailEkskulModel>, var isExpanded: Boolean = false)
    /**
     * One extracurricular entry; AdapterEkskul shows h, s, i and a in boxes labelled Hadir, Sakit,
     * Izin and Alpa.
     */
    data class DetailEkskulModel(val namaEkskul: String, val kelompok: String, val h: Int, val s: Int, val i: Int, val a: Int)

    /**
     * Registered as a property so it exists before the activity starts, as the Activity Result API
     * requires. A denied notification permission still continues to the storage step; only the
     * extra toast differs.
     */
    private val requestNotificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted -> if (isGranted) checkStorageAndDownload() else { Toast.makeText(this, "Notifikasi dimatikan, download tetap berjalan.", Toast.LENGTH_SHORT).show(); checkStorageAndDownload() } }
    /**
     * A storage denial ends the chain, so no download starts.
     */
    private val requestStoragePermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted -> if (isGranted) executeManualDownload() else Toast.makeText(this, "Izin penyimpanan ditolak!", Toast.LENGTH_SHORT).show() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_rekap_absen_final)

        // Lets the window draw the status bar background so the colour set next is applied.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#1E3A8A")
        // On Android 8 and later the channel must exist before executeManualDownload posts its
        // notification.
        createNotificationChannel()

        // INISIALISASI UI
        rvRekap = findViewById(R.id.rvRekap)
        tvEmpty = findViewById(R.id.tvEmpty)
        progressBar = findViewById(R.id.progressBar)
        fabDownload = findViewById(R.id.fabDownload)
        btnPilihTanggal = findViewById(R.id.btnPilihTanggal)
        tvFilterTanggal = findViewById(R.id.tvFilterTanggal)
        spinnerRentang = findViewById(R.id.spinnerRentang)

        cardFilterRentang = findViewById(R.id.cardFilterRentang)
        cardTabKelas = findViewById(R.id.cardTabKelas)
        cardTabEkskul = findViewById(R.id.cardTabEkskul)
        tvTabKelas = findViewById(R.id.tvTabKelas)
        tvTabEkskul = findViewById(R.id.tvTabEkskul)

        rvRekap.layoutManager = LinearLayoutManager(this)
        // Built here because it needs the activity context; onDestroy stops it.
        requestQueue = Volley.newRequestQueue(this)

        // There is no explicit loadData in onCreate. The spinner reports its initial selection
        // after layout, which runs updateDateRangeUI and, with kelas as the default tab, the first
        // load.
        setupSpinner()
        setupTabSwitcher() // Fungsi Klik Tab

        btnPilihTanggal.setOnClickListener { showDatePicker() }
        // Start of the download chain: notification permission, then storage permission, then
        // executeManualDownload.
        fabDownload.setOnClickListener { checkNotificationPermission() }

        // Set Default Tab
        updateTabUI()
    }

    override fun onDestroy() {
        // Cancelled recap requests deliver no response to their listeners after the activity is
        // gone.
        requestQueue.cancelAll(URL_API)
        requestQueue.stop()
        // shutdown lets a running download finish but accepts no new task.
        executor.shutdown()
        super.onDestroy()
    }

    // --- FUNGSI TAB SWITCHER ---
    private fun setupTabSwitcher() {
        // Clicking the tab that is already active does nothing, which avoids a duplicate reload.
        // kategoriAbsen is set before loadData, so both the request and the response parsing use
        // the new category.
        cardTabKelas.setOnClickListener {
            if (kategoriAbsen != "kelas") { kategoriAbsen = "kelas"; updateTabUI(); loadData() }
        }
        cardTabEkskul.setOnClickListener {
            if (kategoriAbsen != "ekskul") { kategoriAbsen = "ekskul"; updateTabUI(); loadData() }
        }
    }

    /**
     * Visual state only: the range card and the download button are shown only for kelas, so the
     * ekskul tab has neither range controls nor a PDF.
     */
    private fun updateTabUI() {
        if (kategoriAbsen == "kelas") {
            cardTabKelas.setCardBackgroundColor(Color.parseColor("#FFFFFF")); tvTabKelas.setTextColor(Color.parseColor("#1E3A8A"))
            cardTabEkskul.setCardBackgroundColor(Color.TRANSPARENT); tvTabEkskul.setTextColor(Color.parseColor("#93C5FD"))
            cardFilterRentang.visibility = View.VISIBLE
            fabDownload.visibility = View.VISIBLE
        } else {
            cardTabEkskul.setCardBackgroundColor(Color.parseColor("#FFFFFF")); tvTabEkskul.setTextColor(Color.parseColor("#1E3A8A"))
            cardTabKelas.setCardBackgroundColor(Color.TRANSPARENT); tvTabKelas.setTextColor(Color.parseColor("#93C5FD"))
            cardFilterRentang.visibility = View.GONE // Sembunyikan filter rentang saat Ekskul
            fabDownload.visibility = View.GONE // Sembunyikan download saat Ekskul
        }
    }

    private fun setupSpinner() {
        val rentangList = arrayOf("1 Minggu", "1 Bulan", "1 Semester Aktif")
        spinnerRentang.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, rentangList)
        spinnerRentang.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Positions follow the array above: 0 is week, 1 is month, and 2 is semester, which
            // hides the date button because the semester branch ignores selectedCalendar.
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, position: Int, p3: Long) {
                when (position) {
                    0 -> { rentangMode = "minggu"; btnPilihTanggal.visibility = View.VISIBLE }
                    1 -> { rentangMode = "bulan"; btnPilihTanggal.visibility = View.VISIBLE }
                    2 -> { rentangMode = "semester"; btnPilihTanggal.visibility = View.GONE }
                }
                updateDateRangeUI()
            }
            override fun onNothingSelected(p0: AdapterView<*>?) {}
        }
    }

    /**
     * Recomputes the bounds from selectedCalendar for the current mode. It reloads only on the
     * kelas tab; in ekskul the range card is hidden and the request carries whatever bounds were
     * last set.
     */
    private fun updateDateRangeUI() {
        when (rentangMode) {
            "minggu" -> setWeekRangeFromDate(selectedCalendar)
            "bulan" -> setMonthRangeFromDate(selectedCalendar)
            "semester" -> { startDate = ""; endDate = ""; tvFilterTanggal.text = "Satu Semester Aktif" }
        }
        if (kategoriAbsen == "kelas") loadData()
    }

    private fun showDatePicker() {
        // The picker's month is zero-based, like Calendar's, so it is stored without adjustment
        // before the range is recomputed.
        DatePickerDialog(this, { _, year, month, day -> selectedCalendar.set(year, month, day); updateDateRangeUI() }, selectedCalendar.get(Calendar.YEAR), selectedCalendar.get(Calendar.MONTH), selectedCalendar.get(Calendar.DAY_OF_MONTH)).show()
    }

    /**
     * Walks back one day at a time to the Monday on or before the date, then takes that Monday
     * plus five days as the end. For example, a Thursday steps back three days, giving Monday
     * through Saturday; a Sunday steps back six days to the previous Monday.
     */
    private fun setWeekRangeFromDate(cal: Calendar) {
        val tempCal = cal.clone() as Calendar
        while (tempCal.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) { tempCal.add(Calendar.DAY_OF_YEAR, -1) }
        // The server string uses Locale.US digits, while the label uses Indonesian month
        // abbreviations.
        val sdfDB = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val sdfShow = SimpleDateFormat("dd MMM", Locale("id", "ID"))
        startDate = sdfDB.format(tempCal.time)
        val startShow = sdfShow.format(tempCal.time)
        tempCal.add(Calendar.DAY_OF_YEAR, 5)
        endDate = sdfDB.format(tempCal.time)
        val endShow = sdfShow.format(tempCal.time)
        tvFilterTanggal.text = "$startShow - $endShow (1 Minggu)"
    }

    /**
     * Start is day 1 and end is getActualMaximum of the same month, so a 30-day month ends on day
     * 30 and February follows leap years. The label formats cal itself, which is in the same month
     * as the clone.
     */
    private fun setMonthRangeFromDate(cal: Calendar) {
        val tempCal = cal.clone() as Calendar
        val sdfDB = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val sdfShow = SimpleDateFormat("MMMM yyyy", Locale("id", "ID"))
        tempCal.set(Calendar.DAY_OF_MONTH, 1); startDate = sdfDB.format(tempCal.time)
        tempCal.set(Calendar.DAY_OF_MONTH, tempCal.getActualMaximum(Calendar.DAY_OF_MONTH)); endDate = sdfDB.format(tempCal.time)
        tvFilterTanggal.text = sdfShow.format(cal.time) + " (1 Bulan)"
    }

    private fun createNotificationChannel() {
        // Channels exist only from Android 8, so older versions skip this; low importance keeps
        // the progress notice free of sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { val name = "Download Absen"; val importance = NotificationManager.IMPORTANCE_LOW; val channel = NotificationChannel(CHANNEL_ID, name, importance); val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager; notificationManager.createNotificationChannel(channel) }
    }
    /**
     * POST_NOTIFICATIONS is a runtime permission only from Android 13; below that, the chain goes
     * straight to the storage check.
     */
    private fun checkNotificationPermission() { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) checkStorageAndDownload() else requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS) } else checkStorageAndDownload() }
    /**
     * WRITE_EXTERNAL_STORAGE is requested only below Android 10, where the file is written
     * directly into the public Downloads folder. From Android 10 on, MediaStore is used and no
     * permission is asked.
     */
    private fun checkStorageAndDownload() { if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) executeManualDownload() else requestStoragePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE) } else executeManualDownload() }

    private fun executeManualDownload() {
        // The nip is read from the session preferences and falls back to an empty string.
        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE); val nip = sharedPref.getString("NIP_USERNAME", "") ?: ""
        // The button stays disabled until the worker posts success or failure back to the main
        // thread.
        Toast.makeText(this, "Mulai mengunduh...", Toast.LENGTH_SHORT).show(); fabDownload.isEnabled = false
        // The millisecond timestamp gives each download its own file name.
        val fileName = "Rekap_Kelas_${rentangMode}_${System.currentTimeMillis()}.pdf"
        val downloadUrl = "$URL_DOWNLOAD?nip=$nip&start=$startDate&end=$endDate&rentang=$rentangMode"

        val notificationManager = NotificationManagerCompat.from(this)
        // setProgress(100, 0, true) shows an indeterminate bar. The same builder is changed later
        // for the final state, so that notification keeps its title and icon.
        val builder = NotificationCompat.Builder(this, CHANNEL_ID).setContentTitle("Mengunduh Rekap Kelas").setContentText("Mohon tunggu...").setSmallIcon(android.R.drawable.stat_sys_download).setPriority(NotificationCompat.PRIORITY_LOW).setOngoing(true).setProgress(100, 0, true)
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) notificationManager.notify(NOTIF_ID, builder.build())

        // Everything below runs off the main thread; every view change is posted through handler.
        executor.execute {
            // pendingUri and pendingFile record where output goes, so the catch block can remove a
            // partial download.
            var input: InputStream? = null; var output: OutputStream? = null; var connection: HttpURLConnection? = null; var pendingUri: Uri? = null; var pendingFile: File? = null
            try {
                val url = URL(downloadUrl); connection = url.openConnection() as HttpURLConnection; connection.requestMethod = "GET"; connection.connect()
                // A non-200 status takes the catch path, so the user sees a failure and no partial
                // file is kept.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) throw Exception("Server Error")
                val fileLength = connection.contentLength; input = connection.inputStream
                // From Android 10, the PDF is inserted into MediaStore Downloads under
                // DIRECTORY_DOWNLOADS and written through the resolver. Below that, a File is
                // created in the public Downloads directory, which is made first if it is missing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { val resolver = contentResolver; val contentValues = ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, fileName); put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf"); put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS) }; val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues); pendingUri = uri; output = if (uri != null) resolver.openOutputStream(uri) else null } else { val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS); if (!dir.exists()) dir.mkdirs(); val file = File(dir, fileName); pendingFile = file; output = FileOutputStream(file) }
                val data = ByteArray(4096); var total: Long = 0; var count: Int
                // Copies 4096-byte chunks until read returns -1, writing only the count actually
                // read.
                while (input.read(data).also { count = it } != -1) { total += count; output?.write(data, 0, count) }
                // The final notification drops the ongoing flag and the progress bar so the user
                // can dismiss it; it is posted only when POST_NOTIFICATIONS is granted.
                handler.post { Toast.makeText(this@RekapAbsenWaliActivity, "DOWNLOAD SUKSES! ✅", Toast.LENGTH_LONG).show(); fabDownload.isEnabled = true; builder.setContentText("Download Selesai").setProgress(0, 0, false).setOngoing(false).setAutoCancel(true); if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) notificationManager.notify(NOTIF_ID, builder.build()) }
            } catch (e: Exception) { runCatching { output?.close() }; output = null; pendingUri?.let { u -> runCatching { contentResolver.delete(u, null, null) } }; pendingFile?.delete(); handler.post { Toast.makeText(this@RekapAbsenWaliActivity, "Gagal: ${e.message}", Toast.LENGTH_LONG).show(); fabDownload.isEnabled = true; builder.setContentText("Download Gagal").setProgress(0, 0, false).setOngoing(false); if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) notificationManager.notify(NOTIF_ID, builder.build()) } } finally { output?.close(); input?.close(); connection?.disconnect() }
        }
    }

    /**
     * Shows the progress bar and hides both result views, then posts the current filters. The
     * listener picks the kelas or ekskul parser from kategoriAbsen at the time the response
     * arrives.
     */
    private fun loadData() {
        progressBar.visibility = View.VISIBLE; tvEmpty.visibility = View.GONE; rvRekap.visibility = View.GONE
        val nip = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE).getString("NIP_USERNAME", "")
        // --- REQUEST API DENGAN KIRIM KATEGORI ---
        val req = object : StringRequest(Request.Method.POST, URL_API, Response.Listener {
            progressBar.visibility = View.GONE
            try {
                val json = JSONObject(it)
                // A status other than success shows the server's message, an empty data array
                // shows a category-specific text, and any JSON error shows a fixed parse message.
                if (json.getString("status") == "success") {
                    val arr = json.getJSONArray("data")
                    if (arr.length() > 0) {
                        rvRekap.visibility = View.VISIBLE
                        if (kategoriAbsen == "kelas") {
                            val listKelas = ArrayList<RekapKelasModel>()
                            // Builds one RekapKelasModel per array element; a missing required key
                            // throws and switches to the parse error text.
                            for (i in 0 until arr.length()) { val obj = arr.getJSONObject(i); listKelas.add(RekapKelasModel(obj.getString("nama"), obj.getString("nisn"), obj.getInt("h"), obj.getInt("t"), obj.getInt("s"), obj.getInt("i"), obj.getInt("a"), obj.optInt("pc", 0), obj.optInt("b", 0))) }
                            rvRekap.adapter = AdapterKelas(listKelas)
                        } else {
                            val listEkskul = ArrayList<RekapEkskulModel>()
                            // Each student's nested ekskul_list becomes its own list of
                            // DetailEkskulModel; an empty nested array is accepted and gives zero
                            // entries.
                            for (i in 0 until arr.length()) { val obj = arr.getJSONObject(i); val arrEks = obj.getJSONArray("ekskul_list"); val subList = ArrayList<DetailEkskulModel>(); for (j in 0 until arrEks.length()) { val eks = arrEks.getJSONObject(j); subList.add(DetailEkskulModel(eks.getString("nama_ekskul"), eks.getString("kelompok"), eks.getInt("h"), eks.getInt("s"), eks.getInt("i"), eks.getInt("a"))) }; listEkskul.add(RekapEkskulModel(obj.getString("nama"), obj.getString("nisn"), subList)) }
                            rvRekap.adapter = AdapterEkskul(listEkskul)
                        }
                    } else { tvEmpty.visibility = View.VISIBLE; tvEmpty.text = if(kategoriAbsen == "ekskul") "Belum ada siswa yang mendaftar Ekstrakurikuler di kelas ini." else "Tidak ada absensi kelas pada rentang ini." }
                } else { tvEmpty.visibility = View.VISIBLE; tvEmpty.text = json.getString("message") }
            } catch (e: Exception) { tvEmpty.visibility = View.VISIBLE; tvEmpty.text = "Error parsing data" }
        }, Response.ErrorListener { progressBar.visibility = View.GONE; tvEmpty.visibility = View.VISIBLE; tvEmpty.text = "Gagal memuat data. Periksa koneksi." }) {
            // The map is sent as form parameters of the POST; kategori also decides which shape
            // the response data takes.
            override fun getParams(): Map<String, String> {
                return mapOf(
                    "mode" to "get_rekap",
                    "nip" to (nip ?: ""),
                    "tgl_mulai" to startDate,
                    "tgl_selesai" to endDate,
                    "rentang" to rentangMode,
                    "kategori" to kategoriAbsen // Menembakkan flag "kelas" atau "ekskul" ke server
                )
            }
        }
        // Cancelling first lets only the newest request reach the listener, so quick tab or date
        // changes cannot let an older response replace a newer one.
        requestQueue.cancelAll(URL_API)
        // The tag must match the one used in cancelAll here and in onDestroy.
        req.tag = URL_API
        requestQueue.add(req)
    }

    // --- ADAPTER KELAS ---
    class AdapterKelas(private val data: ArrayList<RekapKelasModel>) : RecyclerView.Adapter<AdapterKelas.Holder>() {
        /**
         * Looks up each count view once per holder, so binding only sets text.
         */
        class Holder(v: View) : RecyclerView.ViewHolder(v) { val tvNama: TextView = v.findViewById(R.id.tvNamaSiswa); val tvNisn: TextView = v.findViewById(R.id.tvNisn); val tvH: TextView = v.findViewById(R.id.tvH); val tvT: TextView = v.findViewById(R.id.tvT); val tvPC: TextView = v.findViewById(R.id.tvPC); val tvB: TextView = v.findViewById(R.id.tvB); val tvS: TextView = v.findViewById(R.id.tvS); val tvI: TextView = v.findViewById(R.id.tvI); val tvA: TextView = v.findViewById(R.id.tvA) }
        override fun onCreateViewHolder(p: ViewGroup, t: Int): Holder { return Holder(LayoutInflater.from(p.context).inflate(R.layout.item_rekap_absen_wali, p, false)) }
        /**
         * Each count is shown behind its letter prefix; the a count turns red when it is above
         * zero and dark grey otherwise.
         */
        override fun onBindViewHolder(h: Holder, i: Int) { val d = data[i]; h.tvNama.text = d.nama; h.tvNisn.text = d.nisn; h.tvH.text = "H: ${d.h}"; h.tvT.text = "T: ${d.t}"; h.tvPC.text = "PC: ${d.pc}"; h.tvB.text = "B: ${d.b}"; h.tvS.text = "S: ${d.s}"; h.tvI.text = "I: ${d.i}"; h.tvA.text = "A: ${d.a}"; h.tvA.setTextColor(if(d.a > 0) Color.RED else Color.DKGRAY) }
        override fun getItemCount() = data.size
    }

    // --- ADAPTER EKSKUL DROPDOWN ---
    class AdapterEkskul(private val data: ArrayList<RekapEkskulModel>) : RecyclerView.Adapter<AdapterEkskul.Holder>() {
        /**
         * Position of the one open row, or -1 when none is open. It is kept in the adapter, so at
         * most one row is expanded at a time.
         */
        private var expandedPosition = -1

        class Holder(v: View) : RecyclerView.ViewHolder(v) {
            val tvNamaSiswaEkskul: TextView = v.findViewById(R.id.tvNamaSiswaEkskul)
            val tvNisnSiswaEkskul: TextView = v.findViewById(R.id.tvNisnSiswaEkskul)
            val layoutKlikExpand: LinearLayout = v.findViewById(R.id.layoutKlikExpand)
            val layoutContainerEkskul: LinearLayout = v.findViewById(R.id.layoutContainerEkskul)
            val imgExpand: ImageView = v.findViewById(R.id.imgExpand)
        }
        override fun onCreateViewHolder(p: ViewGroup, t: Int): Holder { return Holder(LayoutInflater.from(p.context).inflate(R.layout.item_rekap_ekskul_wali, p, false)) }

        override fun onBindViewHolder(h: Holder, i: Int) {
            val d = data[i]
            h.tvNamaSiswaEkskul.text = d.nama
            h.tvNisnSiswaEkskul.text = "NISN: ${d.nisn} (${d.ekskulList.size} Kegiatan)"

            // Atur status buka/tutup murni dinamis dari adapter
            val isExpanded = i == expandedPosition
            // Visibility is set on every bind, because a recycled holder may still show the state
            // of another row.
            h.layoutContainerEkskul.visibility = if (isExpanded) View.VISIBLE else View.GONE
            // The arrow is rotated 270 degrees when the row is open and 90 when it is closed.
            h.imgExpand.rotation = if (isExpanded) 270f else 90f

            // Klik Header
            h.layoutKlikExpand.setOnClickListener {
                // Tapping the open row closes it. Tapping another row opens it and refreshes the
                // previously open one. For example, with row 2 open, a tap on row 5 sets
                // expandedPosition to 5 and rebinds rows 2 and 5.
                val prevExpanded = expandedPosition
                if (expandedPosition == i) {
                    expandedPosition = -1
                    notifyItemChanged(i)
                } else {
                    expandedPosition = i
                    if (prevExpanded != -1) notifyItemChanged(prevExpanded)
                    notifyItemChanged(expandedPosition)
                }
            }

            // --- PEMBUATAN KONTEN EKSKUL TANPA XML TERPISAH ---
            val ctx = h.itemView.context
            // Holders are recycled, so the views built for an earlier student must be removed
            // before this student's entries are added.
            h.layoutContainerEkskul.removeAllViews() // Kosongkan isi dropdown

            // Garis pembatas di atas
            if (d.ekskulList.isNotEmpty()) {
                // The divider is added only when there are entries; a student with none gets an
                // empty container.
                val div = View(ctx)
                val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2)
                params.setMargins(0, 16, 0, 16)
                div.layoutParams = params
                div.setBackgroundColor(Color.parseColor("#F1F5F9"))
                h.layoutContainerEkskul.addView(div)
            }

            // Looping Daftar Ekskul Siswa
            for (eks in d.ekskulList) {
                // Each entry gets a vertical block with its title and a stats row, padded at the
                // bottom to separate it from the next one.
                val layEks = LinearLayout(ctx)
                layEks.orientation = LinearLayout.VERTICAL
                layEks.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                layEks.setPadding(0, 0, 0, 24)

                // Judul Ekskul
                val tvTitle = TextView(ctx)
                tvTitle.text = "${eks.namaEkskul} (${eks.kelompok})"
                tvTitle.textSize = 13f; tvTitle.setTextColor(Color.parseColor("#0F172A")); tvTitle.setTypeface(null, Typeface.BOLD)
                layEks.addView(tvTitle)

                // Baris Stat (H, S, I, A)
                val rowStats = LinearLayout(ctx)
                // A weightSum of 4, with each box at width 0 and weight 1, gives four equal
                // columns.
                rowStats.orientation = LinearLayout.HORIZONTAL; rowStats.weightSum = 4f
                val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                params.topMargin = 16
                rowStats.layoutParams = params

                // Helper bikin kotak hitungan H/S/I/A
                fun createBox(title: String, value: Int, bgStr: String, textStr: String): View {
                    val box = LinearLayout(ctx)
                    box.orientation = LinearLayout.VERTICAL
                    // Width 0 with weight 1 lets the parent split its width evenly; the small side
                    // margins keep the boxes apart.
                    val bParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    bParams.setMargins(4, 0, 4, 0)
                    box.layoutParams = bParams; box.gravity = Gravity.CENTER; box.setPadding(0, 16, 0, 16)

                    // A rounded GradientDrawable is built per box, so the four boxes can carry
                    // different background colours.
                    val bg = GradientDrawable(); bg.setColor(Color.parseColor(bgStr)); bg.cornerRadius = 16f
                    box.background = bg

                    val tvT = TextView(ctx); tvT.text = title; tvT.textSize = 9f; tvT.setTextColor(Color.parseColor(textStr)); tvT.setTypeface(null, Typeface.BOLD)
                    val tvV = TextView(ctx); tvV.text = value.toString(); tvV.textSize = 18f; tvV.setTextColor(Color.parseColor(textStr)); tvV.setTypeface(null, Typeface.BOLD); tvV.setPadding(0, 4, 0, 0)

                    box.addView(tvT); box.addView(tvV); return box
                }

                // The order of these calls fixes the column order: Hadir, Sakit, Izin, Alpa.
                rowStats.addView(createBox("Hadir", eks.h, "#ECFDF5", "#10B981")) // Hijau
                rowStats.addView(createBox("Sakit", eks.s, "#EFF6FF", "#3B82F6")) // Biru
                rowStats.addView(createBox("Izin", eks.i, "#FFFBEB", "#F59E0B"))  // Kuning
                rowStats.addView(createBox("Alpa", eks.a, "#FEF2F2", "#EF4444"))  // Merah

                layEks.addView(rowStats)
                h.layoutContainerEkskul.addView(layEks)
            }
        }
        override fun getItemCount() = data.size
    }
}
