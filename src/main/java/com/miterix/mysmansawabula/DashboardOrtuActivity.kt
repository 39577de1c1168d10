/*
 * Shows a parent's dashboard for one active child: the school header, the child's profile, today's
 * attendance status and times, and a row of all the parent's children to switch between. loadData
 * posts the stored parent NIK and a chosen NISN to the dashboard endpoint. Its success callback
 * fills the views, stores the active NISN and photo URL in currentNisn and currentFotoUrl, and
 * rebuilds the child row through updateChildSelector. The menu listeners, swipe refresh and child
 * taps all read those two fields, so the detail screens open only after a load has succeeded.
 * Every request goes through one lazily created Volley queue that is stopped in onDestroy, and
 * each onResume also fetches a version JSON that may raise an update dialog.
 */
package com.miterix.mysmansawabula

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.Cache
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import de.hdodenhof.circleimageview.CircleImageView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

class DashboardOrtuActivity : AppCompatActivity() {

    // View Declarations
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var tvNamaSekolah: TextView
    private lateinit var imgLogoSekolah: ImageView
    private lateinit var layoutListAnak: LinearLayout

    // Data View
    private lateinit var imgSiswa: CircleImageView
    private lateinit var tvNamaSiswa: TextView
    private lateinit var tvKelasSiswa: TextView
    private lateinit var tvNisnSiswa: TextView
    private lateinit var tvTanggal: TextView
    private lateinit var tvStatusAbsen: TextView
    private lateinit var tvJamMasuk: TextView
    private lateinit var tvJamPulang: TextView
    private lateinit var layoutWaktuAbsen: LinearLayout

    private val URL_CHECK_VERSION = "https://school.example/api/version.json"

    // State
    private var currentNisn = ""
    /**
     * Stays empty until the first successful load, then is forwarded as FOTO_SISWA to the detail
     * screens.
     */
    private var currentFotoUrl = ""
    /**
     * Nullable so onDestroy can drop the queue; it is created on first use by antrianRequest.
     */
    private var requestQueue: RequestQueue? = null

    /**
     * Returns the stored queue, or builds one and keeps it, so dashboard and version requests
     * share a single queue.
     */
    private fun antrianRequest(): RequestQueue {
        return requestQueue ?: Volley.newRequestQueue(this).also { requestQueue = it }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_dashboard_ortu)

        // Assigning the flag directly replaces any other systemUiVisibility flags; it makes the
        // status bar icons dark so they stay visible on the white bar set next.
        window.decorView.systemUiVisibility = android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        window.statusBarColor = android.graphics.Color.WHITE

        initViews()
        setupListeners()

        // The first load sends an empty selected_nisn, and which child comes back as active_child
        // is decided by the server's response.
        loadData("")
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only at creation, so returning from the browser or another
        // screen checks the version again.
        cekUpdateAplikasi()
    }

    override fun onDestroy() {
        // Stopping the queue halts its dispatchers; nulling the field means a later antrianRequest
        // call would create a new queue.
        requestQueue?.stop()
        requestQueue = null
        super.onDestroy()
    }

    private fun initViews() {
        swipeRefresh = findViewById(R.id.swipeRefresh)
        tvNamaSekolah = findViewById(R.id.tvNamaSekolah)
        imgLogoSekolah = findViewById(R.id.imgLogoSekolah)
        layoutListAnak = findViewById(R.id.layoutListAnak)

        imgSiswa = findViewById(R.id.imgSiswa)
        tvNamaSiswa = findViewById(R.id.tvNamaSiswa)
        tvKelasSiswa = findViewById(R.id.tvKelasSiswa)
        tvNisnSiswa = findViewById(R.id.tvNisnSiswa)
        tvTanggal = findViewById(R.id.tvTanggal)
        tvStatusAbsen = findViewById(R.id.tvStatusAbsen)
        tvJamMasuk = findViewById(R.id.tvJamMasuk)
        tvJamPulang = findViewById(R.id.tvJamPulang)
        layoutWaktuAbsen = findViewById(R.id.layoutWaktuAbsen)

        // The date is formatted with the Indonesian locale, giving a day number, an Indonesian
        // month abbreviation and a four-digit year. It is set only here, so refreshing does not
        // update it.
        val sdf = SimpleDateFormat("dd MMM yyyy", Locale("id", "ID"))
        tvTanggal.text = sdf.format(Date())
    }

    private fun setupListeners() {
        swipeRefresh.setOnRefreshListener {
            // Reloads whichever child is currently shown; before any success currentNisn is empty,
            // so this behaves like the first load.
            loadData(currentNisn)
        }

        findViewById<android.view.View>(R.id.btnLogout).setOnClickListener {
            AlertDialog.Builder(this).setTitle("Konfirmasi Logout").setMessage("Yakin ingin keluar?")
                .setPositiveButton("Ya") { _, _ ->
                    getSharedPreferences("USER_SESSION", MODE_PRIVATE).edit().clear().apply()
                    // The session prefs have just been cleared; these flags start MainActivity in
                    // a fresh task and remove this one, so Back cannot return to the dashboard.
                    val intent = Intent(this, MainActivity::class.java)
                    intent.flags =
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                    finish()
                }.setNegativeButton("Batal", null).show()
        }

        findViewById<android.view.View>(R.id.menuRiwayat).setOnClickListener {
            // currentNisn is set only by a successful load, so this guard blocks navigation while
            // data is missing or failed.
            if (currentNisn.isNotEmpty()) {
                val intent = Intent(this, RiwayatAbsenOrtuActivity::class.java)
                intent.putExtra("NISN_SISWA", currentNisn)
                // Name and class are read from the TextViews, so the next screen receives exactly
                // what the dashboard is showing.
                intent.putExtra("NAMA_SISWA", tvNamaSiswa.text.toString())
                intent.putExtra("KELAS_SISWA", tvKelasSiswa.text.toString())
                intent.putExtra("FOTO_SISWA", currentFotoUrl)
                startActivity(intent)
            } else Toast.makeText(this, "Data siswa belum dimuat", Toast.LENGTH_SHORT).show()
        }

        findViewById<android.view.View>(R.id.menuNilai).setOnClickListener {
            if (currentNisn.isNotEmpty()) {
                val intent = Intent(this, NilaiSiswaOrtuActivity::class.java)
                intent.putExtra("NISN_SISWA", currentNisn)
                intent.putExtra("NAMA_SISWA", tvNamaSiswa.text.toString())
                intent.putExtra("KELAS_SISWA", tvKelasSiswa.text.toString())
                intent.putExtra("FOTO_SISWA", currentFotoUrl)
                startActivity(intent)
            } else Toast.makeText(this, "Data siswa belum dimuat", Toast.LENGTH_SHORT).show()
        }

        findViewById<android.view.View>(R.id.menuPoin).setOnClickListener {
            if (currentNisn.isNotEmpty()) {
                // Unlike the other two menus, the points screen is sent no KELAS_SISWA extra.
                val intent = Intent(this, RiwayatPoinOrtuActivity::class.java)
                intent.putExtra("NISN_SISWA", currentNisn)
                intent.putExtra("NAMA_SISWA", tvNamaSiswa.text.toString())
                intent.putExtra("FOTO_SISWA", currentFotoUrl)
                startActivity(intent)
            } else Toast.makeText(this, "Data siswa belum dimuat", Toast.LENGTH_SHORT).show()
        }

        // Saran Ortu: kirim MODE_API="ortu"
        findViewById<android.view.View>(R.id.menuSaranOrtu).setOnClickListener {
            // Suggestions do not depend on a loaded child, so there is no currentNisn guard here.
            val intent = Intent(this, InputSaranActivity::class.java)
            intent.putExtra("MODE_API", "ortu")
            startActivity(intent)
        }
    }

    private fun loadData(selectedNisn: String) {
        // Both response callbacks turn the spinner off again.
        swipeRefresh.isRefreshing = true
        val prefs = getSharedPreferences("USER_SESSION", MODE_PRIVATE)
        // The parent's NIK is read from the NIP_USERNAME session key; a null value is sent as an
        // empty string in getParams.
        val nikOrtu = prefs.getString("NIP_USERNAME", "")

        val url = "https://school.example/api/ortu/api_dashboard_ortu.php"

        // Volley delivers both callbacks on the main thread. Every getString throws if its key is
        // missing, which lands in the catch and shows a toast, while views already set earlier in
        // the block keep their new values.
        val request = object : StringRequest(Request.Method.POST, url, { response ->
            swipeRefresh.isRefreshing = false
            try {
                val json = JSONObject(response)
                // Any other status shows the server's message; if that key is missing as well,
                // getString throws and the catch toast appears instead.
                if (json.getString("status") == "success") {

                    // Data Sekolah
                    tvNamaSekolah.text = json.getString("nama_sekolah")
                    val logoUrl = json.optString("logo_sekolah", "")
                    if (logoUrl.isNotEmpty()) {
                        Glide.with(this).load(logoUrl).placeholder(R.mipmap.ic_launcher).into(imgLogoSekolah)
                    }

                    // Data Siswa Aktif
                    val activeChild = json.getJSONObject("active_child")
                    // currentNisn is updated before updateChildSelector so the highlight and the
                    // tap guard both use the new child.
                    currentNisn = activeChild.getString("nisn")
                    currentFotoUrl = activeChild.getString("foto_url")

                    // List Anak
                    val listAnak = json.getJSONArray("list_anak")
                    updateChildSelector(listAnak, currentNisn)

                    tvNamaSiswa.text = activeChild.getString("nama")
                    tvKelasSiswa.text = activeChild.getString("kelas")
                    tvNisnSiswa.text = activeChild.getString("nisn")

                    if (currentFotoUrl.isNotEmpty()) {
                        // Disk and memory caches are both skipped, so a photo replaced under the
                        // same URL is fetched fresh on every load.
                        Glide.with(this).load(currentFotoUrl).placeholder(R.mipmap.ic_launcher_round)
                            .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(imgSiswa)
                    } else imgSiswa.setImageResource(R.mipmap.ic_launcher_round)

                    // Status Absen
                    val absen = json.getJSONObject("absensi")
                    val status = absen.getString("status")
                    // Only the displayed text is uppercased; the visibility check below compares
                    // the original status string.
                    tvStatusAbsen.text = status.uppercase(Locale.ROOT)

                    // warna must be a color string Color.parseColor accepts, such as "#4CAF50"; an
                    // invalid or missing value falls back to dark gray.
                    try { tvStatusAbsen.setTextColor(Color.parseColor(absen.getString("warna"))) }
                    catch (e: Exception) { tvStatusAbsen.setTextColor(Color.DKGRAY) }

                    tvJamMasuk.text = absen.getString("jam_masuk")
                    tvJamPulang.text = absen.getString("jam_pulang")

                    // Sembunyikan waktu jika statusnya Alpa/Izin/Sakit/Belum Absen
                    val statusPembatas = listOf("Belum Absen", "Alpa", "Izin", "Sakit")
                    // The match is exact and case-sensitive: "Sakit" hides the time row, "Hadir"
                    // shows it, and "sakit" would still show it.
                    layoutWaktuAbsen.visibility = if (status in statusPembatas) View.GONE else View.VISIBLE

                } else Toast.makeText(this, json.getString("message"), Toast.LENGTH_SHORT).show()
            } catch (e: Exception) { e.printStackTrace(); Toast.makeText(this, "Error memproses data: ${e.message}", Toast.LENGTH_SHORT).show() }
        }, {
            // On a network or HTTP error only a toast appears, and the previously shown data stays
            // on screen.
            swipeRefresh.isRefreshing = false
            Toast.makeText(this, "Gagal terhubung ke server", Toast.LENGTH_SHORT).show()
        }) {
            // Volley sends these pairs as a form-encoded POST body.
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["nik_ortu"] = nikOrtu ?: ""
                params["selected_nisn"] = selectedNisn
                return params
            }
        }
        antrianRequest().add(request)
    }

    private fun updateChildSelector(listAnak: org.json.JSONArray, activeNisn: String) {
        // The row is rebuilt from scratch on each successful load, so stale children and old click
        // listeners are discarded.
        layoutListAnak.removeAllViews()
        for (i in 0 until listAnak.length()) {
            val anak = listAnak.getJSONObject(i)
            val nisn = anak.getString("nisn")
            val namaPanggilan = anak.getString("nama_panggilan")
            val fotoUrl = anak.getString("foto_url")
            // Inflated with the parent for layout params but not attached; addView at the end of
            // the loop attaches it.
            val view = LayoutInflater.from(this).inflate(R.layout.item_child_selector, layoutListAnak, false)

            val imgChild = view.findViewById<CircleImageView>(R.id.imgChild)
            val tvChildName = view.findViewById<TextView>(R.id.tvChildName)
            val container = view.findViewById<LinearLayout>(R.id.containerChild)

            tvChildName.text = namaPanggilan

            if (fotoUrl.isNotEmpty()) {
                Glide.with(this).load(fotoUrl).placeholder(R.mipmap.ic_launcher_round).into(imgChild)
            } else {
                imgChild.setImageResource(R.mipmap.ic_launcher_round)
            }

            // Only the entry whose NISN equals the active one gets the active badge and a white
            // border; every other entry is drawn inactive with no border.
            if (nisn == activeNisn) {
                container.setBackgroundResource(R.drawable.bg_badge_active)
                tvChildName.setTextColor(Color.WHITE)
                imgChild.borderWidth = 4
                imgChild.borderColor = Color.WHITE
            } else {
                container.setBackgroundResource(R.drawable.bg_badge_inactive)
                tvChildName.setTextColor(Color.DKGRAY)
                imgChild.borderWidth = 0
            }

            // Compares against currentNisn at tap time, so tapping the already active child sends
            // no request.
            view.setOnClickListener { if (nisn != currentNisn) loadData(nisn) }
            layoutListAnak.addView(view)
        }
    }

    private fun cekUpdateAplikasi() {
        val request = object : StringRequest(Request.Method.GET, URL_CHECK_VERSION, { response ->
            try {
                val json = JSONObject(response)
                // A missing version_code becomes 0, which is never greater than the installed
                // code, so no dialog appears.
                val serverVersionCode = json.optInt("version_code", 0)
                val downloadUrl = json.optString("download_url")
                val isForceUpdate = json.optBoolean("force_update", false)
                val pesanUpdate = json.optString("message", "Update tersedia!")
                val pInfo = packageManager.getPackageInfo(packageName, 0)
                // On API 28 and later the long version code is truncated to Int; older versions
                // read the deprecated versionCode.
                val currentVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pInfo.longVersionCode.toInt() else pInfo.versionCode
                if (serverVersionCode > currentVersionCode) {
                    tampilkanDialogUpdate(downloadUrl, isForceUpdate, pesanUpdate)
                }
            } catch (e: Exception) { e.printStackTrace() }
        }, { }) { override fun getCacheEntry(): Cache.Entry? { return null } }
        // The error listener above is empty, so a failed version check shows nothing to the user.
        antrianRequest().add(request)
    }

    private fun tampilkanDialogUpdate(url: String, force: Boolean, pesan: String) {
        // The response can arrive after the user has left, and showing a dialog on a finishing or
        // destroyed activity would fail.
        if (isFinishing || isDestroyed) return
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Update Tersedia")
        builder.setMessage(pesan)
        // A forced update cannot be dismissed with Back or an outside tap, and it gets no "Nanti
        // Saja" button below.
        builder.setCancelable(!force)
        builder.setPositiveButton("UPDATE SEKARANG") { _, _ ->
            try {
                // If download_url is empty or no app can open it, startActivity throws and the
                // catch below handles it.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(intent)
                // A forced update closes all of this task's activities after handing off to the
                // browser; the catch does the same, so the app closes either way.
                if (force) finishAffinity()
            } catch (e: Exception) {
                Toast.makeText(this, "Gagal membuka tautan update", Toast.LENGTH_LONG).show()
                if (force) finishAffinity()
            }
        }
        if (!force) builder.setNegativeButton("Nanti Saja") { dialog, _ -> dialog.dismiss() }
        builder.show()
    }
}
