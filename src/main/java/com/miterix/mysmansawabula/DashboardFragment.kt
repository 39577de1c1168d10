/*
 * Shows a logged-in student's dashboard: a time-based greeting, profile name, class and photo,
 * point and attendance totals, and menu buttons that open other screens. onViewCreated binds the
 * views first, because every lateinit field must be set before the listeners or loadData touch it.
 * It then fills the name and photo from the "USER_SESSION" preferences and starts a Volley POST
 * whose response overwrites those views. The response also writes the name and photo URL back to
 * the same preferences. The photo dialog reads those preferences and logout clears them, so all
 * three share that state.
 */
package com.miterix.mysmansawabula

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import java.util.Calendar

import org.json.JSONObject

class DashboardFragment : Fragment() {

    private lateinit var tvNama: TextView
    private lateinit var tvKelas: TextView
    private lateinit var tvWaliKelas: TextView
    private lateinit var tvGreeting: TextView
    private lateinit var imgSiswa: ImageView

    private lateinit var tvPoinAkhir: TextView
    private lateinit var tvTotalHadir: TextView
    private lateinit var tvTotalTelat: TextView
    private lateinit var tvTotalSakit: TextView
    private lateinit var tvTotalIzin: TextView
    private lateinit var tvTotalAlpa: TextView

    private lateinit var tvTotalBolos: TextView
    private lateinit var tvTotalPulangCepat: TextView

    private lateinit var tvPoinPelanggaran: TextView
    private lateinit var tvPoinKebaikan: TextView
    private lateinit var tvTahunAjaran: TextView

    private lateinit var swipeRefresh: SwipeRefreshLayout

    /**
     * Created lazily by the first loadData and kept until onDestroy. That is longer than the view
     * lives, so it outlasts any view rebuilt while the fragment is kept.
     */
    private var requestQueue: RequestQueue? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_dashboard, container, false)
    }

    /**
     * Stopping the queue halts its dispatch threads. Nulling it means any later loadData would
     * build a new queue instead of adding to a stopped one.
     */
    override fun onDestroy() {
        super.onDestroy()
        requestQueue?.stop()
        requestQueue = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before setupListeners and loadData, which both use swipeRefresh. Reading an
        // unset lateinit throws UninitializedPropertyAccessException.
        initViews(view)
        setupListeners(view)

        // Set Salam sesuai jam
        setGreeting()

        loadData()
    }

    private fun initViews(view: View) {
        tvNama = view.findViewById(R.id.tvNamaSiswa)
        tvKelas = view.findViewById(R.id.tvKelasSiswa)
        tvWaliKelas = view.findViewById(R.id.tvWaliKelas)
        tvGreeting = view.findViewById(R.id.tvGreeting)
        imgSiswa = view.findViewById(R.id.imgSiswa)

        tvPoinAkhir = view.findViewById(R.id.tvPoinAkhir)
        tvTotalHadir = view.findViewById(R.id.tvTotalHadir)
        tvTotalTelat = view.findViewById(R.id.tvTotalTelat)
        tvTotalSakit = view.findViewById(R.id.tvTotalSakit)
        tvTotalIzin = view.findViewById(R.id.tvTotalIzin)
        tvTotalAlpa = view.findViewById(R.id.tvTotalAlpa)

        tvTotalBolos = view.findViewById(R.id.tvTotalBolos)
        tvTotalPulangCepat = view.findViewById(R.id.tvTotalPulangCepat)

        tvPoinPelanggaran = view.findViewById(R.id.tvPoinPelanggaran)
        tvPoinKebaikan = view.findViewById(R.id.tvPoinKebaikan)

        tvTahunAjaran = view.findViewById(R.id.tvTahunAjaran)
        swipeRefresh = view.findViewById(R.id.swipeRefresh)

        // Load data awal dari session (biar gak blank pas loading)
        val prefs = requireActivity().getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        // The cached name stays on screen until a response arrives. If the key was never saved,
        // "Siswa" is shown.
        tvNama.text = prefs.getString("NAMA", "Siswa")

        val fotoCache = prefs.getString("FOTO_PROFIL", "")
        // A missing or empty cached URL leaves imgSiswa with whatever image the layout gives it.
        if(!fotoCache.isNullOrEmpty()) {
            Glide.with(this).load(fotoCache).placeholder(R.mipmap.ic_launcher_round).centerCrop().into(imgSiswa)
        }
    }

    private fun setGreeting() {
        val c = Calendar.getInstance()
        // Pakai HOUR_OF_DAY (24 jam)
        val timeOfDay = c.get(Calendar.HOUR_OF_DAY)

        // Uses the device's local hour. For example, 10 gives "Selamat Pagi,", 14 gives "Selamat
        // Siang,", 18 gives "Selamat Sore," and 19 through 23 give "Selamat Malam,".
        val greeting = when (timeOfDay) {
            in 0..10 -> "Selamat Pagi,"
            in 11..14 -> "Selamat Siang,"
            in 15..18 -> "Selamat Sore,"
            else -> "Selamat Malam,"
        }
        // Skips the write if the view binding has not run yet, instead of throwing.
        if (::tvGreeting.isInitialized) tvGreeting.text = greeting
    }

    private fun setupListeners(view: View) {
        // Each pull repeats the whole request. Nothing stops a second request from being queued
        // while one is still in flight.
        swipeRefresh.setOnRefreshListener { loadData() }

        // --- Fitur Full Screen Foto ---
        view.findViewById<View>(R.id.imgSiswa).setOnClickListener {
            // Read at tap time rather than captured earlier, so the dialog shows the URL most
            // recently saved by loadData.
            val prefs = requireActivity().getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
            val fotoUrl = prefs.getString("FOTO_PROFIL", "")

            if (!fotoUrl.isNullOrEmpty()) {
                // Built in code with a minimum of 800 px each way, so the dialog has room for the
                // picture before Glide finishes loading it.
                val imgView = ImageView(requireContext())
                imgView.minimumHeight = 800
                imgView.minimumWidth = 800
                imgView.scaleType = ImageView.ScaleType.FIT_CENTER

                Glide.with(this).load(fotoUrl).into(imgView)

                AlertDialog.Builder(requireContext())
                    .setView(imgView)
                    .setPositiveButton("Tutup", null)
                    .show()
            }
        }

        // --- Logout ---
        view.findViewById<View>(R.id.btnLogout).setOnClickListener {
            AlertDialog.Builder(requireContext())
                .setTitle("Konfirmasi Logout")
                .setMessage("Apakah Anda yakin ingin keluar?")
                .setPositiveButton("Ya") { _, _ ->
                    requireActivity().getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE).edit().clear().apply()
                    val intent = Intent(requireActivity(), MainActivity::class.java)
                    // CLEAR_TASK together with NEW_TASK drops the whole back stack, so Back cannot
                    // return to this dashboard after logout.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                    // Ends the hosting activity explicitly as well, so it does not outlive the new
                    // task.
                    requireActivity().finish()
                }
                .setNegativeButton("Batal", null)
                .show()
        }

        // --- MENU ACTIONS (Navigasi ke Activity Baru) ---

        view.findViewById<View>(R.id.menuBukuSaku).setOnClickListener {
            startActivity(Intent(requireActivity(), RiwayatPoinActivity::class.java))
        }

        view.findViewById<View>(R.id.menuAbsensi).setOnClickListener {
            startActivity(Intent(requireActivity(), RiwayatAbsenActivity::class.java))
        }

        view.findViewById<View>(R.id.menuJadwal).setOnClickListener {
            startActivity(Intent(requireActivity(), JadwalPelajaranActivity::class.java))
        }

        // Menu Nilai Akhir
        view.findViewById<View>(R.id.menuNilai).setOnClickListener {
            startActivity(Intent(requireActivity(), NilaiSiswaActivity::class.java))
        }

        view.findViewById<View>(R.id.menuTataTertib).setOnClickListener {
            startActivity(Intent(requireActivity(), TataTertibActivity::class.java))
        }

        view.findViewById<View>(R.id.menuPerpustakaan).setOnClickListener {
            startActivity(Intent(requireActivity(), BukuDigitalSiswaActivity::class.java))
        }

        view.findViewById<View>(R.id.menuEkskulSiswa).setOnClickListener {
            startActivity(Intent(requireActivity(), EkskulSiswaActivity::class.java))
        }
        // Menu Saran & Kritik
        view.findViewById<View>(R.id.menuSaran).setOnClickListener {
            val intent = Intent(requireActivity(), InputSaranActivity::class.java)
            // Kirim mode "siswa" ke halaman saran
            intent.putExtra("MODE_API", "siswa")
            startActivity(intent)
        }
    }

    private fun loadData() {
        // The spinner is turned on here for both the first load and pull-to-refresh. Both the
        // success and the error listener turn it back off.
        swipeRefresh.isRefreshing = true
        val prefs = requireActivity().getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        // If no username was saved, an empty string is sent as "nisn".
        val nisn = prefs.getString("NIP_USERNAME", "")
        val url = "https://sekolah.example/api/siswa/api_dashboard_siswa.php"

        val request = object : StringRequest(Request.Method.POST, url,
            Response.Listener { response ->
                if (isAdded) {
                    swipeRefresh.isRefreshing = false
                    try {
                        val json = JSONObject(response)
                        // A status other than "success" changes nothing and shows no message. A
                        // missing "status" key throws, which the catch below reports as "Gagal
                        // memuat data".
                        if (json.getString("status") == "success") {
                            val data = json.getJSONObject("data")

                            // optString falls back to "0" only when a key is absent. A JSON null
                            // comes back as the text "null", which is why some fields below test
                            // for that text.
                            tvPoinAkhir.text = data.optString("poin_akhir", "0")
                            tvPoinPelanggaran.text = data.optString("poin_pelanggaran", "0")
                            tvPoinKebaikan.text = data.optString("poin_kebaikan", "0")
                            tvTotalHadir.text = data.optString("total_hadir", "0")
                            tvTotalTelat.text = data.optString("total_telat", "0")
                            tvTotalSakit.text = data.optString("total_sakit", "0")
                            tvTotalIzin.text = data.optString("total_izin", "0")
                            tvTotalAlpa.text = data.optString("total_alpa", "0")

                            tvTotalBolos.text = data.optString("total_bolos", "0")
                            tvTotalPulangCepat.text = data.optString("total_pulang_cepat", "0")

                            val tahunAjaran = data.optString("tahun_ajaran", "")
                            // Both an empty string and "null" count as unset. For example, a null
                            // tahun_ajaran shows "Tahun Ajaran Aktif: (Belum Diatur)".
                            if (tahunAjaran.isNotEmpty() && tahunAjaran != "null") {
                                tvTahunAjaran.text = "Tahun Ajaran Aktif: $tahunAjaran"
                            } else {
                                tvTahunAjaran.text = "Tahun Ajaran Aktif: (Belum Diatur)"
                            }

                            val namaBaru = data.optString("nama", "Siswa")
                            val kelasBaru = data.optString("kelas", "")

                            tvNama.text = namaBaru
                            if (kelasBaru.isNotEmpty() && kelasBaru != "null") {
                                tvKelas.text = kelasBaru
                            } else {
                                tvKelas.text = "Belum Masuk Kelas"
                            }

                            val waliKelas = data.optString("wali_kelas", "-")
                            // A missing wali_kelas key defaults to "-", which passes this test and
                            // shows "Wali Kelas: -". Only an empty string or JSON null hides the
                            // row.
                            if (waliKelas.isNotEmpty() && waliKelas != "null") {
                                tvWaliKelas.text = "Wali Kelas: $waliKelas"
                                tvWaliKelas.visibility = View.VISIBLE
                            } else {
                                tvWaliKelas.visibility = View.GONE
                            }

                            val fotoBaru = data.optString("foto_url", "")
                            // Disk and memory caching are both off, so a photo replaced on the
                            // server under the same URL is fetched fresh on every load.
                            Glide.with(this@DashboardFragment).load(fotoBaru).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).placeholder(R.mipmap.ic_launcher_round).centerCrop().into(imgSiswa)

                            // The values are saved so that the next view creation and the
                            // full-screen dialog start from them. apply writes in the background.
                            prefs.edit().putString("NAMA", namaBaru).putString("FOTO_PROFIL", fotoBaru).apply()
                        }
                    } catch (e: Exception) { e.printStackTrace(); Toast.makeText(requireContext(), "Gagal memuat data", Toast.LENGTH_SHORT).show() }
                }
            },
            Response.ErrorListener { if (isAdded) { swipeRefresh.isRefreshing = false; Toast.makeText(requireContext(), "Gagal koneksi", Toast.LENGTH_SHORT).show() } }) {
            // Volley sends these pairs as a form-encoded POST body: "mode" selects the dashboard
            // query and "nisn" identifies the student.
            override fun getParams(): Map<String, String> {
                return mapOf("mode" to "get_dashboard", "nisn" to (nisn ?: ""))
            }
        }
        // One request queue is kept for the fragment and reused by every refresh.
        val queue = requestQueue ?: Volley.newRequestQueue(requireContext().applicationContext).also { requestQueue = it }
        // Volley runs the request off the main thread and calls both listeners back on the main
        // thread, where the view writes are allowed.
        queue.add(request)
    }
}
