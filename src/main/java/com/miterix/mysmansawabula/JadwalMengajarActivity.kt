/*
 * Shows a teacher's teaching schedule fetched from a server, filtered by day through a spinner. A
 * spinner selection or onResume calls loadJadwal with the current selectedHari. loadJadwal POSTs
 * the stored NIP and the day to the API, then parses the reply into JadwalModel rows. Those rows
 * refill the shared listJadwal, and a fresh JadwalAdapter is attached to it. The adapter styles
 * each row's status and button from the server's statusJurnal and state, and opens
 * InputJurnalActivity for the chosen schedule. The Volley queue is created lazily on the first
 * load and stopped in onDestroy.
 */
package com.miterix.mysmansawabula

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

/**
 * Owns the views, the current day filter and the list the adapter reads; all network callbacks
 * update these views on the main thread.
 */
class JadwalMengajarActivity : AppCompatActivity() {

    private lateinit var rvJadwal: RecyclerView
    private lateinit var spinnerHari: Spinner
    private lateinit var tvEmptyState: TextView
    private lateinit var tvHariTanggal: TextView

    /**
     * Receives form fields nip and hari and replies with JSON holding status and a data array.
     */
    private val URL_API = "https://school.example/api/guru/api_jadwal_mengajar.php"
    private val listJadwal = ArrayList<JadwalModel>()
    /**
     * Empty string stands for "Hari Ini"; it is the filter last chosen, read by onResume and by
     * the stale-response check in loadJadwal.
     */
    var selectedHari: String = ""
    /**
     * Built on first use with the application context, so the queue does not hold the activity; it
     * is stopped in onDestroy.
     */
    private val requestQueue by lazy { Volley.newRequestQueue(applicationContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_jadwal_mengajar)

        // Warna Status Bar
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#0D47A1")

        tvHariTanggal = findViewById(R.id.tvHariTanggal)
        tvEmptyState = findViewById(R.id.tvEmptyState)
        rvJadwal = findViewById(R.id.rvJadwal)
        spinnerHari = findViewById(R.id.spinnerHari)

        rvJadwal.layoutManager = LinearLayoutManager(this)

        // Setup Filter Hari
        val hariList = arrayOf("Hari Ini", "Semua", "Senin", "Selasa", "Rabu", "Kamis", "Jumat", "Sabtu")
        // onItemSelected reads hariList by position, so the spinner entries and the values sent to
        // the server follow this array's order.
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, hariList)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerHari.adapter = adapter

        spinnerHari.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                val pilih = hariList[position]
                // For example, position 0 ("Hari Ini") sends hari as an empty string, while
                // position 3 sends "Selasa" unchanged.
                selectedHari = if (pilih == "Hari Ini") "" else pilih
                loadJadwal(selectedHari)
            }
            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads each time the screen returns to the foreground, such as after
        // InputJurnalActivity closes, so row states reflect the latest server data.
        loadJadwal(selectedHari)
    }

    override fun onDestroy() {
        // Stopping the queue keeps pending requests from being processed once the activity is
        // gone.
        requestQueue.stop()
        super.onDestroy()
    }

    fun loadJadwal(hariFilter: String) {
        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        // A missing NIP becomes an empty string, and getParams also guards against null the same
        // way.
        val nip = sharedPref.getString("NIP_USERNAME", "")

        // The listener captures hariFilter at request time and returns early when selectedHari has
        // changed since then. For example, if Senin is picked and then Selasa before the Senin
        // reply arrives, the Senin reply is dropped.
        val stringRequest = object : StringRequest(Request.Method.POST, URL_API,
            Response.Listener { response ->
                if (hariFilter != selectedHari) return@Listener
                try {
                    val json = JSONObject(response)
                    // Any status other than "success" leaves the views exactly as they were, with
                    // no message.
                    if (json.getString("status") == "success") {

                        // The Indonesian locale gives Indonesian day and month names; the date
                        // shown is the device's current date, not a value from the response.
                        val sdf = SimpleDateFormat("EEEE, dd MMMM yyyy", Locale("id", "ID"))
                        tvHariTanggal.text = sdf.format(Date())

                        // Items are parsed into a separate list first; the shared listJadwal
                        // instance is refilled only after parsing completes.
                        val hasil = ArrayList<JadwalModel>()
                        // getJSONArray throws if "data" is absent; the catch below turns that into
                        // a toast.
                        val dataArray = json.getJSONArray("data")

                        // With an empty array, listJadwal keeps its earlier items, but the list is
                        // hidden and the empty message is shown instead.
                        if (dataArray.length() > 0) {
                            for (i in 0 until dataArray.length()) {
                                val item = dataArray.getJSONObject(i)
                                // Every key is required. A missing one throws, abandons the whole
                                // parse and leaves listJadwal untouched, because only hasil was
                                // being filled.
                                hasil.add(JadwalModel(
                                    item.getInt("jadwal_id"),
                                    item.getString("hari"),
                                    item.getString("mapel"),
                                    item.getString("kelas"),
                                    item.getString("jam"),
                                    item.getString("status_jurnal"),
                                    item.getString("materi"),
                                    item.getString("state"),
                                    item.getString("btn_text")
                                ))
                            }
                            listJadwal.clear()
                            listJadwal.addAll(hasil)
                            tvEmptyState.visibility = View.GONE
                            rvJadwal.visibility = View.VISIBLE
                            // A new adapter is attached on every successful load, but it wraps the
                            // same listJadwal instance that was just refilled.
                            rvJadwal.adapter = JadwalAdapter(this, listJadwal)
                        } else {
                            tvEmptyState.visibility = View.VISIBLE
                            rvJadwal.visibility = View.GONE
                            tvEmptyState.text = "Tidak ada jadwal untuk filter ini."
                        }
                    }
                } catch (e: Exception) { Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_SHORT).show() }
            },
            Response.ErrorListener { error -> Toast.makeText(this, "Koneksi Gagal: ${error.message}", Toast.LENGTH_SHORT).show() }
        ) {
            // Volley sends this map as a form-encoded POST body.
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["nip"] = nip ?: ""
                params["hari"] = hariFilter

                return params
            }
        }
        requestQueue.add(stringRequest)
    }

    /**
     * Holds one schedule row, filled from the JSON keys in the order they are read in loadJadwal.
     */
    data class JadwalModel(
        val jadwalId: Int,
        val hari: String,
        val mapel: String,
        val kelas: String,
        val jam: String,
        val statusJurnal: String,
        val materi: String,
        val state: String,
        val btnText: String
    )

    /**
     * context is the activity passed in from loadJadwal; it is used for inflating rows and for
     * starting InputJurnalActivity.
     */
    inner class JadwalAdapter(private val context: Context, private val dataList: ArrayList<JadwalModel>) :
        RecyclerView.Adapter<JadwalAdapter.Holder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_jadwal_mengajar, parent, false)
            return Holder(view)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = dataList[position]

            // Every field is set on each bind, because recycled holders still carry the previous
            // row's values.
            holder.tvJam.text = item.jam
            holder.tvHari.text = item.hari.uppercase()
            holder.tvMapel.text = item.mapel
            holder.tvKelas.text = item.kelas
            holder.btnAksi.text = item.btnText

            // Status
            if (item.statusJurnal == "Belum Absen") {
                // Only the exact text "Belum Absen" counts as unfilled; any other statusJurnal
                // shows as filled, with its materi line.
                holder.imgStatus.setImageResource(R.drawable.ic_cancel_red)
                holder.tvStatusText.text = "Belum Diisi"
                holder.tvStatusText.setTextColor(Color.parseColor("#C62828"))
                holder.tvKeterangan.visibility = View.GONE
            } else {
                holder.imgStatus.setImageResource(R.drawable.ic_check_circle_green)
                holder.tvStatusText.text = "Sudah Diisi"
                holder.tvStatusText.setTextColor(Color.parseColor("#10B981"))
                holder.tvKeterangan.visibility = View.VISIBLE
                holder.tvKeterangan.text = "Materi: ${item.materi}"
            }

            // Tombol
            when (item.state) {
                "OPEN" -> {
                    // OPEN and DONE_EDITABLE enable the button, while DONE_LOCKED, OTHER_DAY,
                    // LOCKED and MISSED disable it; the cases differ otherwise only in colours.
                    holder.btnAksi.visibility = View.VISIBLE
                    holder.btnAksi.isEnabled = true
                    holder.btnAksi.setBackgroundColor(Color.parseColor("#10B981"))
                    holder.btnAksi.setTextColor(Color.WHITE)
                }
                "DONE_LOCKED", "OTHER_DAY", "LOCKED" -> {
                    holder.btnAksi.visibility = View.VISIBLE
                    holder.btnAksi.isEnabled = false
                    holder.btnAksi.setBackgroundColor(Color.parseColor("#E0E0E0"))
                    holder.btnAksi.setTextColor(Color.parseColor("#9E9E9E"))
                }
                "DONE_EDITABLE" -> {
                    holder.btnAksi.visibility = View.VISIBLE
                    holder.btnAksi.isEnabled = true
                    holder.btnAksi.setBackgroundColor(Color.WHITE)
                    holder.btnAksi.setTextColor(Color.parseColor("#1a73e8"))
                }
                "MISSED" -> {
                    holder.btnAksi.visibility = View.VISIBLE
                    holder.btnAksi.isEnabled = false
                    holder.btnAksi.setBackgroundColor(Color.parseColor("#FFCDD2"))
                    holder.btnAksi.setTextColor(Color.parseColor("#C62828"))
                }
            }

            // The listener is attached in every state, but a disabled button does not deliver
            // clicks, so only enabled states can open the journal form.
            holder.btnAksi.setOnClickListener {
                val intent = Intent(context, InputJurnalActivity::class.java)

                // Kirim JADWAL_ID, MAPEL dan KELAS
                intent.putExtra("JADWAL_ID", item.jadwalId)
                // The extras are the key names InputJurnalActivity is expected to read; JADWAL_ID
                // travels as an Int.
                intent.putExtra("MAPEL", item.mapel)
                intent.putExtra("KELAS", item.kelas)

                context.startActivity(intent)
            }
        }

        /**
         * The count follows dataList, which is the shared listJadwal refilled by loadJadwal.
         */
        override fun getItemCount(): Int = dataList.size

        /**
         * Looks up each child view once when the holder is created; tvHari is bound to the
         * tvHariItem id.
         */
        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val tvJam: TextView = view.findViewById(R.id.tvJam)
            val tvHari: TextView = view.findViewById(R.id.tvHariItem)
            val tvMapel: TextView = view.findViewById(R.id.tvMapel)
            val tvKelas: TextView = view.findViewById(R.id.tvKelas)
            val tvKeterangan: TextView = view.findViewById(R.id.tvKeterangan)
            val imgStatus: ImageView = view.findViewById(R.id.imgStatusJurnal)
            val tvStatusText: TextView = view.findViewById(R.id.tvStatusText)
            val btnAksi: Button = view.findViewById(R.id.btnAksi)
        }
    }
}
