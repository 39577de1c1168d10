/*
 * Turns each JSONObject in the list it shares with MonitoringIzinActivity into one
 * item_monitoring_izin row. It fetches nothing itself; the activity refills the list and calls
 * notifyDataSetChanged. Absent or "null" class, return time and teacher values are shown as "-".
 */
package com.miterix.mysmansawabula

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject

class MonitoringIzinAdapter(private val dataList: ArrayList<JSONObject>) : RecyclerView.Adapter<MonitoringIzinAdapter.ViewHolder>() {

    /**
     * Looks up the row's views once per inflated row so rebinding on scroll only sets text.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvNama: TextView = view.findViewById(R.id.tvNamaSiswa)
        val tvKelas: TextView = view.findViewById(R.id.tvKelas)
        val tvBadge: TextView = view.findViewById(R.id.tvStatusBadge)
        val tvKeluar: TextView = view.findViewById(R.id.tvJamKeluar)
        val tvKembali: TextView = view.findViewById(R.id.tvJamKembali)
        val tvAlasan: TextView = view.findViewById(R.id.tvAlasan)
        val tvGuru: TextView = view.findViewById(R.id.tvPemberiIzin)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_monitoring_izin, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = dataList[position]

        holder.tvNama.text = item.optString("nama_siswa")
        // optString returns "" for an absent key and the text "null" for a JSON null, so both
        // checks are needed.
        holder.tvKelas.text = item.optString("nama_kelas").let { if (it.isEmpty() || it == "null") "-" else it }

        // Format Jam (Ambil 5 karakter pertama HH:mm)
        val jamKeluar = item.optString("jam_keluar")
        // Keeps the first five characters, so "07:45:00" shows as "07:45".
        holder.tvKeluar.text = jamKeluar.substring(0, 5)

        val jamKembali = item.optString("jam_kembali")
        // Only a value with at least five characters reaches substring; empty or "null" shows "-".
        holder.tvKembali.text = if (jamKembali.isNullOrEmpty() || jamKembali == "null") "-" else jamKembali.substring(0, 5)

        holder.tvAlasan.text = "Alasan: ${item.optString("alasan")}"
        holder.tvGuru.text = "Izin oleh: ${item.optString("nama_guru").let { if (it.isEmpty() || it == "null") "-" else it }}"

        // Logic Badge Status
        val status = item.optString("status")
        // Only the exact text "Di Luar" gives the red badge; any other value, including empty,
        // shows a green KEMBALI.
        if (status == "Di Luar") {
            holder.tvBadge.text = "DI LUAR"
            holder.tvBadge.setBackgroundColor(Color.parseColor("#D32F2F")) // Merah
        } else {
            holder.tvBadge.text = "KEMBALI"
            holder.tvBadge.setBackgroundColor(Color.parseColor("#388E3C")) // Hijau
        }
    }

    override fun getItemCount() = dataList.size
}
