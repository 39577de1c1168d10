/*
 * Shows school archive entries fetched as JSON from a server. The user can filter them by
 * visibility, switch an entry between public and private, delete it, or download its file into the
 * public Downloads folder. loadData fills masterList, and filterData copies the matching subset
 * into displayList, which is the list the adapter was built with. A download tap stores the row in
 * pendingDownloadItem and goes through the notification and storage permission checks before
 * executeManualDownload runs on a background thread. Menu actions post to the server and reload
 * the list on success, and onDestroy stops the request queue and the executor.
 */
package com.miterix.mysmansawabula

import android.Manifest
import android.app.AlertDialog
import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.PopupMenu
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

import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.json.JSONObject

class ArsipSekolahActivity : AppCompatActivity() {

    private lateinit var rvArsip: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvEmpty: TextView
    private lateinit var fabUpload: FloatingActionButton
    private lateinit var spFilter: Spinner

    private lateinit var adapter: ArsipSekolahAdapter
    /**
     * masterList holds every entry from the last successful load. displayList is the filtered
     * subset and is the same instance handed to the adapter, so it is cleared and refilled in
     * place rather than replaced.
     */
    private val masterList = ArrayList<ArsipSekolahModel>()
    private val displayList = ArrayList<ArsipSekolahModel>()

    /**
     * With a single thread, downloads run one at a time in the order they were tapped, and a
     * second download waits until the first finishes.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * The executor posts through this main-thread handler, because Toasts and notification updates
     * after a download run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val requestQueue by lazy { Volley.newRequestQueue(this) }

    private val CHANNEL_ID = "download_arsip_channel"
    /**
     * Every download posts under this one id, so a later download's notification replaces an
     * earlier one's.
     */
    private val NOTIF_ID = 404

    /**
     * Carries the tapped row across the asynchronous permission prompts so the result callbacks
     * know what to download. It is never cleared, so it always holds the most recently tapped
     * item.
     */
    private var pendingDownloadItem: ArsipSekolahModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_arsip_sekolah)

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#795548") // Coklat

        createNotificationChannel()

        rvArsip = findViewById(R.id.rvArsipSekolah)
        progressBar = findViewById(R.id.progressBarArsip)
        tvEmpty = findViewById(R.id.tvEmptyArsip)
        fabUpload = findViewById(R.id.fabUploadArsip)
        spFilter = findViewById(R.id.spFilterArsip)

        rvArsip.layoutManager = LinearLayoutManager(this)

        // The first callback handles a download tap. The second receives the row and its view and
        // anchors the popup menu to that view.
        adapter = ArsipSekolahAdapter(
            displayList,
            { item ->
                pendingDownloadItem = item
                checkNotificationPermission()
            },
            { item, view ->
                showPopupMenu(item, view)
            }
        )
        rvArsip.adapter = adapter

        // The positions here map to filterData's cases: 0 shows everything, 1 keeps "publik" and 2
        // keeps "privat". Reordering this array changes what each filter shows.
        val filterOptions = arrayOf("Semua", "Publik", "Privat")
        val spinnerAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, filterOptions)
        spFilter.adapter = spinnerAdapter

        spFilter.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                filterData(position)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        fabUpload.setOnClickListener {
            val intent = Intent(this, UploadArsipActivity::class.java)
            startActivity(intent)
        }

        loadData()
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume lets the list reflect changes made while the activity was in
        // the background, such as after returning from UploadArsipActivity.
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stopping the queue means responses still pending are not delivered to this destroyed
        // activity.
        requestQueue.stop()
        // shutdown lets a download already submitted run to its end but rejects any new task.
        executor.shutdown()
    }

    private fun loadData() {
        progressBar.visibility = View.VISIBLE
        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        // The user id comes from the session preferences and falls back to an empty string when
        // none is stored.
        val nip = sharedPref.getString("NIP_USERNAME", "") ?: ""

        // The timestamp parameter makes each URL unique, which together with setShouldCache(false)
        // asks the server for a fresh list every time.
        val baseUrl = "https://school.example/api/guru/api_arsip_sekolah.php?nip=$nip&t=${System.currentTimeMillis()}"

        val request = object : StringRequest(Request.Method.GET, baseUrl, { response ->
            progressBar.visibility = View.GONE
            try {
                // The response is expected to carry "status", plus "data" on success or "message"
                // otherwise. A missing required key throws and is handled by the catch below.
                val jsonObject = JSONObject(response)
                val status = jsonObject.getString("status")

                if (status == "success") {
                    val dataArray = jsonObject.getJSONArray("data")
                    // masterList is cleared only when the status is success, so a failure reply
                    // leaves the previously loaded entries in memory.
                    masterList.clear()

                    if (dataArray.length() > 0) {
                        for (i in 0 until dataArray.length()) {
                            val item = dataArray.getJSONObject(i)
                            val id = item.getString("id")
                            val judul = item.getString("judul")
                            val desc = item.getString("deskripsi")
                            val tipe = item.getString("tipe")
                            val tgl = item.getString("tanggal")
                            // The stored path is appended to the server's base address to form the
                            // download URL used by executeManualDownload.
                            val fileUrl = "https://school.example/" + item.getString("full_url")

                            // These optional fields get defaults when absent: visibility "privat",
                            // not owned by the user, and a generic uploader label.
                            val visibilitas = if (item.has("visibilitas")) item.getString("visibilitas") else "privat"
                            val isMine = if (item.has("is_mine")) item.getBoolean("is_mine") else false
                            val uploader = if (item.has("uploader")) item.getString("uploader") else "Admin/Sistem"

                            masterList.add(ArsipSekolahModel(id, judul, desc, tipe, tgl, fileUrl, visibilitas, isMine, uploader))
                        }

                        rvArsip.visibility = View.VISIBLE
                        tvEmpty.visibility = View.GONE
                        // Re-applies whichever filter the spinner currently shows to the freshly
                        // loaded entries.
                        filterData(spFilter.selectedItemPosition)

                    } else {
                        rvArsip.visibility = View.GONE
                        tvEmpty.visibility = View.VISIBLE
                        tvEmpty.text = "Belum ada arsip sekolah."
                    }
                } else {
                    rvArsip.visibility = View.GONE
                    tvEmpty.visibility = View.VISIBLE
                    tvEmpty.text = jsonObject.getString("message")
                }
            } catch (e: Exception) {
                // Any malformed JSON or missing required key ends here and shows a generic error
                // text.
                e.printStackTrace()
                tvEmpty.visibility = View.VISIBLE
                tvEmpty.text = "Error Data"
            }
        }, {
            // Runs on a network or HTTP error, with no JSON parsing attempted.
            progressBar.visibility = View.GONE
            tvEmpty.visibility = View.VISIBLE
            tvEmpty.text = "Gagal terhubung ke server."
        }) {}

        request.setShouldCache(false)
        requestQueue.add(request)
    }

    private fun showPopupMenu(item: ArsipSekolahModel, view: View) {
        val popup = PopupMenu(this, view)
        popup.menu.add(0, 1, 0, "Ubah ke Publik")
        popup.menu.add(0, 2, 0, "Ubah ke Privat")
        popup.menu.add(0, 3, 0, "Hapus Arsip")

        // Only the opposite visibility is offered. Any value other than "publik", in any case,
        // counts as private, so such entries get "Ubah ke Publik".
        if (item.visibilitas.equals("publik", ignoreCase = true)) {
            popup.menu.findItem(1).isVisible = false
        } else {
            popup.menu.findItem(2).isVisible = false
        }

        // The item ids 1, 2 and 3 set above select the action, and returning true marks the click
        // as handled.
        popup.setOnMenuItemClickListener { menuItem: MenuItem ->
            when (menuItem.itemId) {
                1 -> updateVisibilitas(item, "publik")
                2 -> updateVisibilitas(item, "privat")
                3 -> confirmDelete(item)
            }
            true
        }
        popup.show()
    }

    private fun updateVisibilitas(item: ArsipSekolahModel, newStatus: String) {
        progressBar.visibility = View.VISIBLE
        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        val nip = sharedPref.getString("NIP_USERNAME", "") ?: ""

        val request = object : StringRequest(Request.Method.POST, "https://school.example/api/guru/api_action_arsip.php", { response ->
            Handler(Looper.getMainLooper()).postDelayed({
                progressBar.visibility = View.GONE
                try {
                    val json = JSONObject(response)
                    if (json.getString("status") == "success") {
                        Toast.makeText(this, "Berhasil diubah!", Toast.LENGTH_SHORT).show()
                        loadData()
                    } else {
                        Toast.makeText(this, "Gagal: " + json.getString("message"), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(this, "Error parsing", Toast.LENGTH_SHORT).show()
                }
            }, 500)
        }, {
            progressBar.visibility = View.GONE
            Toast.makeText(this, "Gagal koneksi", Toast.LENGTH_SHORT).show()
        }) {
            // Volley sends these as form fields in the POST body. "mode" selects the action on the
            // endpoint that deleteArsip also uses.
            override fun getParams(): Map<String, String> {
                return mapOf(
                    "mode" to "update_visibilitas",
                    "arsip_id" to item.id,
                    "visibilitas" to newStatus,
                    "nip" to nip
                )
            }
        }
        request.setShouldCache(false)
        requestQueue.add(request)
    }

    private fun confirmDelete(item: ArsipSekolahModel) {
        // Deletion happens only through the positive button. "Batal" has no listener and just
        // dismisses the dialog.
        AlertDialog.Builder(this)
            .setTitle("Hapus Arsip?")
            .setMessage("Yakin ingin menghapus '${item.judul}'?")
            .setPositiveButton("Hapus") { _, _ -> deleteArsip(item) }
            .setNegativeButton("Batal", null)
            .show()
    }

    private fun deleteArsip(item: ArsipSekolahModel) {
        progressBar.visibility = View.VISIBLE
        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        val nip = sharedPref.getString("NIP_USERNAME", "") ?: ""

        // Posts to the same action endpoint as updateVisibilitas with mode "delete", but handles
        // the reply immediately with no delay.
        val request = object : StringRequest(Request.Method.POST, "https://school.example/api/guru/api_action_arsip.php", { response ->
            progressBar.visibility = View.GONE
            try {
                val json = JSONObject(response)
                if (json.getString("status") == "success") {
                    Toast.makeText(this, "Arsip dihapus", Toast.LENGTH_SHORT).show()
                    loadData()
                } else {
                    Toast.makeText(this, json.getString("message"), Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) { Toast.makeText(this, "Error parsing", Toast.LENGTH_SHORT).show() }
        }, {
            progressBar.visibility = View.GONE
            Toast.makeText(this, "Gagal koneksi", Toast.LENGTH_SHORT).show()
        }) {
            override fun getParams(): Map<String, String> {
                return mapOf(
                    "mode" to "delete",
                    "arsip_id" to item.id,
                    "nip" to nip
                )
            }
        }
        request.setShouldCache(false)
        requestQueue.add(request)
    }

    // --- LOGIC DOWNLOAD ---

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26. Creating a channel whose id already exists
        // keeps the user's settings for it, so calling this on every onCreate does not reset them.
        if (Build.VERSION.SDK_INT >= 26) {
            val name = "Download Arsip"
            val importance = NotificationManager.IMPORTANCE_LOW
            val channel = NotificationChannel(CHANNEL_ID, name, importance)
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun checkNotificationPermission() {
        // From API 33, posting notifications needs a runtime grant. Older versions skip straight
        // to the storage check.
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

    private fun checkStorageAndDownload() {
        // Below Android Q the file is written directly into the public Downloads directory, which
        // needs this permission. From Q on, the MediaStore insert needs none.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestStoragePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            // The flow resumes in requestStoragePermission's callback once the user answers.
            return
        }
        pendingDownloadItem?.let { executeManualDownload(it) }
    }

    /**
     * A denial still continues the download, only without progress notifications. Registering as
     * property initializers makes both launchers exist before the activity starts, which
     * registerForActivityResult requires.
     */
    private val requestNotificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) { checkStorageAndDownload() }
        else { Toast.makeText(this, "Notifikasi dimatikan, download berjalan di latar.", Toast.LENGTH_SHORT).show(); checkStorageAndDownload() }
    }

    private val requestStoragePermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted && pendingDownloadItem != null) { executeManualDownload(pendingDownloadItem!!) }
        else { Toast.makeText(this, "Izin penyimpanan ditolak!", Toast.LENGTH_SHORT).show() }
    }

    private fun executeManualDownload(item: ArsipSekolahModel) {
        Toast.makeText(this, "Mulai mengunduh...", Toast.LENGTH_SHORT).show()
        // Every character that is not an ASCII letter, digit or space becomes an underscore, so
        // "Nilai A+B (final)" becomes "Nilai A_B _final_".
        val safeTitle = item.judul.replace("[^a-zA-Z0-9 ]".toRegex(), "_")
        // Drops any query, takes the last path segment and keeps the text after its last dot,
        // defaulting to "pdf" when there is no dot. For example, "dok/laporan.final.docx?v=2"
        // gives "docx", and "dok/laporan" gives "pdf".
        val extension = item.fullUrl.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "pdf")
        // The timestamp keeps file names distinct when the same entry is downloaded more than
        // once.
        val filename = "Arsip_${safeTitle}_${System.currentTimeMillis()}.$extension"

        // The lowercased extension picks the MIME type stored with the MediaStore entry, and
        // unknown extensions fall back to a generic binary type.
        val mimeType = when(extension.lowercase()) {
            "pdf" -> "application/pdf"; "jpg", "jpeg" -> "image/jpeg"; "png" -> "image/png"; "doc" -> "application/msword"; "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"; "xls" -> "application/vnd.ms-excel"; "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"; else -> "application/octet-stream"
        }

        // The progress is indeterminate because the copy loop does not track a byte count, and
        // ongoing keeps the notification from being swiped away mid-download.
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Mengunduh: ${item.judul}")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setProgress(100, 0, true)

        val notificationManager = NotificationManagerCompat.from(this)
        // This permission check is repeated before each notify, because a denial only suppresses
        // the notification while the download still proceeds.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            notificationManager.notify(NOTIF_ID, builder.build())
        }

        executor.execute {
            try {
                // Spasi pada URL di-encode sebelum koneksi
                val cleanUrl = item.fullUrl.replace(" ", "%20")
                val url = URL(cleanUrl)
                val connection = url.openConnection() as HttpURLConnection
                connection.connect()

                // Any status other than 200 is turned into an exception, which the outer catch
                // reports to the user.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    throw Exception("Server Error: ${connection.responseCode}")
                }

                val input = connection.inputStream
                var outputStream: OutputStream? = null
                var uri: Uri? = null
                var file: File? = null

                try {
                    // From Q on, the file is inserted as a MediaStore Downloads row under the
                    // Download relative path, so no storage permission is needed. Older versions
                    // write a plain File instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val contentValues = ContentValues().apply {
                            put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                        }
                        uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
                        if (uri != null) { outputStream = contentResolver.openOutputStream(uri) }
                    } else {
                        file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), filename)
                        outputStream = FileOutputStream(file)
                    }

                    // contentResolver.insert or openOutputStream can return null, which would
                    // otherwise leave nothing to write to.
                    if (outputStream == null) throw Exception("Gagal simpan file")

                    val data = ByteArray(4096)
                    var count: Int
                    // Copies 4096 bytes at a time until read returns -1 at the end of the stream.
                    while (input.read(data).also { count = it } != -1) { outputStream.write(data, 0, count) }
                    outputStream.flush()
                } catch (e: Exception) {
                    // On any failure, the partly written MediaStore row or file is removed so no
                    // broken download remains, and the exception is rethrown to the outer catch
                    // for reporting.
                    uri?.let { contentResolver.delete(it, null, null) }
                    file?.delete()
                    throw e
                } finally {
                    // Runs on both success and failure, so the streams and the connection are
                    // released either way.
                    outputStream?.close(); input.close(); connection.disconnect()
                }

                handler.post {
                    Toast.makeText(this, "Download Selesai ✅", Toast.LENGTH_LONG).show()
                    builder.setContentText("Download Selesai").setProgress(0, 0, false).setOngoing(false).setSmallIcon(android.R.drawable.stat_sys_download_done).setAutoCancel(true)
                    // Tapping the finished notification opens the system downloads view.
                    // FLAG_IMMUTABLE is set because PendingIntents must declare their mutability
                    // from API 31.
                    val openIntent = Intent(DownloadManager.ACTION_VIEW_DOWNLOADS).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                    val pendingIntent = PendingIntent.getActivity(this@ArsipSekolahActivity, 0, openIntent, PendingIntent.FLAG_IMMUTABLE)
                    builder.setContentIntent(pendingIntent)
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                        // Reusing NOTIF_ID replaces the ongoing progress notification with the
                        // completed one.
                        notificationManager.notify(NOTIF_ID, builder.build())
                    }
                }
            } catch (e: Exception) {
                handler.post {
                    Toast.makeText(this, "Gagal: ${e.message}", Toast.LENGTH_SHORT).show()
                    // Clearing ongoing lets the user dismiss the failure notification.
                    builder.setContentText("Gagal").setOngoing(false)
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                        notificationManager.notify(NOTIF_ID, builder.build())
                    }
                }
            }
        }
    }

    private fun filterData(position: Int) {
        displayList.clear()
        // With no entries loaded, this returns before the adapter is notified or the empty label
        // is touched, leaving those to loadData's own branches.
        if (masterList.isEmpty()) return
        when (position) {
            0 -> displayList.addAll(masterList)
            // Matching ignores case. Entries whose visibility is neither "publik" nor "privat"
            // appear only under "Semua".
            1 -> { for (item in masterList) { if (item.visibilitas.equals("publik", true)) displayList.add(item) } }
            2 -> { for (item in masterList) { if (item.visibilitas.equals("privat", true)) displayList.add(item) } }
        }
        adapter.updateList(displayList)
        // Shows the empty label when the filter matches nothing, for example "Publik" selected
        // while every entry is private. The label keeps whatever text it last had.
        tvEmpty.visibility = if (displayList.isEmpty()) View.VISIBLE else View.GONE
    }
}
