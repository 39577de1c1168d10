/*
 * Shows BukuDigital records as RecyclerView rows and filters them by text, kelas and kategori.
 * listOriginal holds the full set, which the caller supplies and updateData replaces. listDisplay
 * holds the filtered subset that onBindViewHolder, getItemCount and getItem read. filterList
 * rebuilds listDisplay from listOriginal and refreshes every row, and updateData goes through it
 * so new data appears. The read button opens BacaBukuActivity itself, while edit, download and
 * delete go to onActionClick as an action tag plus two strings.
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

class BukuGuruAdapter(
    private val context: Context,
    private val listOriginal: ArrayList<BukuDigital>,
    private val onActionClick: (String, String, String) -> Unit
) : RecyclerView.Adapter<BukuGuruAdapter.ViewHolder>() {

    /**
     * This is a separate copy, so clearing it in filterList leaves listOriginal untouched;
     * listOriginal is the caller's own list and updateData changes it in place.
     */
    private var listDisplay: ArrayList<BukuDigital> = ArrayList(listOriginal)

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imgCover: ImageView = view.findViewById(R.id.imgCover)
        val tvJudul: TextView = view.findViewById(R.id.tvJudulBuku)
        val tvInfo: TextView = view.findViewById(R.id.tvInfoBuku)
        val tvViewCount: TextView = view.findViewById(R.id.tvCountView)
        val tvDownloadCount: TextView = view.findViewById(R.id.tvCountDownload)
        val tvUploader: TextView = view.findViewById(R.id.tvUploader)
        val btnBaca: Button = view.findViewById(R.id.btnBaca)
        val btnEdit: ImageButton = view.findViewById(R.id.btnEdit)
        val btnDownload: ImageButton = view.findViewById(R.id.btnDownload)
        val btnHapus: ImageButton = view.findViewById(R.id.btnHapus)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_buku_guru, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val buku = listDisplay[position]

        holder.tvJudul.text = buku.judul
        holder.tvInfo.text = "${buku.mapel} | Kls ${buku.kelas} | ${buku.kategori}"
        holder.tvUploader.text = "Upload: ${buku.tglUpload}"

        holder.tvViewCount.text = buku.jumlahDilihat
        holder.tvDownloadCount.text = buku.jumlahDidownload

        // Menggunakan folder 'cover'
        val urlCover = "https://school.example/uploads/ebooks/cover/${buku.cover}"
        // While the image loads, and also if it fails to load, the row shows ic_book.
        Glide.with(context).load(urlCover)
            .placeholder(R.drawable.ic_book).error(R.drawable.ic_book)
            .into(holder.imgCover)

        // --- LOGIKA TOMBOL ---

        holder.btnBaca.setOnClickListener {
            val intent = Intent(context, BacaBukuActivity::class.java)
            // The reader gets the PDF file name and the title under the keys PDF_FILE and JUDUL.
            intent.putExtra("PDF_FILE", buku.filePdf)
            intent.putExtra("JUDUL", buku.judul)
            context.startActivity(intent)
        }

        holder.btnEdit.setOnClickListener {
            // Unlike download and delete, this sends the row position in listDisplay as a string,
            // with an empty third argument, so it only matches getItem under the filter that was
            // active when the row was bound.
            onActionClick("EDIT", position.toString(), "")
        }

        holder.btnDownload.setOnClickListener {
            onActionClick("DOWNLOAD", buku.filePdf, buku.judul)
        }

        holder.btnHapus.setOnClickListener {
            // Delete identifies the book by id, and the title goes along as the second value.
            onActionClick("DELETE", buku.id, buku.judul)
        }
    }

    override fun getItemCount(): Int = listDisplay.size

    /**
     * Indexes the filtered list, not listOriginal.
     */
    fun getItem(position: Int): BukuDigital = listDisplay[position]

    fun updateData(newList: ArrayList<BukuDigital>) {
        listOriginal.clear()
        listOriginal.addAll(newList)
        // An empty query with "Semua" for both filters lets every item through, because
        // contains("") is always true.
        filterList("", "Semua", "Semua")
    }

    fun filterList(query: String, filterKelas: String, filterKategori: String) {
        listDisplay.clear()
        // The query is lowercased with the default locale, while the fields below use lowercase(),
        // which is locale-invariant.
        val text = query.lowercase(Locale.getDefault())

        for (item in listOriginal) {
            val matchJudul = item.judul.lowercase().contains(text) || item.mapel.lowercase().contains(text)
            // "Semua" turns off the kelas filter; otherwise kelas must match exactly, with case
            // counted, whereas kategori is compared ignoring case.
            val matchKelas = if(filterKelas == "Semua") true else item.kelas == filterKelas
            val matchKategori = if(filterKategori == "Semua") true else item.kategori.equals(filterKategori, ignoreCase = true)

            if (matchJudul && matchKelas && matchKategori) {
                listDisplay.add(item)
            }
        }
        // The whole list is rebuilt, so every row is rebound instead of notifying single changes.
        notifyDataSetChanged()
    }
}
