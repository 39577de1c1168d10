/*
 * Shows a list of JadwalModel entries as rows of item_jadwal_content: onCreateViewHolder inflates
 * a row and finds its four TextViews once, onBindViewHolder fills a recycled row for one position,
 * and getItemCount bounds the positions asked for.
 */
package com.miterix.mysmansawabula

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class JadwalAdapter(private var listData: ArrayList<JadwalModel>) :
    RecyclerView.Adapter<JadwalAdapter.ItemViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself; parent is still passed
        // so the row's layout params come from it.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_jadwal_content, parent, false)
        return ItemViewHolder(v)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val item = listData[position]
        holder.tvJam.text = item.jam
        holder.tvMapel.text = item.mapel
        holder.tvGuru.text = item.guru
        
        // Ruang hanya ditampilkan bila terisi dan bukan "-"
        if (!item.ruang.isNullOrEmpty() && item.ruang != "-") {
            holder.tvRuang.text = item.ruang
            // Setting VISIBLE again matters because a recycled holder may still be GONE from an
            // entry that had no room.
            holder.tvRuang.visibility = View.VISIBLE
        } else {
            holder.tvRuang.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int = listData.size

    class ItemViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val tvJam: TextView = v.findViewById(R.id.tvJam)
        val tvMapel: TextView = v.findViewById(R.id.tvMapel)
        val tvGuru: TextView = v.findViewById(R.id.tvGuru)
        val tvRuang: TextView = v.findViewById(R.id.tvRuang)
    }
}
