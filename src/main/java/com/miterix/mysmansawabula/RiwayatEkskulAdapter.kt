/*
 * Shows each RiwayatEkskulModel from a fixed list as one RecyclerView row inflated from
 * item_riwayat_ekskul. onBindViewHolder passes the item and the click lambda to ViewHolder.bind,
 * which fills the text views and sets the row's click listener. The adapter only reads the list,
 * so a changed row count needs a new list and adapter.
 */
package com.miterix.mysmansawabula

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class RiwayatEkskulAdapter(
    private val list: List<RiwayatEkskulModel>,
    private val onItemClick: (RiwayatEkskulModel) -> Unit // ★ Lambda untuk menangkap klik
) : RecyclerView.Adapter<RiwayatEkskulAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_riwayat_ekskul, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]

        holder.bind(item, onItemClick)
    }

    override fun getItemCount() = list.size

    /**
     * Looks up the eight text views once, when the row is created, so binding only sets their
     * text.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTanggal: TextView = itemView.findViewById(R.id.tvTanggal)
        val tvJam: TextView = itemView.findViewById(R.id.tvJam)
        val tvMateri: TextView = itemView.findViewById(R.id.tvMateri)
        val tvLokasi: TextView = itemView.findViewById(R.id.tvLokasi)

        // Referensi ke komponen statistik
        val tvHadir: TextView = itemView.findViewById(R.id.tvHadir)
        val tvSakit: TextView = itemView.findViewById(R.id.tvSakit)
        val tvIzin: TextView = itemView.findViewById(R.id.tvIzin)
        val tvAlpa: TextView = itemView.findViewById(R.id.tvAlpa)

        // ★ Fungsi bind menerima parameter clickListener
        fun bind(model: RiwayatEkskulModel, clickListener: (RiwayatEkskulModel) -> Unit) {
            tvTanggal.text = model.tanggalFmt
            // Keeps the first five characters, so "07:30:00" shows as "07:30". Shorter strings are
            // shown unchanged rather than throwing from substring.
            val jamM = if(model.jamMulai.length >= 5) model.jamMulai.substring(0,5) else model.jamMulai
            val jamS = if(model.jamSelesai.length >= 5) model.jamSelesai.substring(0,5) else model.jamSelesai
            tvJam.text = "$jamM - $jamS"
            tvMateri.text = model.materi

            var infoLokasi = model.lokasi
            // The group is appended only when it is non-empty and not the literal text "null". For
            // example, lokasi "Aula" with group "Tim A" shows "Aula | Tim A".
            if (model.namaKelompok.isNotEmpty() && model.namaKelompok != "null") {
                infoLokasi += " | ${model.namaKelompok}"
            }
            tvLokasi.text = infoLokasi

            // Set Breakdown Statistik
            tvHadir.text = "H: ${model.jumHadir}"
            tvSakit.text = "S: ${model.jumSakit}"
            tvIzin.text = "I: ${model.jumIzin}"
            tvAlpa.text = "A: ${model.jumAlpa}"

            // ★ Action Klik
            itemView.setOnClickListener {
                clickListener(model)
            }
        }
    }
}
