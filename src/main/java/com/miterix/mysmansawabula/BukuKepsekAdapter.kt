/*
 * Shows BukuDigital records as RecyclerView rows, filtered by one text query. listOriginal is the
 * caller's full list, replaced in place by updateData. listDisplay is a copy that filterList
 * rebuilds from it and that binding and getItemCount read. Reading opens BacaBukuActivity
 * directly, and download and delete go to onActionClick with a tag, a key value and the title.
 * Rows have no edit button and no upload line, and there is no kelas or kategori filter.
 */
package com.miterix.mysmansawabula

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import java.util.Locale

class BukuKepsekAdapter(
    private val context: Context,
    private val listOriginal: ArrayList<BukuDigital>,
    private val onActionClick: (String, String, String) -> Unit
) : RecyclerView.Adapter<BukuKepsekAdapter.ViewHolder>() {

    /**
     * Because this is a copy, filterList can clear it without emptying listOriginal.
     */
    private var listDisplay: ArrayList<BukuDigital> = ArrayList(listOriginal)

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imgCover: ImageView = view.findViewById(R.id.imgCover)
        val tvJudul: TextView = view.findViewById(R.id.tvJudulBuku)
        val tvInfo: TextView = view.findViewById(R.id.tvInfoBuku)
        val tvViewCount: TextView = view.findViewById(R.id.tvCountView)
        val tvDownloadCount: TextView = view.findViewById(R.id.tvCountDownload)
        val btnBaca: Button = view.findViewById(R.id.btnBaca)
        val btnDownload: ImageButton = view.findViewById(R.id.btnDownload)
        val btnHapus: ImageButton = view.findViewById(R.id.btnHapus)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_buku_kepsek, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val buku = listDisplay[position]

        holder.tvJudul.text = buku.judul
        // Kelas is left out here; only mapel and kategori are shown.
        holder.tvInfo.text = "${buku.mapel} | ${buku.kategori}"

        holder.tvViewCount.text = buku.jumlahDilihat
        holder.tvDownloadCount.text = buku.jumlahDidownload

        Glide.with(context).load("https://school.example/uploads/ebooks/cover/${buku.cover}")
            .placeholder(R.drawable.ic_book).into(holder.imgCover)

        holder.btnBaca.setOnClickListener {
            val intent = Intent(context, BacaBukuActivity::class.java)
            intent.putExtra("PDF_FILE", buku.filePdf)
            intent.putExtra("JUDUL", buku.judul)
            context.startActivity(intent)
        }

        // Download sends the file name, and delete sends the id, each together with the title.
        holder.btnDownload.setOnClickListener { onActionClick("DOWNLOAD", buku.filePdf, buku.judul) }
        holder.btnHapus.setOnClickListener { onActionClick("DELETE", buku.id, buku.judul) }
    }

    override fun getItemCount(): Int = listDisplay.size

    fun updateData(newList: ArrayList<BukuDigital>) {
        listOriginal.clear()
        listOriginal.addAll(newList)
        // An empty query keeps every item, since contains("") is true for any string.
        filterList("")
    }

    fun filterList(query: String) {
        listDisplay.clear()
        // The query uses the default locale, while judul and mapel are lowercased with the
        // locale-invariant lowercase().
        val text = query.lowercase(Locale.getDefault())
        for (item in listOriginal) {
            // A book stays if the query appears anywhere in judul or in mapel; for example "fis"
            // keeps a book whose mapel is "Fisika".
            if (item.judul.lowercase().contains(text) || item.mapel.lowercase().contains(text)) {
                listDisplay.add(item)
            }
        }
        // The list is rebuilt wholesale, so all rows are refreshed.
        notifyDataSetChanged()
    }
}
