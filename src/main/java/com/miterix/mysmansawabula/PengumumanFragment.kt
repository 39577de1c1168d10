/*
 * Shows the announcement list and downloads attachments. loadData fetches a JSON array with
 * Volley, rebuilds the shared listData and refreshes the adapter; a swipe runs it again. A tap on
 * an attachment stores the item in pendingDownloadItem, then runs a chain of permission checks
 * (notifications, then storage on older Android) that ends in executeDownload. That method streams
 * the file on a single background thread into the public Downloads collection, updating one
 * notification and posting toasts back through the main-thread handler. onDestroy stops the
 * request queue and shuts down the executor.
 */
package com.miterix.mysmansawabula

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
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
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.Volley

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.ArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.json.JSONException

import kotlin.text.Regex
import kotlin.text.substringAfterLast

class PengumumanFragment : Fragment() {

    private lateinit var rvPengumuman: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var layoutEmpty: LinearLayout

    /**
     * This same list instance is handed to the adapter, so it is edited in place and followed by
     * notifyDataSetChanged rather than replaced.
     */
    private val listData = ArrayList<PengumumanModel>()
    private lateinit var adapter: PengumumanAdapter

    /**
     * With a single thread, downloads run one at a time in the order they were tapped. shutdown in
     * onDestroy still lets tasks that were already queued finish.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private var requestQueue: RequestQueue? = null
    /**
     * Worker-thread code posts its toasts and notification updates through this handler so they
     * run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val CHANNEL_ID = "download_pengumuman_channel"
    /**
     * Every download uses the same ID, so its progress, done and failed states replace one
     * notification, and a later download overwrites an earlier one.
     */
    private val NOTIF_ID = 505
    /**
     * Holds the tapped item while a permission dialog is open, so the launcher callbacks can
     * continue with it.
     */
    private var pendingDownloadItem: PengumumanModel? = null

    private val apiUrl = "https://school.example/api/siswa/api_pengumuman.php"

    /**
     * Either answer continues the flow. Refusing notifications only means none are posted, because
     * executeDownload checks the permission before each notify.
     */
    private val requestNotificationPermission: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) checkStorageAndDownload() else checkStorageAndDownload()
    }

    /**
     * Used only below Android 10. A denial ends the flow with a toast.
     */
    private val requestStoragePermission: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) checkStorageAndDownload() else Toast.makeText(requireContext(), "Izin penyimpanan ditolak!", Toast.LENGTH_SHORT).show()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_pengumuman, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The channel must exist before executeDownload posts to CHANNEL_ID on Android 8 and
        // later.
        createNotificationChannel()

        rvPengumuman = view.findViewById(R.id.rvPengumuman)
        swipeRefresh = view.findViewById(R.id.swipeRefresh)
        progressBar = view.findViewById(R.id.progressBar)
        layoutEmpty = view.findViewById(R.id.layoutEmpty)

        rvPengumuman.layoutManager = LinearLayoutManager(requireContext())
        adapter = PengumumanAdapter(requireContext(), listData) { item ->
            pendingDownloadItem = item
            checkNotificationPermission()
        }
        rvPengumuman.adapter = adapter

        // Padding bawah 200px
        rvPengumuman.setPadding(0, 0, 0, 200)

        loadData()
        swipeRefresh.setOnRefreshListener { loadData() }
    }

    override fun onDestroy() {
        requestQueue?.stop()
        requestQueue = null
        executor.shutdown()
        super.onDestroy()
    }

    private fun loadData() {
        // The progress bar is shown only for non-swipe loads, so a pull-to-refresh shows only the
        // swipe spinner.
        if (!swipeRefresh.isRefreshing) progressBar.visibility = View.VISIBLE
        layoutEmpty.visibility = View.GONE

        val request = JsonArrayRequest(
            Request.Method.GET, apiUrl, null,
            { response ->
                if (isAdded) {
                    // Reached only while the fragment is attached, because the response can arrive
                    // after it has been removed.
                    progressBar.visibility = View.GONE
                    swipeRefresh.isRefreshing = false
                    // Clearing first makes each load replace the list instead of appending to it.
                    listData.clear()

                    if (response.length() == 0) {
                        // The notify is still needed on an empty response so rows from an earlier
                        // load disappear.
                        adapter.notifyDataSetChanged()
                        layoutEmpty.visibility = View.VISIBLE
                        return@JsonArrayRequest
                    }

                    try {
                        for (i in 0 until response.length()) {
                            val obj = response.getJSONObject(i)

                            // Every field except raw_tanggal is required, and getString throws
                            // JSONException when one is missing. A missing raw_tanggal becomes
                            // 2020-01-01, which is always more than seven days old, so no "new"
                            // badge is shown.
                            val item = PengumumanModel(
                                id = obj.getString("id"),
                                judul = obj.getString("judul"),
                                isi = obj.getString("isi"),
                                tanggal = obj.getString("tanggal"),
                                rawTanggal = obj.optString("raw_tanggal", "2020-01-01"),
                                kategori = obj.getString("kategori"),
                                pembuat = obj.getString("pembuat"),
                                lampiran = obj.getString("lampiran")
                            )
                            listData.add(item)
                        }
                        adapter.notifyDataSetChanged()
                    } catch (e: JSONException) {
                        // Items parsed before the bad entry stay in the list and are shown. The
                        // empty layout appears only when none were parsed.
                        e.printStackTrace()
                        adapter.notifyDataSetChanged()
                        if (listData.isEmpty()) layoutEmpty.visibility = View.VISIBLE
                    }
                }
            },
            { if (isAdded) { progressBar.visibility = View.GONE; swipeRefresh.isRefreshing = false } }
        )
        // The queue is created once, on the application context so it is not tied to this
        // fragment, and reused by later refreshes until onDestroy stops it.
        val queue = requestQueue ?: Volley.newRequestQueue(requireContext().applicationContext).also { requestQueue = it }
        queue.add(request)
    }

    // --- DOWNLOAD ---
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "Download Pengumuman"
            val channel = NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW)
            val manager = requireContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }
    }
    private fun checkNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions go
        // straight to the storage check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) checkStorageAndDownload()
            else requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else checkStorageAndDownload()
    }
    /**
     * After the permission check passes, nothing happens if no item is pending.
     */
    private fun checkStorageAndDownload() {
        // Below Android 10, writing to the public Downloads folder needs WRITE_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            requestStoragePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        else if (pendingDownloadItem != null) executeDownload(pendingDownloadItem!!)
    }

    private fun executeDownload(item: PengumumanModel) {
        Toast.makeText(requireContext(), "Mulai mengunduh...", Toast.LENGTH_SHORT).show()
        // Every character other than ASCII letters, digits and spaces becomes an underscore; for
        // example, "Ujian: Bab 1" becomes "Ujian_ Bab 1".
        val cleanTitle = item.judul.replace(Regex("[^a-zA-Z0-9 ]"), "_")
        // The query is dropped, then the last path segment, then the text after its last dot. For
        // example, "files/tugas.docx?v=2" gives "docx", and a segment with no dot gives "pdf".
        val extension = item.lampiran.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "pdf")
        // The millisecond timestamp keeps repeated downloads of the same announcement from reusing
        // a name.
        val fileName = "Info_${cleanTitle}_${System.currentTimeMillis()}.$extension"

        // The progress is indeterminate because the content length is never read, and the
        // notification is ongoing until the worker marks it done or failed.
        val builder = NotificationCompat.Builder(requireContext(), CHANNEL_ID)
            .setContentTitle("Mengunduh: ${item.judul}")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setProgress(100, 0, true)
        val manager = NotificationManagerCompat.from(requireContext())
        // The worker and posted callbacks use the application context, so they keep working if the
        // fragment is detached meanwhile.
        val appContext = requireContext().applicationContext

        if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            manager.notify(NOTIF_ID, builder.build())
        }

        executor.execute {
            var uri: Uri? = null; var file: File? = null
            try {
                // Only spaces are encoded; any other character in the link is passed through as
                // is.
                val url = URL(item.lampiran.replace(" ", "%20"))
                val conn = url.openConnection() as HttpURLConnection
                conn.connect()
                // Any status other than 200 goes to the catch block, so the user sees "Gagal:
                // Server Error".
                if (conn.responseCode != 200) throw Exception("Server Error")
                val input = conn.inputStream
                try {
                    // On Android 10 and later the file goes into MediaStore Downloads, which needs
                    // no storage permission; older versions write directly to the public Downloads
                    // directory.
                    val output = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val cv = ContentValues().apply {
                            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                            put(MediaStore.MediaColumns.MIME_TYPE, "application/octet-stream")
                            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                        }
                        uri = appContext.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)
                        if (uri != null) appContext.contentResolver.openOutputStream(uri) else null
                    } else {
                        file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName)
                        FileOutputStream(file)
                    }
                    // A null stream, from a failed MediaStore insert, is turned into a failure so
                    // the cleanup and failure notification still run.
                    if (output == null) throw Exception("Gagal simpan file")
                    // Copies in 4096-byte chunks until read returns -1; use closes the output
                    // stream even if a write throws.
                    output.use {
                        val data = ByteArray(4096)
                        var c: Int
                        while (input.read(data).also { c = it } != -1) output.write(data, 0, c)
                        output.flush()
                    }
                } finally {
                    // Runs on both success and failure, so the connection is released either way.
                    input.close(); conn.disconnect()
                }
                // The success UI is posted only after both streams are closed, so the saved file
                // is complete when the user is told.
                handler.post {
                    Toast.makeText(appContext, "Download Selesai ✅", Toast.LENGTH_LONG).show()
                    builder.setContentText("Download Selesai").setProgress(0,0,false).setOngoing(false).setSmallIcon(android.R.drawable.stat_sys_download_done).setAutoCancel(true)
                    if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) manager.notify(NOTIF_ID, builder.build())
                }
            } catch (e: Exception) {
                // Removes whichever partial entry was created, the MediaStore row or the file;
                // runCatching keeps a cleanup error from replacing the original failure.
                runCatching { uri?.let { appContext.contentResolver.delete(it, null, null) }; file?.delete() }
                handler.post {
                    Toast.makeText(appContext, "Gagal: ${e.message}", Toast.LENGTH_SHORT).show()
                    // Clears the ongoing flag and progress so the failed notification can be
                    // dismissed.
                    builder.setContentText("Gagal").setProgress(0,0,false).setOngoing(false)
                    if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) manager.notify(NOTIF_ID, builder.build())
                }
            }
        }
    }
}
