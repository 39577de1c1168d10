/*
 * Hub screen for one extracurricular group that leads to attendance taking, history and the member
 * list. The group's id, name, role and group label come from intent extras; id, name and group
 * label are passed on in every intent this screen starts. Tapping start-attendance first asks the
 * server whether a session is already active and stores its id and materi, then shows a bottom
 * sheet offering scan or manual entry. prosesNavigasi uses that stored session to resume straight
 * into an input screen or, when there is none, opens the activity-creation screen with the chosen
 * method.
 */
package com.miterix.mysmansawabula

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.json.JSONObject

class DetailEkskulActivity : AppCompatActivity() {

    /**
     * Default to empty strings, so a missing extra is forwarded as empty text rather than null.
     */
    private var ekskulId = ""; private var namaEkskul = ""; private var peran = ""; private var namaKelompok = ""
    private val URL_CHECK_SESSION = "https://school.example/api/guru/api_check_kegiatan_aktif.php"

    // Variabel penampung sesi aktif
    private var activeKegiatanId: String? = null
    /**
     * Written only by cekSesiAktifDanBukaMenu before the sheet opens and read by prosesNavigasi; a
     * non-null activeKegiatanId selects the resume path.
     */
    private var activeMateri: String? = null
    /**
     * Stays null until the first start-attendance tap, which is why onDestroy uses safe calls.
     */
    private var requestQueue: RequestQueue? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail_ekskul)

        // The draws-bar-backgrounds flag must be set and translucent status cleared for the
        // statusBarColor assignment below to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.statusBarColor = Color.parseColor("#0D47A1")
        // Resetting to 0 clears any light-status-bar and fullscreen flags, so the system icons are
        // drawn light over the dark blue bar.
        window.decorView.systemUiVisibility = 0

        ekskulId = intent.getStringExtra("EKSKUL_ID") ?: ""
        namaEkskul = intent.getStringExtra("NAMA_EKSKUL") ?: ""
        peran = intent.getStringExtra("PERAN") ?: ""
        namaKelompok = intent.getStringExtra("KELOMPOK") ?: ""

        val tvNama = findViewById<TextView>(R.id.tvNamaEkskulDetail)
        val tvPeran = findViewById<TextView>(R.id.tvPeranDetail)
        val tvKelompok = findViewById<TextView>(R.id.tvKelompokDetail)

        tvNama.text = namaEkskul
        tvPeran.text = peran
        // Both an empty value and the literal text "null" hide the group label; a group of "A" is
        // shown as " | A" next to the role.
        if (namaKelompok.isNotEmpty() && namaKelompok != "null") {
            tvKelompok.visibility = View.VISIBLE
            tvKelompok.text = " | $namaKelompok"
        } else {
            tvKelompok.visibility = View.GONE
        }

        val btnMulaiAbsen = findViewById<CardView>(R.id.btnMulaiAbsen)
        val btnRiwayat = findViewById<CardView>(R.id.btnRiwayatEkskul)
        val btnAnggota = findViewById<CardView>(R.id.btnDataAnggota)

        // --- Cek sesi aktif, lalu panggil Pilihan Scan/Manual ---
        btnMulaiAbsen.setOnClickListener {
            cekSesiAktifDanBukaMenu()
        }

        // The history and member screens get the same three extras, but not the role.
        btnRiwayat.setOnClickListener {
            val intent = Intent(this, RiwayatEkskulActivity::class.java)
            intent.putExtra("EKSKUL_ID", ekskulId)
            intent.putExtra("NAMA_EKSKUL", namaEkskul)
            intent.putExtra("KELOMPOK", namaKelompok)
            startActivity(intent)
        }

        btnAnggota.setOnClickListener {
            val intent = Intent(this, DataAnggotaActivity::class.java)
            intent.putExtra("EKSKUL_ID", ekskulId)
            intent.putExtra("NAMA_EKSKUL", namaEkskul)
            intent.putExtra("KELOMPOK", namaKelompok)
            startActivity(intent)
        }
    }

    // --------------------------------------------------------------------------------
    // FITUR BOTTOM SHEET
    // --------------------------------------------------------------------------------

    private fun cekSesiAktifDanBukaMenu() {
        val req = object : StringRequest(Method.POST, URL_CHECK_SESSION,
            Response.Listener { response ->
                try {
                    val json = JSONObject(response)
                    // Only the exact status "found" counts as an active session; any other status
                    // clears both fields, so the user is sent to create a new activity.
                    if (json.getString("status") == "found") {
                        // A "found" reply whose data lacks kegiatan_id or materi makes getString
                        // throw, which lands in the catch block below and opens the sheet with no
                        // session.
                        val data = json.getJSONObject("data")
                        activeKegiatanId = data.getString("kegiatan_id")
                        activeMateri = data.getString("materi")
                        Toast.makeText(this, "Melanjutkan sesi: $activeMateri", Toast.LENGTH_SHORT).show()
                    } else {
                        activeKegiatanId = null
                        activeMateri = null
                    }
                    // Tampilkan Bottom Sheet setelah cek selesai
                    showBottomSheetPilihAbsen()
                } catch (e: Exception) {
                    e.printStackTrace()
                    // activeMateri is left as it was here, but prosesNavigasi reads it only when
                    // activeKegiatanId is non-null, so no earlier value is used.
                    activeKegiatanId = null
                    showBottomSheetPilihAbsen()
                }
            },
            Response.ErrorListener {
                // Even on a network failure the sheet still opens, and the choice then goes down
                // the new-activity path.
                Toast.makeText(this, "Gagal cek sesi: ${it.message}", Toast.LENGTH_SHORT).show()
                activeKegiatanId = null
                showBottomSheetPilihAbsen()
            }) {
            // The server looks up the session by ekskul_id together with nama_kelompok, so one
            // extracurricular can have a separate session per group.
            override fun getParams(): Map<String, String> = mapOf("ekskul_id" to ekskulId, "nama_kelompok" to namaKelompok)
        }
        // Built from the application context on the first tap and reused by later taps instead of
        // making a new queue each time.
        val queue = requestQueue ?: Volley.newRequestQueue(applicationContext).also { requestQueue = it }
        queue.add(req)
    }

    override fun onDestroy() {
        // The filter accepts every request, so all pending checks are cancelled and their
        // listeners are not run after the activity is gone.
        requestQueue?.cancelAll { true }
        requestQueue?.stop()
        super.onDestroy()
    }

    /**
     * Builds a new dialog on every call; it is reached only from the session check callbacks,
     * after activeKegiatanId has been settled.
     */
    private fun showBottomSheetPilihAbsen() {
        val bottomSheetDialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.layout_bottom_sheet_absen, null)
        bottomSheetDialog.setContentView(view)

        // Temukan komponen Bottom Sheet
        val btnScan = view.findViewById<CardView>(R.id.btnPilihScanQR)
        val btnManual = view.findViewById<CardView>(R.id.btnPilihManual)

        btnScan.setOnClickListener {
            // The sheet is dismissed before navigating so it is not still showing when the user
            // returns to this screen.
            bottomSheetDialog.dismiss()
            prosesNavigasi("SCAN")
        }

        btnManual.setOnClickListener {
            bottomSheetDialog.dismiss()
            prosesNavigasi("MANUAL")
        }

        bottomSheetDialog.show()
    }

    /**
     * Any metode other than "SCAN" is treated as manual. With an active session it opens the
     * matching input screen with KEGIATAN_ID and MATERI; otherwise it opens
     * InputKegiatanEkskulActivity and passes the chosen method on.
     */
    private fun prosesNavigasi(metode: String) {
        if (activeKegiatanId != null) {
            val targetClass = if (metode == "SCAN") InputAbsenScanActivity::class.java else InputAbsenManualActivity::class.java
            val intent = Intent(this, targetClass)
            intent.putExtra("KEGIATAN_ID", activeKegiatanId)
            intent.putExtra("EKSKUL_ID", ekskulId)
            intent.putExtra("NAMA_EKSKUL", namaEkskul)
            intent.putExtra("KELOMPOK", namaKelompok)
            intent.putExtra("MATERI", activeMateri ?: "Kegiatan Rutin")
            startActivity(intent)
        } else {
            val intent = Intent(this, InputKegiatanEkskulActivity::class.java)
            intent.putExtra("EKSKUL_ID", ekskulId)
            intent.putExtra("NAMA_EKSKUL", namaEkskul)
            intent.putExtra("KELOMPOK", namaKelompok)
            intent.putExtra("METODE_ABSEN", metode) // Lempar tanda metode absen
            startActivity(intent)
        }
    }
}
