/*
 * Shows students' point totals from a server, filterable by class, and runs a server-side batch
 * reward that lowers points for students who qualify. onCreate builds one Volley queue, then
 * loadKelas fills the class spinner and calls loadData, which sends the chosen class id and the
 * stored NIP_USERNAME and renders each returned row through BKAdapter. The reward path runs
 * checkEligibilityBeruntun, then showConfirmDialog, then executeBeruntun, whose success dialog
 * calls loadData again. The spinner listener writes selectedKelasId and loadData's request reads
 * it, so the filter only changes what is fetched after the user presses the apply button.
 */
package com.miterix.mysmansawabula

import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import org.json.JSONObject

/**
 * Every network call goes through the one requestQueue, and every response callback updates views
 * or shows toasts and dialogs on this activity.
 */
class RekapPoinBKActivity : AppCompatActivity() {

    /**
     * This endpoint takes three modes in the body: get_rekap_all, check_beruntun and
     * execute_beruntun.
     */
    private val URL_API_BK = "https://sekolah.example/api/guru/api_rekap_poin_bk.php"
    /**
     * Here it is called only with mode get_kelas, to fill the class spinner.
     */
    private val URL_API_KELAS = "https://sekolah.example/api/guru/api_pelanggaran_siswa.php"

    private lateinit var rvData: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var spinnerKelas: Spinner
    private lateinit var btnTerapkan: Button
    private lateinit var btnProsesBeruntun: Button

    /**
     * One list instance is cleared and refilled on each successful load, and loadData wraps it in
     * a new BKAdapter whenever rows arrive.
     */
    private val listData = ArrayList<RekapModelBK>()
    private var listKelas = ArrayList<String>()
    /**
     * Parallel to listKelas by index, with "" at index 0 for the all-classes entry. For data
     * [{nama_kelas "X1", kelas_id "7"}] the lists become ["-- Semua Kelas --", "X1"] and ["",
     * "7"], so choosing position 1 sets selectedKelasId to "7".
     */
    var listKelasId = ArrayList<String>()
    /**
     * Empty until the spinner reports a selection, and empty is also the value the all-classes
     * entry maps to, so both cases send kelas_id as "".
     */
    var selectedKelasId = ""
    private lateinit var requestQueue: RequestQueue

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_rekap_poin_bk)

        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#0D47A1")

        // Created before loadKelas runs, because loadKelas adds its request to this queue straight
        // away.
        requestQueue = Volley.newRequestQueue(this)
        initViews()
        setupDateDefaults()
        // The first rekap load is triggered from inside loadKelas, after the class list parses
        // with status "success", or for all classes when the request or its parsing fails.
        loadKelas() // Load kelas, nanti trigger load data setelah selesai

        btnTerapkan.setOnClickListener { loadData() }
        btnProsesBeruntun.setOnClickListener { checkEligibilityBeruntun() }
    }

    override fun onDestroy() {
        // Stops the queue's dispatchers before the activity goes away, so requests still in the
        // queue are not processed afterwards.
        requestQueue.stop()
        super.onDestroy()
    }

    private fun initViews() {
        rvData = findViewById(R.id.rvRekapBK)
        tvEmpty = findViewById(R.id.tvEmpty)
        progressBar = findViewById(R.id.progressBar)
        spinnerKelas = findViewById(R.id.spinnerKelas)
        btnTerapkan = findViewById(R.id.btnTerapkan)
        btnProsesBeruntun = findViewById(R.id.btnProsesBeruntun)

        // A vertical layout manager must be set before any adapter is attached, or the list would
        // not lay out its rows.
        rvData.layoutManager = LinearLayoutManager(this)
    }

    private fun setupDateDefaults() {
        Calendar.getInstance()
        SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        SimpleDateFormat("dd MMM yyyy", Locale("id", "ID"))
    }

    // Pilih tanggal awal, lalu tanggal akhir
    private fun showDateRangePicker() {
        // The end-date dialog is built inside the start dialog's callback and opens on the chosen
        // start date, so the two dates are picked one after the other.
        val c = Calendar.getInstance()
        DatePickerDialog(this, { _, y1, m1, d1 ->
            val startCal = Calendar.getInstance()
            startCal.set(y1, m1, d1)
            DatePickerDialog(this, { _, y2, m2, d2 ->
                val endCal = Calendar.getInstance()
                endCal.set(y2, m2, d2)
                SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                SimpleDateFormat("dd MMM", Locale("id", "ID"))
            }, y1, m1, d1).show()
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun loadKelas() {
        // Volley builds the POST body from the overridden getParams, so the only field sent is the
        // mode.
        val req = object : StringRequest(Request.Method.POST, URL_API_KELAS,
            Response.Listener { response ->
                try {
                    val json = JSONObject(response)
                    if (json.getString("status") == "success") {
                        val arr = json.getJSONArray("data")
                        listKelas.clear()
                        listKelasId.clear()

                        // The placeholder is inserted first so spinner positions line up with
                        // listKelasId.
                        listKelas.add("-- Semua Kelas --")
                        listKelasId.add("")

                        for (i in 0 until arr.length()) {
                            val obj = arr.getJSONObject(i)
                            listKelas.add(obj.getString("nama_kelas"))
                            listKelasId.add(obj.getString("kelas_id"))
                        }

                        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listKelas)
                        spinnerKelas.adapter = adapter
                        spinnerKelas.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, pos: Int, p3: Long) {
                                // Only records the choice and sends no request; the list is
                                // refreshed when btnTerapkan is pressed.
                                selectedKelasId = listKelasId[pos]
                            }
                            override fun onNothingSelected(p0: AdapterView<*>?) {}
                        }

                        // Load data setelah dropdown siap
                        loadData()
                    }
                } catch (e: Exception) {
                    Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                    // If parsing fails, the rekap still loads with whatever selectedKelasId holds,
                    // which is "" on first launch.
                    loadData()
                }
            }, Response.ErrorListener {
                Toast.makeText(this, "Gagal memuat kelas", Toast.LENGTH_SHORT).show()
                // A network failure on the class list also falls back to loading all classes, so
                // the screen is not left blank.
                loadData()
            }) {
            override fun getParams(): Map<String, String> = mapOf("mode" to "get_kelas")
        }
        requestQueue.add(req)
    }

    private fun loadData() {
        // Both the list and the empty text are hidden while loading. Only the success branches
        // make one of them visible again; a non-success status or a parse error leaves both hidden
        // and shows a toast.
        progressBar.visibility = View.VISIBLE
        tvEmpty.visibility = View.GONE
        rvData.visibility = View.GONE

        val prefs = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        // Read from the USER_SESSION preferences, and sent as "" when the key is missing.
        val nip = prefs.getString("NIP_USERNAME", "") ?: ""

        val req = object : StringRequest(Request.Method.POST, URL_API_BK,
            Response.Listener { response ->
                progressBar.visibility = View.GONE
                try {
                    val json = JSONObject(response)
                    if (json.getString("status") == "success") {
                        listData.clear()
                        val arr = json.getJSONArray("data")

                        // An empty array shows the empty text instead. listData has already been
                        // cleared, but the old adapter is not replaced, and rvData stays hidden.
                        if (arr.length() > 0) {
                            for (i in 0 until arr.length()) {
                                val obj = arr.getJSONObject(i)
                                // getInt throws if a point field is not numeric, and the catch
                                // below turns that into a toast.
                                listData.add(RekapModelBK(
                                    obj.getString("nama_lengkap"),
                                    obj.getString("nama_kelas"),
                                    obj.getString("nisn"),
                                    obj.getInt("poin_bersih"),
                                    obj.getInt("poin_masuk"),
                                    obj.getInt("poin_keluar")
                                ))
                            }
                            rvData.visibility = View.VISIBLE
                            rvData.adapter = BKAdapter(this, listData)
                        } else {
                            tvEmpty.visibility = View.VISIBLE
                            tvEmpty.text = "Tidak ada data siswa pada filter ini."
                        }
                    } else {
                        Toast.makeText(this, json.getString("message"), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            },
            Response.ErrorListener {
                progressBar.visibility = View.GONE
                Toast.makeText(this, "Gagal koneksi server", Toast.LENGTH_SHORT).show()
            }) {
            // getParams runs when Volley builds the body, so kelas_id is the selectedKelasId value
            // at send time.
            override fun getParams(): Map<String, String> = mapOf(
                "mode" to "get_rekap_all",
                "nip" to nip,
                "kelas_id" to selectedKelasId
            )
        }
        requestQueue.add(req)
    }

    // --- LOGIC REWARD BERUNTUN ---
    private fun checkEligibilityBeruntun() {
        // Both the success and the error listener dismiss this dialog, whatever the response.
        val pd = ProgressDialog(this)
        pd.setMessage("Memeriksa kelayakan siswa...")
        pd.show()

        val req = object : StringRequest(Request.Method.POST, URL_API_BK,
            Response.Listener { response ->
                pd.dismiss()
                try {
                    val json = JSONObject(response)
                    if (json.getString("status") == "success") {
                        val data = json.getJSONObject("data")
                        // total_eligible alone chooses the dialog branch. The list is optional,
                        // and its length is not checked against the count.
                        val count = data.getInt("total_eligible")
                        val list = ArrayList<String>()

                        if(data.has("list")) {
                            val arr = data.getJSONArray("list")
                            for (i in 0 until arr.length()) {
                                val s = arr.getJSONObject(i)
                                val nama = s.getString("nama")
                                val poin = s.getInt("poin_saat_ini")

                                // Formatting teks HTML
                                list.add("<b>${i+1}. $nama</b><br>   Total Poin Bersih: <font color='#D32F2F'><b>$poin</b></font>")
                            }
                        }

                        // This branch runs only on status "success", and the dialog is shown even
                        // when the list is empty.
                        showConfirmDialog(count, list)
                    } else {
                        Toast.makeText(this, json.getString("message"), Toast.LENGTH_LONG).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(this, "Error Check: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }, Response.ErrorListener { pd.dismiss(); Toast.makeText(this, "Gagal koneksi", Toast.LENGTH_SHORT).show() }) {

            override fun getParams(): Map<String, String> = mapOf("mode" to "check_beruntun")
        }
        requestQueue.add(req)
    }

    /**
     * With a positive count, the dialog shows a scrollable intro, the student list and a warning,
     * with confirm and cancel buttons. With zero or a negative count, it shows only a message and
     * an OK button.
     */
    private fun showConfirmDialog(count: Int, list: ArrayList<String>) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Konfirmasi Proses")

        if (count > 0) {
            val scrollView = ScrollView(this)
            val layout = LinearLayout(this)
            layout.orientation = LinearLayout.VERTICAL
            // Padding values are raw pixels, not dp.
            layout.setPadding(50, 30, 50, 20)

            val tvIntro = TextView(this)
            tvIntro.text = "Ditemukan $count siswa yang bersih dari pelanggaran selama 6 hari terakhir. Mereka berhak mendapatkan pengurangan poin.\n"
            tvIntro.textSize = 15f
            tvIntro.setTextColor(Color.BLACK)
            layout.addView(tvIntro)

            val tvList = TextView(this)
            // Two line breaks between entries leave a blank line after each student.
            val htmlText = list.joinToString("<br><br>")
            tvList.text = Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY)

            tvList.textSize = 14f
            tvList.setTextColor(Color.DKGRAY)
            tvList.setPadding(10, 10, 0, 20)
            layout.addView(tvList)

            val tvOutro = TextView(this)
            tvOutro.text = "Apakah Anda yakin ingin memproses pengurangan poin otomatis untuk mereka?"
            tvOutro.textSize = 14f
            tvOutro.setTextColor(Color.parseColor("#C62828"))
            tvOutro.setTypeface(null, Typeface.BOLD)
            layout.addView(tvOutro)

            scrollView.addView(layout)
            builder.setView(scrollView)

            // The batch request can be sent only from this confirm button.
            builder.setPositiveButton("YA, PROSES") { _, _ -> executeBeruntun() }
            builder.setNegativeButton("BATAL", null)
        } else {
            builder.setMessage("Tidak ada siswa yang memenuhi syarat reward saat ini (Bersih 6 hari & Poin > 0).")
            builder.setPositiveButton("OK", null)
        }
        builder.show()
    }

    private fun executeBeruntun() {
        val pd = ProgressDialog(this)
        pd.setMessage("Sedang memproses poin...")
        // Not cancelable, so the back button cannot dismiss it while the batch request is running.
        pd.setCancelable(false)
        pd.show()

        val prefs = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        // The same session NIP as in loadData, sent here with the execute request, while the
        // eligibility check sends no NIP.
        val nip = prefs.getString("NIP_USERNAME", "") ?: ""

        val req = object : StringRequest(Request.Method.POST, URL_API_BK,
            Response.Listener { response ->
                pd.dismiss()
                try {
                    val json = JSONObject(response)
                    if (json.getString("status") == "success") {
                        // The count shown comes from the execute response, not from the earlier
                        // eligibility check.
                        val count = json.getJSONObject("data").getInt("count")
                        AlertDialog.Builder(this)
                            .setTitle("Berhasil")
                            .setMessage("Sukses memberikan reward kepada $count siswa.\nData poin telah diperbarui.")
                            .setPositiveButton("OK") { _, _ -> loadData() }
                            .show()
                    } else {
                        Toast.makeText(this, json.getString("message"), Toast.LENGTH_LONG).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(this, "Error Parse: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }, Response.ErrorListener { pd.dismiss(); Toast.makeText(this, "Gagal memproses", Toast.LENGTH_SHORT).show() }) {

            override fun getParams(): Map<String, String> = mapOf("mode" to "execute_beruntun", "nip" to nip)
        }
        requestQueue.add(req)
    }

    /**
     * Field mapping from JSON: bersih is poin_bersih, masuk is poin_masuk and keluar is
     * poin_keluar.
     */
    data class RekapModelBK(val nama: String, val kelas: String, val nisn: String, val bersih: Int, val masuk: Int, val keluar: Int)

    /**
     * Holds the activity's list by reference, so it reads the rows as they are when each one is
     * bound.
     */
    class BKAdapter(val ctx: Context, val data: ArrayList<RekapModelBK>) : RecyclerView.Adapter<BKAdapter.Holder>() {
        class Holder(v: View) : RecyclerView.ViewHolder(v) {
            val tvNama: TextView = v.findViewById(R.id.tvNamaSiswa)
            val tvInfo: TextView = v.findViewById(R.id.tvNisn)
            val tvPoin: TextView = v.findViewById(R.id.tvPoinBersih)
            val tvMasuk: TextView = v.findViewById(R.id.tvMasuk)
            val tvKeluar: TextView = v.findViewById(R.id.tvKeluar)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            // attachToRoot is false because RecyclerView attaches the row view itself.
            return Holder(LayoutInflater.from(ctx).inflate(R.layout.item_rekap_poin_wali, parent, false))
        }
        override fun onBindViewHolder(h: Holder, i: Int) {
            val d = data[i]
            h.tvNama.text = d.nama
            // Class and NISN share one line, separated by a bullet.
            h.tvInfo.text = "${d.kelas} • ${d.nisn}"
            h.tvPoin.text = "${d.bersih}"
            // Incoming points are shown with a plus sign and outgoing points with a minus sign in
            // front of the stored value.
            h.tvMasuk.text = "+${d.masuk}"
            h.tvKeluar.text = "-${d.keluar}"

            // Net points of 50 or more are red, 1 to 49 are orange, and 0 or below are green. For
            // example, 50 is red, 49 is orange and 0 is green.
            if(d.bersih >= 50) h.tvPoin.setTextColor(Color.parseColor("#D32F2F"))
            else if (d.bersih > 0) h.tvPoin.setTextColor(Color.parseColor("#F57C00"))
            else h.tvPoin.setTextColor(Color.parseColor("#388E3C"))

            // Opens the detail screen for this row's student, passing TAHUN_ID as the string "0"
            // rather than as a number.
            h.itemView.setOnClickListener {
                val intent = Intent(ctx, DetailPoinSiswaActivity::class.java)
                intent.putExtra("NISN", d.nisn)
                intent.putExtra("TAHUN_ID", "0")
                ctx.startActivity(intent)
            }
        }
        /**
         * The count comes from the shared list, so it reflects the list as it is on each call.
         */
        override fun getItemCount(): Int = data.size
    }
}
