/*
 * Binds each NilaiModel in a list to one item_nilai row: onCreateViewHolder inflates the row, and
 * HolderData looks up its views once. onBindViewHolder then copies the model's strings into those
 * views, sending the ten t and uh scores through setBoxData, which fills a label and a value
 * inside one box view. The adapter keeps the caller's list reference rather than a copy, so the
 * owning screen changes that list and calls notifyDataSetChanged, and getItemCount reads its
 * current size.
 */
package com.miterix.mysmansawabula;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class NilaiAdapter extends RecyclerView.Adapter<NilaiAdapter.HolderData> {

    private Context context;
    /**
     * Same list object the constructor received, so items added or cleared by the caller show up
     * here after a notify call.
     */
    private List<NilaiModel> listNilai;

    public NilaiAdapter(Context context, List<NilaiModel> listNilai) {
        this.context = context;
        this.listNilai = listNilai;
    }

    @NonNull
    @Override
    public HolderData onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false lets the row's XML layout params resolve against
        // the RecyclerView, which attaches the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_nilai, parent, false);
        return new HolderData(view);
    }

    @Override
    public void onBindViewHolder(@NonNull HolderData holder, int position) {
        // position is always below getItemCount, so this get stays in range while the list is
        // unchanged between notify calls.
        NilaiModel data = listNilai.get(position);

        // Set Data Umum & Score
        holder.tvMapel.setText(data.getMapel());
        // Only the display prefixes are added here; the model holds the bare values.
        holder.tvGuru.setText("Guru: " + data.getGuru());
        holder.tvKkm.setText("KKM: " + data.getKkm());

        // Set Data ke Box Tugas (Gunakan Helper di bawah)
        setBoxData(holder.boxT1, "T1", data.getT1());
        // Each box gets a fixed label plus its score, e.g. boxT2 shows "T2" with getT2(), which is
        // "-" when the fragment's JSON lacked t2.
        setBoxData(holder.boxT2, "T2", data.getT2());
        setBoxData(holder.boxT3, "T3", data.getT3());
        setBoxData(holder.boxT4, "T4", data.getT4());
        setBoxData(holder.boxT5, "T5", data.getT5());

        // Set Data ke Box Ulangan Harian
        setBoxData(holder.boxUh1, "UH1", data.getUh1());
        setBoxData(holder.boxUh2, "UH2", data.getUh2());
        setBoxData(holder.boxUh3, "UH3", data.getUh3());
        setBoxData(holder.boxUh4, "UH4", data.getUh4());
        setBoxData(holder.boxUh5, "UH5", data.getUh5());

        // Set Data Ujian dan NA
        holder.tvUts.setText(data.getUts());
        holder.tvUas.setText(data.getUas());
        holder.tvNa.setText(data.getNa());
    }

    // Fungsi Helper: isi label dan nilai pada satu box
    private void setBoxData(View boxView, String label, String value) {
        // A box id absent from the layout leaves that field null in HolderData, so the box is
        // skipped instead of throwing. Searching inside boxView finds that box's own tv_label and
        // tv_nilai, even though every box repeats the same ids.
        if (boxView != null) {
            TextView tvLabel = boxView.findViewById(R.id.tv_label);
            TextView tvNilai = boxView.findViewById(R.id.tv_nilai);

            if (tvLabel != null) tvLabel.setText(label);
            if (tvNilai != null) tvNilai.setText(value);
        }
    }

    @Override
    public int getItemCount() {
        return listNilai.size();
    }

    /**
     * Caches the row's view lookups once per inflated row, so rebinding during scrolling reuses
     * them; the fields are package-private for onBindViewHolder.
     */
    public static class HolderData extends RecyclerView.ViewHolder {
        TextView tvMapel, tvGuru, tvKkm, tvUts, tvUas, tvNa;

        View boxT1, boxT2, boxT3, boxT4, boxT5;
        View boxUh1, boxUh2, boxUh3, boxUh4, boxUh5;

        public HolderData(@NonNull View itemView) {
            super(itemView);
            tvMapel = itemView.findViewById(R.id.tv_mapel);
            tvGuru  = itemView.findViewById(R.id.tv_guru);
            tvKkm   = itemView.findViewById(R.id.tv_kkm);
            tvUts   = itemView.findViewById(R.id.tv_uts);
            tvUas   = itemView.findViewById(R.id.tv_uas);
            tvNa    = itemView.findViewById(R.id.tv_na);

            boxT1 = itemView.findViewById(R.id.box_t1); boxT2 = itemView.findViewById(R.id.box_t2);
            boxT3 = itemView.findViewById(R.id.box_t3); boxT4 = itemView.findViewById(R.id.box_t4);
            boxT5 = itemView.findViewById(R.id.box_t5);

            boxUh1 = itemView.findViewById(R.id.box_uh1); boxUh2 = itemView.findViewById(R.id.box_uh2);
            boxUh3 = itemView.findViewById(R.id.box_uh3); boxUh4 = itemView.findViewById(R.id.box_uh4);
            boxUh5 = itemView.findViewById(R.id.box_uh5);
        }
    }
}
