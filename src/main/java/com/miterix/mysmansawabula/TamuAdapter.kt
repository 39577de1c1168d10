/*
 * Binds a list of TamuModel guest records to rows inflated from item_buku_tamu, showing each
 * guest's name, asal, bertemu and arrival time. Each bind sets the badge colours from kategori,
 * and sets the status label, button text and animation from status. Two repeating alpha animations
 * are created once per adapter and reused for every row. A tap on a row's button passes that row's
 * model to the onVerifyClick callback supplied by the caller.
 */
package com.miterix.mysmansawabula

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.Button
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

class TamuAdapter(
    private val data: List<TamuModel>,
    private val onVerifyClick: (TamuModel) -> Unit
) : RecyclerView.Adapter<TamuAdapter.ViewHolder>() {

    /**
     * Fades between full and 30% opacity at 500 ms each way, reversing forever, so one blink cycle
     * takes 1000 ms; this one instance is started on every waiting row's button.
     */
    private val animKedipCepat = AlphaAnimation(1.0f, 0.3f).apply {
        duration = 500
        repeatMode = Animation.REVERSE
        repeatCount = Animation.INFINITE
    }

    /**
     * A slower, shallower pulse: 100% down to 60% opacity over 1000 ms each way.
     */
    private val animPulseHalus = AlphaAnimation(1.0f, 0.6f).apply {
        duration = 1000
        repeatMode = Animation.REVERSE
        repeatCount = Animation.INFINITE
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val cvBadge: CardView = view.findViewById(R.id.cvBadge)
        val tvKategori: TextView = view.findViewById(R.id.tvKategori)
        val tvStatusDanJam: TextView = view.findViewById(R.id.tvStatusDanJam)

        val tvNama: TextView = view.findViewById(R.id.tvNamaTamu)
        val tvAsal: TextView = view.findViewById(R.id.tvAsalInstansi)
        val tvKeperluan: TextView = view.findViewById(R.id.tvKeperluan)
        val tvJam: TextView = view.findViewById(R.id.tvJam)

        val btnVerifikasi: Button = view.findViewById(R.id.btnVerifikasi)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_buku_tamu, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val tamu = data[position]

        holder.tvNama.text = tamu.namaLengkap
        holder.tvAsal.text = "🏢 Asal: ${tamu.asal}"
        holder.tvKeperluan.text = "💬 Tujuan: ${tamu.bertemu}"
        holder.tvJam.text = tamu.jamDatang

        // Only the exact string "khusus" gets the red badge; any other value, including a
        // different letter case, falls through to UMUM.
        if (tamu.kategori == "khusus") {
            holder.tvKategori.text = "KHUSUS"
            holder.tvKategori.setTextColor(Color.parseColor("#DC2626"))
            holder.cvBadge.setCardBackgroundColor(Color.parseColor("#FEE2E2"))
        } else {
            holder.tvKategori.text = "UMUM"
            holder.tvKategori.setTextColor(Color.parseColor("#EA580C"))
            holder.cvBadge.setCardBackgroundColor(Color.parseColor("#FFEDD5"))
        }

        // Row views are recycled, so an animation started for an earlier item is cleared before
        // the status decides whether to start one again.
        holder.btnVerifikasi.clearAnimation()

        // A status other than these three leaves the status text, its colour and the button as the
        // recycled view last had them.
        when (tamu.status) {
            "Selesai" -> {
                holder.tvStatusDanJam.text = "Telah Pulang"
                holder.tvStatusDanJam.setTextColor(Color.parseColor("#64748B"))
                holder.btnVerifikasi.visibility = View.GONE
            }
            "Menunggu" -> {
                holder.tvStatusDanJam.text = "Menunggu..."
                holder.tvStatusDanJam.setTextColor(Color.parseColor("#D97706"))
                holder.btnVerifikasi.visibility = View.VISIBLE
                holder.btnVerifikasi.text = "Verifikasi"
                holder.btnVerifikasi.setBackgroundColor(Color.parseColor("#F59E0B"))
                holder.btnVerifikasi.startAnimation(animKedipCepat)
            }
            "Bertemu" -> {
                holder.tvStatusDanJam.text = "Sedang Bertemu"
                holder.tvStatusDanJam.setTextColor(Color.parseColor("#059669"))
                holder.btnVerifikasi.visibility = View.VISIBLE
                holder.btnVerifikasi.text = "Selesaikan"
                holder.btnVerifikasi.setBackgroundColor(Color.parseColor("#10B981"))
                holder.btnVerifikasi.startAnimation(animPulseHalus)
            }
        }

        // The lambda captures this bind's tamu, and each bind replaces the listener, so the
        // callback gets the item the row currently shows.
        holder.btnVerifikasi.setOnClickListener {
            onVerifyClick(tamu)
        }
    }

    override fun getItemCount(): Int = data.size
}
