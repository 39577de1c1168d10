/*
 * Shows a principal's review screen for teachers' uploaded planning files. The list comes from a
 * POST with mode get_list and the session NIP. It is parsed into teacher groups, each with
 * subjects and their files, and shown in a RecyclerView whose rows carry a subject spinner and
 * status badges. Pressing a row's review button opens a dialog built in code. The dialog links to
 * each file, lets the user pick a status, write a note and, when the status is Revisi, tick files
 * to remove. Saving posts mode simpan_validasi, then closes the dialog and reloads. listGuru is
 * shared with the adapter, so every change to it is followed by notifyDataSetChanged.
 */
package com.miterix.mysmansawabula

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import org.json.JSONObject

/**
 * Holds the screen state. The dialog and both network calls go through the single requestQueue and
 * read nipKepsek from this instance.
 */
class SupervisiRPMKepsekActivity : AppCompatActivity() {

    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var rvGuruRPM: RecyclerView
    private lateinit var adapter: RPMGroupAdapter
    /**
     * The same list instance is handed to RPMGroupAdapter and is only ever cleared and refilled,
     * never reassigned, so the adapter sees each change once notified.
     */
    private val listGuru = ArrayList<GuruRPMGroup>()
    /**
     * Filled once in onCreate from the session and sent as the nip parameter in both the list and
     * the save request.
     */
    var nipKepsek = ""
    /**
     * Created lazily on first use. Because onCreate calls loadDataList, the queue already exists
     * by the time onDestroy stops it.
     */
    private val requestQueue by lazy { Volley.newRequestQueue(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_supervisi_rpm_kepsek)
        window.statusBarColor = Color.parseColor("#00695C")

        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        // The elvis fallback turns a null return into an empty string, so getParams always has a
        // non-null value to send.
        nipKepsek = sharedPref.getString("NIP_USERNAME", "") ?: ""

        swipeRefresh = findViewById(R.id.swipeRefresh)
        rvGuruRPM = findViewById(R.id.rvGuruRPM)
        // The click callback receives the teacher and the subject currently selected in that row's
        // spinner, and opens the review dialog for that pair.
        adapter = RPMGroupAdapter(listGuru) { guru, mapel -> tampilkanModalReview(guru, mapel) }

        rvGuruRPM.layoutManager = LinearLayoutManager(this)
        rvGuruRPM.adapter = adapter
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
        // A pull-to-refresh reruns the same full reload as the initial load below.
        swipeRefresh.setOnRefreshListener { loadDataList() }
        loadDataList()
    }

    override fun onDestroy() {
        // Stopping the queue halts its dispatchers, so requests still queued are not processed
        // after the screen is gone.
        requestQueue.stop()
        super.onDestroy()
    }

    private fun loadDataList() {
        // Shows the spinner and empties the list right away, so stale rows disappear while the
        // request is in flight.
        swipeRefresh.isRefreshing = true
        listGuru.clear()
        // Needed because the adapter reads listGuru directly and would otherwise bind positions
        // that no longer exist.
        adapter.notifyDataSetChanged()
        val url = "https://school.example/api/kepsek/api_rpm_kepsek.php"

        // The refresh indicator is turned off before parsing, so it stops whether the body parses
        // or not.
        val request = object : StringRequest(Method.POST, url, Response.Listener { response ->
            swipeRefresh.isRefreshing = false
            try {
                val json = JSONObject(response)
                // Any other status leaves the list empty and shows nothing to the user.
                if (json.getString("status") == "success") {
                    val arr = json.getJSONArray("data")
                    for (i in 0 until arr.length()) {
                        val objGuru = arr.getJSONObject(i)
                        val arrMapel = objGuru.getJSONArray("mapels")
                        val mapels = ArrayList<MapelRPM>()

                        for (j in 0 until arrMapel.length()) {
                            val m = arrMapel.getJSONObject(j)

                            // PARSE MULTI FILE JSON ARRAY
                            val multiList = ArrayList<MultiRPMData>()
                            // optJSONArray yields null when the key is absent or not an array, so
                            // such subjects get an empty multiList rather than failing.
                            val arrMultiJson = m.optJSONArray("multi_rpm_files")
                            if (arrMultiJson != null) {
                                for (k in 0 until arrMultiJson.length()) {
                                    // getString throws when id_file or file_path is missing, which
                                    // sends control to the catch below and discards every row
                                    // parsed so far.
                                    val mObj = arrMultiJson.getJSONObject(k)
                                    multiList.add(MultiRPMData(
                                        mObj.getString("id_file"),
                                        mObj.getString("file_path")
                                    ))
                                }
                            }

                            // optString returns an empty string for absent keys, or the given
                            // default where one is passed. A JSON null comes back as the text
                            // "null", which is why later checks compare against that string.
                            mapels.add(MapelRPM(
                                m.optString("mapel_id"), m.optString("nama_mapel"), m.optString("tingkat_kelas", ""),
                                m.optString("rpm_id"), m.optString("tanggal_upload"), m.optString("status_validasi", "Belum Diperiksa"),
                                m.optString("file_analisis_minggu"), m.optString("file_cp"), m.optString("file_atp"),
                                m.optString("file_prota"), m.optString("file_promes"), m.optString("file_promes_genap"),
                                m.optString("catatan_kepsek"), multiList
                            ))
                        }
                        listGuru.add(GuruRPMGroup(objGuru.optString("nip"), objGuru.optString("nama_lengkap"), mapels))
                    }
                    // Notified once after the whole array is parsed rather than per row.
                    adapter.notifyDataSetChanged()
                }
            } catch (_: Exception) {
                // Partially built rows are dropped so the screen never shows a half-parsed list.
                listGuru.clear()
                adapter.notifyDataSetChanged()
                Toast.makeText(this, "Kesalahan format respon server", Toast.LENGTH_SHORT).show()
            }
        }, Response.ErrorListener { swipeRefresh.isRefreshing = false }) {
            // Volley sends these as form fields. nipKepsek is read when the request is sent, not
            // when it is built.
            override fun getParams(): Map<String, String> = mapOf("mode" to "get_list", "nip" to nipKepsek)
        }
        requestQueue.add(request)
    }

    /**
     * Builds a fresh dialog and view tree on every call. The checkbox lists below are local, so
     * nothing carries over between dialogs.
     */
    private fun tampilkanModalReview(guru: GuruRPMGroup, mapel: MapelRPM) {
        val dialog = Dialog(this)
        val scrollView = ScrollView(this).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setBackgroundColor(Color.WHITE)
        }
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(40, 40, 40, 40)
        }
        scrollView.addView(layout)

        val tvTitle = TextView(this).apply {
            text = "Review Berkas:\n${guru.nama}\nMapel: ${mapel.mapelNama} (Kelas ${mapel.tingkatKelas})"
            textSize = 16f
            setTypeface(null, Typeface.BOLD)
            setTextColor(Color.BLACK)
            setPadding(0, 0, 0, 30)
        }
        layout.addView(tvTitle)

        // File names from the server are appended to this base path unchanged to form the URL
        // opened in the browser intent.
        val pathWeb = "https://school.example/assets/file_rpm/"

        // Format: Map<Nama_Tombol_Display, Pair<Kolom_Database, Nama_File>>
        val mapBerkasMaster = mapOf(
            "Analisis Minggu Efektif" to Pair("file_analisis_minggu", mapel.fileMinggu),
            "Capaian Pembelajaran" to Pair("file_cp", mapel.fileCp),
            "Alur Tujuan Pembelajaran" to Pair("file_atp", mapel.fileAtp),
            "Program Tahunan" to Pair("file_prota", mapel.fileProta),
            "Program Semester (Ganjil)" to Pair("file_promes", mapel.filePromesGanjil),
            "Program Semester (Genap)" to Pair("file_promes_genap", mapel.filePromesGenap)
        )

        // Dynamic lists untuk checklist revisi
        val listCheckboxSingle = ArrayList<CheckBox>()
        // Collected so both the status spinner's listener and the save button can reach every
        // checkbox after the rows are built.
        val listCheckboxMulti = ArrayList<CheckBox>()

        // 1. TAMPILKAN FILE TUNGGAL (CP, ATP, PROMES, DLL)
        for ((judul, dataTuple) in mapBerkasMaster) {
            // The column name is later stored as the checkbox tag, and those names are what the
            // save request lists in files_to_delete.
            val dbColName = dataTuple.first
            val fileName = dataTuple.second

            val rowLayout = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, 0, 0, 15)
            }

            val btnFile = Button(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                isAllCaps = false
                // Both an empty name and the literal text "null" count as not uploaded. Such a row
                // gets a disabled button.
                if (fileName.isNotEmpty() && fileName != "null") {
                    text = "Buka: $judul"
                    setBackgroundColor(Color.parseColor("#E3F2FD"))
                    setTextColor(Color.parseColor("#0D47A1"))
                    setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("$pathWeb$fileName"))) }
                } else {
                    text = "$judul (Belum Diupload)"
                    setBackgroundColor(Color.parseColor("#FFEBEE"))
                    setTextColor(Color.parseColor("#C62828"))
                    isEnabled = false
                }
            }
            rowLayout.addView(btnFile)

            // A checkbox exists only for uploaded files, so only files that exist can be marked
            // for removal.
            if (fileName.isNotEmpty() && fileName != "null") {
                val cb = CheckBox(this).apply {
                    text = "Revisi"
                    setTextColor(Color.parseColor("#D32F2F"))
                    textSize = 12f
                    tag = dbColName // Simpan nama kolom database
                    // Starts hidden. Only the spinner listener makes it visible, and only for the
                    // Revisi status.
                    visibility = android.view.View.GONE
                }
                listCheckboxSingle.add(cb)
                rowLayout.addView(cb)
            }
            layout.addView(rowLayout)
        }

        // 2. TAMPILKAN MULTI RPM
        if (mapel.listMultiRpm.isNotEmpty()) {
            val dividerMulti = View(this).apply {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2).apply { setMargins(0, 10, 0, 20) }
                setBackgroundColor(Color.parseColor("#E0E0E0"))
            }
            layout.addView(dividerMulti)

            val labelMulti = TextView(this).apply {
                text = "Arsip Multi RPM:"
                setTextColor(Color.BLACK)
                setTypeface(null, Typeface.BOLD)
                setPadding(0, 0, 0, 15)
            }
            layout.addView(labelMulti)

            // The index drives the label, so the first entry reads "RPM Ke-1", the second "RPM
            // Ke-2", and so on in server order.
            for (i in mapel.listMultiRpm.indices) {
                val multiData = mapel.listMultiRpm[i]

                val rowLayout = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(0, 0, 0, 15)
                }

                val btnFile = Button(this).apply {
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    isAllCaps = false
                    text = "Buka: RPM Ke-${i + 1}"
                    setBackgroundColor(Color.parseColor("#E8F5E9"))
                    setTextColor(Color.parseColor("#1B5E20"))
                    // multiData is a fresh val each iteration, so each button opens its own file
                    // path.
                    setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("$pathWeb${multiData.filePath}"))) }
                }
                rowLayout.addView(btnFile)

                val cb = CheckBox(this).apply {
                    text = "Revisi"
                    setTextColor(Color.parseColor("#D32F2F"))
                    textSize = 12f
                    // The tag holds id_file, and the ticked ids are joined into
                    // multi_files_to_delete.
                    tag = multiData.idFile // Simpan ID Multi File
                    visibility = android.view.View.GONE
                }
                listCheckboxMulti.add(cb)
                rowLayout.addView(cb)

                layout.addView(rowLayout)
            }
        }

        // Garis Pemisah Panel Kontrol
        val dividerControl = View(this).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2).apply { setMargins(0, 10, 0, 20) }
            setBackgroundColor(Color.parseColor("#E0E0E0"))
        }
        layout.addView(dividerControl)

        // 3. DROPDOWN STATUS & ACTION
        val spinnerStatus = Spinner(this).apply {
            adapter = ArrayAdapter(this@SupervisiRPMKepsekActivity, android.R.layout.simple_spinner_dropdown_item, arrayOf("Belum Diperiksa", "Revisi", "Disetujui"))
            // Maps the stored status to the array index. For example "Disetujui" selects 2, and
            // any unrecognised or empty status falls back to 0, "Belum Diperiksa".
            setSelection(
                when (mapel.statusValidasi) {
                    "Revisi" -> 1
                    "Disetujui" -> 2
                    else -> 0
                }
            )
        }

        val etCatatan = EditText(this).apply {
            setText(mapel.catatan)
            setLines(3)
            hint = "Ketik catatan untuk guru..."
            setBackgroundColor(Color.parseColor("#F5F5F5"))
        }

        spinnerStatus.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: android.view.View?, position: Int, id: Long) {
                // Position 1 is "Revisi" in the array above; the check depends on that order.
                val isRevisi = position == 1
                for (box in listCheckboxSingle) {
                    box.visibility = if (isRevisi) android.view.View.VISIBLE else android.view.View.GONE
                    // Unticking on every non-Revisi choice means boxes ticked earlier are not sent
                    // if the user switches away from Revisi.
                    if (!isRevisi) box.isChecked = false // Reset jika tidak revisi
                }
                for (box in listCheckboxMulti) {
                    box.visibility = if (isRevisi) android.view.View.VISIBLE else android.view.View.GONE
                    if (!isRevisi) box.isChecked = false // Reset jika tidak revisi
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        val btnSimpan = Button(this).apply {
            text = "SIMPAN VALIDASI"
            setBackgroundColor(Color.parseColor("#00695C"))
            setTextColor(Color.WHITE)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, 30, 0, 0) }
            setOnClickListener {
                // Ekstrak kolom database atau ID file yang dicentang untuk dihapus
                val filesSingleToDelete = listCheckboxSingle.filter { it.isChecked }.joinToString(",") { it.tag.toString() }
                val filesMultiToDelete = listCheckboxMulti.filter { it.isChecked }.joinToString(",") { it.tag.toString() }

                // The spinner's displayed text is sent as the status value, so the array labels
                // double as the values the server receives.
                simpanKeDatabase(mapel.rpmId, spinnerStatus.selectedItem.toString(), etCatatan.text.toString(), filesSingleToDelete, filesMultiToDelete, dialog)
            }
        }

        // The order of these addView calls sets the dialog's layout: status label, spinner, note
        // label, note field, then the save button under the file rows.
        layout.addView(TextView(this).apply { text = "Status Persetujuan:"; setTextColor(Color.GRAY) })
        layout.addView(spinnerStatus)
        layout.addView(TextView(this).apply { text = "Catatan Perbaikan:"; setTextColor(Color.GRAY); setPadding(0, 10, 0, 5) })
        layout.addView(etCatatan); layout.addView(btnSimpan)

        dialog.setContentView(scrollView)
        // The window is widened to full width, and its background made transparent, so the scroll
        // view's own white background is what shows.
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }

    /**
     * Sends the review result. The progress dialog blocks input until either listener runs, and
     * the review dialog is passed in so it can be closed afterwards.
     */
    private fun simpanKeDatabase(rpmId: String, statusVal: String, catatan: String, singleToDelete: String, multiToDelete: String, dialog: Dialog) {
        val progressDialog = ProgressDialog(this).apply {
            setMessage("Menyimpan & Memproses Dokumen...\nMohon tunggu sebentar.")
            // Not cancelable, so the user cannot start a second save while one is pending.
            setCancelable(false)
            show()
        }

        val url = "https://school.example/api/kepsek/api_rpm_kepsek.php"

        val request = object : StringRequest(Method.POST, url, Response.Listener { response ->
            progressDialog.dismiss()
            try {
                val json = JSONObject(response)
                // The server's message is shown whatever the status. The dialog closes and the
                // list reloads only on success.
                Toast.makeText(this, json.getString("message"), Toast.LENGTH_LONG).show()
                if (json.getString("status") == "success") { dialog.dismiss(); loadDataList() }
            } catch (_: Exception) { Toast.makeText(this, "Kesalahan format respon server", Toast.LENGTH_SHORT).show() }
        }, Response.ErrorListener {
            progressDialog.dismiss()
            // On error, the dialog is still closed and the list reloaded, so the rows show
            // whatever state the server ended up with.
            Toast.makeText(this, "Koneksi Timeout. Server sedang memproses file.", Toast.LENGTH_LONG).show()
            dialog.dismiss(); loadDataList()
        }) {
            override fun getParams(): Map<String, String> = mapOf(
                "mode" to "simpan_validasi",
                "nip" to nipKepsek,
                "rpm_id" to rpmId,
                "status_validasi" to statusVal,
                "catatan_kepsek" to catatan,
                "files_to_delete" to singleToDelete,
                "multi_files_to_delete" to multiToDelete // ID file Multi RPM yang dicentang
            )
        }
        // Timeout panjang tanpa percobaan ulang
        request.retryPolicy = DefaultRetryPolicy(60000, 0, 1f)
        requestQueue.add(request)
    }

    /**
     * Binds one row per teacher. listData is the activity's listGuru, and the callback is the
     * activity's dialog opener.
     */
    class RPMGroupAdapter(private val listData: List<GuruRPMGroup>, private val onClickReview: (GuruRPMGroup, MapelRPM) -> Unit) : RecyclerView.Adapter<RPMGroupAdapter.ViewHolder>() {
        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvNamaGuru: TextView = view.findViewById(R.id.tvNamaGuru)
            val tvNipGuru: TextView = view.findViewById(R.id.tvNipGuru)
            val spinnerMapel: Spinner = view.findViewById(R.id.spinnerMapelKepsek)
            val badgeStatusUpload: TextView = view.findViewById(R.id.badgeStatusUpload)
            val badgeStatusValidasi: TextView = view.findViewById(R.id.badgeStatusValidasi)
            val btnReview: Button = view.findViewById(R.id.btnReview)
        }

        /**
         * attachToRoot is false because the RecyclerView attaches the row itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_supervisi_rpm, parent, false))

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val itemGuru = listData[position]
            holder.tvNamaGuru.text = itemGuru.nama
            holder.tvNipGuru.text = "NIP: ${itemGuru.nip}"
            // Cleared before the new adapter and selection are set, so a recycled holder's old
            // listener cannot fire with the previous teacher's data.
            holder.spinnerMapel.onItemSelectedListener = null

            // ArrayAdapter labels each entry with the MapelRPM object's toString().
            val mapelAdapter = ArrayAdapter(holder.itemView.context, android.R.layout.simple_spinner_dropdown_item, itemGuru.listMapel)
            holder.spinnerMapel.adapter = mapelAdapter
            if (itemGuru.listMapel.isEmpty()) {
                // A teacher with no subjects gets a placeholder with an empty rpmId. That shows
                // "Belum Upload" and disables review, and returns before the spinner listener is
                // attached.
                updateUIStatus(holder, MapelRPM("", "", "", "", "", "", "", "", "", "", "", "", "", ArrayList()))
                return
            }
            // Restores the subject chosen earlier for this teacher. Passing false skips the
            // selection animation.
            holder.spinnerMapel.setSelection(itemGuru.selectedMapelIndex, false)
            // This requires selectedMapelIndex to be within the range of listMapel. A teacher with
            // an empty "mapels" array is handled above.
            updateUIStatus(holder, itemGuru.listMapel[itemGuru.selectedMapelIndex])

            // Attached after the selection is restored. Each pick is written back to the group
            // object, so a recycled or rebound row keeps it.
            holder.spinnerMapel.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: android.view.View?, pos: Int, id: Long) {
                    itemGuru.selectedMapelIndex = pos
                    updateUIStatus(holder, itemGuru.listMapel[pos])
                }
                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
            // The index is read at click time, so the dialog opens for the subject selected most
            // recently.
            holder.btnReview.setOnClickListener { onClickReview(itemGuru, itemGuru.listMapel[itemGuru.selectedMapelIndex]) }
        }

        /**
         * Treats a subject as uploaded when rpmId is neither empty nor the text "null". Only then
         * is review enabled and the status badge coloured for its value.
         */
        private fun updateUIStatus(holder: ViewHolder, mapel: MapelRPM) {
            if (mapel.rpmId.isNotEmpty() && mapel.rpmId != "null") {
                holder.badgeStatusUpload.text = "Sudah Upload"
                holder.badgeStatusUpload.setBackgroundColor(Color.parseColor("#2E7D32"))
                holder.badgeStatusValidasi.text = mapel.statusValidasi
                when (mapel.statusValidasi) {
                    "Revisi" -> { holder.badgeStatusValidasi.setBackgroundColor(Color.parseColor("#F57F17")); holder.badgeStatusValidasi.setTextColor(Color.WHITE) }
                    "Disetujui" -> { holder.badgeStatusValidasi.setBackgroundColor(Color.parseColor("#2E7D32")); holder.badgeStatusValidasi.setTextColor(Color.WHITE) }
                    "Belum Diperiksa" -> { holder.badgeStatusValidasi.setBackgroundColor(Color.parseColor("#E0E0E0")); holder.badgeStatusValidasi.setTextColor(Color.parseColor("#212121")) }
                }
                holder.btnReview.isEnabled = true
                holder.btnReview.alpha = 1.0f
                holder.btnReview.text = "REVIEW DOKUMEN & VALIDASI"
            } else {
                holder.badgeStatusUpload.text = "Belum Upload"
                holder.badgeStatusUpload.setBackgroundColor(Color.parseColor("#C62828"))
                holder.badgeStatusValidasi.text = "-"
                holder.badgeStatusValidasi.setBackgroundColor(Color.TRANSPARENT)
                holder.btnReview.isEnabled = false
                holder.btnReview.alpha = 0.5f
                holder.btnReview.text = "MENUNGGU GURU UPLOAD"
            }
        }
        /**
         * One row per teacher group in the shared list.
         */
        override fun getItemCount(): Int = listData.size
    }
}
