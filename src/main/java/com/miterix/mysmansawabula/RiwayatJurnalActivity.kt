/*
 * Shows a teacher's teaching-journal history for one Monday-to-Saturday week and one school year,
 * and downloads that same range as a PDF. Startup picks the current week, then asks the API for
 * the school years; when they arrive the spinner is filled and the first history load runs.
 * Changing the year or picking a date reloads the list through a POST request on a Volley queue.
 * The download button goes through a chain of steps: notification permission, then storage
 * permission, then executeManualDownload. That last step streams the PDF on a background thread
 * and reports progress in a notification. startDate, endDate and selectedTahunId are shared by the
 * list request and the download URL, so both always use the same filter.
 */
package com.miterix.mysmansawabula

import android.Manifest
import android.app.DatePickerDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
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
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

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
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.Executors

import org.json.JSONObject

/**
 * Holds all state in fields, and every result from the network or the background thread is applied
 * on the main thread.
 */
class RiwayatJurnalActivity : AppCompatActivity() {

    private lateinit var rvRiwayat: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var fabDownload: FloatingActionButton
    private lateinit var spinnerTA: Spinner
    private lateinit var btnPilihTanggal: LinearLayout
    private lateinit var tvFilterTanggal: TextView

    /**
     * One endpoint serves two requests, told apart by the POST field mode: "init" returns the
     * school years and the active id, and "data" returns the journal rows for the filter.
     */
    private val URL_API = "https://sekolah.example/api/guru/api_riwayat_jurnal.php"
    /**
     * Called with GET and query parameters nip, start, end and tahun_id; a 200 response body is
     * written to disk as the PDF.
     */
    private val URL_DOWNLOAD = "https://sekolah.example/api/guru/api_cetak_jurnal_android.php"

    /**
     * The same list instance is cleared and refilled by loadRiwayat and then handed to a new
     * RiwayatAdapter, so the adapter reads it directly without a copy.
     */
    private val listData = ArrayList<RiwayatModel>()
    /**
     * Kept parallel to the spinner labels, so spinner position i maps to listTahunId[i].
     */
    private val listTahunId = ArrayList<Int>()
    /**
     * Stays 0 until the school-year response arrives; loadRiwayat is first called only after it
     * has been set.
     */
    private var selectedTahunId = 0
    /**
     * Both dates use the yyyy-MM-dd format and are written only by setWeekRangeFromDate.
     */
    private var startDate = ""
    private var endDate = ""
    /**
     * Makes the spinner listener skip its first callback. Spinner reports the initial selection on
     * its own, and initTahunAjaran already loads the data for that year.
     */
    private var isInit = true
    private val requestQueue by lazy { Volley.newRequestQueue(this) }

    // --- IMPLEMENTASI DOWNLOAD MANUAL ---
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Posts results from the executor thread back to the main thread, because Toasts, views and
     * the notification builder state are handled there.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val CHANNEL_ID = "download_channel_sman1"
    /**
     * Each notify uses the same id, so progress, success and failure all replace one notification
     * instead of stacking.
     */
    private val NOTIF_ID = 101

    // Launcher Izin
    private val requestNotificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { if (it) checkStorageAndDownload() else { Toast.makeText(this, "Tanpa izin notifikasi, progress tidak akan tampil di status bar.", Toast.LENGTH_SHORT).show(); checkStorageAndDownload() } }
    /**
     * Used only below Android Q. A denial stops the download, unlike a notification denial, which
     * still lets the download go ahead.
     */
    private val requestStoragePermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { if (it) executeManualDownload() else Toast.makeText(this, "Izin penyimpanan ditolak!", Toast.LENGTH_SHORT).show() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_riwayat_jurnal)

        // statusBarColor only takes effect when the window draws the system bar backgrounds, so
        // the flag is set first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#0D47A1")

        // The channel must exist before executeManualDownload posts a notification on Android O
        // and later.
        createNotificationChannel()

        rvRiwayat = findViewById(R.id.rvRiwayat)
        tvEmpty = findViewById(R.id.tvEmpty)
        progressBar = findViewById(R.id.progressBar)
        fabDownload = findViewById(R.id.fabDownload)
        spinnerTA = findViewById(R.id.spinnerTahunAjaran)
        btnPilihTanggal = findViewById(R.id.btnPilihTanggal)
        tvFilterTanggal = findViewById(R.id.tvFilterTanggal)

        rvRiwayat.layoutManager = LinearLayoutManager(this)

        // Inisialisasi Default ke Minggu Ini
        val cal = Calendar.getInstance()
        // This must come after tvFilterTanggal is found, because it writes the label. It moves cal
        // back to Monday (Thursday goes back three days, Sunday goes back six to the previous
        // Monday) and then forward five days to Saturday.
        setWeekRangeFromDate(cal)

        // Starts the request chain that sets selectedTahunId and then makes the first loadRiwayat
        // call.
        initTahunAjaran()

        // Klik Pilih Tanggal -> Langsung (Tanpa Konfirmasi)
        btnPilihTanggal.setOnClickListener {
            // The picker opens on today. The chosen day's Monday-to-Saturday week replaces the
            // range, and the list reloads for the currently selected year.
            showDatePicker()
        }

        // Klik Download -> Cek izin lalu unduh
        fabDownload.setOnClickListener {
            // This is the start of the permission chain, which always ends in
            // executeManualDownload unless storage permission is denied below Android Q.
            checkNotificationPermission()
        }
    }

    override fun onDestroy() {
        // Stops pending Volley requests so their callbacks do not touch this activity after it is
        // destroyed.
        requestQueue.stop()
        // shutdown accepts no new tasks but lets a running download finish.
        executor.shutdown()
        super.onDestroy()
    }

    // --- LOGIKA DOWNLOAD MANUAL ---

    private fun createNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val name = "Download Jurnal"
            val descriptionText = "Notifikasi progress download jurnal"
            // Low importance keeps the progress updates silent.
            val importance = NotificationManager.IMPORTANCE_LOW
            val channel = NotificationChannel(CHANNEL_ID, name, importance).apply { description = descriptionText }
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun checkNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13; on older versions the
        // flow goes straight to the storage check.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            when {
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED -> checkStorageAndDownload()
                else -> requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        } else { checkStorageAndDownload() }
    }

    private fun checkStorageAndDownload() {
        // From Android Q the file is inserted through MediaStore, which needs no storage
        // permission, so only older versions ask for it.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) executeManualDownload() else requestStoragePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else { executeManualDownload() }
    }

    private fun executeManualDownload() {
        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        val nip = sharedPref.getString("NIP_USERNAME", "")
        // With no saved NIP the URL cannot be built, so nothing starts and the button stays
        // enabled.
        if (nip.isNullOrEmpty()) { Toast.makeText(this, "Sesi habis, login ulang.", Toast.LENGTH_SHORT).show(); return }

        Toast.makeText(this, "Mulai mengunduh...", Toast.LENGTH_SHORT).show()
        // Blocks a second tap while this download runs; the success and failure callbacks turn the
        // button back on.
        fabDownload.isEnabled = false

        // The timestamp keeps repeated downloads of the same week from sharing a file name.
        val fileName = "Jurnal_Guru_${startDate}_${System.currentTimeMillis()}.pdf"
        // Only nip is URL-encoded. The dates contain only digits and hyphens because they are
        // formatted with Locale.US.
        val downloadUrl = "$URL_DOWNLOAD?nip=${URLEncoder.encode(nip, "UTF-8")}&start=$startDate&end=$endDate&tahun_id=$selectedTahunId"

        val notificationManager = NotificationManagerCompat.from(this)
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Mengunduh Jurnal")
            .setContentText("Mohon tunggu...")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setProgress(100, 0, true)

        // The first notification shows indeterminate progress until the content length is known.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) notificationManager.notify(NOTIF_ID, builder.build())

        executor.execute {
            var count: Int
            var input: InputStream? = null
            var output: OutputStream? = null
            var connection: HttpURLConnection? = null
            var fileUri: Uri? = null
            try {
                val url = URL(downloadUrl)
                connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connect()

                // Any status other than 200 is thrown into the catch block, which reports failure
                // and resets the UI.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) throw Exception("Server Error: ${connection.responseCode}")

                // This is -1 when the server sends no length; progress then stays indeterminate,
                // but the bytes are still copied.
                val fileLength = connection.contentLength
                input = connection.inputStream

                // On Android Q and later the file is created as a Downloads entry, and fileUri is
                // kept so the catch block can remove it.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    val contentValues = ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, fileName); put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf"); put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS) }
                    val resolver = contentResolver
                    fileUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
                    output = fileUri?.let { resolver.openOutputStream(it) }
                } else {
                    // Below Android Q the file goes straight into the public Downloads folder,
                    // which is created if missing.
                    val targetDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    if (!targetDir.exists()) targetDir.mkdirs()
                    val file = File(targetDir, fileName)
                    Uri.fromFile(file)
                    output = FileOutputStream(file)
                }

                // insert or openOutputStream can return null, which is turned into the same
                // failure path as a network error.
                if (output == null) throw Exception("Gagal membuat file output")

                val data = ByteArray(4096)
                var total: Long = 0
                // Because this starts at 0, the first chunk always triggers a notification update.
                var lastUpdate: Long = 0

                while (input.read(data).also { count = it } != -1) {
                    total += count
                    output.write(data, 0, count)
                    // Perbarui notifikasi paling sering tiap 500 ms
                    if (System.currentTimeMillis() - lastUpdate > 500) {
                        if (fileLength > 0) {
                            // total is a Long, so total * 100 cannot overflow; for example 2048 of
                            // 8192 bytes gives 25.
                            val progress = (total * 100 / fileLength).toInt()
                            builder.setProgress(100, progress, false).setContentText("$progress% terunduh")
                        }
                        // The permission is checked on every update, because it can be missing
                        // while the download still goes ahead.
                        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) notificationManager.notify(NOTIF_ID, builder.build())
                        lastUpdate = System.currentTimeMillis()
                    }
                }

                // Runs after the whole body has been written. The streams are closed by the
                // finally block on the worker thread.
                handler.post {
                    Toast.makeText(this, "DOWNLOAD BERHASIL! ✅", Toast.LENGTH_LONG).show()
                    fabDownload.isEnabled = true
                    builder.setContentText("Download Selesai").setProgress(0, 0, false).setOngoing(false).setSmallIcon(android.R.drawable.stat_sys_download_done).setAutoCancel(true)
                    // Tapping the finished notification opens the system list of downloads, not
                    // the PDF itself.
                    val intent = Intent(android.app.DownloadManager.ACTION_VIEW_DOWNLOADS).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                    // FLAG_IMMUTABLE is required for PendingIntents from Android 12.
                    val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
                    builder.setContentIntent(pendingIntent)
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) notificationManager.notify(NOTIF_ID, builder.build())
                }

            } catch (e: Exception) {
                // A partly written Downloads entry is removed so no broken PDF stays behind.
                fileUri?.let { runCatching { contentResolver.delete(it, null, null) } }
                // The message shown is the exception text, for example "Server Error: 500" from
                // the status check.
                handler.post {
                    Toast.makeText(this, "Gagal: ${e.message}", Toast.LENGTH_LONG).show()
                    fabDownload.isEnabled = true
                    builder.setContentText("Download Gagal").setProgress(0, 0, false).setOngoing(false)
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) notificationManager.notify(NOTIF_ID, builder.build())
                }
            } finally { output?.close(); input?.close(); connection?.disconnect() }
        }
    }

    // --- LOGIKA TANGGAL, TA & LOAD DATA ---
    private fun showDatePicker() { val cal = Calendar.getInstance(); DatePickerDialog(this, { _, y, m, d -> val sel = Calendar.getInstance(); sel.set(y, m, d); setWeekRangeFromDate(sel); loadRiwayat() }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show() }
    // Rentang Senin sampai Sabtu dari minggu tanggal yang dipilih
    private fun setWeekRangeFromDate(cal: Calendar) { while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) { cal.add(Calendar.DAY_OF_YEAR, -1) }; val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US); val sdfShow = SimpleDateFormat("dd MMM", Locale("id", "ID")); startDate = sdf.format(cal.time); val startShow = sdfShow.format(cal.time); cal.add(Calendar.DAY_OF_YEAR, 5); endDate = sdf.format(cal.time); val endShow = sdfShow.format(cal.time); tvFilterTanggal.text = "$startShow - $endShow" }
    /**
     * listTahunId is filled in the same order as the spinner labels, so a spinner position indexes
     * straight into it. If no entry matches active_id, activeIndex stays 0 and the first year is
     * selected. A non-success status leaves the spinner empty and no data is loaded; a parse or
     * network error also says so.
     */
    private fun initTahunAjaran() { val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE); val nip = sharedPref.getString("NIP_USERNAME", ""); val request = object : StringRequest(Method.POST, URL_API, { response -> try { val json = JSONObject(response); if (json.getString("status") == "success") { val dataArray = json.getJSONArray("data"); val taNames = ArrayList<String>(); var activeIndex = 0; for (i in 0 until dataArray.length()) { val item = dataArray.getJSONObject(i); taNames.add(item.getString("label")); listTahunId.add(item.getInt("id")); if (item.getInt("id") == json.getInt("active_id")) activeIndex = i }; val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, taNames); adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); spinnerTA.adapter = adapter; spinnerTA.setSelection(activeIndex); spinnerTA.onItemSelectedListener = object : AdapterView.OnItemSelectedListener { override fun onItemSelected(p: AdapterView<*>?, v: View?, position: Int, id: Long) { selectedTahunId = listTahunId[position]; if(!isInit) loadRiwayat(); isInit = false }; override fun onNothingSelected(p: AdapterView<*>?) {} }; selectedTahunId = listTahunId[activeIndex]; loadRiwayat() } } catch(e:Exception){ Toast.makeText(this, "Gagal memuat tahun ajaran", Toast.LENGTH_SHORT).show() } }, { Toast.makeText(this, "Gagal memuat tahun ajaran", Toast.LENGTH_SHORT).show() }) { override fun getParams(): Map<String, String> { return mapOf("mode" to "init", "nip" to (nip ?: "")) } }; requestQueue.add(request) }
    /**
     * listData is cleared only on a success response. jurnal_id falls back to 0, but every other
     * field is required, and a missing one ends parsing in the catch. A parse or network error
     * shows the load error in the empty text.
     */
    private fun loadRiwayat() { progressBar.visibility = View.VISIBLE; tvEmpty.visibility = View.GONE; rvRiwayat.visibility = View.GONE; val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE); val nip = sharedPref.getString("NIP_USERNAME", ""); val request = object : StringRequest(Method.POST, URL_API, { response -> progressBar.visibility = View.GONE; try { val json = JSONObject(response); if (json.getString("status") == "success") { listData.clear(); val dataArray = json.getJSONArray("data"); if (dataArray.length() > 0) { for (i in 0 until dataArray.length()) { val item = dataArray.getJSONObject(i); listData.add(RiwayatModel(item.optInt("jurnal_id", 0), item.getString("hari_tanggal"), item.getString("jam_mengajar"), item.getString("mapel"), item.getString("kelas"), item.getString("materi"), item.getString("status"))) }; rvRiwayat.visibility = View.VISIBLE; rvRiwayat.adapter = RiwayatAdapter(this, listData) } else { tvEmpty.visibility = View.VISIBLE; tvEmpty.text = "Tidak ada jadwal pada rentang ini." } } } catch (e: Exception) { rvRiwayat.adapter?.notifyDataSetChanged(); tvEmpty.visibility = View.VISIBLE; tvEmpty.text = "Gagal memuat data." } }, { progressBar.visibility = View.GONE; tvEmpty.visibility = View.VISIBLE; tvEmpty.text = "Gagal memuat data." }) { override fun getParams(): Map<String, String> { return mapOf("mode" to "data", "nip" to (nip ?: ""), "tahun_id" to selectedTahunId.toString(), "start_date" to startDate, "end_date" to endDate) } }; requestQueue.add(request) }

    /**
     * The field order matches the constructor call in loadRiwayat: jurnal_id, hari_tanggal,
     * jam_mengajar, mapel, kelas, materi, status.
     */
    data class RiwayatModel(val id: Int, val tgl: String, val jam: String, val mapel: String, val kls: String, val materi: String, val status: String)

    /**
     * Reads the list it is given by index, so it shows whatever listData holds at bind time.
     */
    inner class RiwayatAdapter(val ctx: Context, val data: ArrayList<RiwayatModel>) : RecyclerView.Adapter<RiwayatAdapter.Holder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder { return Holder(LayoutInflater.from(ctx).inflate(R.layout.item_riwayat_jurnal, parent, false)) }
        /**
         * Both branches set the text color and typeface, because recycled holders would otherwise
         * keep the style of the previous row. The status is normalized first ("Belum Diisi" or
         * anything containing "Alfa" becomes "Alpa"), and the badge color is then picked from the
         * displayed text. Any status outside the four known ones is shown gray.
         */
        override fun onBindViewHolder(holder: Holder, position: Int) { val d = data[position]; holder.tvTgl.text = d.tgl; holder.tvMapel.text = d.mapel; holder.tvKls.text = "${d.kls} • ${d.jam}"; if (d.materi == "-" || d.materi.isEmpty() || d.materi.contains("Belum Mengisi")) { holder.tvMat.text = "Belum mengisi jurnal"; holder.tvMat.setTextColor(Color.parseColor("#E57373")); holder.tvMat.setTypeface(null, Typeface.ITALIC) } else { holder.tvMat.text = d.materi; holder.tvMat.setTextColor(Color.parseColor("#444444")); holder.tvMat.setTypeface(null, Typeface.NORMAL) }; holder.badge.text = if (d.status == "Belum Diisi" || d.status.contains("Alfa")) "Alpa" else d.status; val bg = GradientDrawable(); bg.shape = GradientDrawable.RECTANGLE; bg.cornerRadius = 30f; bg.setColor(when(holder.badge.text) { "Hadir" -> Color.parseColor("#10B981"); "Izin" -> Color.parseColor("#F39C12"); "Sakit" -> Color.parseColor("#3498DB"); "Alpa" -> Color.parseColor("#C62828"); else -> Color.GRAY }); holder.badge.background = bg }
        override fun getItemCount(): Int { return data.size }
        /**
         * Looks up the row views once per holder so binding does not search the layout again.
         */
        inner class Holder(v: View) : RecyclerView.ViewHolder(v) { val tvTgl: TextView = v.findViewById(R.id.tvTanggal); val tvMapel: TextView = v.findViewById(R.id.tvMapel); val tvKls: TextView = v.findViewById(R.id.tvKelasJam); val tvMat: TextView = v.findViewById(R.id.tvMateri); val badge: TextView = v.findViewById(R.id.tvStatusBadge) }
    }
}
