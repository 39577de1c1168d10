/*
 * Shows, for one exam, a spinner of exam rooms and a searchable list of the participants seated in
 * the chosen room. loadDataRuang posts the exam and room ids, then rebuilds listRuang and
 * listPesertaAll from the JSON reply and re-binds the spinner. It ends by calling
 * renderPesertaFiltered, which builds one card per matching participant in code. Picking another
 * room or pulling to refresh starts a new load, while typing in the search box only re-renders
 * from the stored listPesertaAll. selectedRuangId and isSpinnerInitializing are shared by the
 * response handler and the spinner listener, so that the screen's own selection is not mistaken
 * for a user's choice.
 */
package com.miterix.mysmansawabula

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.view.WindowCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.Cache
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import org.json.JSONObject

class RuangUjianActivity : AppCompatActivity() {

    private lateinit var swipeRefreshRuang: SwipeRefreshLayout
    private lateinit var spinnerRuangUjian: Spinner
    private lateinit var tvInfoKapasitasRuang: TextView
    private lateinit var etCariPesertaRuang: EditText
    private lateinit var tvHeaderDaftarPeserta: TextView
    private lateinit var containerPesertaRuang: LinearLayout

    /**
     * Sent as ujian_id in every request; set once in onCreate and never changed afterwards.
     */
    private var ujianId: Int = 0
    /**
     * Room currently shown. It starts at 0, so the first request sends ruang_id 0, and after each
     * successful reply it takes the server's selected_ruang value.
     */
    private var selectedRuangId: Int = 0
    /**
     * Raised only while the response handler sets the spinner's adapter and selection; the item
     * listener returns early while it is true.
     */
    private var isSpinnerInitializing = false

    /**
     * One exam room. terisi and kapasitas are only displayed, never compared or checked against
     * each other.
     */
    data class RuangItem(
        val ruangId: Int,
        val namaRuangan: String,
        val kapasitas: Int,
        val terisi: Int
    )

    /**
     * One seated participant. An empty namaMoving means no extra badge is drawn for that row.
     */
    private data class PesertaItem(
        val nomorUrut: Int,
        val nisn: String,
        val namaLengkap: String,
        val namaKelas: String,
        val namaMoving: String
    )

    /**
     * Kept in the same order as the spinner's entries, so a spinner position indexes this list
     * directly.
     */
    private val listRuang = ArrayList<RuangItem>()
    /**
     * Full, unfiltered participant list for the current room; filtering reads it but never changes
     * it.
     */
    private val listPesertaAll = ArrayList<PesertaItem>()
    /**
     * Created on first use, which is the load started in onCreate; onDestroy stops it.
     */
    private val requestQueue by lazy { Volley.newRequestQueue(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ruang_ujian)

        // Gaya status bar profesional (biru tua solid, ikon putih)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#0D47A1")
        // Keeps the status bar icons light so they stay readable on the dark blue bar set just
        // above.
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = false

        // Init Views
        swipeRefreshRuang = findViewById(R.id.swipeRefreshRuang)
        spinnerRuangUjian = findViewById(R.id.spinnerRuangUjian)
        tvInfoKapasitasRuang = findViewById(R.id.tvInfoKapasitasRuang)
        etCariPesertaRuang = findViewById(R.id.etCariPesertaRuang)
        tvHeaderDaftarPeserta = findViewById(R.id.tvHeaderDaftarPeserta)
        containerPesertaRuang = findViewById(R.id.containerPesertaRuang)

        findViewById<android.widget.TextView>(R.id.btnBackRuang).setOnClickListener { finish() }

        // Recover ID Ujian
        val prefs = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        // The intent extra wins; without it the stored ACTIVE_UJIAN_ID is used, and 0 if that is
        // missing too.
        ujianId = intent.getIntExtra("UJIAN_ID", prefs.getInt("ACTIVE_UJIAN_ID", 0))

        // EditText real-time filtering
        etCariPesertaRuang.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // A null Editable is treated as an empty keyword, which shows every participant.
                renderPesertaFiltered(s?.toString() ?: "")
            }
        })

        // Pull to refresh
        swipeRefreshRuang.setOnRefreshListener {
            // Reloads the room already shown instead of sending 0, which would let the server pick
            // the room again.
            loadDataRuang(selectedRuangId)
        }

        // Load data awal
        loadDataRuang(0)
    }

    /**
     * Converts dp to pixels and truncates the result, e.g. at density 2.75, 12 dp becomes 33 px
     * and 3 dp becomes 8.25, stored as 8 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Builds a rounded rectangle filled with bgHex; the radius is given in dp and converted with
     * dp. Color.parseColor throws on a malformed hex string, and every caller here passes a
     * literal.
     */
    private fun buatBadgeDrawable(bgHex: String, radiusDp: Int = 16): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(radiusDp).toFloat()
            setColor(Color.parseColor(bgHex))
        }
    }

    /**
     * Each call sends its own targetRuangId. The refresh indicator stays on until either the
     * success or the error listener runs.
     */
    private fun loadDataRuang(targetRuangId: Int) {
        val url = "https://sekolah.example/api/guru/api_get_data_ujian_lengkap.php"
        swipeRefreshRuang.isRefreshing = true

        val request = object : StringRequest(Method.POST, url,
            Response.Listener { response ->
                swipeRefreshRuang.isRefreshing = false
                try {
                    val json = JSONObject(response)
                    if (json.optString("status") == "success") {
                        // The server decides which room is active; if it omits selected_ruang, the
                        // requested id is kept, e.g. a first load sends 0 and takes whatever room
                        // the server names.
                        selectedRuangId = json.optInt("selected_ruang", targetRuangId)
                        listRuang.clear()

                        // 1. Parsing daftar semua ruangan ujian
                        val arrRuang = json.getJSONArray("ruangan")
                        // Stays 0 if no room id matches, so the first room is shown; if ids
                        // repeat, the last match wins.
                        var selectedIndex = 0
                        for (i in 0 until arrRuang.length()) {
                            val itemObj = arrRuang.getJSONObject(i)
                            val ruangId = itemObj.optInt("ruang_id", 0)

                            // Cari index ruangan yang terpilih agar spinner auto-select
                            if (ruangId == selectedRuangId) {
                                selectedIndex = i
                            }

                            listRuang.add(
                                RuangItem(
                                    ruangId = ruangId,
                                    namaRuangan = itemObj.optString("nama_ruangan", "-"),
                                    kapasitas = itemObj.optInt("kapasitas", 0),
                                    terisi = itemObj.optInt("terisi", 0)
                                )
                            )
                        }

                        // Clears the spinner adapter and listener before returning, so no stale
                        // entry from a previous load can be picked.
                        if (listRuang.isEmpty()) {
                            spinnerRuangUjian.onItemSelectedListener = null
                            spinnerRuangUjian.adapter = null
                            tvInfoKapasitasRuang.text = "Belum ada ruangan ujian yang diatur admin."
                            containerPesertaRuang.removeAllViews()
                            return@Listener
                        }

                        // Tandai inisialisasi agar pemilihan awal spinner tidak memicu muat ulang
                        isSpinnerInitializing = true

                        // One label per room in listRuang order, e.g. name "R1", terisi 20,
                        // kapasitas 30 gives "R1  (20 / 30 Siswa)".
                        val arrayAdapter = ArrayAdapter(
                            this,
                            android.R.layout.simple_spinner_item,
                            listRuang.map { "${it.namaRuangan}  (${it.terisi} / ${it.kapasitas} Siswa)" }
                        ).apply {
                            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                        }

                        spinnerRuangUjian.adapter = arrayAdapter
                        // false skips the selection animation. The flag is raised only around
                        // these two calls, and the listener that checks it is attached further
                        // down.
                        spinnerRuangUjian.setSelection(selectedIndex, false)

                        isSpinnerInitializing = false

                        // Update Header Info Ruang
                        val currentActiveRuang = listRuang[selectedIndex]
                        tvInfoKapasitasRuang.text = "${currentActiveRuang.namaRuangan}: Terisi ${currentActiveRuang.terisi} dari ${currentActiveRuang.kapasitas} kursi"

                        tvHeaderDaftarPeserta.text = "Daftar Peserta — ${currentActiveRuang.namaRuangan}"

                        // Bersihkan listener lama dan pasang yang baru
                        spinnerRuangUjian.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                                // Selections delivered while the flag is up are ignored. Otherwise
                                // only a room whose id differs from selectedRuangId starts a load,
                                // so the reply re-selecting the same room does not loop.
                                if (isSpinnerInitializing) return

                                // pos indexes listRuang because the adapter was built from it in
                                // the same order.
                                val chosenRuang = listRuang[pos]
                                if (chosenRuang.ruangId != selectedRuangId) {
                                    selectedRuangId = chosenRuang.ruangId
                                    loadDataRuang(selectedRuangId)
                                }
                            }
                            override fun onNothingSelected(parent: AdapterView<*>?) {}
                        }

                        // 2. Parsing Peserta Ruang
                        listPesertaAll.clear()
                        // A missing "peserta" array throws here, and the catch then also drops the
                        // spinner built above.
                        val arrPeserta = json.getJSONArray("peserta")
                        for (i in 0 until arrPeserta.length()) {
                            val p = arrPeserta.getJSONObject(i)
                            listPesertaAll.add(
                                PesertaItem(
                                    nomorUrut = p.optInt("nomor_urut", i + 1),
                                    nisn = p.optString("nisn", "-"),
                                    namaLengkap = p.optString("nama_lengkap", "-"),
                                    namaKelas = p.optString("nama_kelas", "-"),
                                    namaMoving = p.optString("nama_moving", "")
                                )
                            )
                        }

                        // Re-applies the current search text, so a reload or room change keeps the
                        // user's filter.
                        renderPesertaFiltered(etCariPesertaRuang.text.toString())
                    } else {
                        // With a non-success status, the lists, spinner and cards from the
                        // previous load are left as they were.
                        Toast.makeText(this, json.optString("message", "Gagal memuat data ruang"), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    // Malformed JSON or a missing "ruangan"/"peserta" array is logged, the user is
                    // told, and the participant list is cleared. listRuang may already be cleared
                    // or cut short, so the spinner drops its old entries as on an empty list.
                    e.printStackTrace()
                    spinnerRuangUjian.onItemSelectedListener = null
                    spinnerRuangUjian.adapter = null
                    listPesertaAll.clear()
                    containerPesertaRuang.removeAllViews()
                    Toast.makeText(this, "Gagal memuat data ruang", Toast.LENGTH_SHORT).show()
                }
            },
            Response.ErrorListener {
                // On a network error, only the indicator is stopped and a message shown; earlier
                // data stays on screen.
                swipeRefreshRuang.isRefreshing = false
                Toast.makeText(this, "Gagal terhubung ke server.", Toast.LENGTH_SHORT).show()
            }) {

            // Sent as the form body of the POST. targetRuangId is the value passed to this call,
            // not the field read at send time.
            override fun getParams(): MutableMap<String, String> {
                return mutableMapOf(
                    "mode" to "ruang_peserta",
                    "ujian_id" to ujianId.toString(),
                    "ruang_id" to targetRuangId.toString()
                )
            }
            override fun getCacheEntry(): Cache.Entry? = null
        }

        requestQueue.add(request)
    }

    override fun onDestroy() {
        // Stops the queue's dispatching before the activity is torn down; nothing restarts it
        // afterwards.
        requestQueue.stop()
        super.onDestroy()
    }

    /**
     * Clears the container and rebuilds every card from listPesertaAll on each call. It matches
     * the keyword, case-insensitively, as a substring of the name, NISN, class or moving name.
     */
    private fun renderPesertaFiltered(keywordRaw: String) {
        containerPesertaRuang.removeAllViews()
        // e.g. "  AN " becomes "an", which matches any of the four fields containing "an" in any
        // case.
        val kw = keywordRaw.trim().lowercase()

        val filteredList = if (kw.isEmpty()) {
            listPesertaAll
        } else {
            listPesertaAll.filter { p ->
                p.namaLengkap.lowercase().contains(kw) ||
                        p.nisn.lowercase().contains(kw) ||
                        p.namaKelas.lowercase().contains(kw) ||
                        p.namaMoving.lowercase().contains(kw)
            }
        }

        // The message depends on whether the room has no participants at all or only the search
        // found none.
        if (filteredList.isEmpty()) {
            val emptyCard = CardView(this).apply {
                radius = dp(12).toFloat()
                cardElevation = dp(2).toFloat()
                setCardBackgroundColor(Color.WHITE)
                useCompatPadding = true
            }
            val tvEmpty = TextView(this).apply {
                text = if (listPesertaAll.isEmpty()) "Belum ada peserta di ruangan ini." else "Siswa tidak ditemukan."
                textSize = 13f
                gravity = Gravity.CENTER
                setTextColor(Color.parseColor("#64748B"))
                setPadding(dp(16), dp(24), dp(16), dp(24))
            }
            emptyCard.addView(tvEmpty)
            containerPesertaRuang.addView(emptyCard)
            return
        }

        // Each card is a row holding the number badge, a name/NISN column that takes the leftover
        // width, and a column of right-aligned badges.
        filteredList.forEach { peserta ->
            val card = CardView(this).apply {
                radius = dp(12).toFloat()
                cardElevation = dp(2).toFloat()
                setCardBackgroundColor(Color.WHITE)
                useCompatPadding = true
            }

            val rowLayout = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(12), dp(10), dp(12), dp(10))
            }

            val tvNomor = TextView(this).apply {
                text = peserta.nomorUrut.toString()
                textSize = 12f
                gravity = Gravity.CENTER
                setTypeface(null, android.graphics.Typeface.BOLD)
                setTextColor(Color.parseColor("#1D4ED8"))
                background = buatBadgeDrawable("#DBEAFE", 18)
                // A fixed 32 dp square with an 18 dp corner radius, larger than half the side, so
                // the number badge draws as a circle.
                layoutParams = LinearLayout.LayoutParams(dp(32), dp(32)).apply {
                    marginEnd = dp(10)
                }
            }

            val colInfo = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                // Zero width with weight 1 gives this column all the space left after the number
                // badge and the badge column.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            }

            val tvNama = TextView(this).apply {
                text = peserta.namaLengkap
                textSize = 13.5f
                setTypeface(null, android.graphics.Typeface.BOLD)
                setTextColor(Color.parseColor("#0F172A"))
            }

            val tvNisnNote = TextView(this).apply {
                text = "NISN: ${peserta.nisn}"
                textSize = 11.5f
                setTextColor(Color.parseColor("#64748B"))
                setPadding(0, dp(2), 0, 0)
            }

            colInfo.addView(tvNama)
            colInfo.addView(tvNisnNote)

            val colBadges = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.END
            }

            val tvKelas = TextView(this).apply {
                text = peserta.namaKelas
                textSize = 11f
                setTypeface(null, android.graphics.Typeface.BOLD)
                setTextColor(Color.parseColor("#047857"))
                background = buatBadgeDrawable("#ECFDF5", 8)
                setPadding(dp(8), dp(3), dp(8), dp(3))
            }
            colBadges.addView(tvKelas)

            // Only participants whose nama_moving was present and non-empty get this second badge
            // under the class badge.
            if (peserta.namaMoving.isNotEmpty()) {
                val tvMoving = TextView(this).apply {
                    text = peserta.namaMoving
                    textSize = 9.5f
                    setTypeface(null, android.graphics.Typeface.BOLD)
                    setTextColor(Color.parseColor("#B45309"))
                    background = buatBadgeDrawable("#FEF3C7", 8)
                    setPadding(dp(7), dp(2), dp(7), dp(2))
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { topMargin = dp(4) }
                }
                colBadges.addView(tvMoving)
            }

            rowLayout.addView(tvNomor)
            rowLayout.addView(colInfo)
            rowLayout.addView(colBadges)

            card.addView(rowLayout)
            containerPesertaRuang.addView(card)
        }
    }
}
