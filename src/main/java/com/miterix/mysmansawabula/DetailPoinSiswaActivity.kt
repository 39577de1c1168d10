/*
 * Shows one student's point record for a chosen period and lets the user save it as a PDF in
 * Downloads. onCreate reads the student and period from the intent, binds the views, then
 * loadDetail posts them to the detail endpoint and fills the header, the history list and the
 * optional log list from the JSON reply. A tap on the download button runs a chain:
 * checkNotificationPermission, then checkStorageAndDownload, then executeManualDownload. The
 * permission launchers resume that chain from their callbacks. The download runs on a single
 * background thread and posts toasts, button state and notification changes back to the main
 * thread through the handler.
 */
package com.miterix.mysmansawabula

import android.Manifest
import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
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
import android.widget.LinearLayout
import android.widget.ProgressBar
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

import com.android.volley.Request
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
import java.util.Locale
import java.util.concurrent.Executors

import org.json.JSONObject

/**
 * The nested HistoryAdapter and LogAdapter are static classes with no reference to this activity,
 * and they only render the lists that loadDetail builds.
 */
class DetailPoinSiswaActivity : AppCompatActivity() {

    /**
     * These lateinit views are bound in initViews, which onCreate calls before loadDetail and
     * before setting the button listener; reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var tvNama: TextView
    private lateinit var tvNisn: TextView
    private lateinit var tvKelas: TextView
    private lateinit var tvTotalPoin: TextView
    private lateinit var tvPeriode: TextView
    private lateinit var rvHistory: RecyclerView
    private lateinit var rvLogs: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var fabDownload: FloatingActionButton

    // URL API
    private val URL_API = "https://school.example/api/guru/api_detail_poin_siswa.php"
    /**
     * The download endpoint takes its inputs as GET query parameters, while URL_API takes form
     * parameters through a POST.
     */
    private val URL_DOWNLOAD = "https://school.example/api/guru/api_generate_detail_poin_pdf.php"

    /**
     * If the intent has no extras, nisn stays empty and tahunId stays "0". Both values are still
     * sent unchanged to both endpoints and used in the PDF file name.
     */
    private var nisn: String = ""
    private var tahunId: String = "0"

    // Variabel Download Background
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Bound to the main looper so the executor thread can post view and toast work back to the UI
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The lazy queue is first created by loadDetail during onCreate, so the stop call in onDestroy
     * finds an existing queue.
     */
    private val requestQueue by lazy { Volley.newRequestQueue(this) }

    // Konfigurasi Notifikasi
    private val CHANNEL_ID = "download_poin_channel"
    /**
     * Every notify call in the download uses this one ID, so each progress update replaces the
     * single notification instead of adding a new one.
     */
    private val NOTIF_ID = 202

    // --- LAUNCHER IZIN ---

    private val requestNotificationPermission: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            // Both branches continue to the storage step, because a denied notification permission
            // only hides the progress notification and does not stop the download.
            checkStorageAndDownload()
        } else {
            Toast.makeText(this, "Izin notifikasi ditolak, download tetap berjalan di background.", Toast.LENGTH_SHORT).show()
            checkStorageAndDownload()
        }
    }

    private val requestStoragePermission: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            // Unlike notification denial, storage denial ends the chain here and no download
            // starts.
            executeManualDownload()
        } else {
            Toast.makeText(this, "Izin penyimpanan wajib untuk download!", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The action bar is hidden and the status bar is given a fixed color, which needs
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set so the window paints it.
        supportActionBar?.hide()
        setContentView(R.layout.activity_detail_poin_siswa)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#0D47A1")

        // The channel must exist before the first notify that uses CHANNEL_ID on API 26 and later,
        // so it is created before any download can start.
        createNotificationChannel()

        nisn = intent.getStringExtra("NISN") ?: ""
        tahunId = intent.getStringExtra("TAHUN_ID") ?: "0"

        initViews()
        // The detail request starts right after the views are bound, because its callbacks write
        // into them.
        loadDetail()

        fabDownload.setOnClickListener {
            // The button is disabled by executeManualDownload until the background task posts
            // success or failure, so a second tap cannot queue a parallel download.
            checkNotificationPermission()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdown stops the executor from taking new tasks but lets a running download finish.
        // stop on the queue keeps pending Volley callbacks from reaching this destroyed activity.
        executor.shutdown()
        requestQueue.stop()
    }

    private fun initViews() {
        tvNama = findViewById(R.id.tvNamaSiswa)
        tvNisn = findViewById(R.id.tvNisn)
        tvKelas = findViewById(R.id.tvKelas)
        tvTotalPoin = findViewById(R.id.tvTotalPoin)
        tvPeriode = findViewById(R.id.tvPeriodeInfo)
        rvHistory = findViewById(R.id.rvHistory)
        rvLogs = findViewById(R.id.rvLogs)
        progressBar = findViewById(R.id.progressBar)
        fabDownload = findViewById(R.id.fabDownload)

        rvHistory.layoutManager = LinearLayoutManager(this)
        rvLogs.layoutManager = LinearLayoutManager(this)

        // This placeholder stays until loadDetail replaces it with the server period or with
        // "Periode: -" on failure.
        tvPeriode.text = "Memuat periode..."
    }

    private fun createNotificationChannel() {
        // Notification channels only exist from Android O, so older versions skip this and use the
        // builder priority instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "Download Poin"
            val descriptionText = "Notifikasi download laporan poin"
            // IMPORTANCE_LOW shows the notification without sound, which suits frequent progress
            // updates.
            val importance = NotificationManager.IMPORTANCE_LOW
            val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
                description = descriptionText
            }
            val notificationManager: NotificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Calling this on every onCreate does not duplicate the channel, because re-creating
            // an existing ID only updates its name and description.
            notificationManager.createNotificationChannel(channel)
        }
    }

    // --- LOGIKA IZIN & DOWNLOAD ---

    private fun checkNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Older versions go straight
        // to the storage check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // This when compares the GRANTED constant against the result of checkSelfPermission,
            // so the first branch runs only when the permission is already held.
            when (PackageManager.PERMISSION_GRANTED) {
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) -> {
                    checkStorageAndDownload()
                }
                else -> {
                    requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        } else {
            checkStorageAndDownload()
        }
    }

    private fun checkStorageAndDownload() {
        // Below Android Q, the public Downloads folder needs WRITE_EXTERNAL_STORAGE. From Q on,
        // the MediaStore insert in executeManualDownload needs no permission for the app's own
        // file.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            when (PackageManager.PERMISSION_GRANTED) {
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) -> {
                    executeManualDownload()
                }
                else -> {
                    requestStoragePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
            }
        } else {
            executeManualDownload()
        }
    }

    private fun executeManualDownload() {
        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        // The teacher identifier is read from the saved session, and an empty string is used when
        // no session value exists.
        val nipGuru = sharedPref.getString("NIP_USERNAME", "")

        Toast.makeText(this, "Mulai mengunduh...", Toast.LENGTH_SHORT).show()
        fabDownload.isEnabled = false

        // Adding the current time in milliseconds gives each download a distinct name, so repeated
        // downloads for one student do not overwrite each other.
        val fileName = "Detail_Poin_${nisn}_${System.currentTimeMillis()}.pdf"
        val fullUrl = "$URL_DOWNLOAD?nisn=$nisn&tahun_id=$tahunId&auth_nip=$nipGuru"

        val notificationManager = NotificationManagerCompat.from(this)
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Mengunduh Laporan Poin")
            .setContentText("Mohon tunggu...")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setProgress(100, 0, true)

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            notificationManager.notify(NOTIF_ID, builder.build())
        }

        // Everything in this block runs on the executor thread. Views and toasts are touched only
        // inside handler.post blocks.
        executor.execute {
            var inputStream: InputStream? = null
            var outputStream: OutputStream? = null
            var fileUri: Uri? = null
            var connection: HttpURLConnection? = null

            try {
                val url = URL(fullUrl)
                connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connect()

                // Any non-200 status is turned into an exception, so the catch block handles it
                // the same way as a network or I/O failure.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    throw Exception("Server Error: ${connection.responseCode}")
                }

                // contentLength is -1 when the server sends no length. Then the percentage branch
                // below never runs and the bar stays indeterminate.
                val fileLength = connection.contentLength
                inputStream = connection.inputStream

                // On Q and later, the file is created as a MediaStore Downloads row with a
                // relative path. Older versions write to a File in the public directory instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val contentValues = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                        put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf")
                        put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                    }
                    val resolver = contentResolver
                    fileUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
                    if (fileUri != null) { outputStream = resolver.openOutputStream(fileUri) }
                } else {
                    val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    if (!downloadsDir.exists()) downloadsDir.mkdirs()
                    val file = File(downloadsDir, fileName)
                    fileUri = Uri.fromFile(file)
                    outputStream = FileOutputStream(file)
                }

                // insert can return null on the MediaStore path, which leaves outputStream null.
                // Throwing here routes that case to the failure handling.
                if (outputStream == null) throw Exception("Gagal membuat file output")

                val data = ByteArray(4096)
                var total: Long = 0
                var count: Int
                var lastUpdateTime: Long = 0

                // The loop copies in 4096-byte chunks until read returns -1, which marks the end
                // of the stream.
                while (inputStream.read(data).also { count = it } != -1) {
                    total += count
                    outputStream.write(data, 0, count)
                    // Notification updates are limited to one every 500 ms. Because lastUpdateTime
                    // starts at 0, the first chunk always triggers an update.
                    if (System.currentTimeMillis() - lastUpdateTime > 500) {
                        if (fileLength > 0) {
                            // The multiplication is done in Long before dividing. For example,
                            // 2048 bytes of 8192 gives 2048 * 100 / 8192 = 25, shown as "25%
                            // terunduh".
                            val progress = (total * 100 / fileLength).toInt()
                            builder.setProgress(100, progress, false)
                                .setContentText("$progress% terunduh")
                        }
                        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                            notificationManager.notify(NOTIF_ID, builder.build())
                        }
                        lastUpdateTime = System.currentTimeMillis()
                    }
                }

                handler.post {
                    Toast.makeText(this, "DOWNLOAD SUKSES! \u2705", Toast.LENGTH_LONG).show()
                    fabDownload.isEnabled = true
                    // Zero max and progress remove the bar. Clearing ongoing and setting
                    // auto-cancel lets the user dismiss the finished notification or tap it away.
                    builder.setContentText("Download Selesai")
                        .setProgress(0, 0, false)
                        .setOngoing(false)
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setAutoCancel(true)

                    val intent = Intent(DownloadManager.ACTION_VIEW_DOWNLOADS).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later. The
                    // intent opens the system Downloads view in a new task, since it starts from a
                    // notification.
                    val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
                    builder.setContentIntent(pendingIntent)

                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                        notificationManager.notify(NOTIF_ID, builder.build())
                    }
                }

            } catch (e: Exception) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // On Q and later, a failed transfer deletes the MediaStore row it inserted, so
                    // no partial PDF stays listed in Downloads. runCatching keeps a failed delete
                    // from masking the original error.
                    fileUri?.let { runCatching { contentResolver.delete(it, null, null) } }
                }
                handler.post {
                    Toast.makeText(this, "Gagal: ${e.message}", Toast.LENGTH_LONG).show()
                    fabDownload.isEnabled = true
                    // The failure state clears the progress bar and the ongoing flag but keeps the
                    // download icon and sets no tap action.
                    builder.setContentText("Download Gagal").setProgress(0, 0, false).setOngoing(false)
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                        notificationManager.notify(NOTIF_ID, builder.build())
                    }
                }
            } finally {
                // The finally block runs after either outcome's handler.post has been queued, so
                // the streams and connection are released even when the copy throws.
                outputStream?.close()
                inputStream?.close()
                connection?.disconnect()
            }
        }
    }

    private fun loadDetail() {
        progressBar.visibility = View.VISIBLE
        // The response and error lambdas run on the main thread. That is why they can set views
        // directly, unlike the download task.
        val stringRequest = object : StringRequest(Request.Method.POST, URL_API,
            { response ->
                progressBar.visibility = View.GONE
                // A missing required key (getString, getInt or getJSONArray on an absent field)
                // throws JSONException. The catch turns it into an error toast, and any views set
                // before it keep their new values.
                try {
                    val json = JSONObject(response)
                    if (json.getString("status") == "success") {
                        val data = json.getJSONObject("data")
                        val siswa = data.getJSONObject("siswa")
                        tvNama.text = siswa.getString("nama_lengkap")
                        tvNisn.text = siswa.getString("nisn")
                        tvKelas.text = siswa.optString("nama_kelas", "-")
                        tvTotalPoin.text = data.getInt("saldo_akhir").toString()

                        val serverPeriode = data.optString("periode_filter", "-")
                        tvPeriode.text = "Periode: $serverPeriode"

                        val histArr = data.getJSONArray("history")
                        val listHist = ArrayList<HistoryModel>()
                        for (i in 0 until histArr.length()) {
                            val h = histArr.getJSONObject(i)

                            // A catatan that is missing or JSON null becomes an empty string.
                            // HistoryAdapter hides the note row when the string is empty.
                            val catatanStr = if (h.has("catatan") && !h.isNull("catatan")) {
                                h.getString("catatan")
                            } else {
                                "" // Jika tidak ada, kirim string kosong
                            }

                            // The arguments are positional, in HistoryModel order: tgl, jam, ket,
                            // poin, saldo, jenis, oleh, catatan. A missing jenis defaults to
                            // "pelanggaran", which the adapter colors as a non-kebaikan entry.
                            listHist.add(HistoryModel(
                                h.getString("tanggal_kejadian"),
                                h.optString("jam_catat", "-"),
                                h.getString("deskripsi"),
                                h.getString("display_poin"),
                                h.getString("saldo_saat_itu"),
                                h.optString("jenis_transaksi", "pelanggaran"),
                                h.getString("dicatat_oleh"),
                                catatanStr // Masukkan Catatan
                            ))
                        }
                        rvHistory.adapter = HistoryAdapter(listHist)
                        // The empty-state label is shown only when the history array has no items.
                        // The list and the label swap visibility.
                        findViewById<View>(R.id.tvEmptyHistory).visibility = if (listHist.isEmpty()) View.VISIBLE else View.GONE

                        // The logs section is optional in the reply. If it is absent, rvLogs keeps
                        // no adapter and tvEmptyLogs keeps its layout visibility.
                        if (data.has("logs")) {
                            val logsArr = data.getJSONArray("logs")
                            val listLogs = ArrayList<LogModel>()
                            for (i in 0 until logsArr.length()) {
                                val l = logsArr.getJSONObject(i)
                                listLogs.add(LogModel(
                                    l.getString("tanggal_tindakan"),
                                    l.getString("poin_saat_tindakan"),
                                    l.getString("keterangan_tindakan"),
                                    l.optString("keterangan_tambahan", "-"),
                                    l.optString("pencatat", "Admin")
                                ))
                            }
                            rvLogs.adapter = LogAdapter(listLogs)
                            findViewById<View>(R.id.tvEmptyLogs).visibility = if (listLogs.isEmpty()) View.VISIBLE else View.GONE
                        }
                    } else {
                        // A non-success status shows the server message, or a default text, and
                        // leaves the header fields as they were.
                        tvPeriode.text = "Periode: -"
                        Toast.makeText(this, json.optString("message", "Gagal memuat data"), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            },
            {
                progressBar.visibility = View.GONE
                tvPeriode.text = "Periode: -"
                Toast.makeText(this, "Gagal memuat data: ${it.message}", Toast.LENGTH_SHORT).show()
            }
        ) {
            // Volley sends these pairs as form-encoded POST body parameters. mode selects the
            // detail operation on the shared endpoint.
            override fun getParams(): Map<String, String> {
                return mapOf(
                    "mode" to "get_detail",
                    "nisn" to nisn,
                    "tahun_id" to tahunId
                )
            }
        }
        requestQueue.add(stringRequest)
    }

    // --- ADAPTER HISTORY ---
    data class HistoryModel(val tgl: String, val jam: String, val ket: String, val poin: String, val saldo: String, val jenis: String, val oleh: String, val catatan: String)

    /**
     * Renders HistoryModel rows into item_detail_history_poin. Each row shows a reformatted date,
     * the points colored by jenis, the running balance in parentheses and an optional teacher
     * note.
     */
    class HistoryAdapter(val data: ArrayList<HistoryModel>) : RecyclerView.Adapter<HistoryAdapter.Holder>() {
        class Holder(v: View) : RecyclerView.ViewHolder(v) {
            val tvTgl: TextView = v.findViewById(R.id.tvTanggal)
            val tvJam: TextView = v.findViewById(R.id.tvJam)
            val tvKet: TextView = v.findViewById(R.id.tvDeskripsi)
            val tvOleh: TextView = v.findViewById(R.id.tvPencatat)
            val tvPoin: TextView = v.findViewById(R.id.tvPoinVal)
            val tvSaldo: TextView = v.findViewById(R.id.tvSaldo)

            // --- BAGIAN CATATAN ---
            val layoutCatatanItem: LinearLayout = v.findViewById(R.id.layoutCatatanItem)
            val tvCatatanGuru: TextView = v.findViewById(R.id.tvCatatanGuru)
        }
        override fun onCreateViewHolder(p: ViewGroup, t: Int) = Holder(LayoutInflater.from(p.context).inflate(R.layout.item_detail_history_poin, p, false))
        override fun onBindViewHolder(h: Holder, i: Int) {
            val d = data[i]

            // Format Tanggal
            try {
                // Dates arrive as yyyy-MM-dd and are shown as day plus the short month name in the
                // Indonesian locale. Any parse failure, including a null result, falls back to the
                // raw string.
                val inputF = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                val outputF = SimpleDateFormat("dd MMM", Locale("id", "ID"))
                h.tvTgl.text = outputF.format(inputF.parse(d.tgl)!!)
            } catch (e: Exception) { h.tvTgl.text = d.tgl }

            h.tvJam.text = d.jam
            h.tvKet.text = d.ket
            h.tvOleh.text = "Oleh: ${d.oleh}"
            h.tvPoin.text = d.poin
            h.tvSaldo.text = "(${d.saldo})"

            // --- LOGIKA TAMPILKAN CATATAN ---
            val catatanStr = d.catatan.trim()
            // Emptiness is tested on the trimmed text, but the "null" check uses the untrimmed
            // lowercase text. So "  " and "NULL" are hidden, while " null " is shown, and the
            // shown note keeps its original spacing.
            if (catatanStr.isNotEmpty() && d.catatan.lowercase() != "null") {
                // Jika isi catatan bukan string kosong dan bukan 'null', tampilkan
                h.layoutCatatanItem.visibility = View.VISIBLE
                h.tvCatatanGuru.text = "Catatan: ${d.catatan}"
            } else {
                // Sembunyikan layout catatan
                h.layoutCatatanItem.visibility = View.GONE
            }

            // Warna Poin
            if (d.jenis == "kebaikan") {
                // Only jenis "kebaikan" gets the first color. Every other value, including the
                // "pelanggaran" default, gets the second.
                h.tvPoin.setTextColor(Color.parseColor("#10B981"))
            } else {
                h.tvPoin.setTextColor(Color.parseColor("#EF4444"))
            }
        }
        override fun getItemCount() = data.size
    }

    // --- ADAPTER LOGS ---
    data class LogModel(val tgl: String, val poin: String, val tindakan: String, val ket: String, val oleh: String)
    /**
     * Renders LogModel rows into item_detail_log, built from tanggal_tindakan, poin_saat_tindakan,
     * keterangan_tindakan, keterangan_tambahan and pencatat, in that order. Missing extra notes
     * show "-" and a missing recorder shows "Admin".
     */
    class LogAdapter(val data: ArrayList<LogModel>) : RecyclerView.Adapter<LogAdapter.Holder>() {
        class Holder(v: View) : RecyclerView.ViewHolder(v) {
            val tvTgl: TextView = v.findViewById(R.id.tvTanggalLog)
            val tvPoin: TextView = v.findViewById(R.id.tvPoinLog)
            val tvTindakan: TextView = v.findViewById(R.id.tvTindakan)
            val tvKet: TextView = v.findViewById(R.id.tvKetLog)
            val tvOleh: TextView = v.findViewById(R.id.tvPencatatLog)
        }
        override fun onCreateViewHolder(p: ViewGroup, t: Int) = Holder(LayoutInflater.from(p.context).inflate(R.layout.item_detail_log, p, false))
        override fun onBindViewHolder(h: Holder, i: Int) {
            val d = data[i]
            try {
                val inputF = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                // Unlike the history rows, log dates keep the year in the output. They use the
                // same fallback to the raw string when parsing fails.
                val outputF = SimpleDateFormat("dd MMM yyyy", Locale("id", "ID"))
                h.tvTgl.text = outputF.format(inputF.parse(d.tgl)!!)
            } catch (e: Exception) { h.tvTgl.text = d.tgl }

            h.tvPoin.text = d.poin
            h.tvTindakan.text = d.tindakan
            h.tvKet.text = "Catatan: ${d.ket}"
            h.tvOleh.text = "Oleh: ${d.oleh}"
        }
        override fun getItemCount() = data.size
    }
}
