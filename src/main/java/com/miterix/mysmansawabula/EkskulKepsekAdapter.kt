/*
 * Shows a list of EkskulData records in a RecyclerView, one inflated row per item.
 * onCreateViewHolder inflates the row layout, and ViewHolder looks up its views once.
 * onBindViewHolder then copies the name, coordinator, member count and four attendance counts into
 * those views, and loads the coordinator photo through Glide with the launcher icon as placeholder
 * and error image. The adapter reads and changes the same list passed to its constructor, and
 * updateData replaces that list's contents.
 */
package com.miterix.mysmansawabula

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

class EkskulKepsekAdapter(private val listData: ArrayList<EkskulData>) :
    RecyclerView.Adapter<EkskulKepsekAdapter.ViewHolder>() {

    /**
     * Views are found once per holder, so rebinding a recycled row does no findViewById search.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvNama: TextView = view.findViewById(R.id.tvNamaEkskul)
        val tvKoord: TextView = view.findViewById(R.id.tvKoordinator)
        val tvAnggota: TextView = view.findViewById(R.id.tvTotalAnggota)
        val imgKoord: ImageView = view.findViewById(R.id.imgKoordinator)

        val tvHadir: TextView = view.findViewById(R.id.tvTotalHadir)
        val tvSakit: TextView = view.findViewById(R.id.tvTotalSakit)
        val tvIzin: TextView = view.findViewById(R.id.tvTotalIzin)
        val tvAlpa: TextView = view.findViewById(R.id.tvTotalAlpa)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself, while parent still
        // supplies the layout params.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_monitoring_ekskul, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = listData[position]

        // 1. Set Data Teks
        holder.tvNama.text = item.namaEkskul
        holder.tvKoord.text = item.koordinator
        // The count follows a fixed label, so totalAnggota "12" shows as "Anggota Aktif: 12".
        holder.tvAnggota.text = "Anggota Aktif: ${item.totalAnggota}"

        // 2. Load Foto Koordinator (Glide)
        Glide.with(holder.itemView.context)
            .load(item.fotoKoordinator)
            .placeholder(R.mipmap.ic_launcher_round)
            .error(R.mipmap.ic_launcher_round)
            .into(holder.imgKoord)

        // 3. Set Angka Statistik
        holder.tvHadir.text = item.hadir
        // Counts are strings and are shown as they are, with no parsing or formatting.
        holder.tvSakit.text = item.sakit
        holder.tvIzin.text = item.izin
        holder.tvAlpa.text = item.alpa
    }

    override fun getItemCount(): Int = listData.size

    fun updateData(newList: ArrayList<EkskulData>) {
        // Empties the adapter's own list in place and then copies newList's items into it.
        listData.clear()
        listData.addAll(newList)
        // Marks every row as changed, so all visible rows rebind without per-item animations.
        notifyDataSetChanged()
    }
}
