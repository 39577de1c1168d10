/*
 * Fetches a list of digital books from a server, shows it in a filterable list, and downloads a
 * chosen book's PDF into the public Downloads folder. loadDataBuku posts a request, parses the
 * JSON into BukuDigital objects and gives them to the adapter, and then reapplies the current
 * search text and both spinner filters. Every filter call passes all three values: the search box
 * text, currentKelas and currentKategori. A download tap stores the file name and title in fields,
 * then goes through the notification-permission and storage-permission checks. Finally
 * executeManualDownload streams the file on a single background thread and reports its progress in
 * a notification.
 */
package com.miterix.mysmansawabula

import android.Manifest
import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

class BukuDigitalSiswaActivity : AppCompatActivity() {

    // UI Components
    private lateinit var rvBuku: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var tvEmpty: TextView
    private lateinit var etSearch: EditText
    private lateinit var spFilterKelas: Spinner
    private lateinit var spFilterKategori: Spinner

    // Data & Logic
    private val listBuku = ArrayList<BukuDigital>()
    /**
     * Assigned in onCreate after setupSpinners and setupSearch. Their listeners read it only when
     * they fire, which happens after onCreate has returned.
     */
    private lateinit var adapter: BukuSiswaAdapter

    // API URLs
    private val URL_API = "https://school.example/api/siswa/api_library_siswa.php"
    private val BASE_URL_PDF = "https://school.example/uploads/ebooks/pdf/"

    // Filter State
    private var currentKelas = "Semua"
    /**
     * Hold the selected spinner entries. They start at the first entry of each spinner's array,
     * which matches each spinner's initial position.
     */
    private var currentKategori = "Semua"

    // Threading & Notifikasi
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val requestQueue by lazy { Volley.newRequestQueue(this) }
    private val handler = Handler(Looper.getMainLooper())
    private val CHANNEL_ID = "download_buku_siswa_channel"
    /**
     * Every download uses this one ID, so a new download's notification replaces the one from the
     * previous download.
     */
    private val NOTIF_ID = 404

    // Variabel Sementara Download
    private var tempPdfFileName = ""
    /**
     * Carry the tapped book across the asynchronous permission dialogs. executeManualDownload
     * reads them once when it starts, so a later tap doesn't change a download already queued.
     */
    private var tempJudulBuku = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buku_digital_siswa)

        createNotificationChannel()
        initViews()
        setupSpinners()
        setupSearch()

        // Setup Adapter
        adapter = BukuSiswaAdapter(this, listBuku) { aksi, idBuku, fileName, judul ->
            if (aksi == "VIEW") {
                // Counter updates are sent before anything else happens and don't wait for a
                // reply.
                updateCounterServer(idBuku, "view")
            } else if (aksi == "DOWNLOAD") {
                updateCounterServer(idBuku, "download")
                tempPdfFileName = fileName
                tempJudulBuku = judul
                // Starts the chain: notification permission, then storage permission, then the
                // actual download.
                checkNotificationPermission()
            }
        }

        rvBuku.layoutManager = LinearLayoutManager(this)
        rvBuku.adapter = adapter

        // Called only after the adapter is assigned, because the response handler uses it.
        loadDataBuku()

        swipeRefresh.setOnRefreshListener { loadDataBuku() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdown lets a running or queued download finish but accepts no new tasks. stop halts
        // dispatch of pending Volley requests, so their listeners don't run after destroy.
        executor.shutdown()
        requestQueue.stop()
    }

    private fun initViews() {
        rvBuku = findViewById(R.id.rvBukuDigital)
        swipeRefresh = findViewById(R.id.swipeRefreshBuku)
        progressBar = findViewById(R.id.progressBarBuku)
        tvEmpty = findViewById(R.id.tvEmptyBuku)
        etSearch = findViewById(R.id.etSearchBuku)
        spFilterKelas = findViewById(R.id.spFilterKelas)
        spFilterKategori = findViewById(R.id.spFilterKategori)
    }

    /**
     * Fire-and-forget: both listeners are empty, so a failed counter update has no visible effect.
     * Volley sends the values from getParams as a form-encoded POST body.
     */
    private fun updateCounterServer(ebookId: String, tipe: String) {
        val request = object : StringRequest(Method.POST, URL_API, { }, { }) {
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["mode"] = "increment_counter"
                params["ebook_id"] = ebookId
                params["tipe"] = tipe
                return params
            }
        }
        requestQueue.add(request)
    }

    private fun loadDataBuku() {
        // The swipe gesture already shows its own indicator, so the centre spinner is shown only
        // for loads that don't come from a swipe.
        if (!swipeRefresh.isRefreshing) progressBar.visibility = View.VISIBLE
        tvEmpty.visibility = View.GONE

        val request = object : StringRequest(Method.POST, URL_API, { response ->
            swipeRefresh.isRefreshing = false
            progressBar.visibility = View.GONE

            try {
                val json = JSONObject(response)
                // Any status other than "success" shows the empty message and clears the adapter.
                if (json.getString("status") == "success") {
                    val dataArray = json.getJSONArray("data")
                    val tempList = ArrayList<BukuDigital>()

                    // getString throws if any key is missing or null. The catch block then shows
                    // the error text and the adapter keeps its previous data.
                    for (i in 0 until dataArray.length()) {
                        val item = dataArray.getJSONObject(i)
                        tempList.add(BukuDigital(
                            item.getString("ebook_id"),
                            item.getString("judul_buku"),
                            item.getString("nama_mapel"),
                            item.getString("target_kelas"),
                            item.getString("kategori"), // Ambil Kategori
                            item.getString("cover_img"),
                            item.getString("file_pdf"),
                            item.getString("uploaded_by_nip"),
                            item.getString("tgl_upload")
                        ))
                    }
                    // Replacing the data and then reapplying the filters keeps the user's search
                    // and spinner choices across a refresh.
                    adapter.updateData(tempList)
                    adapter.filterList(etSearch.text.toString(), currentKelas, currentKategori)
                } else {
                    tvEmpty.visibility = View.VISIBLE
                    tvEmpty.text = "Belum ada buku."
                    adapter.updateData(ArrayList())
                }
            } catch (e: Exception) {
                tvEmpty.visibility = View.VISIBLE
                tvEmpty.text = "Error data."
            }
        }, {
            // On a network failure both loading indicators are cleared, and the list keeps
            // whatever it showed before.
            swipeRefresh.isRefreshing = false
            progressBar.visibility = View.GONE
            Toast.makeText(this, "Gagal koneksi", Toast.LENGTH_SHORT).show()
        }) {
            // The server picks its action from the "mode" parameter; updateCounterServer uses a
            // different mode on the same URL.
            override fun getParams() = HashMap<String, String>().apply { put("mode", "get_all_books") }
        }
        requestQueue.add(request)
    }

    // --- FITUR FILTER DUA JALUR ---
    private fun setupSpinners() {
        // Filter 1: Kelas
        val listKelas = arrayOf("Semua", "10", "11", "12")
        spFilterKelas.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listKelas)
        spFilterKelas.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The position indexes the same array that backs the spinner, so the two must stay
                // the same array.
                currentKelas = listKelas[position]
                adapter.filterList(etSearch.text.toString(), currentKelas, currentKategori)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Filter 2: Kategori
        val listKategori = arrayOf("Semua", "Buku Paket", "Modul", "LKS", "Jurnal", "Lainnya")
        spFilterKategori.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listKategori)
        spFilterKategori.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                currentKategori = listKategori[position]
                adapter.filterList(etSearch.text.toString(), currentKelas, currentKategori)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun setupSearch() {
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Filters on every keystroke, using the stored spinner values so all three
                // criteria are applied together.
                adapter.filterList(s.toString(), currentKelas, currentKategori)
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    // --- LOGIKA DOWNLOAD ---
    private fun createNotificationChannel() {
        // Notification channels exist only from API 26, and on those versions a notification needs
        // its channel to exist before it is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "Download Buku Siswa", NotificationManager.IMPORTANCE_LOW)
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
    }

    /**
     * registerForActivityResult must run before the activity is started, which is why it is a
     * property initializer. Both branches continue to the storage check, so refusing notifications
     * doesn't stop the download; later posts are skipped by the permission checks in
     * executeManualDownload.
     */
    private val requestNotificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted -> if (isGranted || Build.VERSION.SDK_INT < 33) checkStorageAndDownload() else checkStorageAndDownload() }

    private fun checkNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions go
        // straight on.
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) checkStorageAndDownload()
            else requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else checkStorageAndDownload()
    }

    /**
     * A refusal ends the chain with a toast, and nothing is downloaded.
     */
    private val requestStoragePermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted -> if (isGranted) executeManualDownload() else Toast.makeText(this, "Butuh izin penyimpanan", Toast.LENGTH_SHORT).show() }

    private fun checkStorageAndDownload() {
        // Below API 29 the file is written straight into the public Downloads directory, which
        // needs WRITE_EXTERNAL_STORAGE. From API 29 the MediaStore insert into Downloads is used
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) executeManualDownload()
            else requestStoragePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else executeManualDownload()
    }

    private fun executeManualDownload() {
        Toast.makeText(this, "Mulai mengunduh...", Toast.LENGTH_SHORT).show()
        val downloadUrl = BASE_URL_PDF + tempPdfFileName
        // Every character that is not an ASCII letter or digit becomes an underscore. For example,
        // "Fisika Kelas 10" becomes "Fisika_Kelas_10".
        val cleanJudul = tempJudulBuku.replace(Regex("[^a-zA-Z0-9]"), "_")
        // Adding the current milliseconds gives each download its own name, so downloading the
        // same title twice doesn't reuse a name.
        val saveFileName = "${cleanJudul}_${System.currentTimeMillis()}.pdf"

        val notificationManager = NotificationManagerCompat.from(this)
        // The bar starts indeterminate. It becomes a percentage only once the loop below knows the
        // content length.
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Mengunduh Buku")
            .setContentText(tempJudulBuku)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true).setProgress(100, 0, true)

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            notificationManager.notify(NOTIF_ID, builder.build())
        }

        // Network and file I/O run on the executor thread. UI work from here goes back to the main
        // thread through handler.
        executor.execute {
            var connection: HttpURLConnection? = null
            var input: InputStream? = null
            var output: OutputStream? = null
            var partialUri: Uri? = null
            var partialFile: File? = null

            try {
                val url = URL(downloadUrl)
                connection = url.openConnection() as HttpURLConnection
                connection.connect()
                // A non-200 status is turned into an exception, so it goes through the same
                // cleanup path as an I/O failure.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) throw Exception("Server Error")

                // contentLength is -1 when the server sends no length. The percentage update is
                // then skipped and the bar stays indeterminate.
                val fileLength = connection.contentLength
                input = connection.inputStream

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val values = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, saveFileName)
                        put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf")
                        put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                    }
                    val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    // Kept so the catch block can delete a partly written entry.
                    partialUri = uri
                    output = uri?.let { contentResolver.openOutputStream(it) }
                } else {
                    val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), saveFileName)
                    // Kept so the catch block can delete a partly written file.
                    partialFile = file
                    output = FileOutputStream(file)
                }

                val data = ByteArray(4096)
                var total: Long = 0
                var count: Int
                var lastUpdate: Long = 0

                // read returns -1 at the end of the stream and otherwise the number of bytes
                // placed in data.
                while (input.read(data).also { count = it } != -1) {
                    total += count
                    output?.write(data, 0, count)
                    // Throttles notification updates to at most one every 500 ms. Because
                    // lastUpdate starts at 0, the first chunk always triggers an update.
                    if (System.currentTimeMillis() - lastUpdate > 500) {
                        // total is a Long, so total * 100 cannot overflow for large files. For
                        // example, 1,024,000 of 4,096,000 bytes gives 25.
                        if (fileLength > 0) builder.setProgress(100, (total * 100 / fileLength).toInt(), false)
                        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
                            notificationManager.notify(NOTIF_ID, builder.build())
                        lastUpdate = System.currentTimeMillis()
                    }
                }

                // Toasts and the final notification are posted to the main thread.
                handler.post {
                    Toast.makeText(this, "Download Selesai!", Toast.LENGTH_LONG).show()
                    builder.setContentText("Download Selesai").setProgress(0, 0, false).setOngoing(false).setAutoCancel(true)
                    // Tapping the finished notification opens the system's downloads screen.
                    // FLAG_IMMUTABLE is required when targeting API 31 and above.
                    val intent = Intent(DownloadManager.ACTION_VIEW_DOWNLOADS).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK }
                    builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE))
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
                        notificationManager.notify(NOTIF_ID, builder.build())
                }

            } catch (e: Exception) {
                // The stream is closed before the partial entry or file is deleted.
                try { output?.close() } catch (ignored: Exception) {}
                try {
                    partialUri?.let { contentResolver.delete(it, null, null) }
                    partialFile?.delete()
                } catch (ignored: Exception) {}
                handler.post {
                    Toast.makeText(this, "Gagal Download", Toast.LENGTH_SHORT).show()
                    // Removes the ongoing progress notification instead of leaving it stuck.
                    notificationManager.cancel(NOTIF_ID)
                }
            } finally {
                // Runs on both the success path and the failure path, so the connection and
                // streams are released either way.
                output?.close()
                input?.close()
                connection?.disconnect()
            }
        }
    }
}
