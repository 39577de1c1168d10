/*
 * Shows a teacher's digital books from a school API, lets the user narrow them by class, category
 * and search text, and downloads, edits or deletes them. A Volley POST keyed on the NIP stored in
 * USER_SESSION fetches the list, hands it to BukuGuruAdapter and reapplies the current filters.
 * Adapter callbacks are dispatched by action string. A download first passes a
 * notification-permission step, then a storage-permission step, and then one background thread
 * streams the PDF into Downloads while updating a progress notification. Edits and deletes post to
 * the same endpoint and reload the list on success.
 */
package com.miterix.mysmansawabula

import android.Manifest
import android.app.AlertDialog
import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.ProgressDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.net.Uri
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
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

/**
 * Lifecycle: onCreate builds views, spinners, search and the adapter, then loads once. onResume
 * reloads whenever the screen returns, for example after UploadBukuActivity closes. onDestroy
 * stops the request queue and the executor.
 */
class BukuDigitalGuruActivity : AppCompatActivity() {

    private lateinit var rvBuku: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var fabUpload: FloatingActionButton
    private lateinit var progressBar: ProgressBar
    private lateinit var tvEmpty: TextView

    // Filter & Search
    private lateinit var etSearch: EditText
    private lateinit var spFilterKelas: Spinner
    private lateinit var spFilterKategori: Spinner

    private lateinit var adapter: BukuGuruAdapter
    /**
     * Only handed to the adapter's constructor; the activity replaces contents through
     * adapter.updateData rather than touching this list directly.
     */
    private val listBuku = ArrayList<BukuDigital>()
    private val URL_API = "https://sekolah.example/api/guru/api_library.php"
    private val BASE_URL_PDF = "https://sekolah.example/uploads/ebooks/pdf/"

    // Variabel Filter
    private var currentKelas = "Semua"
    private var currentKategori = "Semua"

    /**
     * One worker thread, so downloads started in quick succession run one after another, in the
     * order they were requested.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Main-thread handler that the download thread uses to post toasts and final notification
     * updates back to the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Created on first access, which is the loadDataBuku call in onCreate; applicationContext
     * keeps the queue from holding this activity.
     */
    private val requestQueue by lazy { Volley.newRequestQueue(applicationContext) }

    private val CHANNEL_ID = "download_buku_channel"
    /**
     * A single fixed id, so each new download's notification replaces the previous one rather than
     * adding another.
     */
    private val NOTIF_ID = 303
    /**
     * Holds the selected book between the adapter click and the permission callbacks, because the
     * launchers return only the grant result; executeManualDownload reads both fields.
     */
    private var tempPdfFileName = ""
    private var tempJudulBuku = ""

    /**
     * Registered as a property initializer so the launcher exists before the activity starts, as
     * registerForActivityResult requires.
     */
    private val requestNotificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (!isGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Toast.makeText(this, "Izin notifikasi ditolak, download tetap berjalan.", Toast.LENGTH_SHORT).show()
            checkStorageAndDownload()
        } else checkStorageAndDownload()
    }

    /**
     * Unlike notifications, storage access is required on the pre-Q path, so a refusal ends the
     * download flow here.
     */
    private val requestStoragePermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) executeManualDownload() else Toast.makeText(this, "Izin penyimpanan wajib!", Toast.LENGTH_SHORT).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buku_digital_guru)

        // The channel must exist before any notify call that uses CHANNEL_ID on Android O and
        // later.
        createNotificationChannel()
        initViews()
        setupSpinners()
        setupSearch()

        // The meaning of id depends on the action: for DOWNLOAD it is appended to BASE_URL_PDF as
        // the PDF file name, for EDIT it is a row position, and for DELETE it is the ebook id sent
        // to the server.
        adapter = BukuGuruAdapter(this, listBuku) { action, id, judul ->
            when (action) {
                "DOWNLOAD" -> {
                    tempPdfFileName = id
                    tempJudulBuku = judul
                    checkNotificationPermission()
                }
                "EDIT" -> {
                    // Kita kirim posisi (as String) lalu kita cari buku aslinya di adapter
                    val position = id.toInt()
                    val buku = adapter.getItem(position)
                    showDialogEdit(buku)
                }
                "DELETE" -> konfirmasiHapus(id, judul)
            }
        }

        rvBuku.layoutManager = LinearLayoutManager(this)
        rvBuku.adapter = adapter

        loadDataBuku()

        swipeRefresh.setOnRefreshListener { loadDataBuku() }
        fabUpload.setOnClickListener { startActivity(Intent(this, UploadBukuActivity::class.java)) }
    }

    override fun onResume() {
        super.onResume()
        loadDataBuku()
    }

    override fun onDestroy() {
        requestQueue.stop()
        // shutdown lets a download that is already running finish but accepts no new tasks;
        // requestQueue.stop halts further Volley dispatch.
        executor.shutdown()
        super.onDestroy()
    }

    // --- LOGIKA NOTIFIKASI & DOWNLOAD ---
    private fun createNotificationChannel() {
        // Notification channels only exist from Android O; on older versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "Download Buku"
            val descriptionText = "Notifikasi download buku"
            val importance = NotificationManager.IMPORTANCE_LOW
            val channel = NotificationChannel(CHANNEL_ID, name, importance).apply { description = descriptionText }
            val notificationManager: NotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun checkNotificationPermission() {
        // Nothing to download unless an adapter DOWNLOAD click has set a file name first.
        if (tempPdfFileName.isEmpty()) return
        // POST_NOTIFICATIONS is a runtime permission only from Tiramisu; earlier versions go
        // straight to the storage step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) checkStorageAndDownload()
            else requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else checkStorageAndDownload()
    }

    private fun checkStorageAndDownload() {
        // Below Q the file is written directly into the public Downloads folder, which needs
        // WRITE_EXTERNAL_STORAGE. From Q onwards MediaStore inserts are used and no permission is
        // requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) executeManualDownload()
            else requestStoragePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else executeManualDownload()
    }

    private fun executeManualDownload() {
        Toast.makeText(this, "Mulai mengunduh...", Toast.LENGTH_SHORT).show()
        // The file name is appended without encoding, so it must already be valid in a URL path.
        val downloadUrl = BASE_URL_PDF + tempPdfFileName
        // Every character outside A-Z, a-z and 0-9 becomes "_". For example, "Fisika Kelas 10!"
        // becomes "Fisika_Kelas_10_", and adding the millisecond timestamp keeps repeated
        // downloads of the same title from colliding.
        val cleanJudul = tempJudulBuku.replace("[^a-zA-Z0-9]".toRegex(), "_")
        val saveFileName = "${cleanJudul}_${System.currentTimeMillis()}.pdf"

        val notificationManager = NotificationManagerCompat.from(this)
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Mengunduh Buku").setContentText(tempJudulBuku)
            .setSmallIcon(android.R.drawable.stat_sys_download).setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true).setProgress(100, 0, true)
        // Without the permission the download still runs; only the notification calls are skipped,
        // here and at every later notify.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) notificationManager.notify(NOTIF_ID, builder.build())

        // downloadUrl, saveFileName and builder are captured now, so a later click that changes
        // the temp fields does not affect this queued task.
        executor.execute {
            var input: InputStream? = null; var output: OutputStream? = null; var connection: HttpURLConnection? = null
            var savedUri: Uri? = null; var savedFile: File? = null
            try {
                val url = URL(downloadUrl); connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = 15000; connection.readTimeout = 15000; connection.connect()
                // Any non-200 status is turned into an exception so it takes the same cleanup path
                // as network failures.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) throw Exception("Server Error: ${connection.responseCode}")
                // HttpURLConnection reports -1 when the length is unknown, and in that case the
                // bar stays indeterminate.
                val fileLength = connection.contentLength; input = connection.inputStream

                // From Q onwards the row is inserted into MediaStore.Downloads with a relative
                // path, and its Uri is kept so the catch block can delete a partial entry.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val values = ContentValues().apply {
                        put(MediaStore.Downloads.DISPLAY_NAME, saveFileName); put(MediaStore.Downloads.MIME_TYPE, "application/pdf")
                        put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                    }
                    savedUri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    output = savedUri?.let { contentResolver.openOutputStream(it) }
                } else {
                    // Legacy path: writes straight into the public Downloads directory and creates
                    // it if missing. savedFile is kept for deletion on failure.
                    val target = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), saveFileName)
                    if (!target.parentFile!!.exists()) target.parentFile!!.mkdirs()
                    savedFile = target
                    output = FileOutputStream(target)
                }

                // Copies in 4096-byte chunks until read returns -1. lastUpdate starts at 0, so the
                // first chunk always triggers a progress update.
                val data = ByteArray(4096); var total: Long = 0; var count: Int; var lastUpdate = 0L
                while (input.read(data).also { count = it } != -1) {
                    total += count; output?.write(data, 0, count)
                    // Throttles notification updates to at most one every 500 ms instead of one
                    // per chunk.
                    if (System.currentTimeMillis() - lastUpdate > 500) {
                        // total is a Long, so total * 100 does not overflow on large files. For
                        // example, 500,000 of 2,000,000 bytes gives 500,000 * 100 / 2,000,000 = 25
                        // percent.
                        if (fileLength > 0) builder.setProgress(100, (total * 100 / fileLength).toInt(), false)
                        if (ActivityCompat.checkSelfPermission(this@BukuDigitalGuruActivity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) notificationManager.notify(NOTIF_ID, builder.build())
                        lastUpdate = System.currentTimeMillis()
                    }
                }
                // Toasts must be shown from the main thread, so the completion work is posted to
                // the handler.
                handler.post {
                    Toast.makeText(this, "Download Selesai!", Toast.LENGTH_LONG).show()
                    // setProgress(0, 0, false) removes the bar, and the notification becomes
                    // dismissible and clears itself when tapped.
                    builder.setContentText("Download Selesai").setProgress(0, 0, false).setOngoing(false).setSmallIcon(android.R.drawable.stat_sys_download_done).setAutoCancel(true)
                    val intent = Intent(DownloadManager.ACTION_VIEW_DOWNLOADS); intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // Tapping opens the system downloads view. FLAG_IMMUTABLE satisfies the
                    // mutability flag that Android S and later require on PendingIntents.
                    builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE))
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) notificationManager.notify(NOTIF_ID, builder.build())
                }
            } catch (e: Exception) {
                // The stream is closed before the partial file or MediaStore row is deleted.
                // Setting output to null stops the finally block from closing it a second time.
                try {
                    output?.close(); output = null
                    savedUri?.let { contentResolver.delete(it, null, null) }
                    savedFile?.delete()
                } catch (e2: Exception) { e2.printStackTrace() }
                handler.post {
                    Toast.makeText(this, "Gagal: ${e.message}", Toast.LENGTH_SHORT).show()
                    builder.setContentText("Download Gagal").setOngoing(false).setProgress(0, 0, false)
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) notificationManager.notify(NOTIF_ID, builder.build())
                }
            } finally { output?.close(); input?.close(); connection?.disconnect() }
        }
    }
    // -----------------------------------------------------------------------

    private fun initViews() {
        rvBuku = findViewById(R.id.rvBukuDigital)
        swipeRefresh = findViewById(R.id.swipeRefreshBuku)
        fabUpload = findViewById(R.id.fabUploadBuku)
        progressBar = findViewById(R.id.progressBarBuku)
        tvEmpty = findViewById(R.id.tvEmptyBuku)

        // Init Filter
        etSearch = findViewById(R.id.etSearchBuku)
        spFilterKelas = findViewById(R.id.spFilterKelas)
        spFilterKategori = findViewById(R.id.spFilterKategori)
    }

    private fun setupSpinners() {
        // Spinner Kelas
        val listKelas = arrayOf("Semua", "10", "11", "12")
        spFilterKelas.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listKelas)
        // The listeners use adapter, which onCreate assigns only after this method returns, so
        // they depend on firing after onCreate finishes.
        spFilterKelas.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, pos: Int, p3: Long) {
                currentKelas = listKelas[pos]
                // Each change reapplies all three filters together: the current search text plus
                // both stored spinner values.
                adapter.filterList(etSearch.text.toString(), currentKelas, currentKategori)
            }
            override fun onNothingSelected(p0: AdapterView<*>?) {}
        }

        // Spinner Kategori
        val listKategori = arrayOf("Semua", "Buku Paket", "Modul", "LKS", "Jurnal", "Lainnya")
        spFilterKategori.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listKategori)
        spFilterKategori.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, pos: Int, p3: Long) {
                currentKategori = listKategori[pos]
                adapter.filterList(etSearch.text.toString(), currentKelas, currentKategori)
            }
            override fun onNothingSelected(p0: AdapterView<*>?) {}
        }
    }

    private fun setupSearch() {
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {
                // Filters on every keystroke, combining the new text with the stored class and
                // category.
                adapter.filterList(s.toString(), currentKelas, currentKategori)
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private fun loadDataBuku() {
        // During a swipe refresh the layout's own spinner is already visible, so the centre
        // progress bar is shown only for other loads.
        if (!swipeRefresh.isRefreshing) progressBar.visibility = View.VISIBLE
        tvEmpty.visibility = View.GONE

        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        // Falls back to an empty string when no session value is stored, and that value is still
        // sent as "nip".
        val nipGuru = sharedPref.getString("NIP_USERNAME", "") ?: ""

        val stringRequest = object : StringRequest(Request.Method.POST, URL_API,
            { response ->
                swipeRefresh.isRefreshing = false; progressBar.visibility = View.GONE
                val tempList = ArrayList<BukuDigital>()
                try {
                    val json = JSONObject(response)
                    // Any status other than "success" shows the server's message and clears the
                    // list.
                    if (json.getString("status") == "success") {
                        val data = json.getJSONArray("data")
                        for (i in 0 until data.length()) {
                            val item = data.getJSONObject(i)
                            // getString throws if any required key is missing, which falls through
                            // to the catch and the "Error loading data." message. The two counters
                            // use optString and default to "0".
                            val buku = BukuDigital(
                                item.getString("ebook_id"), item.getString("judul_buku"),
                                item.getString("nama_mapel"), item.getString("target_kelas"),
                                item.getString("kategori"), item.getString("cover_img"),
                                item.getString("file_pdf"), item.getString("uploaded_by_nip"),
                                item.getString("tgl_upload"),
                                item.optString("jumlah_dilihat", "0"),
                                item.optString("jumlah_didownload", "0")
                            )
                            tempList.add(buku)
                        }
                        // The filters are reapplied right after replacing the data, so a refresh
                        // keeps the user's current search, class and category.
                        adapter.updateData(tempList)
                        adapter.filterList(etSearch.text.toString(), currentKelas, currentKategori)
                    } else {
                        tvEmpty.visibility = View.VISIBLE; tvEmpty.text = json.getString("message")
                        adapter.updateData(ArrayList())
                    }
                } catch (e: Exception) { e.printStackTrace(); tvEmpty.visibility = View.VISIBLE; tvEmpty.text = "Error loading data." }
            },
            { swipeRefresh.isRefreshing = false; progressBar.visibility = View.GONE; Toast.makeText(this, "Gagal koneksi", Toast.LENGTH_SHORT).show() }
        ) { override fun getParams() = mapOf("mode" to "get_guru_books", "nip" to nipGuru) }
        // Every call shares the activity's single Volley request queue.
        requestQueue.add(stringRequest)
    }

    private fun konfirmasiHapus(id: String, judul: String) {
        AlertDialog.Builder(this).setTitle("Hapus Buku")
            .setMessage("Hapus '$judul'? File PDF akan hilang permanen.")
            .setPositiveButton("Hapus") { _, _ -> hapusBuku(id) }.setNegativeButton("Batal", null).show()
    }

    private fun hapusBuku(id: String) {
        // The dialog is dismissed in both the success and error callbacks, so it never outlives
        // the request.
        val pd = ProgressDialog(this); pd.setMessage("Menghapus..."); pd.show()
        val stringRequest = object : StringRequest(Request.Method.POST, URL_API,
            { response ->
                pd.dismiss()
                try {
                    val json = JSONObject(response)
                    // After a successful delete the list is reloaded from the server rather than
                    // removing the row locally.
                    if (json.getString("status") == "success") { Toast.makeText(this, "Berhasil dihapus", Toast.LENGTH_SHORT).show(); loadDataBuku() }
                    else Toast.makeText(this, json.getString("message"), Toast.LENGTH_SHORT).show()
                } catch (e: Exception) { e.printStackTrace(); Toast.makeText(this, "Error parsing response", Toast.LENGTH_SHORT).show(); loadDataBuku() }
            },
            { pd.dismiss(); Toast.makeText(this, "Error koneksi", Toast.LENGTH_SHORT).show() }
        ) { override fun getParams() = mapOf("mode" to "delete_book", "ebook_id" to id) }
        requestQueue.add(stringRequest)
    }

    // --- FITUR EDIT BUKU ---
    private fun showDialogEdit(buku: BukuDigital) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Edit Buku")

        // Padding values are raw pixels, not dp.
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(50, 40, 50, 10)
        }

        // Input Judul
        val etEditJudul = EditText(this).apply { hint = "Judul Buku"; setText(buku.judul) }
        layout.addView(etEditJudul)

        // Input Mapel
        val etEditMapel = EditText(this).apply { hint = "Mata Pelajaran"; setText(buku.mapel) }
        layout.addView(etEditMapel)

        // Input Kelas & Kategori (EditText)
        val tvNote = TextView(this).apply { text = "Kelas & Kategori mohon tulis manual:"; textSize = 12f; setPadding(0,20,0,0) }
        layout.addView(tvNote)

        // Class and category are free text here, unlike the fixed spinner lists, so values outside
        // those lists can be saved.
        val etEditKelas = EditText(this).apply { hint = "Kelas (10/11/12/Semua)"; setText(buku.kelas) }
        layout.addView(etEditKelas)

        val etEditKategori = EditText(this).apply { hint = "Kategori (Buku Paket/Modul/dll)"; setText(buku.kategori) }
        layout.addView(etEditKategori)

        builder.setView(layout)

        builder.setPositiveButton("Simpan") { _, _ ->
            val newJudul = etEditJudul.text.toString().trim()
            val newMapel = etEditMapel.text.toString().trim()
            val newKelas = etEditKelas.text.toString().trim()
            val newKategori = etEditKategori.text.toString().trim()

            // Only title and subject are required; an empty class or category is sent as an empty
            // string.
            if (newJudul.isNotEmpty() && newMapel.isNotEmpty()) {
                updateBukuKeServer(buku.id, newJudul, newMapel, newKelas, newKategori)
            } else {
                Toast.makeText(this, "Judul & Mapel tidak boleh kosong", Toast.LENGTH_SHORT).show()
            }
        }
        builder.setNegativeButton("Batal", null)
        builder.show()
    }

    private fun updateBukuKeServer(id: String, judul: String, mapel: String, kelas: String, kategori: String) {
        val pd = ProgressDialog(this); pd.setMessage("Menyimpan..."); pd.show()

        val request = object : StringRequest(Request.Method.POST, URL_API,
            { response ->
                pd.dismiss()
                try {
                    val json = JSONObject(response)
                    if (json.getString("status") == "success") {
                        Toast.makeText(this, "Data berhasil diupdate", Toast.LENGTH_SHORT).show()
                        loadDataBuku()
                    } else {
                        Toast.makeText(this, json.getString("message"), Toast.LENGTH_LONG).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(this, "Error parsing response", Toast.LENGTH_SHORT).show()
                }
            },
            { pd.dismiss(); Toast.makeText(this, "Gagal koneksi", Toast.LENGTH_SHORT).show() }
        ) {
            // The same endpoint is used for every call and is told the operation through "mode".
            // Here buku.id travels as ebook_id alongside the trimmed fields.
            override fun getParams(): Map<String, String> {
                return mapOf(
                    "mode" to "update_book_data",
                    "ebook_id" to id,
                    "judul" to judul,
                    "mapel" to mapel,
                    "kelas" to kelas,
                    "kategori" to kategori
                )
            }
        }
        // Unlike hapusBuku, a parse error here does not reload the list; it reloads only when the
        // server reports success.
        requestQueue.add(request)
    }
}
