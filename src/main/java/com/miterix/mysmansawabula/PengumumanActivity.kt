/*
 * Shows a pull-to-refresh list of announcements fetched as a JSON array through Volley, shows a
 * badge when any item is at most seven days old, and saves a tapped item's attachment to the
 * public Downloads folder. A tap stores the item in pendingDownloadItem and starts a permission
 * chain: notification permission on Android 13+, then storage permission below Android 10. Each
 * launcher callback re-enters checkStorageAndDownload. The download runs on a single-thread
 * executor and streams the HTTP body into MediaStore or a File, then posts the result back through
 * a main-looper handler that shows a toast and updates one shared notification. onDestroy shuts
 * the executor down and stops the request queue.
 */
package com.miterix.mysmansawabula

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ContentValues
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
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.Request
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.Volley
import org.json.JSONException
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class PengumumanActivity : AppCompatActivity() {

    private lateinit var rvPengumuman: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var layoutEmpty: LinearLayout
    private lateinit var badgeNotif: View
    private lateinit var adapter: PengumumanAdapter
    /**
     * Backing list handed to the adapter by reference; loadData clears and refills it in place and
     * then calls notifyDataSetChanged, and Volley delivers both callbacks on the main thread.
     */
    private val listData = ArrayList<PengumumanModel>()

    /**
     * Set by the adapter's click callback and read again after permission results arrive, because
     * the launchers' callbacks receive only the grant flag, not the item.
     */
    private var pendingDownloadItem: PengumumanModel? = null

    /**
     * One worker thread, so two taps download one after the other rather than in parallel.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Posts download results back to the UI thread, where the toasts and notification updates are
     * issued.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Created on first use, which is the loadData call in onCreate.
     */
    private val requestQueue by lazy { Volley.newRequestQueue(this) }

    private val CHANNEL_ID = "download_pengumuman_channel"
    /**
     * Every download uses this ID, so a new download's notification replaces the one left by an
     * earlier download.
     */
    private val NOTIF_ID = 505

    // URL API Pengumuman
    private val apiUrl = "https://school.example/api/siswa/api_pengumuman.php"

    /**
     * Registered as a property initializer so it exists before the activity starts, as the
     * Activity Result API requires. Both outcomes continue to the storage check; a refusal only
     * means no progress notification is shown.
     */
    private val requestNotificationPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                checkStorageAndDownload()
            } else {
                Toast.makeText(this, "Izin notifikasi ditolak, download tetap berjalan.", Toast.LENGTH_SHORT).show()
                checkStorageAndDownload()
            }
        }

    /**
     * A denial ends the flow here; pendingDownloadItem stays set, so the next tap starts the chain
     * again.
     */
    private val requestStoragePermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) checkStorageAndDownload() else Toast.makeText(this, "Izin penyimpanan ditolak!", Toast.LENGTH_SHORT).show()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_pengumuman)

        // 1. Edge-to-Edge & Insets
        val window = window
        // Lets the window draw the system bar backgrounds, which the status bar color set below
        // needs.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#0D47A1")

        val navContainer = findViewById<View>(R.id.bottomNavContainer)
        val mainRoot = findViewById<View>(R.id.mainRoot)
        // Read before any inset pass so that every call of the listener restores the layout's own
        // top padding.
        val originalTopPadding = navContainer.paddingTop

        ViewCompat.setOnApplyWindowInsetsListener(mainRoot) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Bottom padding is the system bar height plus 15 pixels, e.g. a 48 px navigation bar
            // gives 63 px; the insets are returned unconsumed so child views still receive them.
            navContainer.setPadding(0, originalTopPadding, 0, systemBars.bottom + 15)
            insets
        }

        // 2. Init Views
        createNotificationChannel()
        rvPengumuman = findViewById(R.id.rvPengumuman)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        progressBar = findViewById(R.id.progressBar)
        layoutEmpty = findViewById(R.id.layoutEmpty)
        badgeNotif = findViewById(R.id.badgeNotif)

        // 3. Setup RecyclerView
        rvPengumuman.layoutManager = LinearLayoutManager(this)
        // The click callback only records the item and starts the permission chain; the download
        // itself begins in checkStorageAndDownload.
        adapter = PengumumanAdapter(this, listData) { item ->
            pendingDownloadItem = item
            checkNotificationPermission()
        }
        rvPengumuman.adapter = adapter

        // 4. Navigasi
        setupBottomNav()

        // 5. Load Data & Refresh
        loadData()
        // Pull-to-refresh reuses loadData, whose isRefreshing check keeps the centre progress bar
        // hidden while the swipe spinner shows.
        swipeRefresh.setOnRefreshListener { loadData() }
    }

    override fun onDestroy() {
        super.onDestroy()
        executor.shutdown()
        // shutdown lets an already queued download finish but refuses new ones; stop halts the
        // Volley dispatchers.
        requestQueue.stop()
    }

    private fun setupBottomNav() {
        findViewById<View>(R.id.navHome).setOnClickListener {
            val intent = Intent(this, DashboardSiswaActivity::class.java)
            // CLEAR_TOP with SINGLE_TOP brings an existing dashboard instance forward instead of
            // stacking a new one; finish then removes this screen, and the zero transition
            // suppresses the animation.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            startActivity(intent)
            overridePendingTransition(0, 0)
            finish()
        }
        findViewById<View>(R.id.navPengumuman).setOnClickListener { /* Stay */ }
        findViewById<View>(R.id.navMading).setOnClickListener { Toast.makeText(this, "Fitur Mading segera hadir", Toast.LENGTH_SHORT).show() }
        findViewById<View>(R.id.navProfil).setOnClickListener { Toast.makeText(this, "Fitur Profil segera hadir", Toast.LENGTH_SHORT).show() }
        findViewById<View>(R.id.navPengaturan).setOnClickListener { Toast.makeText(this, "Fitur Akun segera hadir", Toast.LENGTH_SHORT).show() }
    }

    // --- LOGIKA UTAMA ---
    private fun loadData() {
        // During a pull-to-refresh the swipe spinner is already visible, so the centre bar is
        // shown only for the load from onCreate.
        if (!swipeRefresh.isRefreshing) progressBar.visibility = View.VISIBLE
        layoutEmpty.visibility = View.GONE

        val request = JsonArrayRequest(Request.Method.GET, apiUrl, null,
            { response ->
                progressBar.visibility = View.GONE
                swipeRefresh.isRefreshing = false
                // Cleared only on success, so a successful response always replaces the list,
                // while the error listener below leaves the old list on screen.
                listData.clear()

                // An empty array shows the empty-state layout and hides the badge.
                if (response.length() == 0) {
                    adapter.notifyDataSetChanged()
                    layoutEmpty.visibility = View.VISIBLE
                    badgeNotif.visibility = View.GONE // Tidak ada pengumuman, matikan titik merah
                    return@JsonArrayRequest
                }

                // --- CEK PENGUMUMAN BARU ---
                var adaBeritaBaru = false

                try {
                    val locale = Locale.getDefault()
                    val sdf = SimpleDateFormat("yyyy-MM-dd", locale)
                    // Current time in milliseconds, including the time of day, while parsed post
                    // dates fall at midnight.
                    val today = Date().time

                    for (i in 0 until response.length()) {
                        val obj = response.getJSONObject(i)
                        // A missing raw_tanggal falls back to a fixed old date, which never counts
                        // as new.
                        val rawTanggal = obj.optString("raw_tanggal", "2020-01-01")

                        // Cek selisih hari
                        try {
                            // A date that fails to parse is only logged; the item is still added
                            // to the list.
                            val tglPost = sdf.parse(rawTanggal)
                            val selisihMs = today - (tglPost?.time ?: 0L)
                            // toDays truncates. At 15:00, a post dated seven days earlier is 7
                            // days 15 hours old, which gives 7 and still counts as new. A post
                            // eight days earlier gives 8 and does not. A future date gives a
                            // negative value and also counts as new.
                            val selisihHari = TimeUnit.MILLISECONDS.toDays(selisihMs)

                            // Pengumuman dianggap baru jika berumur paling lama 7 hari
                            if (selisihHari <= 7) adaBeritaBaru = true
                        } catch (e: Exception) { e.printStackTrace() }

                        // Masukkan data ke list adapter
                        listData.add(PengumumanModel(
                            obj.getString("id"), obj.getString("judul"), obj.getString("isi"),
                            obj.getString("tanggal"), rawTanggal, obj.getString("kategori"),
                            obj.getString("pembuat"), obj.getString("lampiran")
                        ))
                    }

                    adapter.notifyDataSetChanged()

                    // Putuskan: Tampilkan atau Sembunyikan Badge
                    if (adaBeritaBaru) {
                        badgeNotif.visibility = View.VISIBLE
                    } else {
                        badgeNotif.visibility = View.GONE
                    }

                } catch (e: JSONException) {
                    // Reached when a required field is missing or cannot be read as a string; rows
                    // added before that item stay in the list, and the badge keeps its previous
                    // state.
                    e.printStackTrace()
                    adapter.notifyDataSetChanged()
                    Toast.makeText(this, "Gagal proses data", Toast.LENGTH_SHORT).show()
                }
            },
            { error ->
                progressBar.visibility = View.GONE
                // On a network or HTTP error listData is left untouched, so the previous list
                // stays visible.
                swipeRefresh.isRefreshing = false
                Toast.makeText(this, "Gagal koneksi server", Toast.LENGTH_SHORT).show()
            }
        )
        requestQueue.add(request)
    }

    // --- DOWNLOAD ---
    private fun createNotificationChannel() {
        // Channels exist only from API 26; calling this on every onCreate adds no second channel,
        // because creating one with an existing ID does not add another.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "Download Pengumuman"
            // Low importance keeps the download notification silent.
            val importance = NotificationManager.IMPORTANCE_LOW
            val channel = NotificationChannel(CHANNEL_ID, name, importance)
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun checkNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions go
        // straight to the storage check.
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
     * Checked before every notify because the user can refuse the permission; below API 33 there
     * is no runtime permission to check, so it returns true.
     */
    private fun canPostNotifications(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    private fun checkStorageAndDownload() {
        // Downloads whichever item was tapped last. The field is not cleared, so each later grant
        // or tap uses the current value. Below Android 10, writing to the public Downloads folder
        // needs WRITE_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            // The grant callback calls this method again, which then takes the else branch.
            requestStoragePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        else if (pendingDownloadItem != null) executeDownload(pendingDownloadItem!!)
    }

    private fun executeDownload(item: PengumumanModel) {
        Toast.makeText(this, "Mulai mengunduh...", Toast.LENGTH_SHORT).show()
        val context = this

        // Nama File
        val cleanTitle = item.judul.replace(Regex("[^a-zA-Z0-9 ]"), "_")
        // Takes the text after the last dot of the attachment's file name, e.g. ".../surat.docx"
        // gives "docx". With no dot it falls back to "pdf".
        val extension = item.lampiran.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "pdf")
        // Every character other than ASCII letters, digits and spaces becomes an underscore, so
        // the title "Rapat Guru/Wali" with a pdf attachment gives "Info_Rapat
        // Guru_Wali_<millis>.pdf". The query string and directory part are dropped before the
        // extension is taken, so ".../a.pdf?v=2" still gives "pdf". The millisecond stamp keeps
        // repeated downloads of one item from clashing.
        val fileName = "Info_${cleanTitle}_${System.currentTimeMillis()}.$extension"

        // Notif Builder
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle("Mengunduh: ${item.judul}")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setProgress(100, 0, true)

        // The same builder is changed later on the main thread, turning the ongoing
        // indeterminate-progress notification into a finished or failed one under the same
        // NOTIF_ID.
        val notificationManager = NotificationManagerCompat.from(context)

        if (canPostNotifications()) {
            notificationManager.notify(NOTIF_ID, builder.build())
        }

        // Network and disk I/O run on the executor, and anything that touches the UI is posted
        // back through handler.
        executor.execute {
            var connection: HttpURLConnection? = null
            var inputStream: InputStream? = null
            var outputStream: OutputStream? = null
            // Declared outside try so the catch block can delete a partly written MediaStore entry
            // or file.
            var uri: Uri? = null; var destination: File? = null
            try {
                // Only spaces are percent-encoded; every other character is passed to URL as it
                // is.
                val urlStr = item.lampiran.replace(" ", "%20")
                val url = URL(urlStr)
                connection = url.openConnection() as HttpURLConnection
                connection.connect()

                // Any status other than 200 counts as a failure and goes to the catch block.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) throw Exception("Server Error")

                inputStream = connection.inputStream

                // From Android 10 the file is inserted through MediaStore into Downloads, which
                // needs no storage permission; older versions write straight to the public
                // Downloads directory.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val resolver = contentResolver
                    val contentValues = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                        put(MediaStore.MediaColumns.MIME_TYPE, "application/octet-stream")
                        put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                    }
                    // insert can return null, which leaves outputStream null and triggers the
                    // failure below.
                    uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
                    if (uri != null) outputStream = resolver.openOutputStream(uri)
                } else {
                    destination = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName)
                    outputStream = FileOutputStream(destination)
                }

                if (outputStream == null) throw Exception("Gagal simpan file")

                // Copy Stream
                val data = ByteArray(4096)
                var count: Int
                // Copies in 4096-byte chunks until read returns -1 at the end of the stream,
                // writing only the count bytes actually read.
                while (inputStream.read(data).also { count = it } != -1) outputStream.write(data, 0, count)

                outputStream.flush(); outputStream.close(); inputStream.close(); connection.disconnect()

                handler.post {
                    // Removing the progress bar, clearing the ongoing flag and enabling
                    // auto-cancel let the user dismiss the finished notification.
                    Toast.makeText(context, "Download Selesai ✅", Toast.LENGTH_LONG).show()
                    builder.setContentText("Download Selesai").setProgress(0, 0, false).setOngoing(false)
                        .setSmallIcon(android.R.drawable.stat_sys_download_done).setAutoCancel(true)
                    if (canPostNotifications()) {
                        notificationManager.notify(NOTIF_ID, builder.build())
                    }
                }

            } catch (e: Exception) {
                runCatching { outputStream?.close() }
                // Removes the partial output: the MediaStore row on Android 10+ or the file on
                // older versions. Both steps sit inside runCatching, so a failed cleanup does not
                // replace the error being reported.
                runCatching { uri?.let { contentResolver.delete(it, null, null) }; destination?.delete() }
                handler.post {
                    // The exception message is shown as it is, e.g. "Server Error" for a non-200
                    // response.
                    Toast.makeText(context, "Gagal: ${e.message}", Toast.LENGTH_SHORT).show()
                    builder.setContentText("Gagal").setProgress(0, 0, false).setOngoing(false)
                    if (canPostNotifications()) {
                        notificationManager.notify(NOTIF_ID, builder.build())
                    }
                }
            } finally {
                // Runs on both paths and closes whatever is still open; runCatching ignores errors
                // from streams that were already closed.
                runCatching { outputStream?.close() }
                runCatching { inputStream?.close() }
                connection?.disconnect()
            }
        }
    }
}
