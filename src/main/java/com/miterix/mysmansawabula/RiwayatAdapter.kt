/*
 * Binds each attendance history record to a list row, showing either the arrival and departure
 * times with two small badges or one large status badge when the day is an absence.
 * onBindViewHolder decides between the two layouts by a keyword match on statusMasuk. It then
 * hands each badge to applyGradientBadgeColor, which picks a rounded gradient background by
 * keyword and sets the padding by badge size. Rows are read by position from the list passed in,
 * and the adapter keeps no other state.
 */
package com.miterix.mysmansawabula

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class RiwayatAdapter(private val listData: List<RiwayatAbsen>) : RecyclerView.Adapter<RiwayatAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTanggal: TextView = view.findViewById(R.id.tvTanggal)
        val layoutKehadiran: View = view.findViewById(R.id.layoutKehadiran)
        val tvJamMasuk: TextView = view.findViewById(R.id.tvJamMasuk)
        val badgeMasuk: TextView = view.findViewById(R.id.badgeMasuk)
        val tvJamPulang: TextView = view.findViewById(R.id.tvJamPulang)
        val badgePulang: TextView = view.findViewById(R.id.badgePulang)
        val layoutTidakHadir: View = view.findViewById(R.id.layoutTidakHadir)
        val tvStatusAbsenBesar: TextView = view.findViewById(R.id.tvStatusAbsenBesar)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_riwayat_absen_ortu, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = listData[position]
        holder.tvTanggal.text = item.tanggal

        val statusMasukLower = item.statusMasuk.lowercase()
        // The match is a case-insensitive substring test, so a status such as "Izin Dinas" also
        // takes the absence layout.
        val isTidakHadir = statusMasukLower.contains("sakit") ||
                statusMasukLower.contains("izin") ||
                statusMasukLower.contains("alpa")

        // Both branches set the visibility of both layouts because holders are recycled; without
        // this, a row reused from an absent day would keep the times layout hidden.
        if (isTidakHadir) {
            holder.layoutKehadiran.visibility = View.GONE
            holder.layoutTidakHadir.visibility = View.VISIBLE
            holder.tvStatusAbsenBesar.text = item.statusMasuk.uppercase()

            applyGradientBadgeColor(holder.tvStatusAbsenBesar, item.statusMasuk, true)
        } else {
            holder.layoutKehadiran.visibility = View.VISIBLE
            holder.layoutTidakHadir.visibility = View.GONE

            holder.tvJamMasuk.text = item.jamMasuk
            holder.tvJamPulang.text = item.jamPulang
            holder.badgeMasuk.text = item.statusMasuk
            holder.badgePulang.text = item.statusPulang

            applyGradientBadgeColor(holder.badgeMasuk, item.statusMasuk, false)
            applyGradientBadgeColor(holder.badgePulang, item.statusPulang, false)
        }
    }

    private fun applyGradientBadgeColor(badge: TextView, status: String, isLarge: Boolean) {
        val stat = status.lowercase()
        val bgDrawable = GradientDrawable()
        bgDrawable.shape = GradientDrawable.RECTANGLE
        // A radius this large rounds the short ends fully for any badge height, giving a pill
        // shape.
        bgDrawable.cornerRadius = 100f

        // 🌟 CAT TEKS BUKAN HITAM: Menggunakan Warna Putih murni (#FFFFFF) 🌟
        badge.setTextColor(Color.WHITE)

        // 🌟 CAT GRADASI HARMONIS
        val gradientColors = when {
            (stat.contains("hadir") && !stat.contains("tidak hadir")) || stat.contains("tepat") -> intArrayOf(Color.parseColor("#10B981"), Color.parseColor("#059669"))
            // The order of branches matters: "tidak hadir" contains "hadir", so the first branch
            // excludes it and it falls to the third branch through "tidak". "Pulang Cepat" lands
            // here, while "Hadir Terlambat" already matched the first branch.
            stat.contains("terlambat") || stat.contains("cepat") -> intArrayOf(Color.parseColor("#F59E0B"), Color.parseColor("#D97706"))
            stat.contains("bolos") || stat.contains("alpa") || stat.contains("tidak") -> intArrayOf(Color.parseColor("#F43F5E"), Color.parseColor("#BE123C"))
            // "sakit" and "izin" reach this branch only when no earlier keyword appears in the
            // same status.
            stat.contains("sakit") || stat.contains("izin") -> intArrayOf(Color.parseColor("#0EA5E9"), Color.parseColor("#0369A1"))
            else -> intArrayOf(Color.parseColor("#64748B"), Color.parseColor("#334155"))
        }

        // The gradient runs between the two chosen colours from top-left to bottom-right.
        bgDrawable.colors = gradientColors
        bgDrawable.orientation = GradientDrawable.Orientation.TL_BR
        badge.background = bgDrawable

        // setPadding takes raw pixels, so these values do not scale with screen density.
        if (isLarge) {
            val hPadding = 45
            val vPadding = 12
            badge.setPadding(hPadding, vPadding, hPadding, vPadding)
        } else {
            val hPadding = 24
            val vPadding = 6
            badge.setPadding(hPadding, vPadding, hPadding, vPadding)
        }
    }

    /**
     * The item count follows the list passed to the constructor.
     */
    override fun getItemCount(): Int = listData.size
}
