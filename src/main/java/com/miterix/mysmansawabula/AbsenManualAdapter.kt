/*
 * Shows one row per student for manual attendance, with name, class, an optional group and four
 * status buttons. Each bind paints the buttons from the model's status. A tap goes through
 * toggleStatus, which changes the model in place, repaints the row and then reports to the owner's
 * callback. The adapter never notifies RecyclerView itself, so the row stays current only through
 * its own repaint.
 */
package com.miterix.mysmansawabula

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class AbsenManualAdapter(
    private val list: List<SiswaAbsenModel>,
    private val onStatusChanged: (SiswaAbsenModel, String) -> Unit 
) : RecyclerView.Adapter<AbsenManualAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_siswa_absen, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(list[position])
    }

    override fun getItemCount(): Int = list.size

    /**
     * Inner so that toggleStatus can reach the outer adapter's onStatusChanged callback.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvNama: TextView = itemView.findViewById(R.id.tvNamaSiswa)
        val tvKelas: TextView = itemView.findViewById(R.id.tvKelasSiswa)
        val tvKelompok: TextView = itemView.findViewById(R.id.tvKelompokSiswa)
        
        val btnHadir: TextView = itemView.findViewById(R.id.btnHadir)
        val btnSakit: TextView = itemView.findViewById(R.id.btnSakit)
        val btnIzin: TextView = itemView.findViewById(R.id.btnIzin)
        val btnAlpa: TextView = itemView.findViewById(R.id.btnAlpa)

        fun bind(model: SiswaAbsenModel) {
            tvNama.text = model.nama
            tvKelas.text = model.kelas

            // Both an empty string and the literal text "null" hide the group label; any other
            // value is shown after a separator.
            if (model.kelompok.isNotEmpty() && model.kelompok != "null") {
                tvKelompok.visibility = View.VISIBLE
                tvKelompok.text = " | ${model.kelompok}"
            } else {
                tvKelompok.visibility = View.GONE
            }

            updateButtonColors(model.status)

            // Listeners are set again on every bind, replacing those of the row's previous model,
            // so a recycled row acts on the student it now shows.
            btnHadir.setOnClickListener { toggleStatus(model, "Hadir") }
            btnSakit.setOnClickListener { toggleStatus(model, "Sakit") }
            btnIzin.setOnClickListener { toggleStatus(model, "Izin") }
            btnAlpa.setOnClickListener { toggleStatus(model, "Alpa") }
            
        }

        // Klik ulang pada status yang sama menghapus status ("hapus") dan mengembalikannya ke "Belum"
        private fun toggleStatus(model: SiswaAbsenModel, targetStatus: String) {
            val newStatus: String
            
            if (model.status == targetStatus) {
                newStatus = "hapus" 
            } else {
                newStatus = targetStatus 
            }

            // The model stores "Belum" while the callback gets "hapus". With status "Hadir",
            // tapping Hadir stores "Belum" and reports "hapus"; tapping Sakit instead stores and
            // reports "Sakit".
            model.status = if (newStatus == "hapus") "Belum" else targetStatus
            updateButtonColors(model.status)
            
            onStatusChanged(model, newStatus)
        }

        private fun updateButtonColors(status: String) {
            // All four buttons are reset to gray first, so at most one is tinted; a status outside
            // the four, such as "Belum", leaves all of them gray.
            val colorGray = ColorStateList.valueOf(Color.parseColor("#E0E0E0"))
            btnHadir.backgroundTintList = colorGray
            btnSakit.backgroundTintList = colorGray
            btnIzin.backgroundTintList = colorGray
            btnAlpa.backgroundTintList = colorGray

            when (status) {
                "Hadir" -> btnHadir.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#28A745"))
                "Sakit" -> btnSakit.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#FFC107"))
                "Izin"  -> btnIzin.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#17A2B8"))
                "Alpa"  -> btnAlpa.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#DC3545"))
            }
        }
    }
}
