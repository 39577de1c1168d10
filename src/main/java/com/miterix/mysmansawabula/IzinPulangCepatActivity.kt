/*
 * Records an early-leave permit for one student, picked by QR scan or by name search, with a
 * required reason and an optional photo. On start and on rescan, today's recap is fetched from the
 * server into SharedPreferences, and the in-memory roster is always rebuilt from that cache, so
 * the offline and online paths read the same data. A chosen student goes through
 * prosesSiswaTerpilih, which sets selectedNisn only if no leave time is recorded yet, and
 * simpanData refuses to run while selectedNisn is empty. Saving posts to the server when a Wi-Fi
 * or cellular network is present; otherwise, or when the request fails, the permit goes into
 * SQLite with the photo as a file, and a background sync job is queued.
 */
package com.miterix.mysmansawabula

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.android.volley.DefaultRetryPolicy
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.journeyapps.barcodescanner.CompoundBarcodeView
import com.journeyapps.barcodescanner.camera.CameraSettings
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class IzinPulangCepatActivity : AppCompatActivity() {

    private lateinit var barcodeScannerView: CompoundBarcodeView
    private lateinit var acCariSiswa: AutoCompleteTextView
    private lateinit var tvNamaSiswa: TextView
    private lateinit var tvKelasSiswa: TextView
    private lateinit var btnScanUlang: Button
    /**
     * Holds the reason text; simpanData checks that it is not blank and reads it again when
     * building the request or the offline row.
     */
    public lateinit var etKeterangan: EditText
    private lateinit var imgBukti: ImageView
    private lateinit var btnAmbilFoto: Button
    private lateinit var btnSimpan: Button
    private lateinit var tvTanggal: TextView
    private lateinit var tvJam: TextView

    /**
     * Photo from the camera result; stays null when no photo was taken, and then the permit is
     * saved with an empty file name and an empty Base64 field.
     */
    private var bitmapBukti: Bitmap? = null
    /**
     * NISN of the student accepted for saving; an empty string means none is selected, or the last
     * one was rejected or not found. Several methods check it to decide whether to overwrite the
     * status text or to resume the scanner.
     */
    var selectedNisn: String = ""

    /**
     * Roster rebuilt from the cache on each load; it is cleared first, so a refresh replaces the
     * entries rather than adding to them.
     */
    private val listSemuaSiswa = ArrayList<SiswaCacheModel>()
    /**
     * Dropdown labels in the form "name (class)", added in the same order as listSemuaSiswa.
     */
    private val listNamaDropdown = ArrayList<String>()

    private lateinit var dbHelper: DatabaseHelper
    private lateinit var toneGen: ToneGenerator
    /**
     * Created on first use, so the queue only exists once a request is made or onDestroy touches
     * it.
     */
    private val requestQueue by lazy { Volley.newRequestQueue(this) }

    /**
     * One roster row from the cached recap; jamPulang is "-" or empty while the student has not
     * left yet.
     */
    data class SiswaCacheModel(val nisn: String, val kodeQr: String, val nama: String, val kelas: String, val jamPulang: String)

    private val cameraLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            // Takes the small bitmap the camera app returns in the "data" extra; if it is missing
            // the result is ignored and any earlier photo is kept.
            val imageBitmap = result.data?.extras?.get("data") as? Bitmap ?: return@registerForActivityResult
            bitmapBukti = imageBitmap
            imgBukti.setImageBitmap(imageBitmap)
            imgBukti.scaleType = ImageView.ScaleType.FIT_CENTER
        }
    }

    private val requestPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
        if (isGranted) {
            // The scanner only starts once CAMERA is granted; a refusal closes the screen, because
            // scanning is its main input.
            mulaiScanner()
        } else {
            Toast.makeText(this, "Izin kamera wajib untuk Scanner!", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_izin_pulang_cepat)

        // --- SETTING WARNA STATUS BAR & NAVIGATION BAR ---
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        // 1. Status Bar tetap Biru
        window.statusBarColor = Color.parseColor("#039BE5")

        // 2. Navigation Bar jadi PUTIH (Bersih & Elegan)
        window.navigationBarColor = Color.WHITE

        // 3. Update Ikon Navigation Bar (Jadi Gelap di android 8.0+ agar kontras)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            window.decorView.systemUiVisibility = android.view.View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }

        dbHelper = DatabaseHelper(this)
        // Tone on the alarm stream at volume 100, played as a beep on each scan; it is released in
        // onDestroy.
        toneGen = ToneGenerator(AudioManager.STREAM_ALARM, 100)

        initViews()

        // Mendapatkan data cache siswa dari hari ini
        // Fetch data online agar cache terisi!
        fetchDataSiswaOnline()

        setupScanner()

        btnScanUlang.setOnClickListener {
            // Clears the selection first, so the refreshed load writes its ready message and a new
            // scan can overwrite the result.
            selectedNisn = ""
            tvNamaSiswa.text = "Memuat ulang data..."
            tvNamaSiswa.setTextColor(Color.parseColor("#039BE5"))
            tvKelasSiswa.text = "-"
            acCariSiswa.setText("", false)

            fetchDataSiswaOnline()

            // Re-arms decodeSingle, which delivers only one result per call.
            mulaiScanner()
        }

        btnAmbilFoto.setOnClickListener {
            checkCameraPermissionForFoto()
        }

        btnSimpan.setOnClickListener {
            simpanData()
        }
    }

    private fun initViews() {
        barcodeScannerView = findViewById(R.id.barcodeScannerView)
        acCariSiswa = findViewById(R.id.acCariSiswa)
        tvNamaSiswa = findViewById(R.id.tvNamaSiswa)
        tvKelasSiswa = findViewById(R.id.tvKelasSiswa)
        btnScanUlang = findViewById(R.id.btnScanUlang)
        etKeterangan = findViewById(R.id.etKeterangan)
        imgBukti = findViewById(R.id.imgBukti)
        btnAmbilFoto = findViewById(R.id.btnAmbilFoto)
        btnSimpan = findViewById(R.id.btnSimpan)
        tvTanggal = findViewById(R.id.tvTanggal)
        tvJam = findViewById(R.id.tvJam)

        // Display only, in the device locale; these labels are set once and do not update while
        // the screen stays open.
        val sdfDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val sdfTime = SimpleDateFormat("HH:mm", Locale.getDefault())
        tvTanggal.text = sdfDate.format(Date())
        tvJam.text = sdfTime.format(Date())
    }

    private fun fetchDataSiswaOnline() {
        // Without Wi-Fi or cellular this goes straight to the cache, which holds data only if a
        // fetch succeeded earlier today.
        if (!isNetworkAvailable()) {
            loadDataSiswaDariCacheV3()
            return
        }

        // Leaves the status text alone while a student is shown, so a background refresh does not
        // hide the current selection.
        if (selectedNisn.isEmpty()) {
            tvNamaSiswa.text = "Sinkronisasi data online..."
            tvNamaSiswa.setTextColor(Color.parseColor("#039BE5"))
        }

        // Locale.US keeps the date digits ASCII, so the cache key matches the one built in
        // loadDataSiswaDariCacheV3 on any device locale.
        val sdfToday = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val today = sdfToday.format(Date())
        val url = "https://api-sekolah.example/api/guru/api_piket_rekap.php"

        val stringRequest = object : StringRequest(Method.POST, url,
            { response ->
                try {
                    // Stores the raw reply first and parses it only in the loader, so a bad reply
                    // is still saved; the loader then skips it in its own catch.
                    val sharedPref = getSharedPreferences("OFFLINE_ROSTER_PREF", Context.MODE_PRIVATE)

                    // TEMBAKAN ATAS: Simpan dengan format KUNCI V3 (REKAP_V3__TANGGAL)
                    sharedPref.edit().putString("REKAP_V3__$today", response).apply()
                    // TEMBAKAN BAWAH: Simpan cadangan base (ROSTER_BASE_V3_)
                    sharedPref.edit().putString("ROSTER_BASE_V3_", response).apply()

                    // Panggil fungsi baca V3
                    loadDataSiswaDariCacheV3()
                } catch (e: Exception) {
                    // Every failure, whether a storage error or a network error, falls back to the
                    // cache, so the dropdown is rebuilt in all cases.
                    loadDataSiswaDariCacheV3()
                }
            },
            { loadDataSiswaDariCacheV3() }
        ) {
            override fun getParams(): MutableMap<String, String> {
                // Empty kelas_id is sent with the date to request the recap for that day.
                return mutableMapOf("mode" to "get_rekap_harian", "tanggal" to today, "kelas_id" to "")
            }
        }

        // Nonaktifkan cache Volley agar data rekap selalu terbaru
        stringRequest.setShouldCache(false)

        requestQueue.add(stringRequest)
    }

    /**
     * Parses every cached key that starts with REKAP_V3_ and ends with _today's date. For example,
     * on 2024-05-02 the key REKAP_V3__2024-05-02 matches, while keys from other days and
     * ROSTER_BASE_V3_ do not.
     */
    private fun loadDataSiswaDariCacheV3() {
        val sharedPref = getSharedPreferences("OFFLINE_ROSTER_PREF", Context.MODE_PRIVATE)
        val allEntries = sharedPref.all
        val sdfToday = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val today = sdfToday.format(Date())

        listSemuaSiswa.clear()
        listNamaDropdown.clear()

        for ((key, value) in allEntries) {
            // CARI KUNCI YANG SEKARANG SYNTAXNYA V3_..._TANGGAL
            if (key.startsWith("REKAP_V3_") && key.endsWith("_$today")) {
                try {
                    val json = JSONObject(value.toString())

                    // Gunakan optJSONArray agar aman dari error JSON
                    val dataArr = json.optJSONArray("data")

                    // A reply without a "data" array adds nothing and does not throw.
                    if (dataArr != null) {
                        for (i in 0 until dataArr.length()) {
                            val obj = dataArr.getJSONObject(i)

                            // Gunakan optString agar syntax lebih aman (menghindari Crash jika 1 saja kosong)
                            val nisnCache = obj.optString("nisn", "").trim()
                            val kodeQrCache = obj.optString("kode_qr", "").trim()
                            val namaLengkap = obj.optString("nama_lengkap", "Siswa")
                            val namaKelas = obj.optString("nama_kelas", "-")
                            // Trimmed so that a blank value counts as empty in
                            // prosesSiswaTerpilih.
                            val jamPulang = obj.optString("jam_pulang", "-").trim() // <--- AMBIL JAM PULANG

                            listSemuaSiswa.add(SiswaCacheModel(nisnCache, kodeQrCache, namaLengkap, namaKelas, jamPulang))
                            listNamaDropdown.add("$namaLengkap ($namaKelas)")
                        }
                    }
                } catch (e: Exception) {
                    // Abaikan error cache lama yang rusak
                }
            }
        }

        // The adapter and click listener are set again on each load, replacing the earlier ones.
        val adapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, listNamaDropdown)
        acCariSiswa.setAdapter(adapter)
        acCariSiswa.setOnItemClickListener { _, _, position, _ ->
            val selectedString = adapter.getItem(position) as String

            // Finds the student by rebuilding the label, so two students with the same name and
            // class resolve to the first one in the list.
            val siswaSelected = listSemuaSiswa.find { "${it.nama} (${it.kelas})" == selectedString }

            if (siswaSelected != null) {
                prosesSiswaTerpilih(siswaSelected)
                // Pauses the camera after a pick from the list, so a later scan cannot replace the
                // student.
                barcodeScannerView.pause()
            }
        }

        // Shows the ready message only when no student is selected, so an existing selection or
        // rejection stays on screen.
        if (selectedNisn.isEmpty()) {
            tvNamaSiswa.text = "Data Siap! Silakan Scan/Cari."
            tvNamaSiswa.setTextColor(Color.parseColor("#757575"))
        }
    }
    private fun setupScanner() {
        val settings = CameraSettings()
        settings.isAutoFocusEnabled = true
        settings.isMeteringEnabled = true
        settings.focusMode = CameraSettings.FocusMode.CONTINUOUS
        barcodeScannerView.setCameraSettings(settings)

        barcodeScannerView.setStatusText("Arahkan ke QR Code Siswa")

        // Checks CAMERA before starting; when it is missing, the launcher above starts the scanner
        // or closes the screen.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            mulaiScanner()
        } else {
            requestPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    private fun mulaiScanner() {
        barcodeScannerView.resume()
        barcodeScannerView.decodeSingle { result ->
            val hasilScanRaw = result.text.trim()
            toneGen.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200)
            // Pauses after the single decode; the scanner stays idle until "scan again" calls
            // mulaiScanner.
            barcodeScannerView.pause()

            // The card may hold either the NISN or a separate QR code, so both fields are
            // compared.
            val siswaKetemu = listSemuaSiswa.find { it.nisn == hasilScanRaw || it.kodeQr == hasilScanRaw }

            if (siswaKetemu != null) {
                acCariSiswa.setText("${siswaKetemu.nama} (${siswaKetemu.kelas})", false)
                prosesSiswaTerpilih(siswaKetemu)
            } else {
                tvNamaSiswa.text = "Siswa tidak ditemukan!"
                tvNamaSiswa.setTextColor(Color.RED)
                // Chooses the hint by connectivity: when offline, an empty roster is the more
                // likely cause, since it loads only after an online fetch today.
                tvKelasSiswa.text = if (isNetworkAvailable()) "Kartu tidak valid atau siswa belum terdaftar." else "Pastikan Anda sudah terhubung internet minimal sekali hari ini."
                selectedNisn = ""
            }
        }
    }

    /**
     * Gate shared by scan and search. A recorded leave time such as "13:45" rejects the student
     * and clears selectedNisn. "-" or an empty value accepts the student and sets selectedNisn.
     */
    private fun prosesSiswaTerpilih(siswa: SiswaCacheModel) {
        // JIKA SISWA SUDAH PULANG SEBELUMNYA, TOLAK INPUT!
        if (siswa.jamPulang != "-" && siswa.jamPulang.isNotEmpty()) {
            tvNamaSiswa.text = "DITOLAK: Siswa Sudah Pulang!"
            tvNamaSiswa.setTextColor(Color.parseColor("#F57F17")) // Warna Kuning/Amber Peringatan
            tvKelasSiswa.text = "Tercatat pulang pada jam: ${siswa.jamPulang}"

            // Kosongkan selectedNisn agar data tidak bisa disimpan
            selectedNisn = ""
        } else {
            // JIKA LEGAL, LANJUTKAN PROSES!
            selectedNisn = siswa.nisn
            tvNamaSiswa.text = siswa.nama
            tvNamaSiswa.setTextColor(Color.parseColor("#1B5E20")) // Hijau sukses
            tvKelasSiswa.text = siswa.kelas
        }
    }

    private fun checkCameraPermissionForFoto() {
        // Asks for the permission only; when it is granted the user has to tap the photo button
        // again to open the camera.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 100)
        } else {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            cameraLauncher.launch(intent)
        }
    }

    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        // Only Wi-Fi and cellular count as online; any other transport is treated as offline and
        // takes the local path.
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
    }


    private fun simpanData() {
        // 1. Validasi Input Wajib
        if (selectedNisn.isEmpty()) {
            Toast.makeText(this, "Silakan pilih/scan siswa terlebih dahulu!", Toast.LENGTH_SHORT).show()
            return
        }
        if (etKeterangan.text.toString().trim().isEmpty()) {
            Toast.makeText(this, "Alasan pulang wajib diisi!", Toast.LENGTH_SHORT).show()
            return
        }

        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        // The teacher's identity comes from the login session; a missing USER_ID becomes "0".
        val nipGuru = sharedPref.getString("NIP_USERNAME", "") ?: ""
        val userId = sharedPref.getInt("USER_ID", 0).toString()

        // 2. Konversi Foto
        var fotoBase64 = ""
        var fileName = ""
        var byteArray: ByteArray? = null

        if (bitmapBukti != null) {
            val baos = ByteArrayOutputStream()
            // Kompresi ke 70% agar proses penyimpanan dan pengiriman lebih cepat
            bitmapBukti!!.compress(Bitmap.CompressFormat.JPEG, 70, baos)
            // The same JPEG bytes are used for both the Base64 upload and the offline file, so the
            // two paths store the same image.
            byteArray = baos.toByteArray()

            // Foto dikirim ke server dalam bentuk Base64
            fotoBase64 = Base64.encodeToString(byteArray, Base64.NO_WRAP)
            // The file name combines the NISN with the current time in milliseconds, so repeated
            // saves for one student get different names.
            fileName = "IZIN_${selectedNisn}_${System.currentTimeMillis()}.jpg"
        }

        // 3. Cek Kondisi Jaringan
        val online = isNetworkAvailable()

        if (!online) {
            // --- JALUR OFFLINE ---
            try {

                // Simpan fisik foto ke folder 'izin_offline'
                if (byteArray != null && fileName.isNotEmpty()) {
                    // Photos go to app-private storage under izin_offline; the SQLite row keeps
                    // only the file name.
                    val folder = File(applicationContext.filesDir, "izin_offline")
                    if (!folder.exists()) folder.mkdirs()
                    val fileFisik = File(folder, fileName)
                    fileFisik.writeBytes(byteArray)
                }

                // Insert ke SQLite menggunakan fungsi khusus izin pulang
                val success = dbHelper.insertIzinPulangOffline(
                    selectedNisn,
                    etKeterangan.text.toString(),
                    nipGuru,
                    userId,
                    fileName
                )

                // The sync job runs only after the row is stored; REPLACE swaps any pending
                // SyncOfflineAbsen job for this one, which needs a connected network to run.
                if (success) {
                    val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                    val syncWork = OneTimeWorkRequestBuilder<SyncWorker>().setConstraints(constraints).build()
                    WorkManager.getInstance(this).enqueueUniqueWork("SyncOfflineAbsen", ExistingWorkPolicy.REPLACE, syncWork)

                    Toast.makeText(this, "TERSENDA (OFFLINE)\nIzin akan dikirim saat sinyal pulih.", Toast.LENGTH_LONG).show()
                    finish()
                }
            } catch (e: Exception) {
                Toast.makeText(this, "Gagal menyimpan data offline!", Toast.LENGTH_SHORT).show()
            }
            return
        }

        // 4. Eksekusi Jalur Online
        btnSimpan.isEnabled = false
        // The button stays disabled while the request is in flight so repeated taps cannot send it
        // twice; both listeners enable it again.
        btnSimpan.text = "Mengirim ke Server..."
        val url = "https://api-sekolah.example/api/guru/api_absensi_siswa_piket.php"

        val stringRequest = object : StringRequest(Method.POST, url,
            { response ->
                btnSimpan.isEnabled = true
                btnSimpan.text = "SIMPAN IZIN PULANG"
                try {
                    val json = JSONObject(response)
                    // getString throws when "status" or "message" is missing. The catch reports
                    // that after the button has already been re-enabled.
                    if (json.getString("status") == "success") {
                        // Only a success status closes the screen; any other status shows the
                        // server message and keeps the form open for another try.
                        Toast.makeText(this, json.getString("message"), Toast.LENGTH_LONG).show()
                        finish()
                    } else {
                        Toast.makeText(this, json.getString("message"), Toast.LENGTH_LONG).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(this, "Respon server tidak valid!", Toast.LENGTH_LONG).show()
                }
            },
            { _ ->
                btnSimpan.isEnabled = true
                btnSimpan.text = "SIMPAN IZIN PULANG"
                // Jika koneksi putus saat proses upload, simpan otomatis ke Offline
                try {
                    if (byteArray != null && fileName.isNotEmpty()) {
                        val folder = File(applicationContext.filesDir, "izin_offline")
                        if (!folder.exists()) folder.mkdirs()
                        val fileFisik = File(folder, fileName)
                        fileFisik.writeBytes(byteArray)
                    }
                    // Reads the reason from the field again at this point, so an edit made while
                    // the request was running is what gets stored.
                    val success = dbHelper.insertIzinPulangOffline(selectedNisn, etKeterangan.text.toString(), nipGuru, userId, fileName)
                    if (success) {
                        val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                        val syncWork = OneTimeWorkRequestBuilder<SyncWorker>().setConstraints(constraints).build()
                        WorkManager.getInstance(this).enqueueUniqueWork("SyncOfflineAbsen", ExistingWorkPolicy.REPLACE, syncWork)
                        Toast.makeText(this, "KONEKSI PUTUS\nData dialihkan ke Mode Offline.", Toast.LENGTH_LONG).show()
                        finish()
                    } else {
                        Toast.makeText(this, "Gagal menyimpan data offline!", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(this, "Gagal menyimpan data offline!", Toast.LENGTH_SHORT).show()
                }
            }
        ) {
            // Volley calls this when it sends the request, after simpanData has checked the
            // inputs.
            override fun getParams(): MutableMap<String, String> {
                return mutableMapOf(
                    "mode" to "submit_pulang_cepat", // Target mode API PHP
                    "nisn" to selectedNisn,
                    "keterangan" to etKeterangan.text.toString(),
                    "foto_bukti" to fotoBase64,
                    "nip" to nipGuru,
                    "user_id" to userId
                )
            }
        }

        // Tambahkan retry policy agar tidak sering Time Out
        stringRequest.retryPolicy = DefaultRetryPolicy(15000, 0, 1.0f)
        // The policy above gives one attempt with a 15 second timeout and no retries, so a slow
        // reply goes straight to the error listener and is stored offline.
        requestQueue.add(stringRequest)
    }

    override fun onResume() {
        super.onResume()
        // Restarts the camera preview only while nobody is selected, so returning to the screen
        // does not reopen the scanner over a chosen student.
        if (selectedNisn.isEmpty() && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            barcodeScannerView.resume()
        }
    }

    override fun onPause() {
        super.onPause()
        // Releases the camera whenever the screen leaves the foreground, for example while the
        // photo app is open.
        barcodeScannerView.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the tone generator and stops the queue; any request still queued when the screen
        // closes is not delivered.
        toneGen.release()
        requestQueue.stop()
    }
}
