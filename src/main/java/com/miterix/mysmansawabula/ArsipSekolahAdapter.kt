/*
 * Binds a list of school archive records to RecyclerView rows, one row per record. Each bind fills
 * the text views, tints the visibility badge, picks a file icon from the URL extension, and wires
 * the download and options callbacks that the caller passes to the constructor. updateList swaps
 * the whole backing list and makes every row rebind.
 */
package com.miterix.mysmansawabula

import android.graphics.Color
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale

class ArsipSekolahAdapter(
    private var listData: List<ArsipSekolahModel>,
    private val onDownloadClicked: (ArsipSekolahModel) -> Unit,
    private val onOptionClicked: (ArsipSekolahModel, View) -> Unit
) : RecyclerView.Adapter<ArsipSekolahAdapter.ViewHolder>() {

    /**
     * The caller's list is kept as given, not copied, and notifyDataSetChanged rebinds every
     * visible row with no per-item animations.
     */
    fun updateList(newList: List<ArsipSekolahModel>) {
        this.listData = newList
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_arsip_sekolah, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = listData[position]

        holder.tvJudul.text = data.judul
        holder.tvDeskripsi.text = data.deskripsi
        holder.tvTanggal.text = data.tanggal
        holder.tvPengunggah.text = "Oleh: ${data.uploader}"

        // --- LOGIKA BADGE STATUS (Publik / Privat) ---
        holder.tvStatus.text = data.visibilitas.uppercase(Locale.getDefault())

        // Ubah warna background badge
        val bgDrawable = holder.tvStatus.background.mutate()
        // Only "privat", in any letter case, gets the private colour. Any other value, including
        // an empty string, falls through to the public colour. The background is mutated first so
        // the tint changes only this row's drawable and not state shared with other rows.
        if (data.visibilitas.equals("privat", ignoreCase = true)) {
            // Privat (Kuning/Oranye)
            bgDrawable.setColorFilter(Color.parseColor("#F39C12"), PorterDuff.Mode.SRC_IN)
            holder.tvStatus.setTextColor(Color.WHITE)
        } else {
            // Publik (Hijau)
            bgDrawable.setColorFilter(Color.parseColor("#2E7D32"), PorterDuff.Mode.SRC_IN)
            holder.tvStatus.setTextColor(Color.WHITE)
        }
        holder.tvStatus.background = bgDrawable

        // --- LOGIKA IKON FILE (PDF / DOC / IMG) ---
        val ext = data.fullUrl.substringAfterLast('.', "").lowercase()
        // The extension is the text after the last dot of fullUrl, lowercased. For example,
        // ".../Laporan.DOCX" gives "docx" and the Word icon. A URL with no dot gives "" and the
        // default icon.
        val iconRes = when(ext) {
            "pdf" -> R.drawable.ic_file_pdf
            "doc", "docx" -> R.drawable.ic_file_word
            "xls", "xlsx" -> R.drawable.ic_file_excel
            "jpg", "png", "jpeg" -> R.drawable.ic_file_image
            else -> R.drawable.ic_file_default
        }
        holder.imgIcon.setImageResource(iconRes)

        // --- LOGIKA TOMBOL TITIK TIGA (PRIVACY CONTROL) ---
        // Tombol hanya muncul untuk pemilik file (isMine == true)
        if (data.isMine) {
            // Both branches set visibility because rows are recycled. Otherwise a button shown for
            // an owned file could stay visible on a reused row for someone else's file.
            holder.btnMore.visibility = View.VISIBLE
            holder.btnMore.setOnClickListener {
                onOptionClicked(data, it)
            }
        } else {
            holder.btnMore.visibility = View.GONE
        }

        // Tombol Download
        holder.btnDownload.setOnClickListener {
            // The listener is set again on every bind so it captures the current item. A recycled
            // row never reports the record it showed before.
            onDownloadClicked(data)
        }
    }

    override fun getItemCount(): Int = listData.size

    /**
     * Looks up each child view once when the holder is created, so onBindViewHolder does not
     * repeat findViewById.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imgIcon: ImageView = view.findViewById(R.id.imgIconArsip)
        val tvJudul: TextView = view.findViewById(R.id.tvJudulArsip)
        val tvDeskripsi: TextView = view.findViewById(R.id.tvDeskripsiArsip)
        val tvTanggal: TextView = view.findViewById(R.id.tvTanggalUpload)
        val tvStatus: TextView = view.findViewById(R.id.tvStatusVisibilitas)
        val tvPengunggah: TextView = view.findViewById(R.id.tvPengunggahArsip)
        val btnDownload: LinearLayout = view.findViewById(R.id.btnDownloadArsip)
        val btnMore: ImageView = view.findViewById(R.id.btnMoreOptions)
    }
}
