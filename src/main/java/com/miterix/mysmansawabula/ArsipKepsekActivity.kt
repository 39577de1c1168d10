/*
 * Shows the principal's archive list and lets the user search it, upload, change visibility,
 * delete and download entries, all against one PHP endpoint. Volley POSTs tell the server which
 * operation to run through a "mode" field (get_list, update_visibilitas, delete). Upload and
 * download run on a single background thread over raw HttpURLConnection, and results come back to
 * the main thread through a Handler. loadData refills masterList and displayList, and the adapter
 * renders displayList. Every successful change calls loadData again, so the screen always reflects
 * the server rather than local edits.
 */
package com.miterix.mysmansawabula

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.json.JSONObject

/**
 * The single-thread executor runs uploads and downloads strictly one after another, so a download
 * tapped during an upload waits for the upload to finish.
 */
class ArsipKepsekActivity : AppCompatActivity() {

    private lateinit var etSearch: EditText
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var rvArsip: RecyclerView
    private lateinit var fabUpload: FloatingActionButton
    private lateinit var tvEmpty: TextView

    /**
     * Every server operation, including the multipart upload, posts to this one address. The
     * server tells the operations apart only by the "mode" form field.
     */
    private val URL_API = "https://sekolah.example/api/kepsek/api_arsip_kepsek.php"
    /**
     * masterList holds the rows parsed from the last list response. displayList is the list the
     * adapter renders, and loadData clears it and refills it with all of masterList. Search is
     * done by the server, not by filtering these lists.
     */
    private val masterList = ArrayList<ArsipModel>()
    private val displayList = ArrayList<ArsipModel>()
    /**
     * Has only one worker thread. A queued task starts only after the previous one has returned.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Background tasks post their Toasts, notification updates and loadData calls through this
     * Handler, because views may only be touched on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Built from the application context the first time it is accessed.
     */
    private val requestQueue by lazy { Volley.newRequestQueue(applicationContext) }

    // File Upload Variables
    private var selectedFileUri: Uri? = null
    /**
     * Set by pickFileLauncher and cleared whenever the upload dialog opens. The upload thread
     * reads it as the multipart filename.
     */
    private var selectedFileName: String = ""
    /**
     * Refers to the label in the most recently inflated upload dialog. pickFileLauncher writes to
     * it, so a pick result must follow showUploadDialog.
     */
    private lateinit var tvFileSelected: TextView

    // Notifikasi Download
    private val CHANNEL_ID = "download_arsip_kepsek"
    /**
     * Every download uses this one id, so progress, success and failure replace the same
     * notification. A second download overwrites the first one's notification.
     */
    private val NOTIF_ID = 101

    /**
     * One row of the server's "data" array. visibilitas is compared against lowercase "publik" by
     * the adapter and, ignoring case, by the popup menu.
     */
    data class ArsipModel(
        val id: String, val nama: String, val desc: String,
        val smt: String, val visibilitas: String,
        val uploader: String, val url: String, val fname: String
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()

        setContentView(R.layout.activity_arsip_kepsek)

// --- Bloque para cambiar el color de la barra de estado ---
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#00695C")

        /**
         * The channel must exist before downloadFileWithProgress posts to CHANNEL_ID on Android O
         * and later. initViews must run before loadData because loadData touches swipeRefresh and
         * adapter, which are lateinit and throw if they are still unassigned.
         */
        createNotificationChannel()
        initViews()
        loadData()

        fabUpload.setOnClickListener { showUploadDialog() }
    }

    /**
     * Stopping the queue means pending Volley responses are no longer delivered. shutdown() lets a
     * running upload or download finish, but rejects new tasks.
     */
    override fun onDestroy() {
        requestQueue.stop()
        executor.shutdown()
        super.onDestroy()
    }

    private fun initViews() {
        etSearch = findViewById(R.id.etSearchArsip)
        swipeRefresh = findViewById(R.id.swipeArsip)
        rvArsip = findViewById(R.id.rvArsip)
        fabUpload = findViewById(R.id.fabUpload)
        tvEmpty = findViewById(R.id.tvEmptyArsip)

        rvArsip.layoutManager = LinearLayoutManager(this)
        // The adapter keeps a reference to displayList itself. loadData therefore only mutates
        // that list and calls notifyDataSetChanged, and never replaces the adapter.
        adapter = ArsipAdapter(displayList)
        rvArsip.adapter = adapter

        // Pull-to-refresh reloads with an empty keyword, which drops any search text that was
        // applied before.
        swipeRefresh.setOnRefreshListener { loadData() }

        // Any editor action sends the current text as the server-side "search" parameter.
        // Returning true consumes the action.
        etSearch.setOnEditorActionListener { _, _, _ ->
            loadData(etSearch.text.toString())
            true
        }
    }

    private lateinit var adapter: ArsipAdapter

    /**
     * Channels exist only from API 26, so older versions skip this. If a channel with the same id
     * already exists, the system keeps it, so running this on every onCreate is harmless.
     * IMPORTANCE_LOW shows download progress without sound.
     */
    private fun createNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val name = "Download Arsip"
            val channel = NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW)
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }
    }

    /**
     * Posts mode=get_list with the session ids and the keyword, then rebuilds both lists from the
     * JSON "data" array. An empty keyword lists everything. A network error only stops the
     * spinner, so the previous rows stay on screen.
     */
    private fun loadData(keyword: String = "") {
        swipeRefresh.isRefreshing = true
        val prefs = getSharedPreferences("USER_SESSION", MODE_PRIVATE)
        // If the session keys are missing, 0 is sent as both user_id and role_id.
        val uid = prefs.getInt("USER_ID", 0)
        val rid = prefs.getInt("ROLE_ID", 0)

        val request = object : StringRequest(Request.Method.POST, URL_API,
            Response.Listener { response ->
                swipeRefresh.isRefreshing = false
                try {
                    val json = JSONObject(response)
                    // Both lists are cleared only once the response parses as JSON. If "data" or a
                    // required key is missing, the exception comes after the clear, so the catch
                    // block refreshes the adapter to an empty or partly filled list and shows a
                    // Toast.
                    masterList.clear(); displayList.clear()
                    val arr = json.getJSONArray("data")

                    if (arr.length() > 0) {
                        tvEmpty.visibility = View.GONE
                        for (i in 0 until arr.length()) {
                            val obj = arr.getJSONObject(i)
                            // visibilitas falls back to "privat" when the key is absent. uploader
                            // falls back to "Admin" when the key is absent or JSON null. Every
                            // other key is required, and a missing one throws into the catch
                            // block.
                            val item = ArsipModel(
                                obj.getString("arsip_id"),
                                obj.getString("nama_arsip"),
                                obj.getString("deskripsi"),
                                obj.getString("arsip_semester"),
                                if (obj.has("visibilitas")) obj.getString("visibilitas") else "privat",
                                if (obj.has("pengunggah") && !obj.isNull("pengunggah")) obj.getString("pengunggah") else "Admin",
                                obj.getString("file_url"),
                                obj.getString("file_path")
                            )
                            masterList.add(item)
                        }
                        displayList.addAll(masterList)
                        adapter.notifyDataSetChanged()
                    } else {
                        // An empty array shows the placeholder. notifyDataSetChanged is still
                        // needed so rows cleared above disappear.
                        tvEmpty.visibility = View.VISIBLE
                        adapter.notifyDataSetChanged()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    adapter.notifyDataSetChanged()
                    Toast.makeText(this, "Gagal memuat data", Toast.LENGTH_SHORT).show()
                }
            },
            Response.ErrorListener { swipeRefresh.isRefreshing = false }
        ) {
            // Sent as form fields in the POST body. keyword is "" when the call comes from
            // onCreate, a refresh or a completed change.
            override fun getParams() = mapOf("mode" to "get_list", "user_id" to "$uid", "role_id" to "$rid", "search" to keyword)
        }
        requestQueue.add(request)
    }

    // --- UPLOAD LOGIC ---
    private fun showUploadDialog() {
        // Builds a new dialog view on every call. The view-lookups below read from this view, not
        // from the activity layout.
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_upload_arsip, null)
        val etNama = view.findViewById<EditText>(R.id.etNamaArsip)
        val etDesc = view.findViewById<EditText>(R.id.etDeskripsi)
        val spSmt = view.findViewById<Spinner>(R.id.spSemester)
        val spVis = view.findViewById<Spinner>(R.id.spVisibilitas)
        val btnPilih = view.findViewById<Button>(R.id.btnPilihFile)
        tvFileSelected = view.findViewById(R.id.tvFileSelected)

        // Clears the selection so a file chosen for an earlier dialog cannot be uploaded with this
        // one.
        selectedFileUri = null
        selectedFileName = ""

        // 1. Setup Spinner Semester
        val smtList = listOf("Ganjil 2025/2026", "Genap 2025/2026")
        // The chosen label is sent as the semester field exactly as displayed.
        spSmt.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, smtList)

        // 2. Setup Spinner Visibilitas
        val visList = listOf("Publik", "Privat")
        // The chosen label is lowercased on confirm, so the server receives "publik" or "privat".
        spVis.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, visList)

        btnPilih.setOnClickListener {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "*/*"
            val mimeTypes = arrayOf("application/pdf", "image/*", "application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document")
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
            pickFileLauncher.launch(intent)
        }

        // The fields are checked inside the positive-button handler, after the dialog has already
        // closed. A missing name or file only produces a Toast, and the user has to reopen the
        // dialog and pick the file again.
        AlertDialog.Builder(this)
            .setTitle("Unggah Arsip Baru")
            .setView(view)
            .setPositiveButton("Unggah") { _, _ ->
                val nama = etNama.text.toString()
                val desc = etDesc.text.toString()
                val smt = spSmt.selectedItem.toString()
                // 3. Ambil nilai visibilitas terpilih
                val vis = spVis.selectedItem.toString().lowercase()

                // Only the name and the file are required. An empty description is sent as an
                // empty field.
                if (nama.isNotEmpty() && selectedFileUri != null) {
                    // 4. Kirim parameter 'vis' ke fungsi upload
                    uploadArsipToServer(nama, desc, smt, vis)
                } else {
                    Toast.makeText(this, "Nama dan File wajib diisi!", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Batal", null)
            .show()
    }

    /**
     * Hand-builds a multipart/form-data body: five text fields plus visibilitas, then the file
     * part, then the closing delimiter. selectedFileUri and selectedFileName are read on the
     * worker thread when the task runs, not when it is queued. Only HTTP 200 counts as success,
     * and the response body is not read.
     */
    private fun uploadArsipToServer(nama: String, desc: String, smt: String, vis: String) {
        val prefs = getSharedPreferences("USER_SESSION", MODE_PRIVATE)
        val uid = prefs.getInt("USER_ID", 0).toString()
        // The same boundary string must appear in the Content-Type header and in every part
        // delimiter written below.
        val boundary = "Boundary-${System.currentTimeMillis()}"

        Toast.makeText(this, "Mengunggah...", Toast.LENGTH_SHORT).show()

        // The network call runs on the worker thread because HttpURLConnection may not be used on
        // the main thread.
        executor.execute {
            try {
                val url = URL(URL_API)
                val conn = url.openConnection() as HttpURLConnection
                try {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")

                // The nested try/finally blocks close the stream, the file input and the
                // connection in reverse order of opening, even when a write fails.
                val output = DataOutputStream(conn.outputStream)
                try {

                // Field Teks
                addFormField(output, boundary, "mode", "upload")
                addFormField(output, boundary, "user_id", uid)
                addFormField(output, boundary, "nama_arsip", nama)
                addFormField(output, boundary, "deskripsi", desc)
                addFormField(output, boundary, "semester", smt)

                // Kirim data visibilitas privat/publik
                addFormField(output, boundary, "visibilitas", vis)

                // File
                selectedFileUri?.let { uri ->
                    val inputStream = contentResolver.openInputStream(uri)
                    try {
                    // A file part is a delimiter line, a Content-Disposition line carrying the
                    // filename, a Content-Type line and a blank line, followed by the raw bytes.
                    output.writeBytes("--$boundary\r\n")
                    output.writeBytes("Content-Disposition: form-data; name=\"file_arsip\"; filename=\"$selectedFileName\"\r\n")
                    output.writeBytes("Content-Type: ${contentResolver.getType(uri)}\r\n\r\n")

                    val buffer = ByteArray(4096)
                    var bytesRead = -1
                    // If openInputStream returned null, the non-null assertion throws, and the
                    // outer catch turns that into an "Error:" Toast.
                    while (inputStream!!.read(buffer).also { bytesRead = it } != -1) {
                        output.write(buffer, 0, bytesRead)
                    }
                    output.writeBytes("\r\n")
                    } finally { inputStream?.close() }
                }

                // The final delimiter ends with "--", which marks the end of the multipart body.
                output.writeBytes("--$boundary--\r\n")
                output.flush()
                } finally { output.close() }

                // Reading responseCode sends the finished body and waits for the server's status.
                val code = conn.responseCode
                if (code == 200) {
                    handler.post {
                        Toast.makeText(this, "Berhasil diunggah!", Toast.LENGTH_SHORT).show()
                        // Runs on the main thread through handler, so loadData may touch views
                        // here.
                        loadData() // Refresh agar muncul statusnya
                    }
                } else {
                    handler.post { Toast.makeText(this, "Gagal Server: $code", Toast.LENGTH_SHORT).show() }
                }
                } finally { conn.disconnect() }
            } catch (e: Exception) {
                // Any failure (a bad URL, an I/O error or a missing input stream) is reported by
                // its exception message.
                handler.post { Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_SHORT).show() }
            }
        }
    }

    // Helper untuk standar multipart
    private fun addFormField(output: DataOutputStream, boundary: String, name: String, value: String) {
        output.writeBytes("--$boundary\r\n")
        output.writeBytes("Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
        output.writeBytes("$value\r\n")
    }

    /**
     * Registered while the activity is being constructed, as the Activity Result API requires. A
     * cancelled pick, or a result with no data, leaves the previous selection and label unchanged.
     */
    private val pickFileLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.data?.let {
                selectedFileUri = it
                selectedFileName = getFileName(it)
                tvFileSelected.text = selectedFileName
                tvFileSelected.setTextColor(android.graphics.Color.parseColor("#00695C"))
            }
        }
    }

    private fun getFileName(uri: Uri): String {
        var result: String? = null
        if (uri.scheme == "content") {
            val cursor = contentResolver.query(uri, null, null, null, null)
            try {
                // The cursor can be null, or empty when the provider has no row, so both cases
                // fall through to the path-based fallback.
                if (cursor != null && cursor.moveToFirst()) {
                    val index = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                    if (index != -1) result = cursor.getString(index)
                }
            } finally {
                cursor?.close()
            }
        }
        if (result == null) {
            result = uri.path
            val cut = result?.lastIndexOf('/')
            if (cut != null && cut != -1) result = result!!.substring(cut + 1)
        }
        return result ?: "unknown"
    }

    // --- AKSI EDIT & HAPUS ---

    private fun showPopupMenu(item: ArsipModel, view: View) {
        // Item ids 1, 2 and 3 are the keys matched in the click listener below.
        val popup = PopupMenu(this, view)
        popup.menu.add(0, 1, 0, "Ubah ke Publik")
        popup.menu.add(0, 2, 0, "Ubah ke Privat")
        popup.menu.add(0, 3, 0, "Hapus Arsip")

        // Only the change that makes sense is offered. "publik" in any case hides "Ubah ke
        // Publik", and every other value, including unknown ones, hides "Ubah ke Privat".
        if (item.visibilitas.equals("publik", true)) popup.menu.findItem(1).isVisible = false
        else popup.menu.findItem(2).isVisible = false

        popup.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                1 -> updateVisibilitas(item, "publik")
                2 -> updateVisibilitas(item, "privat")
                3 -> confirmDelete(item)
            }
            true
        }
        popup.show()
    }

    /**
     * Posts mode=update_visibilitas. Success means the JSON field "status" equals "success", which
     * triggers a reload. Another status shows the server's "message". An unparsable reply shows a
     * Toast and reloads anyway, while a connection error leaves the list untouched.
     */
    private fun updateVisibilitas(item: ArsipModel, newStatus: String) {
        Toast.makeText(this, "Memperbarui...", Toast.LENGTH_SHORT).show()
        val request = object : StringRequest(Request.Method.POST, URL_API,
            Response.Listener { response ->
                try {
                    val json = JSONObject(response)
                    if(json.getString("status") == "success") {
                        Toast.makeText(this, "Berhasil!", Toast.LENGTH_SHORT).show()
                        loadData()
                    } else Toast.makeText(this, "Gagal: ${json.getString("message")}", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(this, "Gagal memperbarui", Toast.LENGTH_SHORT).show()
                    loadData()
                }
            }, Response.ErrorListener { Toast.makeText(this, "Koneksi Gagal", Toast.LENGTH_SHORT).show() }
        ) { override fun getParams() = mapOf("mode" to "update_visibilitas", "arsip_id" to item.id, "visibilitas" to newStatus.lowercase()) }
        requestQueue.add(request)
    }

    /**
     * Asks for confirmation first, because deleteArsip is sent as soon as the user agrees.
     */
    private fun confirmDelete(item: ArsipModel) {
        AlertDialog.Builder(this)
            .setTitle("Hapus Arsip?")
            .setMessage("Yakin ingin menghapus dokumen '${item.nama}' secara permanen?")
            .setPositiveButton("Hapus") { _, _ -> deleteArsip(item) }
            .setNegativeButton("Batal", null)
            .show()
    }

    /**
     * Same response handling as updateVisibilitas, but with mode=delete, and only the arsip_id
     * identifies the row.
     */
    private fun deleteArsip(item: ArsipModel) {
        Toast.makeText(this, "Menghapus...", Toast.LENGTH_SHORT).show()
        val request = object : StringRequest(Request.Method.POST, URL_API,
            Response.Listener { response ->
                try {
                    val json = JSONObject(response)
                    if(json.getString("status") == "success") {
                        Toast.makeText(this, "Arsip berhasil dihapus", Toast.LENGTH_SHORT).show()
                        loadData()
                    } else Toast.makeText(this, "Gagal: ${json.getString("message")}", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(this, "Gagal menghapus", Toast.LENGTH_SHORT).show()
                    loadData()
                }
            }, Response.ErrorListener { Toast.makeText(this, "Koneksi Gagal", Toast.LENGTH_SHORT).show() }
        ) { override fun getParams() = mapOf("mode" to "delete", "arsip_id" to item.id) }
        requestQueue.add(request)
    }

    // --- DOWNLOAD LOGIC ---
    private val notifPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }
    /**
     * Remembers which item to download while the storage permission prompt is open. The launcher
     * below retries that item if permission is granted.
     */
    private var pendingDownloadItem: ArsipModel? = null
    /**
     * If permission is granted, the download restarts through downloadFileWithProgress, which
     * passes the permission check this time.
     */
    private val storagePermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) pendingDownloadItem?.let { downloadFileWithProgress(it) } else Toast.makeText(this, "Izin penyimpanan ditolak!", Toast.LENGTH_SHORT).show()
    }

    private fun downloadFileWithProgress(item: ArsipModel) {
        // Below Android 10, writing to the public Downloads folder needs WRITE_EXTERNAL_STORAGE.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q &&
            ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Returns early here. The download only continues from the storage permission
            // callback.
            pendingDownloadItem = item
            storagePermissionLauncher.launch(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            return
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // This request does not block: the download starts right away, even if the prompt
                // is still showing.
                notifPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        // Replaces every character except ASCII letters, digits and spaces, so "Rapat/Guru-2"
        // becomes "Rapat_Guru_2".
        val cleanTitle = item.nama.replace(Regex("[^a-zA-Z0-9 ]"), "_")
        // Takes the extension from the URL path, ignoring any query string. For example,
        // /files/nilai.xlsx?v=3 gives "xlsx". A file name with no dot defaults to "pdf".
        val ext = item.url.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "pdf")
        // The millisecond timestamp keeps repeated downloads of the same archive from colliding in
        // Downloads.
        val fileName = "Arsip_${cleanTitle}_${System.currentTimeMillis()}.$ext"
        // Lowercasing is used only to choose the MIME type. The file name keeps the extension's
        // original case.
        val mime = when(ext.lowercase()) {
            "pdf" -> "application/pdf"; "jpg", "jpeg" -> "image/jpeg"; "png" -> "image/png"; "doc", "docx" -> "application/msword"; "xls", "xlsx" -> "application/vnd.ms-excel"; else -> "application/octet-stream"
        }

        // The progress bar is indeterminate because bytes are copied without being counted against
        // a total.
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Mengunduh: ${item.nama}")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true).setProgress(100, 0, true)

        val nm = NotificationManagerCompat.from(this)
        nm.notify(NOTIF_ID, builder.build())
        Toast.makeText(this, "Mulai mengunduh...", Toast.LENGTH_SHORT).show()

        // uri and file are declared outside the try so the catch block can delete a partly written
        // output.
        executor.execute {
            var uri: Uri? = null; var file: File? = null
            try {
                // Only spaces are percent-encoded. The rest of the URL is used as stored by the
                // server.
                val validUrl = item.url.replace(" ", "%20") // Pastikan spasi di-encode dengan benar
                val url = URL(validUrl)
                val conn = url.openConnection() as HttpURLConnection
                try {
                conn.connect()
                // Any status other than 200, including a redirect, is thrown and reported through
                // the failure path.
                if (conn.responseCode != 200) throw Exception("Server Error: ${conn.responseCode}")

                val input = conn.inputStream
                try {
                // From Android 10 onwards, the file is inserted into MediaStore Downloads, which
                // needs no storage permission. Older versions write straight into the public
                // Downloads directory, which is why the permission was checked above.
                val output = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    val cv = ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, fileName); put(MediaStore.MediaColumns.MIME_TYPE, mime); put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS) }
                    uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)
                    if (uri != null) contentResolver.openOutputStream(uri) else null
                } else {
                    file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName)
                    FileOutputStream(file)
                }

                // A null MediaStore uri or output stream ends up here, and the catch block then
                // removes any inserted row.
                if (output == null) throw Exception("Gagal simpan file")
                try {
                val data = ByteArray(4096); var count: Int
                while (input.read(data).also { count = it } != -1) output.write(data, 0, count)
                } finally { output.close() }
                } finally { input.close() }
                } finally { conn.disconnect() }

                // This is posted only after every stream and the connection are closed. It reuses
                // the same builder and NOTIF_ID, so the finished state replaces the progress
                // notification.
                handler.post {
                    Toast.makeText(this, "Download Selesai ✅", Toast.LENGTH_LONG).show()
                    builder.setContentText("Download Selesai").setProgress(0,0,false).setOngoing(false).setSmallIcon(android.R.drawable.stat_sys_download_done).setAutoCancel(true)
                    val intent = Intent(android.app.DownloadManager.ACTION_VIEW_DOWNLOADS).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                    // Tapping the finished notification opens the system downloads view.
                    // FLAG_IMMUTABLE is required for PendingIntents from Android 12.
                    val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
                    builder.setContentIntent(pendingIntent)
                    nm.notify(NOTIF_ID, builder.build())
                }
            } catch (e: Exception) {
                // runCatching keeps a failed cleanup from hiding the original error in the Toast
                // below.
                runCatching { uri?.let { contentResolver.delete(it, null, null) }; file?.delete() }
                handler.post {
                    Toast.makeText(this, "Gagal: ${e.message}", Toast.LENGTH_SHORT).show()
                    builder.setContentText("Gagal").setOngoing(false).setProgress(0,0,false).setSmallIcon(android.R.drawable.stat_notify_error)
                    nm.notify(NOTIF_ID, builder.build())
                }
            }
        }
    }

    // --- ADAPTER (MANUAL INFLATE) ---
    inner class ArsipAdapter(val data: ArrayList<ArsipModel>) : RecyclerView.Adapter<ArsipAdapter.Holder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_arsip_kepsek, parent, false)
            return Holder(v)
        }
        override fun onBindViewHolder(h: Holder, i: Int) {
            val d = data[i]
            h.tvNama.text = d.nama
            h.tvDesc.text = d.desc
            h.tvMeta.text = d.smt
            h.tvUp.text = "Oleh: ${d.uploader}"

            // Tampilkan Status (Privat/Publik)
            h.tvStatus.text = d.visibilitas.uppercase()
            // Only exact lowercase "publik" gets the green badge, and every other value is shown
            // in the orange private style.
            if (d.visibilitas == "publik") {
                h.tvStatus.setTextColor(Color.parseColor("#1B5E20"))
                h.tvStatus.setBackgroundResource(R.drawable.bg_badge_status_green)
            } else {
                h.tvStatus.setTextColor(Color.parseColor("#E65100"))
                h.tvStatus.setBackgroundColor(Color.parseColor("#FFF3E0"))
            }

            // Each handler captures the item bound at this position, so a recycled row gets fresh
            // handlers on every bind.
            h.btnDl.setOnClickListener { downloadFileWithProgress(d) }
            h.btnMore.setOnClickListener { showPopupMenu(d, it) }
        }
        override fun getItemCount() = data.size
        /**
         * Looks up the row views once, when the view is created, so rebinding does not repeat
         * findViewById.
         */
        inner class Holder(v: View) : RecyclerView.ViewHolder(v) {
            val tvNama: TextView = v.findViewById(R.id.tvArsipTitle)
            val tvDesc: TextView = v.findViewById(R.id.tvArsipDesc)
            val tvMeta: TextView = v.findViewById(R.id.tvArsipMeta)
            val tvUp: TextView = v.findViewById(R.id.tvUploader)
            val tvStatus: TextView = v.findViewById(R.id.tvStatusBadge)
            val btnMore: ImageView = v.findViewById(R.id.btnMoreOptions)
            val btnDl: ImageView = v.findViewById(R.id.btnDownloadArsip)
        }
    }
}
