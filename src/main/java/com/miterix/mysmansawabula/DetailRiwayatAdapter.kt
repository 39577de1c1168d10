/*
 * Shows a list of SiswaAbsenModel records as RecyclerView rows, each with a name, a class, an
 * optional group and a coloured status badge. onCreateViewHolder inflates item_siswa_riwayat.
 * onBindViewHolder takes the record at the row's position and passes it to ViewHolder.bind, which
 * writes the text, the visibility and the badge colours. The row count always follows the size of
 * the list passed in.
 */
package com.miterix.mysmansawabula

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

class DetailRiwayatAdapter(private val list: List<SiswaAbsenModel>) : RecyclerView.Adapter<DetailRiwayatAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_siswa_riwayat, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val siswa = list[position]
        holder.bind(siswa)
    }

    override fun getItemCount() = list.size

    /**
     * Looks up the five views once for each inflated row, so a row that gets reused only has its
     * values rewritten in bind.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvNama: TextView = itemView.findViewById(R.id.tvNamaSiswa)
        val tvKelas: TextView = itemView.findViewById(R.id.tvKelasSiswa)
        val tvKelompok: TextView = itemView.findViewById(R.id.tvKelompokSiswa)

        // Status Elements
        val cvStatus: CardView = itemView.findViewById(R.id.cvStatus)
        val tvStatus: TextView = itemView.findViewById(R.id.tvStatus)

        /**
         * Every branch sets visibility and colours explicitly, because a recycled row still holds
         * the previous record's state; without the GONE and else branches, an old group or colour
         * would stay on screen.
         */
        fun bind(s: SiswaAbsenModel) {
            tvNama.text = s.nama
            tvKelas.text = s.kelas

            // Logic Tampilkan Kelompok
            if (s.kelompok.isNotEmpty() && s.kelompok != "null") {
                tvKelompok.visibility = View.VISIBLE
                tvKelompok.text = " | ${s.kelompok}"
            } else {
                tvKelompok.visibility = View.GONE
            }

            // Logic Status Warna
            tvStatus.text = s.status.uppercase()

            // The match is case-sensitive on the raw status, while the label is uppercased. So
            // "hadir" displays as "HADIR" but falls through to the grey else colours.
            when (s.status) {
                "Hadir" -> {
                    cvStatus.setCardBackgroundColor(Color.parseColor("#E8F5E9")) // Hijau Muda
                    tvStatus.setTextColor(Color.parseColor("#28A745")) // Text Hijau Tua
                }
                "Izin" -> {
                    cvStatus.setCardBackgroundColor(Color.parseColor("#E1F5FE")) // Biru Muda
                    tvStatus.setTextColor(Color.parseColor("#17A2B8")) // Text Biru Tua
                }
                "Sakit" -> {
                    cvStatus.setCardBackgroundColor(Color.parseColor("#FFF8E1")) // Kuning Muda
                    tvStatus.setTextColor(Color.parseColor("#FFC107")) // Text Kuning Tua
                }
                "Alpa" -> {
                    cvStatus.setCardBackgroundColor(Color.parseColor("#FFEBEE")) // Merah Muda
                    tvStatus.setTextColor(Color.parseColor("#DC3545")) // Text Merah Tua
                }
                else -> {
                    cvStatus.setCardBackgroundColor(Color.parseColor("#EEEEEE"))
                    tvStatus.setTextColor(Color.parseColor("#757575"))
                }
            }
        }
    }
}
