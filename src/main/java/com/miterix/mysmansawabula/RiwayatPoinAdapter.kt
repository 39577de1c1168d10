/*
 * Renders point-history rows from the list it is given, reading that caller-owned list directly so
 * changes show after the caller notifies. Rows are grouped by date: a header appears only where
 * tgl_display changes from the row above. Time text, colours and score sign are derived from each
 * model's fields.
 */
package com.miterix.mysmansawabula

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class RiwayatPoinAdapter(private val listData: ArrayList<RiwayatPoinModel>) : RecyclerView.Adapter<RiwayatPoinAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_riwayat_poin, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = listData[position]

        // Sekat tanggal
        // Cek apakah baris ini tanggalnya sama dengan baris sebelumnya
        if (position > 0 && listData[position - 1].tgl_display == item.tgl_display) {
            // Jika sama, sembunyikan Header
            holder.tvHeaderTanggal.visibility = View.GONE
        } else {
            // Jika beda (atau baris pertama), tampilkan Header
            holder.tvHeaderTanggal.visibility = View.VISIBLE
            holder.tvHeaderTanggal.text = item.tgl_display
        }

        holder.tvJudul.text = item.desc
        holder.tvKategori.text = item.kategori.uppercase()

        // Format Jam
        try {
            // Takes the part after the first space and keeps five characters, so "<date> 07:30:12"
            // gives "07:30". No space or a too-short part throws and falls back to "-".
            val jam = item.waktu_input.split(" ")[1].substring(0, 5)
            holder.tvJam.text = jam
        } catch (e: Exception) {
            holder.tvJam.text = "-"
        }

        // Logika Warna
        if (item.tanda == "+" || item.kategori.contains("Pelanggaran", ignoreCase = true)) {
            holder.dotIndicator.setBackgroundColor(Color.parseColor("#F44336")) // Merah
            holder.tvKategori.background.setTint(Color.parseColor("#FFEBEE"))
            holder.tvKategori.setTextColor(Color.parseColor("#C62828"))
            holder.tvSkor.text = "+${item.skor}"
            holder.tvSkor.setTextColor(Color.parseColor("#C62828"))
        } else {
            holder.dotIndicator.setBackgroundColor(Color.parseColor("#4CAF50")) // Hijau
            holder.tvKategori.background.setTint(Color.parseColor("#E8F5E9"))
            holder.tvKategori.setTextColor(Color.parseColor("#2E7D32"))
            holder.tvSkor.text = "-${item.skor}"
            holder.tvSkor.setTextColor(Color.parseColor("#2E7D32"))
        }
    }

    override fun getItemCount() = listData.size

    /**
     * Looks each child view up once per inflated row so binding avoids repeated findViewById
     * calls.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvHeaderTanggal: TextView = itemView.findViewById(R.id.tvHeaderTanggal)
        val dotIndicator: View = itemView.findViewById(R.id.dotIndicator)
        val tvKategori: TextView = itemView.findViewById(R.id.tvKategori)
        val tvJam: TextView = itemView.findViewById(R.id.tvJam)
        val tvSkor: TextView = itemView.findViewById(R.id.tvSkor)
        val tvJudul: TextView = itemView.findViewById(R.id.tvJudul)
    }
}
