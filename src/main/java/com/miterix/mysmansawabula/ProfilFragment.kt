/*
 * Shows a student's profile fetched from a server and lets the user replace the profile photo.
 * When the view is created, the views are bound and loadData runs. loadData posts the session's
 * "NIP_USERNAME" value with Volley and fills the views from the JSON "data" object, and
 * swipe-to-refresh repeats it. The photo button opens the system content picker, and a chosen Uri
 * goes to uploadFoto. uploadFoto writes a multipart POST by hand on a background thread and posts
 * its results to the main thread through handler. UI updates from both paths check isAdded, and
 * onDestroy shuts down the executor and the Volley queue.
 */
package com.miterix.mysmansawabula

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import de.hdodenhof.circleimageview.CircleImageView
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

class ProfilFragment : Fragment() {

    /**
     * These views are lateinit and assigned only in onViewCreated, so loadData and the upload
     * callbacks must not run before the view exists, or they throw.
     */
    private lateinit var tvNama: TextView
    private lateinit var tvNisn: TextView
    private lateinit var tvKelas: TextView
    private lateinit var tvUsername: TextView
    private lateinit var tvEmail: TextView
    private lateinit var tvJk: TextView
    private lateinit var tvTtl: TextView
    private lateinit var tvAgama: TextView
    private lateinit var tvAlamat: TextView
    private lateinit var tvHp: TextView
    private lateinit var tvOrtu: TextView
    private lateinit var imgProfil: CircleImageView
    private lateinit var swipeRefresh: SwipeRefreshLayout

    // Variable buat upload
    private lateinit var btnGantiFoto: View
    /**
     * Made visible when an upload starts and hidden again in whichever callback uploadFoto posts
     * back.
     */
    private lateinit var progressBarUpload: ProgressBar

    // --- DATA WAJIB (API) ---
    private val BASE_URL = "https://school.example/api/siswa/"

    // --- HELPER THREADING ---
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Bound to the main looper so that work finished on the executor thread can touch views; the
     * executor thread itself must not.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Created on the first loadData call and reused by later refreshes; cleared in onDestroy.
     */
    private var requestQueue: RequestQueue? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_profil, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        swipeRefresh = view.findViewById(R.id.swipeRefresh)
        imgProfil = view.findViewById(R.id.imgProfil)

        // Init View upload
        btnGantiFoto = view.findViewById(R.id.btnGantiFoto)
        progressBarUpload = view.findViewById(R.id.progressBarUpload)

        // Init View data profil
        tvNama = view.findViewById(R.id.tvNamaLengkap)
        tvNisn = view.findViewById(R.id.tvNisn)
        tvKelas = view.findViewById(R.id.tvKelas)
        tvUsername = view.findViewById(R.id.tvUsername)
        tvEmail = view.findViewById(R.id.tvEmail)
        tvJk = view.findViewById(R.id.tvJk)
        tvTtl = view.findViewById(R.id.tvTtl)
        tvAgama = view.findViewById(R.id.tvAgama)
        tvAlamat = view.findViewById(R.id.tvAlamat)
        tvHp = view.findViewById(R.id.tvHp)
        tvOrtu = view.findViewById(R.id.tvOrtu)

        // Load Data Awal
        loadData()

        // Swipe Refresh Listener
        swipeRefresh.setOnRefreshListener { loadData() }

        // Listener Tombol Ganti Foto
        btnGantiFoto.setOnClickListener {
            // The MIME filter limits the picker to images; the chosen item arrives in the
            // pickImageLauncher callback.
            pickImageLauncher.launch("image/*")
        }
    }

    // --- LAUNCHER GALERI (Tanpa Lib External) ---
    private val pickImageLauncher: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // Reached only when the picker returned a Uri; a cancelled pick gives null and nothing
            // is sent.
            uploadFoto(uri)
        }
    }

    // --- UPLOAD FOTO MANUAL (Native HttpURLConnection) ---
    private fun uploadFoto(imageUri: Uri) {
        // Shown before the background work starts; both the success and error paths hide it again.
        progressBarUpload.visibility = View.VISIBLE
        Toast.makeText(requireContext(), "Mengupload foto...", Toast.LENGTH_SHORT).show()

        val prefs = requireActivity().getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        // Read on the main thread before switching threads; a missing key becomes an empty string,
        // which is still sent as the nisn field.
        val nisn = prefs.getString("NIP_USERNAME", "") ?: ""
        val urlServer = BASE_URL + "api_upload_foto.php"

        // A single-thread executor runs repeated uploads one after another, never in parallel.
        executor.execute { // Jalan di background
            // Declared outside the try so the finally block can disconnect even when an exception
            // is thrown before the normal disconnect.
            var conn: HttpURLConnection? = null
            try {
                val lineEnd = "\r\n"
                val twoHyphens = "--"
                // Asterisks wrapped around the current milliseconds; the same string must appear
                // in the header and in every part delimiter.
                val boundary = "*****" + System.currentTimeMillis() + "*****" // Pemisah unik

                // Setup Koneksi
                val url = URL(urlServer)
                val connection = url.openConnection() as HttpURLConnection
                conn = connection
                connection.doInput = true
                connection.doOutput = true
                connection.useCaches = false
                connection.requestMethod = "POST"
                connection.setRequestProperty("Connection", "Keep-Alive")
                // The server splits the body on this boundary, so it must match the delimiter
                // lines written below exactly.
                connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=$boundary")

                // writeBytes keeps only the low eight bits of each char, so header lines and the
                // nisn value go out as one byte per character.
                val outputStream = DataOutputStream(connection.outputStream)

                // 1. Kirim Data Teks (NISN)
                outputStream.writeBytes(twoHyphens + boundary + lineEnd)
                // Each part is a delimiter line, its header, a blank line, then the value followed
                // by CRLF.
                outputStream.writeBytes("Content-Disposition: form-data; name=\"nisn\"" + lineEnd)
                outputStream.writeBytes(lineEnd)
                outputStream.writeBytes(nisn)
                outputStream.writeBytes(lineEnd)

                // 2. Kirim File (Gambar)
                val inputStream = requireContext().contentResolver.openInputStream(imageUri)
                // When no stream can be opened, the request carries only the nisn part.
                if (inputStream != null) {
                    outputStream.writeBytes(twoHyphens + boundary + lineEnd)
                    outputStream.writeBytes("Content-Disposition: form-data; name=\"foto_profil\";filename=\"upload.jpg\"" + lineEnd)
                    outputStream.writeBytes(lineEnd)

                    val buffer = ByteArray(1024 * 1024) // Buffer 1MB
                    var bytesRead: Int
                    try {
                        // read returns how many bytes it filled, or -1 at end of stream, so only
                        // the filled part of the 1 MiB buffer is written each pass.
                        while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                            outputStream.write(buffer, 0, bytesRead)
                        }
                    } finally {
                        // Closed in finally so the image stream is released even when writing to
                        // the connection fails.
                        inputStream.close()
                    }
                    outputStream.writeBytes(lineEnd)
                    // The final delimiter ends with two extra hyphens, marking the end of the
                    // multipart body.
                    outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd)
                }

                outputStream.flush()
                outputStream.close()

                // 3. Baca Respon Server
                val responseCode = connection.responseCode
                if (responseCode == 200) {
                    val responseStream = connection.inputStream
                    // use closes the reader, and with it the stream, after the whole body is read
                    // as text.
                    val res = responseStream.bufferedReader().use { it.readText() }
                    responseStream.close()

                    // Balik ke UI Thread
                    handler.post {
                        // Hidden even if the fragment has detached; the toasts and image reload
                        // below need isAdded.
                        progressBarUpload.visibility = View.GONE
                        if (isAdded) {
                            try {
                                val json = JSONObject(res)
                                // The status must be exactly "success"; missing keys or invalid
                                // JSON throw and fall to the generic "Error respon server" toast.
                                if (json.getString("status") == "success") {
                                    Toast.makeText(context, "Foto berhasil diubah!", Toast.LENGTH_SHORT).show()
                                    // Refresh Gambar
                                    val newUrl = json.getString("new_foto_url")
                                    // Inside this lambda, this is the fragment. Both caches are
                                    // skipped so the image is fetched fresh even when the new URL
                                    // equals the old one.
                                    Glide.with(this).load(newUrl)
                                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                                        .skipMemoryCache(true)
                                        .into(imgProfil)
                                    // Update Session
                                    prefs.edit().putString("FOTO_PROFIL", newUrl).apply()
                                } else {
                                    Toast.makeText(context, "Gagal: " + json.getString("message"), Toast.LENGTH_SHORT).show()
                                }
                            } catch (e: Exception) {
                                Toast.makeText(context, "Error respon server", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                } else {
                    throw Exception("Server error: $responseCode")
                }
                connection.disconnect()

            } catch (e: Exception) {
                handler.post { // Balik ke UI Thread saat Error
                    progressBarUpload.visibility = View.GONE
                    if (isAdded) {
                        Toast.makeText(context, "Upload gagal: ${e.message}", Toast.LENGTH_SHORT).show()
                        e.printStackTrace()
                    }
                }
            } finally {
                // Runs on success and on failure, so the connection is always released.
                conn?.disconnect()
            }
        }
    }

    private fun loadData() {
        // requireActivity and the views need an attached fragment, so calls made after detaching
        // do nothing.
        if (!isAdded) return
        // Covers both the initial load and a swipe; both Volley callbacks turn the spinner off.
        swipeRefresh.isRefreshing = true

        val prefs = requireActivity().getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        val nisn = prefs.getString("NIP_USERNAME", "") ?: ""

        val url = BASE_URL + "api_profil.php"

        // The anonymous subclass exists to override getParams, which Volley sends form-encoded in
        // the POST body.
        val request = object : StringRequest(Method.POST, url,
            { response ->
                if (isAdded) {
                    swipeRefresh.isRefreshing = false
                    try {
                        val json = JSONObject(response)
                        if (json.getString("status") == "success") {
                            val data = json.getJSONObject("data")

                            // optString falls back to "-" when a key is absent, so a partial
                            // record still fills every field.
                            tvNama.text = data.optString("nama_lengkap", "-")
                            // Prefixes are added, e.g. nisn "123" shows "NISN: 123" and kelas "X"
                            // shows "Kelas X".
                            tvNisn.text = "NISN: " + data.optString("nisn", "-")
                            tvKelas.text = "Kelas " + data.optString("kelas", "-")
                            tvUsername.text = data.optString("username", "-")
                            tvEmail.text = data.optString("email", "-")
                            tvJk.text = data.optString("jenis_kelamin", "-")
                            tvTtl.text = data.optString("ttl", "-")
                            tvAgama.text = data.optString("agama", "-")
                            tvAlamat.text = data.optString("alamat", "-")
                            tvHp.text = data.optString("no_hp", "-")
                            tvOrtu.text = data.optString("nama_ortu", "-")

                            val fotoUrl = data.optString("foto_url", "")
                            // An absent foto_url yields an empty string, which leaves the current
                            // image untouched.
                            if (fotoUrl.isNotEmpty()) {
                                // Anti Cache
                                Glide.with(this@ProfilFragment)
                                    .load(fotoUrl)
                                    .placeholder(R.mipmap.ic_launcher_round)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE) // Jangan simpan cache
                                    .skipMemoryCache(true) // Jangan simpan memori
                                    .into(imgProfil)
                            }
                        } else {
                            // Shows the server's message; if "message" is missing, the throw is
                            // caught and printed without a toast.
                            Toast.makeText(context, json.getString("message"), Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) { e.printStackTrace() }
                }
            },
            {
                // Network or HTTP errors from Volley end here; the spinner stops only when the
                // fragment is still attached.
                if (isAdded) {
                    swipeRefresh.isRefreshing = false
                    Toast.makeText(context, "Gagal koneksi", Toast.LENGTH_SHORT).show()
                }
            }) {
            // Sends the session value read at the time this request was built.
            override fun getParams(): Map<String, String> { return mapOf("nisn" to nisn) }
        }

        // The first call creates the queue and later refreshes reuse it.
        val queue = requestQueue ?: Volley.newRequestQueue(requireContext()).also { requestQueue = it }
        queue.add(request)
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdown lets a queued upload finish but rejects new tasks; uploadFoto called after this
        // would throw.
        executor.shutdown()
        // Stopping halts request dispatch; clearing the field makes any later loadData create a
        // fresh queue.
        requestQueue?.stop()
        requestQueue = null
    }
}
