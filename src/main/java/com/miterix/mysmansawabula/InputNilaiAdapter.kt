package com.miterix.mysmansawabula

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * One row per student with an EditText for the grade. Typing writes into the item's nilai, so
 * getAllData returns the list with the grades as last typed.
 */
class InputNilaiAdapter(
    private val list: ArrayList<SiswaNilaiModel>
) : RecyclerView.Adapter<InputNilaiAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_input_nilai, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(list[position])
    }

    override fun getItemCount(): Int = list.size

    fun getAllData(): ArrayList<SiswaNilaiModel> = list

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvNama: TextView = itemView.findViewById(R.id.tvNamaSiswa)
        val tvNisn: TextView = itemView.findViewById(R.id.tvNisnSiswa)
        val etNilai: EditText = itemView.findViewById(R.id.etNilaiSiswa)

        /** The item this recycled row shows now; null while the text is being replaced in bind. */
        private var current: SiswaNilaiModel? = null

        init {
            etNilai.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    current?.nilai = s.toString()
                }
            })
        }

        fun bind(model: SiswaNilaiModel) {
            current = null
            tvNama.text = model.nama
            tvNisn.text = model.nisn
            etNilai.setText(model.nilai)
            current = model
        }
    }
}
