/*
 * Shows a list of digital books in a RecyclerView, with each cover loaded by Glide. The adapter
 * keeps two lists: the full list it was given and a display list that filterList rebuilds from it.
 * The Read button reports a VIEW action and then opens BacaBukuActivity. The Download button only
 * reports a DOWNLOAD action to the callback. updateData replaces the full list and clears every
 * filter.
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

class BukuSiswaAdapter(
    private val context: Context,
    private val listOriginal: ArrayList<BukuDigital>,
    // Parameter: tipe aksi, id buku, nama file PDF, judul buku
    private val onActionClick: (tipe: String, idBuku: String, fileName: String, adapter: String) -> Unit
) : RecyclerView.Adapter<BukuSiswaAdapter.ViewHolder>() {

    // Data yang akan ditampilkan (bisa berubah karena filter)
    private var listDisplay: ArrayList<BukuDigital> = ArrayList()

    init {
        // The display list starts as a copy of every item, so nothing is filtered until filterList
        // is called.
        listDisplay.addAll(listOriginal)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imgCover: ImageView = view.findViewById(R.id.imgCover)
        val tvJudul: TextView = view.findViewById(R.id.tvJudulBuku)
        val tvInfo: TextView = view.findViewById(R.id.tvInfoBuku)
        val btnBaca: Button = view.findViewById(R.id.btnBaca)
        val btnDownload: ImageButton = view.findViewById(R.id.btnDownload)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_buku_siswa, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val buku = listDisplay[position]

        holder.tvJudul.text = buku.judul
        holder.tvInfo.text = "${buku.mapel} | Kls ${buku.kelas} | ${buku.kategori}"

        // The cover file name is appended to a fixed upload path, and the placeholder shows while
        // the image loads.
        val urlCover = "https://school-portal.example/uploads/ebooks/cover/${buku.cover}"
        Glide.with(context)
            .load(urlCover)
            .placeholder(R.drawable.ic_book)
            .into(holder.imgCover)

        // Klik Baca (Tipe: VIEW) - Filename dan Adapter tidak perlu dikirim/digunakan
        holder.btnBaca.setOnClickListener {
            // The callback runs before the activity starts and gets empty strings for the last two
            // arguments.
            onActionClick("VIEW", buku.id, "", "") // Fileaname dan Adapter kosong

            val intent = Intent(context, BacaBukuActivity::class.java)
            intent.putExtra("PDF_FILE", buku.filePdf)
            intent.putExtra("JUDUL", buku.judul)
            context.startActivity(intent)
        }

        // Klik Download (Tipe: DOWNLOAD)
        holder.btnDownload.setOnClickListener {
            // Kirim buku.filePdf sebagai filename dan buku.judul sebagai adapter
            onActionClick("DOWNLOAD", buku.id, buku.filePdf, buku.judul)
        }
    }

    /**
     * The count comes from the filtered list, so hidden items are never bound.
     */
    override fun getItemCount(): Int = listDisplay.size

    fun updateData(newList: ArrayList<BukuDigital>) {
        // This changes the same ArrayList that was passed to the constructor, so the caller's list
        // changes too.
        listOriginal.clear()
        listOriginal.addAll(newList)
        // An empty query and "Semua" for both filters show every item again, dropping any active
        // search.
        filterList("", "Semua", "Semua")
    }

    // LOGIKA FILTER
    fun filterList(query: String, filterKelas: String, filterKategori: String) {
        listDisplay.clear()
        // An empty query matches every item, because any string contains "".
        val searchQuery = query.lowercase(Locale.getDefault())

        for (item in listOriginal) {
            val matchQuery = item.judul.lowercase().contains(searchQuery) || item.mapel.lowercase().contains(searchQuery)

            // "Semua" turns a filter off. Class must match exactly, while category ignores case,
            // so "fiksi" matches "Fiksi".
            val matchKelas = if (filterKelas == "Semua") true else item.kelas == filterKelas
            val matchKategori = if (filterKategori == "Semua") true else item.kategori.equals(filterKategori, ignoreCase = true)

            if (matchQuery && matchKelas && matchKategori) {
                listDisplay.add(item)
            }
        }
        // The whole list is redrawn because the display list is rebuilt from scratch.
        notifyDataSetChanged()
    }
}
