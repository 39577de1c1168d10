/*
 * Binds KegiatanEkskul rows into item_kegiatan_ekskul views. Each ViewHolder looks up its nine
 * text views once when created, and onBindViewHolder only copies the item's fields into them.
 */
package com.miterix.mysmansawabula

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * Renders the list it is given by reference, so the screen filters that same list in place and
 * then calls notifyDataSetChanged. A row tap reports the bound item.
 */
class KegiatanEkskulAdapter(
    private val list: ArrayList<KegiatanEkskul>,
    private val onClick: (KegiatanEkskul) -> Unit
) : RecyclerView.Adapter<KegiatanEkskulAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_kegiatan_ekskul, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Reads straight from the shared list, so that list must not change size without a notify
        // call.
        val item = list[position]

        holder.tvTanggal.text = item.tanggal
        holder.tvJam.text = item.jam
        holder.tvMateri.text = item.materi
        holder.tvKelompok.text = item.kelompok
        holder.tvGuru.text = item.guru

        // Set Breakdown Statistik
        holder.tvHadir.text = "H: ${item.hadir}"
        // The counts are shown as the raw strings behind a letter. A sakit value of "2" reads "S:
        // 2", and an empty string reads "S: ".
        holder.tvSakit.text = "S: ${item.sakit}"
        holder.tvIzin.text = "I: ${item.izin}"
        holder.tvAlpa.text = "A: ${item.alpa}"

        // Set on every bind because holders are recycled.
        holder.itemView.setOnClickListener { onClick(item) }
    }

    /**
     * Tracks the shared list's size directly, so filtering in place shows up after
     * notifyDataSetChanged.
     */
    override fun getItemCount() = list.size

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTanggal: TextView = itemView.findViewById(R.id.tvTanggal)
        val tvJam: TextView = itemView.findViewById(R.id.tvJam)
        val tvMateri: TextView = itemView.findViewById(R.id.tvMateri)
        val tvKelompok: TextView = itemView.findViewById(R.id.tvKelompok)
        val tvGuru: TextView = itemView.findViewById(R.id.tvGuru)

        val tvHadir: TextView = itemView.findViewById(R.id.tvHadir)
        val tvSakit: TextView = itemView.findViewById(R.id.tvSakit)
        val tvIzin: TextView = itemView.findViewById(R.id.tvIzin)
        val tvAlpa: TextView = itemView.findViewById(R.id.tvAlpa)
    }
}
