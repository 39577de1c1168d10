/*
 * Binds member rows from AnggotaEkskulModel: name, class, a gender badge, a status badge and a
 * round profile photo that Glide loads from a fixed base URL plus the member's file name. Badge
 * colors depend on exact string matches, so any value other than the matched one gets the second
 * color.
 */
package com.miterix.mysmansawabula

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

class AnggotaEkskulAdapter(
    private val context: Context,
    private val list: List<AnggotaEkskulModel>
) : RecyclerView.Adapter<AnggotaEkskulAdapter.ViewHolder>() {

    /**
     * Photo URLs are built by plain concatenation, so this value must end with a slash and file
     * names must not start with one.
     */
    private val BASE_URL_FOTO = "https://school-portal.example/assets/user_photos/"

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_anggota_ekskul, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]

        holder.tvNama.text = item.nama
        holder.tvKelas.text = item.kelas
        
        holder.tvGender.text = item.gender
        // Only the exact value "P" gets the pink tint; any other text, including an empty one,
        // gets blue.
        if (item.gender == "P") {
            holder.tvGender.backgroundTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#E91E63")) 
        } else {
            holder.tvGender.backgroundTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#2196F3")) 
        }

        
        holder.tvStatus.text = item.status
        // Only "Aktif" is shown green on a light green tint; every other status is shown red on a
        // light red tint.
        if (item.status == "Aktif") {
            holder.tvStatus.setTextColor(Color.parseColor("#28A745")) 
            holder.tvStatus.backgroundTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#E8F5E9")) 
        } else {
            holder.tvStatus.setTextColor(Color.parseColor("#DC3545")) 
            holder.tvStatus.backgroundTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#FFEBEE")) 
        }

        
        var namaFile = item.fotoProfil
        
        // An empty name or the text "null" falls back to the default photo file, so a URL is
        // requested for every row.
        if (namaFile.isEmpty() || namaFile == "null") {
            namaFile = "user_default_photo.png"
        }
        
        val fullUrl = BASE_URL_FOTO + namaFile

        // ALL caches both the downloaded and the cropped image; the same drawable is shown while
        // loading and on error.
        Glide.with(context)
            .load(fullUrl)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .placeholder(R.drawable.ic_launcher_background) 
            .error(R.drawable.ic_launcher_background)
            .circleCrop()
            .into(holder.imgProfil)
    }

    override fun getItemCount(): Int = list.size

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imgProfil: ImageView = itemView.findViewById(R.id.imgProfil)
        val tvNama: TextView = itemView.findViewById(R.id.tvNama)
        val tvKelas: TextView = itemView.findViewById(R.id.tvKelas)
        val tvGender: TextView = itemView.findViewById(R.id.tvGender)
        val tvStatus: TextView = itemView.findViewById(R.id.tvStatus)
    }
}
