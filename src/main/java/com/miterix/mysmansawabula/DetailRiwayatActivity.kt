/*
 * Shows the details of one recorded extracurricular session. The header text and attendance counts
 * come from the launching intent, and the student attendance list is fetched with a Volley POST
 * and shown in a RecyclerView. The download button runs a chain of permission checks: notification
 * permission on Android 13+, then write-storage permission below Android 10. After that,
 * executeManualDownload streams a PDF report on one background thread into the public Downloads
 * folder. Progress and the final result share one notification id on a channel created in
 * onCreate, and a main-looper Handler carries results back to the UI.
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
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.DefaultRetryPolicy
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
import java.util.concurrent.Executors
import org.json.JSONObject

class DetailRiwayatActivity : AppCompatActivity() {

    private val URL_GET_LIST = "https://sekolah.example/api/guru/api_get_list_siswa_absensi.php"
    /**
     * This endpoint gets its parameters in the query string built in executeManualDownload. The
     * list endpoint above gets them as POST form fields instead.
     */
    private val URL_DOWNLOAD_DIRECT = "https://sekolah.example/api/guru/api_cetak_laporan_kegiatan_ekskul.php"

    private lateinit var rvSiswa: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvEmpty: TextView
    private lateinit var tvTanggal: TextView
    private lateinit var tvMateri: TextView
    private lateinit var tvRekap: TextView
    private lateinit var fabDownload: FloatingActionButton

    /**
     * Cleared at the start of each loadData call and passed by reference to DetailRiwayatAdapter
     * once parsing finishes.
     */
    private val listSiswa = ArrayList<SiswaAbsenModel>()

    /**
     * These three ids are sent with the list request, and the first two also go into the download
     * URL. They fall back to an empty string when the intent lacks the extra.
     */
    private var ekskulId = ""
    private var kegiatanId = ""
    private var namaKelompok = ""

    private var tanggalFmt = ""
    private var materi = ""
    /**
     * The summary line uses these caller-supplied counts, not a tally of the fetched list, so the
     * two can differ.
     */
    private var countH = 0; private var countS = 0; private var countI = 0; private var countA = 0

    /**
     * A single worker thread runs downloads one after another. A second tap is also blocked
     * because the button stays disabled until the worker posts a result.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Bound to the main looper so the worker thread can post Toasts, button state and notification
     * updates back to the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Created on first use, which is the loadData call in onCreate. It therefore exists by the
     * time onDestroy stops it.
     */
    private val requestQueue by lazy { Volley.newRequestQueue(this) }

    // ID UNIK CHANNEL & NOTIFIKASI (Harus konsisten)
    private val CHANNEL_ID = "download_ekskul_channel"
    /**
     * Both the progress notification and the finished or failed notification use this id. Each
     * later notify replaces the earlier one instead of stacking a second entry.
     */
    private val NOTIF_ID = 404

    // [LAUNCHER 1] Untuk Izin Notifikasi (Android 13+)
    private val requestNotificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) {
            // Izin Notif OK -> Lanjut ke Cek Storage (Khusus Android 9 ke bawah)
            checkStorageAndDownload()
        } else {
            // The download still proceeds because every notify call below is guarded by a
            // permission check. The download then just runs without a notification.
            Toast.makeText(this, "Notifikasi dimatikan, download tetap berjalan.", Toast.LENGTH_SHORT).show()
            // Tetap lanjut walau notif mati
            checkStorageAndDownload()
        }
    }

    // [LAUNCHER 2] Khusus untuk Izin Storage (Android 9 ke bawah)
    private val requestStoragePermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) {
            // Last step of the chain below Android 10: storage access was just granted, so the
            // download can write directly to the Downloads directory.
            executeManualDownload()
        } else {
            // A denial ends the chain here. The button stays enabled because executeManualDownload
            // never ran to disable it.
            Toast.makeText(this, "Izin penyimpanan ditolak!", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The channel is created before any notify call can target it. Views are bound before loadData
     * because its callbacks touch progressBar and tvEmpty.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail_riwayat)
        setupStatusBar()

        // Buat Channel Notifikasi Dulu (Wajib untuk Android 8+)
        createNotificationChannel()

        ekskulId = intent.getStringExtra("EKSKUL_ID") ?: ""
        kegiatanId = intent.getStringExtra("KEGIATAN_ID") ?: ""
        namaKelompok = intent.getStringExtra("KELOMPOK") ?: ""

        tanggalFmt = intent.getStringExtra("TANGGAL") ?: ""
        materi = intent.getStringExtra("MATERI") ?: ""
        countH = intent.getIntExtra("H", 0)
        countS = intent.getIntExtra("S", 0)
        countI = intent.getIntExtra("I", 0)
        countA = intent.getIntExtra("A", 0)

        rvSiswa = findViewById(R.id.rvSiswaRiwayat)
        progressBar = findViewById(R.id.progressBar)
        tvEmpty = findViewById(R.id.tvEmpty)
        tvTanggal = findViewById(R.id.tvTanggalDetail)
        tvMateri = findViewById(R.id.tvMateriDetail)
        tvRekap = findViewById(R.id.tvRekapDetail)
        fabDownload = findViewById(R.id.fabDownload)

        tvTanggal.text = tanggalFmt
        tvMateri.text = "Materi: $materi"
        // For example, H=20, S=1, I=2, A=0 gives "Total: 23 Siswa  |  H:20  S:1  I:2  A:0".
        tvRekap.text = "Total: ${countH+countS+countI+countA} Siswa  |  H:$countH  S:$countS  I:$countI  A:$countA"

        rvSiswa.layoutManager = LinearLayoutManager(this)

        loadData()

        fabDownload.setOnClickListener {
            // Cek Izin Notifikasi dulu (Khusus Android 13)
            checkNotificationPermission()
        }
    }

    /**
     * Paints the status bar dark blue and clears the light-status-bar flag so its icons draw
     * light. On R+ the mask argument with a value of 0 clears that bit. Older versions drop it
     * from systemUiVisibility with and/inv. Any exception is only printed.
     */
    private fun setupStatusBar() {
        try {
            val window = window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.parseColor("#0D47A1")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.insetsController?.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
            } else {
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Three outcomes are possible. When status is success with a non-empty data array, models are
     * built and an adapter is attached. When the array is empty, tvEmpty shows with its layout
     * text. Any other status shows the server message, or "Gagal" if there is none. A transport
     * error shows "Gagal memuat data".
     */
    private fun loadData() {
        progressBar.visibility = View.VISIBLE
        tvEmpty.visibility = View.GONE
        listSiswa.clear()

        val stringRequest = object : StringRequest(Method.POST, URL_GET_LIST,
            Response.Listener { response ->
                progressBar.visibility = View.GONE
                try {
                    val jsonObject = JSONObject(response)
                    if (jsonObject.getString("status") == "success") {
                        val dataArray = jsonObject.getJSONArray("data")
                        if (dataArray.length() == 0) {
                            tvEmpty.visibility = View.VISIBLE
                        } else {
                            for (i in 0 until dataArray.length()) {
                                val item = dataArray.getJSONObject(i)
                                // Every field except nama_kelompok uses getString, so one missing
                                // key throws into the catch. Rows added before that point are
                                // never shown, because the adapter is only set after the loop.
                                listSiswa.add(
                                    SiswaAbsenModel(
                                        item.getString("nisn"),
                                        item.getString("nama_lengkap"),
                                        item.getString("nama_kelas"),
                                        item.optString("nama_kelompok", ""),
                                        item.getString("status_kehadiran")
                                    )
                                )
                            }
                            rvSiswa.adapter = DetailRiwayatAdapter(listSiswa)
                        }
                    } else {
                        tvEmpty.visibility = View.VISIBLE
                        tvEmpty.text = jsonObject.optString("message", "Gagal")
                    }
                } catch (e: Exception) { e.printStackTrace(); Toast.makeText(this, "Error parsing", Toast.LENGTH_SHORT).show() }
            },
            Response.ErrorListener { progressBar.visibility = View.GONE; tvEmpty.visibility = View.VISIBLE; tvEmpty.text = "Gagal memuat data" }
        ) { override fun getParams(): Map<String, String> = mapOf("ekskul_id" to ekskulId, "kegiatan_id" to kegiatanId, "nama_kelompok" to namaKelompok) }
        // Allows a 10000 ms timeout and one retry. With a backoff multiplier of 1.0, Volley grows
        // the timeout by itself, so the retry waits 20000 ms.
        stringRequest.retryPolicy = DefaultRetryPolicy(10000, 1, 1.0f)
        requestQueue.add(stringRequest)
    }

    /**
     * shutdown does not interrupt a running task, so a download in progress keeps running after
     * the activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        executor.shutdown()
        requestQueue.stop()
    }

    // --- FITUR DOWNLOAD ---

    private fun createNotificationChannel() {
        // Channels exist only from Android 8. IMPORTANCE_LOW keeps the download notification
        // silent, and re-creating a channel with the same id on later launches leaves it
        // unchanged.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val name = "Download Laporan Ekskul"
            val importance = NotificationManager.IMPORTANCE_LOW
            val channel = NotificationChannel(CHANNEL_ID, name, importance)
            val notificationManager: NotificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * First step of the download chain. Below Android 13 there is no runtime notification
     * permission to ask for, so it goes straight to the storage check.
     */
    private fun checkNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                checkStorageAndDownload()
            } else {
                requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        } else {
            // Di bawah Android 13, lanjut cek storage
            checkStorageAndDownload()
        }
    }

    /**
     * Second step. Only below Android 10 does the direct file write need WRITE_EXTERNAL_STORAGE.
     * From Android 10 the MediaStore insert works without it.
     */
    private fun checkStorageAndDownload() {
        // Logic untuk Storage (Android 9 ke BAWAH)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { // Q itu Android 10
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                executeManualDownload()
            } else {
                requestStoragePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        } else {
            // Android 10 ke ATAS tidak butuh izin storage untuk ke folder Downloads
            executeManualDownload()
        }
    }

    /**
     * Reads the login NIP from USER_SESSION, using an empty string when it is absent. It then
     * disables the button and posts an indeterminate, non-dismissable notification before handing
     * the transfer to the worker thread.
     */
    private fun executeManualDownload() {
        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        val nipUser = sharedPref.getString("NIP_USERNAME", "") ?: ""

        Toast.makeText(this, "Mulai mengunduh Laporan...", Toast.LENGTH_SHORT).show()
        fabDownload.isEnabled = false

        // The timestamp keeps names unique across repeated downloads. For example, kegiatanId 12
        // at 1700000000000 ms gives Laporan_Ekskul_12_1700000000000.pdf.
        val fileName = "Laporan_Ekskul_${kegiatanId}_${System.currentTimeMillis()}.pdf"
        // The values are appended to the query string exactly as stored, with no encoding step.
        val finalUrl = "$URL_DOWNLOAD_DIRECT?kegiatan_id=$kegiatanId&ekskul_id=$ekskulId&auth_nip=$nipUser"

        // Setup Notifikasi
        val notificationManager = NotificationManagerCompat.from(this)
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Mengunduh Laporan Kegiatan")
            .setContentText("Mohon tunggu...")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true) // Tidak bisa di-swipe
            .setProgress(100, 0, true) // Animasi loading

        // The notification is only posted when POST_NOTIFICATIONS is granted. Otherwise the
        // download proceeds with Toasts as the only feedback.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            notificationManager.notify(NOTIF_ID, builder.build())
        }

        // Everything from here runs on the worker thread. Any exception, including the thrown ones
        // below, lands in the single catch, which reports the failure.
        executor.execute {
            var outputStream: OutputStream? = null
            var inputStream: InputStream? = null
            var connection: HttpURLConnection? = null
            var uri: android.net.Uri? = null

            try {
                val url = URL(finalUrl)
                connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connect()

                // Any status other than 200 becomes an exception, so it shares the failure path
                // that resets the button and notification.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) throw Exception("Server Error")

                val fileLength = connection.contentLength

                inputStream = connection.inputStream

                // On Android 10+ a Downloads row is inserted with a relative path and written
                // through its stream, and a null uri or stream aborts with an exception. Older
                // versions write a File in the public Downloads directory and create the directory
                // first if needed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val contentValues = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                        put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf")
                        put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                    }
                    val resolver = contentResolver
                    uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
                    outputStream = uri?.let { resolver.openOutputStream(it) } ?: throw Exception("File tidak dapat dibuat")
                } else {
                    val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    if (!downloadsDir.exists()) downloadsDir.mkdirs()
                    val file = File(downloadsDir, fileName)
                    outputStream = FileOutputStream(file)
                }

                val data = ByteArray(4096)
                var total: Long = 0
                var count: Int
                // Copies in 4096-byte chunks until read returns -1. Each write uses count so a
                // short final chunk is not padded.
                while (inputStream.read(data).also { count = it } != -1) {
                    total += count
                    outputStream?.write(data, 0, count)
                }

                // Posted to the main thread because Toasts, view state and this shared builder are
                // all touched from the UI side.
                handler.post {
                    Toast.makeText(this@DetailRiwayatActivity, "DOWNLOAD SUKSES! ✅", Toast.LENGTH_LONG).show()
                    fabDownload.isEnabled = true

                    // Update Notifikasi jadi "Selesai"
                    builder.setContentText("Download Selesai")
                        .setProgress(0, 0, false) // Hilangkan loading
                        .setOngoing(false)
                        .setAutoCancel(true) // Hilang otomatis saat diklik

                    // Arahkan user ke folder kalau notifikasi diklik
                    val intent = Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)
                    // NEW_TASK is added because the intent is launched from a notification,
                    // outside this activity's task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // An explicit mutability flag is required from Android 12, and IMMUTABLE
                    // suffices because the intent is never filled in later.
                    val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
                    builder.setContentIntent(pendingIntent)

                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                        notificationManager.notify(NOTIF_ID, builder.build())
                    }
                }

            } catch (e: Exception) {
                // Removes the Downloads row created before the failure, so no partial PDF stays
                // listed. runCatching keeps a failing delete from masking the original error.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    uri?.let { runCatching { contentResolver.delete(it, null, null) } }
                }
                handler.post {
                    Toast.makeText(this@DetailRiwayatActivity, "Gagal: ${e.message}", Toast.LENGTH_LONG).show()
                    fabDownload.isEnabled = true

                    // Update Notifikasi jadi "Gagal"
                    builder.setContentText("Download Gagal")
                        .setProgress(0, 0, false)
                        .setOngoing(false)

                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                        notificationManager.notify(NOTIF_ID, builder.build())
                    }
                }
            } finally {
                // Runs on both paths and releases the stream, connection and output on the worker
                // thread. Each is null-checked because the failure may occur before it was opened.
                outputStream?.close(); inputStream?.close(); connection?.disconnect()
            }
        }
    }
}
