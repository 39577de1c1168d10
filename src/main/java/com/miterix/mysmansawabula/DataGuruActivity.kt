/*
 * Shows a searchable, paged list of teachers fetched from the server. loadData(true) starts a new
 * search at page 1 with an empty list, and the scroll listener calls loadData(false) for the next
 * page when the last row is fully visible. All responses append raw JSONObject rows to dataList,
 * which GuruAdapter shares and reads directly. isLoading and page carry the paging state between
 * these calls, and requests are tagged with the activity so a new search or onDestroy can cancel
 * them.
 */
package com.miterix.mysmansawabula

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import org.json.JSONObject

/**
 * The activity is also the tag for every request, and cancelAll uses it to find them.
 */
class DataGuruActivity : AppCompatActivity() {

    lateinit var etSearch: EditText
    private lateinit var btnSearch: ImageView
    private lateinit var rvGuru: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var adapter: GuruAdapter
    
    /**
     * The same list instance is given to GuruAdapter, so rows added or cleared here show after a
     * notifyDataSetChanged call.
     */
    private val dataList = ArrayList<JSONObject>()
    /**
     * Holds the number of the page most recently requested; it goes up before a next-page load and
     * back down when that load fails.
     */
    var page = 1
    /**
     * Stops the scroll listener from asking for another page while a request is still pending.
     */
    private var isLoading = false
    /**
     * The lazy delegate creates the queue on first use in loadData and reuses it after that.
     */
    private val requestQueue by lazy { Volley.newRequestQueue(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Hilangkan action bar
        supportActionBar?.hide()
        setContentView(R.layout.activity_data_guru)
        
        window.statusBarColor = Color.parseColor("#00695C") // Warna Teal Tua
        
        initViews()
        loadData(true)
    }

    override fun onDestroy() {
        requestQueue.cancelAll(this)
        requestQueue.stop()
        super.onDestroy()
    }

    private fun initViews() {
        etSearch = findViewById(R.id.etSearch)
        btnSearch = findViewById(R.id.btnSearch)
        rvGuru = findViewById(R.id.rvGuru)
        tvEmpty = findViewById(R.id.tvEmpty)

        rvGuru.layoutManager = LinearLayoutManager(this)
        adapter = GuruAdapter(dataList)
        rvGuru.adapter = adapter

        btnSearch.setOnClickListener { loadData(true) }
        
        // Infinite Scroll
        rvGuru.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                // This also fires again each time the user scrolls while the last row stays fully
                // visible, and isLoading is the only thing that stops repeat requests.
                if (!isLoading && layoutManager.findLastCompletelyVisibleItemPosition() == dataList.size - 1) {
                    page++
                    loadData(false)
                }
            }
        })
    }

    /**
     * With reset true it starts over from page 1, and with false it appends the page already
     * stored in page.
     */
    private fun loadData(reset: Boolean) {
        if (reset) {
            // Pending tagged requests are cancelled first, so an older page's reply cannot be
            // appended to the newly cleared list.
            requestQueue.cancelAll(this)
            page = 1
            dataList.clear()
            adapter.notifyDataSetChanged()
        }
        // Each listener sets this back to false, including the error and parse-failure paths.
        isLoading = true

        val url = "https://school-portal.example/api/kepsek/api_data_guru.php"
        val req = object : StringRequest(Request.Method.POST, url,
            Response.Listener { res ->
                isLoading = false
                try {
                    val json = JSONObject(res)
                    if (json.getString("status") == "success") {
                        val arr = json.getJSONArray("data")
                        // Rows are appended, never replaced, so each page adds to the pages before
                        // it; a status other than "success" leaves the list and empty label as
                        // they were.
                        for (i in 0 until arr.length()) {
                            dataList.add(arr.getJSONObject(i))
                        }
                        adapter.notifyDataSetChanged()
                        tvEmpty.visibility = if (dataList.isEmpty()) View.VISIBLE else View.GONE
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Undoing the increment lets the next scroll ask for the same page again: page
                    // 1 goes to 2, the request fails, and page returns to 1.
                    if (!reset) page--
                    tvEmpty.visibility = if (dataList.isEmpty()) View.VISIBLE else View.GONE
                }
            },
            Response.ErrorListener {
                isLoading = false
                // The same undo happens here for network and HTTP failures; a reset load keeps
                // page at 1.
                if (!reset) page--
                tvEmpty.visibility = if (dataList.isEmpty()) View.VISIBLE else View.GONE
            }) {
            // Volley reads these values when it builds the request body, so the keyword is
            // whatever the search box holds at that moment.
            override fun getParams(): Map<String, String> {
                return mapOf(
                    "keyword" to etSearch.text.toString(),
                    "page" to page.toString()
                )
            }
        }
        // The tag ties the request to this activity so that cancelAll(this) can find it.
        req.tag = this
        requestQueue.add(req)
    }

    /**
     * As an inner class it uses the activity both as the Glide context and as the holder of the
     * shared list.
     */
    inner class GuruAdapter(val list: ArrayList<JSONObject>) : RecyclerView.Adapter<GuruAdapter.VH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_data_guru, parent, false)
            return VH(v)
        }

        override fun getItemCount() = list.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = list[position]
            
            holder.tvNama.text = item.optString("nama_lengkap", "-")
            holder.tvNIP.text = "NIP: ${item.optString("nip", "-")}"
            holder.tvJabatan.text = item.optString("jabatan", "Guru")
            
            // Logic Purnabakti (Status Akun = Nonaktif)
            val statusAkun = item.optString("status_akun", "Aktif")
            
            // An account marked Nonaktif, in any letter case, shows the purnabakti label and a
            // grey name; every branch sets both views again because recycled holders keep old
            // values.
            if (statusAkun.equals("Nonaktif", ignoreCase = true)) {
                holder.tvPurnabakti.visibility = View.VISIBLE
                holder.tvNama.setTextColor(Color.GRAY)
            } else {
                holder.tvPurnabakti.visibility = View.GONE
                holder.tvNama.setTextColor(Color.BLACK)
            }

            // Logic Wali Kelas
            val wali = item.optString("wali_kelas", "")
            // optString returns the text "null" for a JSON null, so that value hides the label
            // just as an empty one does.
            holder.tvWali.visibility = if (wali.isNotEmpty() && wali != "null") View.VISIBLE else View.GONE
            holder.tvWali.text = "Wali Kelas $wali"

            // Gender Icon
            val gender = item.optString("jenis_kelamin", "L")
            // Only "L" gets the male icon and blue tint, and any other value gets the female icon
            // and pink tint; a missing key counts as "L".
            holder.imgGender.setImageResource(if (gender == "L") R.drawable.ic_male else R.drawable.ic_female)
            holder.imgGender.setColorFilter(Color.parseColor(if (gender == "L") "#1976D2" else "#E91E63"))

            // Foto Guru (tanpa filter abu)
            val pathFoto = item.optString("foto_url", "")
            
            holder.imgGuru.clearColorFilter() // Pastikan tidak abu-abu

            // Glide shows the teacher icon while loading and also when the load fails, and
            // circleCrop turns the photo into a circle.
            Glide.with(this@DataGuruActivity)
                .load(pathFoto)
                .placeholder(R.drawable.ic_teacher)
                .error(R.drawable.ic_teacher)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .circleCrop()
                .into(holder.imgGuru)
        }

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tvNama: TextView = v.findViewById(R.id.tvNama)
            val tvNIP: TextView = v.findViewById(R.id.tvNIP)
            val tvJabatan: TextView = v.findViewById(R.id.tvJabatan)
            val tvWali: TextView = v.findViewById(R.id.tvWaliKelas)
            val tvPurnabakti: TextView = v.findViewById(R.id.tvPurnabakti)
            val imgGuru: ImageView = v.findViewById(R.id.imgGuru)
            val imgGender: ImageView = v.findViewById(R.id.imgGender)
        }
    }
}
