/*
 * Records a follow-up action for one student against a single endpoint, picking the operation with
 * the "mode" form field. On start, get_init_data fills the class spinner and a flat header/item
 * list of actions. Picking a class loads its students. Picking a student loads that student's
 * details and net points. Picking an action from a custom dialog stores its id. Saving asks for
 * confirmation, then submits the student, action, date, note, current points and the session's
 * nip, and closes the screen on "success". Every request goes through one shared Volley queue,
 * which is stopped when the activity is destroyed.
 */
package com.miterix.mysmansawabula

import android.app.DatePickerDialog
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import org.json.JSONObject

class InputTindakLanjutActivity : AppCompatActivity() {

    /**
     * Every request in this class posts to this URL, and the "mode" parameter alone selects the
     * server operation.
     */
    private val URL_API = "https://sekolah.example/api/guru/api_input_tindak_lanjut.php"

    private lateinit var spKelas: Spinner
    private lateinit var spSiswa: Spinner
    lateinit var cardInfo: CardView
    private lateinit var tvNama: TextView
    private lateinit var tvNisn: TextView
    private lateinit var tvPoin: TextView

    // Elemen untuk Input
    private lateinit var tvPilihTindakan: TextView
    lateinit var tvTanggal: TextView
    lateinit var etCatatan: EditText
    private lateinit var btnSimpan: Button

    /**
     * The class names and their ids are parallel lists kept at the same index, so a spinner
     * position maps straight to its id; index 0 is the placeholder with an empty id.
     */
    private val listKelas = ArrayList<String>()
    private val listKelasId = ArrayList<String>()
    /**
     * These are parallel like the class lists, so the spinner position picks the NISN; index 0 is
     * the placeholder with an empty NISN.
     */
    private val listSiswa = ArrayList<String>()
    private val listNisn = ArrayList<String>()

    // Data untuk Dialog (Header + Item)
    data class DialogItem(val isHeader: Boolean, val text: String, val id: String) // id diisi jika item tindakan
    /**
     * Each header is followed by its own items, and this same list backs the dialog adapter, so a
     * dialog position indexes it directly.
     */
    private val listTindakDialog = ArrayList<DialogItem>()

    /**
     * An empty value means no student is chosen, which blocks saving; it also tags the latest
     * detail request so older replies are dropped.
     */
    var selectedNisn = ""
    var selectedTindakId = "" // Menyimpan ID tindakan terpilih
    private var selectedTindakNama = "" // Untuk label
    /**
     * This is taken from the detail response's integer poin_bersih and sent as poin_saat_ini; it
     * stays "0" until a detail response arrives.
     */
    var currentPoin = "0"

    /**
     * Lazy creation builds the queue on first use, after the activity exists as a context.
     */
    private val requestQueue by lazy { Volley.newRequestQueue(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_input_tindak_lanjut)
        // statusBarColor only takes effect when the window draws the system bar backgrounds, so
        // this flag is set first.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#7952b3")

        initViews()
        loadInitData()

        // Default Tanggal Hari Ini
        val cal = Calendar.getInstance()
        // Locale.US keeps ASCII digits whatever the device locale, and this yyyy-MM-dd text is
        // sent unchanged as "tanggal".
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        tvTanggal.text = sdf.format(cal.time)

        // Date Picker
        tvTanggal.setOnClickListener {
            // The picker's month is zero-based like Calendar's, so m is passed straight through
            // (March arrives as 2 and prints as "03"). Because cal is shared, reopening the picker
            // starts at the last chosen date.
            DatePickerDialog(this, { _, y, m, d ->
                cal.set(y, m, d)
                tvTanggal.text = sdf.format(cal.time)
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
        }

        // Klik Pilih Tindakan -> Buka Dialog Pilihan
        tvPilihTindakan.setOnClickListener {
            // The list is filled only by a successful init response, so until then (or after a
            // failure) only a loading toast appears.
            if (listTindakDialog.isNotEmpty()) {
                showTindakanDialog()
            } else {
                Toast.makeText(this, "Memuat data tindakan...", Toast.LENGTH_SHORT).show()
            }
        }

        btnSimpan.setOnClickListener {
            confirmSimpan()
        }
    }

    private fun initViews() {
        spKelas = findViewById(R.id.spKelas)
        spSiswa = findViewById(R.id.spSiswa)
        cardInfo = findViewById(R.id.cardInfoSiswa)
        tvNama = findViewById(R.id.tvNamaSiswa)
        tvNisn = findViewById(R.id.tvNisnSiswa)
        tvPoin = findViewById(R.id.tvPoinBersih)

        tvPilihTindakan = findViewById(R.id.tvPilihTindakan)
        tvTanggal = findViewById(R.id.tvTanggalInput)
        etCatatan = findViewById(R.id.etCatatan)
        btnSimpan = findViewById(R.id.btnSimpan)
    }

    /**
     * The placeholders are added before the server rows, so each server row lands at position i+1
     * in both parallel lists.
     */
    private fun loadInitData() {
        val req = object : StringRequest(Method.POST, URL_API, { response ->
            try {
                val json = JSONObject(response)
                // Any status other than "success" only shows a toast. A missing key throws
                // JSONException, which the catch below turns into an error toast.
                if (json.getString("status") == "success") {
                    val data = json.getJSONObject("data")

                    // Kelas
                    val arrKelas = data.getJSONArray("kelas")
                    listKelas.add("-- Pilih Kelas --"); listKelasId.add("")
                    for (i in 0 until arrKelas.length()) {
                        val k = arrKelas.getJSONObject(i)
                        listKelas.add(k.getString("nama_kelas"))
                        listKelasId.add(k.getString("kelas_id"))
                    }
                    spKelas.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listKelas)
                    spKelas.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                            // Position 0 is the placeholder, so choosing it starts no request.
                            if (pos > 0) loadSiswa(listKelasId[pos])
                        }
                        override fun onNothingSelected(p: AdapterView<*>?) {}
                    }

                    // Tindakan (Group & Item)
                    val arrTindak = data.getJSONArray("tindakan")
                    // The list is cleared so it holds exactly the groups from this response.
                    listTindakDialog.clear()

                    for (i in 0 until arrTindak.length()) {
                        val grp = arrTindak.getJSONObject(i)
                        // Tambah Header
                        val grpName = grp.getString("group_name")
                        listTindakDialog.add(DialogItem(true, grpName, ""))

                        // Tambah Items di bawah Header
                        val items = grp.getJSONArray("items")
                        for (j in 0 until items.length()) {
                            val itm = items.getJSONObject(j)
                            val txt = itm.getString("keterangan_tindakan")
                            val tid = itm.getString("tindak_id")
                            listTindakDialog.add(DialogItem(false, txt, tid))
                        }
                    }
                } else {
                    Toast.makeText(this, "Gagal memuat data awal", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) { Toast.makeText(this, "Error Init: ${e.message}", Toast.LENGTH_SHORT).show() }
        }, { Toast.makeText(this, "Gagal koneksi", Toast.LENGTH_SHORT).show() }) { override fun getParams(): Map<String, String> = mapOf("mode" to "get_init_data") }
        requestQueue.add(req)
    }

    // --- FUNGSI TAMPILKAN DIALOG CUSTOM ---
    private fun showTindakanDialog() {
        // Adapter Khusus yang bisa bedakan Header vs Item
        val adapter = object : ArrayAdapter<DialogItem>(this, R.layout.item_dialog_tindakan, listTindakDialog) {
            // Headers and items share one layout and views are recycled. Each branch therefore
            // sets background, colour, typeface and size, so a reused row never keeps the other
            // kind's style.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val item = getItem(position)
                val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_dialog_tindakan, parent, false)
                val tvText = view.findViewById<TextView>(R.id.tvItemTindakan)

                if (item != null && item.isHeader) {
                    // Styling HEADER (Abu-abu, Bold, Huruf Besar)
                    tvText.text = item.text.uppercase(Locale.getDefault())
                    tvText.setBackgroundColor(Color.parseColor("#EEEEEE"))
                    tvText.setTextColor(Color.parseColor("#7952b3"))
                    tvText.setTypeface(null, android.graphics.Typeface.BOLD)
                    tvText.textSize = 14f
                    // Matikan klik
                    view.isClickable = true
                    view.isEnabled = false
                } else {
                    // Styling ITEM (Putih, Hitam, Huruf Biasa)
                    tvText.text = item?.text
                    tvText.setBackgroundColor(Color.WHITE)
                    tvText.setTextColor(Color.BLACK)
                    tvText.setTypeface(null, android.graphics.Typeface.NORMAL)
                    tvText.textSize = 16f
                    // Aktifkan klik
                    view.isClickable = false // Di ListView item ini tidak perlu clickable spesial karena listener onClick sudah ada di dialog
                    view.isEnabled = true
                }
                return view
            }

            // KUNCI UTAMA: Matikan fungsi klik bawaan untuk HEADER
            override fun isEnabled(position: Int): Boolean {
                val item = getItem(position)
                return !item!!.isHeader // Jika Header (true), return false (Disabled)
            }

            // Agar ListView menggunakan 1 tipe layout saja
            override fun getViewTypeCount(): Int = 1
        }

        // The `which` index from setAdapter is a position in listTindakDialog, since that list
        // backs the adapter.
        val dialog = AlertDialog.Builder(this)
            .setTitle("Pilih Jenis Tindakan")
            .setAdapter(adapter) { _, which ->
                // Safety check (walau header sudah disabled)
                val selected = listTindakDialog[which]
                if (!selected.isHeader) {
                    // 1. Independent Value: Simpan ID ke variabel
                    selectedTindakId = selected.id
                    selectedTindakNama = selected.text

                    // 2. Tampilkan Teks di Layar
                    tvPilihTindakan.text = selected.text
                    tvPilihTindakan.setTextColor(Color.BLACK) // Pastikan warna teks utama
                }
            }
            .setNegativeButton("Batal", null)
            .create()

        // Item di list tidak mengambil fokus
        dialog.listView.itemsCanFocus = false
        dialog.show()
    }

    /**
     * Each call rebuilds both student lists from scratch with the placeholder at index 0, then
     * installs a fresh adapter and listener.
     */
    fun loadSiswa(kelasId: String) {
        val req = object : StringRequest(Method.POST, URL_API, { response ->
            try {
                val arr = JSONObject(response).getJSONArray("data")
                listSiswa.clear(); listNisn.clear()
                listSiswa.add("-- Pilih Siswa --"); listNisn.add("")
                for (i in 0 until arr.length()) {
                    val s = arr.getJSONObject(i)
                    listSiswa.add(s.getString("nama_lengkap"))
                    listNisn.add(s.getString("nisn"))
                }
                spSiswa.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listSiswa)
                spSiswa.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                        // selectedNisn is set before the request, so only the reply for this
                        // latest pick passes the check in loadDetailSiswa.
                        if (pos > 0) { selectedNisn = listNisn[pos]; loadDetailSiswa(selectedNisn) }
                        else { cardInfo.visibility = View.GONE; selectedNisn = "" }
                    }
                    override fun onNothingSelected(p: AdapterView<*>?) {}
                }
            } catch (e: Exception) { gagalMuatSiswa() }
        }, { gagalMuatSiswa() }) { override fun getParams(): Map<String, String> = mapOf("mode" to "get_siswa", "kelas_id" to kelasId) }
        requestQueue.add(req)
    }

    fun loadDetailSiswa(nisn: String) {
        val req = object : StringRequest(Method.POST, URL_API, { response ->
            if (nisn == selectedNisn) try {
                val d = JSONObject(response).getJSONObject("data")
                tvNama.text = d.getString("nama")
                tvNisn.text = nisn
                currentPoin = d.getInt("poin_bersih").toString()
                tvPoin.text = currentPoin
                cardInfo.visibility = View.VISIBLE
            } catch (e: Exception) { gagalMuatDetail(nisn) }
        }, { gagalMuatDetail(nisn) }) { override fun getParams(): Map<String, String> = mapOf("mode" to "get_siswa_detail", "nisn" to nisn) }
        requestQueue.add(req)
    }

    /**
     * An empty adapter leaves nothing to choose, and clearing selectedNisn keeps confirmSimpan
     * from proceeding.
     */
    private fun gagalMuatSiswa() {
        listSiswa.clear(); listNisn.clear()
        spSiswa.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listSiswa)
        selectedNisn = ""
        cardInfo.visibility = View.GONE
        Toast.makeText(this, "Gagal memuat data siswa", Toast.LENGTH_SHORT).show()
    }

    private fun gagalMuatDetail(nisn: String) {
        // A failure for a student who is no longer selected is ignored, so it can't clear a newer
        // selection.
        if (nisn != selectedNisn) return
        selectedNisn = ""
        cardInfo.visibility = View.GONE
        Toast.makeText(this, "Gagal memuat detail siswa", Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stopping the queue halts its dispatchers, so no further requests from this screen are
        // processed after it is gone.
        requestQueue.stop()
    }

    private fun confirmSimpan() {
        // Only the student and the action are required. The date always has a default, and the
        // note may be empty.
        if (selectedNisn.isEmpty() || selectedTindakId.isEmpty()) {
            Toast.makeText(this, "Mohon lengkapi data!", Toast.LENGTH_SHORT).show(); return
        }
        AlertDialog.Builder(this)
            .setTitle("Simpan Tindak Lanjut?")
            .setMessage("Mencatat tindakan '$selectedTindakNama' untuk siswa ini.")
            .setPositiveButton("Simpan") { _, _ -> submitData() }
            .setNegativeButton("Batal", null).show()
    }

    private fun submitData() {
        // If no session value is stored, an empty nip is sent.
        val nip = getSharedPreferences("USER_SESSION", MODE_PRIVATE).getString("NIP_USERNAME", "")
        val req = object : StringRequest(Method.POST, URL_API, { response ->
            try {
                val json = JSONObject(response)
                // The server's message is shown for any reply that parses. Only "success" closes
                // the screen; otherwise the form stays as filled, ready to retry.
                Toast.makeText(this, json.getString("message"), Toast.LENGTH_LONG).show()
                if (json.getString("status") == "success") finish()
            } catch (e: Exception) { Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_SHORT).show() }
        }, { Toast.makeText(this, "Gagal koneksi", Toast.LENGTH_SHORT).show() }) {
            // Volley calls this when it builds the request body, so the fields are read at that
            // moment rather than when submitData runs.
            override fun getParams(): Map<String, String> = mapOf(
                "mode" to "submit_tindak",
                "nip" to (nip ?: ""),
                "nisn" to selectedNisn,
                "tindak_id" to selectedTindakId,
                "tanggal" to tvTanggal.text.toString(),
                "keterangan" to etCatatan.text.toString(),
                "poin_saat_ini" to currentPoin
            )
        }
        requestQueue.add(req)
    }
}
