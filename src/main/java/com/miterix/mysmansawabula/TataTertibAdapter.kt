/*
 * Binds each model to a row showing its description, points and type, tinted by type. The adapter
 * keeps the list reference it was given and reports that list's live size, so whoever mutates the
 * list must call a notify method afterwards.
 */
package com.miterix.mysmansawabula

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class TataTertibAdapter(private val listData: ArrayList<TataTertibModel>) :
    RecyclerView.Adapter<TataTertibAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvDeskripsi: TextView = itemView.findViewById(R.id.tvDeskripsi)
        val tvPoin: TextView = itemView.findViewById(R.id.tvPoin)
        val tvTipe: TextView = itemView.findViewById(R.id.tvTipe)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_tata_tertib, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = listData[position]
        holder.tvDeskripsi.text = item.deskripsi
        holder.tvPoin.text = item.poin
        holder.tvTipe.text = item.tipe

        // Styling Dinamis (Hijau untuk Prestasi, Merah untuk Pelanggaran)
        if (item.tipe == "PRESTASI") {
            holder.tvPoin.background.setTint(Color.parseColor("#4CAF50"))
            holder.tvTipe.setTextColor(Color.parseColor("#4CAF50"))
        } else {
            holder.tvPoin.background.setTint(Color.parseColor("#E53935"))
            holder.tvTipe.setTextColor(Color.parseColor("#E53935"))
        }
    }

    override fun getItemCount(): Int {
        return listData.size
    }
}
