/*
 * Lists a set of e-books fetched from a PHP endpoint, with search, a confirmed delete and a PDF
 * download. Each list request and delete is a Volley POST to the same URL, with a different "mode"
 * form field. The list reloads on create, on resume, on swipe and after a successful delete. A
 * download tap stores the file name and title in two fields, then goes through notification and
 * storage permission checks. It ends in executeManualDownload, which streams the PDF on a single
 * background thread into the public Downloads folder and reports back through a main-thread
 * Handler.
 */
package com.miterix.mysmansawabula

import android.Manifest
import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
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
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import kotlin.io.copyTo

/**
 * Screen owns its views, the Volley queue, the download executor and the notification channel;
 * every network callback touches views, so they must run while the activity is alive.
 */
class BukuDigitalKepsekActivity : AppCompatActivity() {

    private lateinit var rvBuku: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var fabUpload: FloatingActionButton
    private lateinit var progressBar: ProgressBar
    private lateinit var tvEmpty: TextView
    private lateinit var etSearch: EditText
    private lateinit var spFilterKelas: Spinner
    private lateinit var spFilterKategori: Spinner
    private lateinit var adapter: BukuKepsekAdapter

    /**
     * Backing list handed to the adapter once; later contents arrive through adapter.updateData
     * rather than by mutating this list here.
     */
    private val listBuku = ArrayList<BukuDigital>()

    // URL API Khusus Kepsek
    private val URL_API = "https://sekolah.example/api/kepsek/api_library_kepsek.php"
    private val BASE_URL_PDF = "https://sekolah.example/uploads/ebooks/pdf/"

    // Download Manager Variables
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Bound to the main looper so the download thread can post notification and Toast updates back
     * to the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Created lazily on first use; onDestroy touches it too, so it is created there if no request
     * was ever sent.
     */
    private val requestQueue by lazy { Volley.newRequestQueue(this) }

    private val CHANNEL_ID = "download_kepsek_channel"
    /**
     * Fixed id, so each progress, success or failure notification replaces the previous one,
     * including one from an earlier book.
     */
    private val NOTIF_ID = 505

    /**
     * These two fields carry the chosen book across the asynchronous permission callbacks; a
     * second tap before the download starts overwrites them.
     */
    private var tempPdfFileName = ""
    private var tempJudulBuku = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buku_digital_guru) // Pakai layout yang sama dengan guru

        createNotificationChannel()
        initViews()

        // Setup Adapter
        adapter = BukuKepsekAdapter(this, listBuku) { action, id, title ->
            if (action == "DELETE") {
                konfirmasiHapus(id, title)
            } else if (action == "DOWNLOAD") {
                tempPdfFileName = id
                tempJudulBuku = title
                checkNotificationPermission()
            }
        }

        rvBuku.layoutManager = LinearLayoutManager(this)
        rvBuku.adapter = adapter

        // --- LOGIKA SEARCH ---
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Runs on every keystroke; if s is null, Kotlin's toString yields the text "null".
                adapter.filterList(s.toString()) // Filter list saat ngetik
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        loadDataBuku()

        swipeRefresh.setOnRefreshListener { loadDataBuku() }

        fabUpload.setOnClickListener {
            startActivity(Intent(this, UploadBukuActivity::class.java))
        }
    }

    /**
     * onResume also follows onCreate, so the first start sends two list requests; afterwards it
     * refreshes the list when returning from the upload screen.
     */
    override fun onResume() {
        super.onResume()
        loadDataBuku()
    }

    /**
     * Stopping the queue halts Volley's dispatchers; shutdown rejects new downloads but still lets
     * already submitted ones finish.
     */
    override fun onDestroy() {
        super.onDestroy()
        requestQueue.stop()
        executor.shutdown()
    }

    /**
     * The filter spinners from the shared layout are hidden by id, leaving only the text search on
     * this screen.
     */
    private fun initViews() {
        rvBuku = findViewById(R.id.rvBukuDigital)
        swipeRefresh = findViewById(R.id.swipeRefreshBuku)
        fabUpload = findViewById(R.id.fabUploadBuku)
        progressBar = findViewById(R.id.progressBarBuku)
        tvEmpty = findViewById(R.id.tvEmptyBuku)
        etSearch = findViewById(R.id.etSearchBuku)

        // Spinner filter disembunyikan
        findViewById<View>(R.id.spFilterKelas).visibility = View.GONE
        findViewById<View>(R.id.spFilterKategori).visibility = View.GONE
    }

    // -----------------------------------------------------------
    // HTTP REQUEST (API KEPSEK - EBOOK ONLY)
    // -----------------------------------------------------------

    private fun loadDataBuku() {
        // During a pull-to-refresh the swipe spinner is already visible, so the centre progress
        // bar is shown only for other loads.
        if (!swipeRefresh.isRefreshing) progressBar.visibility = View.VISIBLE
        tvEmpty.visibility = View.GONE

        val request: StringRequest = object : StringRequest(Request.Method.POST, URL_API,
            Response.Listener { response ->
                swipeRefresh.isRefreshing = false
                progressBar.visibility = View.GONE
                // Items are built into a separate list and handed to the adapter once. A status
                // other than "success" clears the list; if parsing fails, the adapter keeps the
                // previously shown books.
                val tempList = ArrayList<BukuDigital>()
                try {
                    val json = JSONObject(response)
                    // getString throws when a key is missing, so one incomplete item aborts the
                    // whole batch and falls into the catch below.
                    if (json.getString("status") == "success") {
                        val dataArray = json.getJSONArray("data")
                        for (i in 0 until dataArray.length()) {
                            val item = dataArray.getJSONObject(i)
                            // Positional constructor with eleven strings; the order must match
                            // BukuDigital's parameters, and the two statistics stay as text.
                            val buku = BukuDigital(
                                item.getString("ebook_id"),
                                item.getString("judul_buku"),
                                item.getString("nama_mapel"),
                                item.getString("target_kelas"),
                                item.getString("kategori"),
                                item.getString("cover_img"),
                                item.getString("file_pdf"),
                                item.getString("uploaded_by_nip"),
                                item.getString("tgl_upload"),
                                // Statistik
                                item.getString("jumlah_dilihat"),
                                item.getString("jumlah_didownload")
                            )
                            tempList.add(buku)
                        }
                        // The empty-state text was hidden at the start of the load and stays
                        // hidden here even if the data array has no items.
                        adapter.updateData(tempList)
                    } else {
                        tvEmpty.visibility = View.VISIBLE; tvEmpty.text = "Belum ada buku."
                        adapter.updateData(ArrayList())
                    }
                } catch (e: Exception) {
                    tvEmpty.visibility = View.VISIBLE; tvEmpty.text = "Error data."
                }
            },
            Response.ErrorListener {
                swipeRefresh.isRefreshing = false
                progressBar.visibility = View.GONE
                Toast.makeText(this, "Gagal koneksi", Toast.LENGTH_SHORT).show()
            }
        ) {
            // Volley sends this map as form-encoded POST body; the mode value selects the server
            // operation on the shared URL.
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["mode"] = "get_all_books_stats" // MODE KEPSEK (EBOOK)
                return params
            }
        }
        requestQueue.add(request)
    }

    /**
     * The negative button has no listener, so it only dismisses the dialog; deletion happens
     * solely from the positive button.
     */
    private fun konfirmasiHapus(id: String, judul: String) {
        AlertDialog.Builder(this)
            .setTitle("Hapus Buku")
            .setMessage("Hapus '$judul'? File akan hilang permanen.")
            .setPositiveButton("Hapus") { _, _ -> hapusBuku(id) }
            .setNegativeButton("Batal", null)
            .show()
    }

    private fun hapusBuku(id: String) {
        val request: StringRequest = object : StringRequest(Request.Method.POST, URL_API,
            Response.Listener { response ->
                try {
                    // Only a "success" status reloads the list. Any other status, an unparsable
                    // body or a network error shows a failure message.
                    if(JSONObject(response).getString("status") == "success") {
                        Toast.makeText(this, "Terhapus", Toast.LENGTH_SHORT).show()
                        // Instead of removing the row locally, the whole list is fetched again so
                        // the screen matches the server.
                        loadDataBuku()
                    } else {
                        Toast.makeText(this, "Gagal menghapus", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(this, "Gagal menghapus", Toast.LENGTH_SHORT).show()
                }
            },
            Response.ErrorListener {
                Toast.makeText(this, "Gagal menghapus", Toast.LENGTH_SHORT).show()
            }
        ) {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["mode"] = "delete_book"
                params["ebook_id"] = id
                return params
            }
        }
        requestQueue.add(request)
    }

    // -----------------------------------------------------------
    // DOWNLOAD LOGIC
    // -----------------------------------------------------------

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26; registering the same channel id again on a
        // later onCreate does not create a duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "Download Kepsek"
            // Low importance keeps download notifications silent.
            val importance = NotificationManager.IMPORTANCE_LOW
            val channel = NotificationChannel(CHANNEL_ID, name, importance)
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun checkNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; on older versions the
        // download proceeds straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                checkStorageAndDownload()
            } else {
                requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        } else {
            checkStorageAndDownload()
        }
    }

    /**
     * Registered as a property initializer so the launcher exists before the activity starts, as
     * the Activity Result API requires. Both branches continue the download, so refusing only
     * suppresses the notifications.
     */
    private val requestNotificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) checkStorageAndDownload()
        else checkStorageAndDownload() // Tetap coba download walau notif ditolak
    }

    private fun checkStorageAndDownload() {
        // Below API 29 the file is written directly into public Downloads, which needs
        // WRITE_EXTERNAL_STORAGE; from 29 the MediaStore insert needs no permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) executeManualDownload()
            else requestStoragePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else executeManualDownload()
    }

    /**
     * Refusing storage access stops the download here with only a Toast; nothing is retried.
     */
    private val requestStoragePermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) executeManualDownload() else Toast.makeText(this, "Izin penyimpanan wajib!", Toast.LENGTH_SHORT).show()
    }

    // -----------------------------------------------------------
    // MANUAL DOWNLOAD
    // -----------------------------------------------------------
    private fun executeManualDownload() {
        Toast.makeText(this, "Mengunduh...", Toast.LENGTH_SHORT).show()

        // The stored file name is appended unchanged, e.g. "a.pdf" gives BASE_URL_PDF followed by
        // "a.pdf".
        val downloadUrl = BASE_URL_PDF + tempPdfFileName
        // Every character other than an ASCII letter or digit becomes one underscore, e.g. title
        // "Fisika X-1" gives "Kepsek_Fisika_X_1.pdf".
        val saveFileName = "Kepsek_" + tempJudulBuku.replace("[^a-zA-Z0-9]".toRegex(), "_") + ".pdf"

        val notificationManager = NotificationManagerCompat.from(this)
        // Indeterminate progress, because the content length is never read and no percentage is
        // reported.
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Download Buku")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setProgress(100, 0, true)

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            notificationManager.notify(NOTIF_ID, builder.build())
        }

        // Network and file I/O run on the executor thread. The values used inside were computed
        // above on the main thread, so later changes to the temp fields do not affect this
        // download.
        executor.execute {
            // Declared outside the try so the catch block can remove a partly written entry or
            // file.
            var uri: Uri? = null; var file: File? = null
            try {
                // getInputStream throws for HTTP error statuses such as 404, which sends the
                // download into the failure path.
                val connection = URL(downloadUrl).openConnection() as HttpURLConnection
                try {
                    connection.connect()

                    connection.inputStream.use { input ->
                        // Simpan ke folder Download lewat MediaStore (Android 10+)
                        if (Build.VERSION.SDK_INT >= 29) {
                            val values = ContentValues().apply {
                                put(MediaStore.MediaColumns.DISPLAY_NAME, saveFileName)
                                put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf")
                                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                            }
                            // insert can return null; the !! below then throws, and the catch
                            // reports the failure.
                            uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                            val output = uri?.let { contentResolver.openOutputStream(it) }
                            output!!.use { input.copyTo(it) }
                        } else {
                            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                            dir.mkdirs()
                            // FileOutputStream truncates an existing file of the same name, so
                            // downloading the same title again overwrites it.
                            file = File(dir, saveFileName)
                            FileOutputStream(file).use { input.copyTo(it) }
                        }
                    }
                } finally {
                    // Disconnect runs in finally so the connection is released even when copying
                    // fails; the exception still reaches the outer catch.
                    connection.disconnect()
                }

                handler.post {
                    // Clearing ongoing and the progress bar turns the same notification into a
                    // dismissible final status.
                    builder.setContentText("Selesai").setOngoing(false).setProgress(0, 0, false)
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) notificationManager.notify(NOTIF_ID, builder.build())
                    Toast.makeText(this, "Download Selesai", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // runCatching keeps a cleanup error from escaping before the failure is reported;
                // only one of uri or file is set, depending on the API level.
                runCatching { uri?.let { contentResolver.delete(it, null, null) }; file?.delete() }
                handler.post {
                    builder.setContentText("Gagal").setOngoing(false).setProgress(0, 0, false)
                    // Same permission guard as the success path, so without notification
                    // permission the Toast is the only feedback.
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) notificationManager.notify(NOTIF_ID, builder.build())
                    Toast.makeText(this, "Gagal", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
