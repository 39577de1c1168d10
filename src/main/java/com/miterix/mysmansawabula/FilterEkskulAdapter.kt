/*
 * Shows a single-select row of filter cards over a list that it shares with the caller and changes
 * in place. A tap clears every item's isSelected flag and sets it on the tapped item. It then
 * redraws all rows so the colours match the flags, and only after that passes the item to onClick.
 */
package com.miterix.mysmansawabula

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

class FilterEkskulAdapter(
    private val list: ArrayList<FilterEkskul>,
    private val onClick: (FilterEkskul) -> Unit
) : RecyclerView.Adapter<FilterEkskulAdapter.Holder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_filter_ekskul, parent, false)
        return Holder(v)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = list[position]
        holder.tv.text = item.nama

        // Warna Aktif/Non-Aktif
        if (item.isSelected) {
            holder.card.setCardBackgroundColor(Color.parseColor("#00695C")) // Hijau Tua
            holder.tv.setTextColor(Color.WHITE)
        } else {
            holder.card.setCardBackgroundColor(Color.WHITE)
            holder.tv.setTextColor(Color.parseColor("#333333"))
        }

        holder.itemView.setOnClickListener {
            // Reset semua jadi false, lalu yang diklik jadi true
            list.forEach { it.isSelected = false }
            item.isSelected = true
            // A full redraw is needed because the previously selected row, wherever it is, must
            // lose its highlight too.
            notifyDataSetChanged()
            // The callback runs after the flags are updated, so the item it receives already has
            // isSelected set to true.
            onClick(item)
        }
    }

    override fun getItemCount() = list.size

    /**
     * Looks up the card and its label once per view, so binding only sets text and colours.
     */
    class Holder(v: View) : RecyclerView.ViewHolder(v) {
        val card: CardView = v.findViewById(R.id.cardFilter)
        val tv: TextView = v.findViewById(R.id.tvNamaFilter)
    }
}
