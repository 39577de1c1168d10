/*
 * Binds announcement items to list rows: each row shows the title, body, display date, author and
 * category, with a category-colored badge. A "new" badge appears when the item's raw date is
 * within the last seven days, and the attachment row appears only when the item has an attachment.
 * The adapter keeps the caller's list by reference, so whoever owns that list must call a notify
 * method after changing it. Tapping the attachment row passes the bound item to onDownloadClick,
 * and the caller decides what happens next.
 */
package com.miterix.mysmansawabula

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class PengumumanAdapter(
    private val context: Context,
    private val list: List<PengumumanModel>,
    private val onDownloadClick: (PengumumanModel) -> Unit
) : RecyclerView.Adapter<PengumumanAdapter.Holder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_pengumuman, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val data = list[position]

        holder.tvJudul.text = data.judul
        holder.tvIsi.text = data.isi
        holder.tvTanggal.text = data.tanggal
        holder.tvPembuat.text = "Oleh: ${data.pembuat}"

        holder.tvKategori.text = data.kategori

        // The badge is driven by rawTanggal, not by the formatted tanggal shown above. Both
        // branches set visibility because a recycled holder keeps the previous item's state.
        if (isNew(data.rawTanggal)) {
            holder.badgeNew.visibility = View.VISIBLE
        } else {
            holder.badgeNew.visibility = View.GONE
        }

        // Matching is on the lowercased category, so "Akademik" and "AKADEMIK" pick the same
        // colors, and any other value falls to the neutral else branch.
        when (data.kategori.lowercase()) {
            "akademik" -> {
                holder.bgKategori.setCardBackgroundColor(Color.parseColor("#E3F2FD"))
                holder.tvKategori.setTextColor(Color.parseColor("#1976D2"))
            }
            "kegiatan siswa" -> {
                holder.bgKategori.setCardBackgroundColor(Color.parseColor("#E8F5E9"))
                holder.tvKategori.setTextColor(Color.parseColor("#388E3C"))
            }
            "penting" -> {
                holder.bgKategori.setCardBackgroundColor(Color.parseColor("#FFEBEE"))
                holder.tvKategori.setTextColor(Color.parseColor("#D32F2F"))
            }
            else -> {
                holder.bgKategori.setCardBackgroundColor(Color.parseColor("#F5F5F5"))
                holder.tvKategori.setTextColor(Color.parseColor("#616161"))
            }
        }

        // Both branches are needed for the same recycling reason; when an attachment exists, the
        // listener captures this row's item, so the callback gets the right model.
        if (data.lampiran.isNotEmpty()) {
            holder.layoutLampiran.visibility = View.VISIBLE
            holder.layoutLampiran.setOnClickListener { onDownloadClick(data) }
        } else {
            holder.layoutLampiran.visibility = View.GONE
        }
    }

    /**
     * Parses yyyy-MM-dd and counts whole days from that date to now. For example, a date 7 days
     * and 20 hours ago gives toDays = 7, so it counts as new; 8 days ago does not. A date that
     * fails to parse throws and returns false. A future date gives a negative difference, which is
     * <= 7, so it also counts as new.
     */
    private fun isNew(dateString: String): Boolean {
        return try {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val date = sdf.parse(dateString)
            val diff = Date().time - (date?.time ?: 0L)
            TimeUnit.MILLISECONDS.toDays(diff) <= 7
        } catch (e: Exception) {
            false
        }
    }

    override fun getItemCount(): Int = list.size

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val tvJudul: TextView = view.findViewById(R.id.tvJudul)
        val tvIsi: TextView = view.findViewById(R.id.tvIsi)
        val tvTanggal: TextView = view.findViewById(R.id.tvTanggal)
        val tvPembuat: TextView = view.findViewById(R.id.tvPembuat)
        val tvKategori: TextView = view.findViewById(R.id.tvKategori)
        val bgKategori: CardView = view.findViewById(R.id.bgKategori)
        val layoutLampiran: LinearLayout = view.findViewById(R.id.layoutLampiran)
        val badgeNew: CardView = view.findViewById(R.id.badgeNew)
    }
}
