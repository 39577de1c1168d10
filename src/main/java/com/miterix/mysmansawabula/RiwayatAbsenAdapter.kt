/*
 * Turns each RiwayatAbsenModel in the list shared with the activity into an item_riwayat_absen
 * row. onBindViewHolder splits the tgl string into an Indonesian day name, day number and short
 * month. It then shows either a manual panel, a status badge tinted by status name, or an
 * automatic panel with in and out times and server-supplied badge colours. getItemCount reads the
 * shared list live, so the activity only has to call notifyDataSetChanged after changing it.
 */
package com.miterix.mysmansawabula

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Locale

class RiwayatAbsenAdapter(private val listData: ArrayList<RiwayatAbsenModel>) :
    RecyclerView.Adapter<RiwayatAbsenAdapter.ViewHolder>() {

    /**
     * Looks each child view up once per inflated row, so rebinding a recycled row costs no
     * findViewById calls.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // Komponen Tanggal
        val tvHari: TextView = itemView.findViewById(R.id.tvHari)
        val tvTanggalAngka: TextView = itemView.findViewById(R.id.tvTanggalAngka)
        val tvBulanTahun: TextView = itemView.findViewById(R.id.tvBulanTahun)

        val layoutOtomatis: LinearLayout = itemView.findViewById(R.id.layoutOtomatis)
        val tvJamMasuk: TextView = itemView.findViewById(R.id.tvJamMasuk)
        val badgeMasuk: TextView = itemView.findViewById(R.id.badgeMasuk)
        val tvJamPulang: TextView = itemView.findViewById(R.id.tvJamPulang)
        val badgePulang: TextView = itemView.findViewById(R.id.badgePulang)

        val layoutManual: LinearLayout = itemView.findViewById(R.id.layoutManual)
        val badgeManual: TextView = itemView.findViewById(R.id.badgeManual)
        val tvKetManual: TextView = itemView.findViewById(R.id.tvKetManual)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is passed
        // only so layout params are resolved.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_riwayat_absen, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = listData[position]

        // --- 1. BEDAH FORMAT TANGGAL (DATE SPLITTER) ---
        try {
            // Format API: yyyy-MM-dd
            // Ubah locale ke Indonesia agar nama hari (Senin) & bulan (Januari) terbaca benar
            val localeID = Locale("id", "ID")

            // 1. Parsing String asli ke Objek Date
            val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            // parse throws ParseException on text that does not match, which sends all three date
            // fields to the fallback; the parser is lenient by default, so out-of-range numbers
            // roll over rather than fail.
            val date = inputFormat.parse(item.tgl)

            // 2. Ekstrak Komponen

            // A. Nama Hari (Contoh: SABTU)
            val fmtHari = SimpleDateFormat("EEEE", localeID)
            holder.tvHari.text = fmtHari.format(date!!).uppercase()

            // B. Tanggal Angka (Contoh: 12)
            val fmtAngka = SimpleDateFormat("dd", localeID)
            holder.tvTanggalAngka.text = fmtAngka.format(date)

            // C. Bulan singkat (Contoh: JAN)
            val fmtBulan = SimpleDateFormat("MMM", localeID) // JAN, FEB (Singkat)
            holder.tvBulanTahun.text = fmtBulan.format(date).uppercase()

        } catch (e: Exception) {
            // Fallback jika format tanggal dari API beda
            holder.tvHari.text = "-"
            holder.tvTanggalAngka.text = "?"
            holder.tvBulanTahun.text = "-"
        }

        // --- 2. TAMPILKAN DATA ABSENSI ---
        if (item.tipe_absensi == "MANUAL") {
            // Both panels get an explicit visibility on every bind, because a recycled row may
            // arrive showing the other panel.
            holder.layoutOtomatis.visibility = View.GONE
            holder.layoutManual.visibility = View.VISIBLE

            holder.badgeManual.text = item.status_manual.uppercase()
            holder.tvKetManual.text = item.ket_manual

            // Matching is done on the uppercased status, so lowercase input still matches; an
            // unknown or empty status falls back to gray.
            val colorCode = when(item.status_manual.uppercase()) {
                "SAKIT" -> Color.parseColor("#009688")
                "IZIN" -> Color.parseColor("#2196F3")
                "ALPA" -> Color.parseColor("#F44336")
                else -> Color.GRAY
            }
            holder.badgeManual.background.setTint(colorCode)

        } else {
            // OTOMATIS
            holder.layoutOtomatis.visibility = View.VISIBLE
            holder.layoutManual.visibility = View.GONE

            holder.tvJamMasuk.text = item.jam_masuk
            holder.badgeMasuk.text = item.status_masuk
            // Color.parseColor throws IllegalArgumentException on an unrecognised string; the
            // catch keeps one bad colour from breaking the bind.
            try { holder.badgeMasuk.background.setTint(Color.parseColor(item.color_masuk)) }
            catch (e: Exception) { holder.badgeMasuk.background.setTint(Color.GRAY) }

            holder.tvJamPulang.text = item.jam_pulang
            holder.badgePulang.text = item.status_pulang
            try { holder.badgePulang.background.setTint(Color.parseColor(item.color_pulang)) }
            catch (e: Exception) { holder.badgePulang.background.setTint(Color.GRAY) }
        }
    }

    override fun getItemCount(): Int {
        // Reads the size of the shared list on each call, so it reflects the activity's latest
        // clear and add operations.
        return listData.size
    }
}
