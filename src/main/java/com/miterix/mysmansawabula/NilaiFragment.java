/*
 * Shows the grade list for the logged-in student. onCreateView wires a RecyclerView to a
 * NilaiAdapter over listNilai, reads the id stored under "NIP_USERNAME" in the "USER_SESSION"
 * preferences, and calls loadDataNilai unless that id is empty; a swipe refresh calls it again
 * with the same id. loadDataNilai sends a GET request with the id appended to API_URL. On success
 * it clears and refills the shared listNilai from the JSON array and notifies the adapter. An
 * empty array or a failed request shows layoutEmpty instead, and both callbacks hide progressBar
 * and stop the swipe spinner.
 */
package com.miterix.mysmansawabula;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NilaiFragment extends Fragment {

    RecyclerView recyclerView;
    NilaiAdapter adapter;
    List<NilaiModel> listNilai;
    SwipeRefreshLayout swipeRefresh;
    ProgressBar progressBar;
    LinearLayout layoutEmpty;

    // Pastikan API ini URL yang bisa diakses publik
    String API_URL = "https://school.example/api/siswa/get_nilai.php?nis=";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 1. Pakai Inflater, BUKAN setContentView
        View view = inflater.inflate(R.layout.activity_nilai_siswa, container, false);

        // 2. Init View (Cari lewat 'view.findViewById', bukan findViewById biasa)
        recyclerView = view.findViewById(R.id.recyclerview_nilai);
        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        progressBar = view.findViewById(R.id.progressBar);
        layoutEmpty = view.findViewById(R.id.layoutEmpty);

        // 3. Setup RecyclerView
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The list must exist before the adapter is built, because the adapter keeps this exact
        // instance and onResponse later mutates it.
        listNilai = new ArrayList<>();
        adapter = new NilaiAdapter(getContext(), listNilai);
        recyclerView.setAdapter(adapter);

        // 4. Ambil Sesi
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE);

        // Mengambil NISN dari sesi
        String nisnSiswa = sharedPreferences.getString("NIP_USERNAME", "");

        // --- LOGIKA CEK: JIKA KOSONG ---
        if (nisnSiswa.isEmpty()) {
            // Tampilkan pesan jika NISN tidak ditemukan (belum login)
            Toast.makeText(getContext(), "Sesi habis, silakan login ulang.", Toast.LENGTH_LONG).show();
        } else {
            // Jika ada isinya, panggil data dari server
            loadDataNilai(nisnSiswa);
        }

        // Refresh Listener
        swipeRefresh.setOnRefreshListener(() -> loadDataNilai(nisnSiswa));

        return view;
    }

    private void loadDataNilai(String nisn) {
        // Tampilkan Loading kalau bukan refresh
        if (!swipeRefresh.isRefreshing()) {
            progressBar.setVisibility(View.VISIBLE);
        }
        // Hides any empty view left by a previous empty or failed load while the new request runs.
        layoutEmpty.setVisibility(View.GONE);

        // Gabungkan URL dengan NISN dari sesi
        String finalUrl = API_URL + nisn;

        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, finalUrl, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Clearing first makes a reload replace the previous rows instead of
                        // appending to them.
                        listNilai.clear();
                        progressBar.setVisibility(View.GONE);
                        swipeRefresh.setRefreshing(false);

                        try {
                            if (response.length() == 0) {
                                // Notifies even for an empty array, so rows from an earlier load
                                // are removed from the screen.
                                adapter.notifyDataSetChanged();
                                layoutEmpty.setVisibility(View.VISIBLE);
                            } else {
                                for (int i = 0; i < response.length(); i++) {
                                    // Throws JSONException if an element is not an object; the
                                    // catch below reports it.
                                    JSONObject obj = response.getJSONObject(i);

                                    // optString fills absent keys with defaults and turns numbers
                                    // into text. For example, {"mapel":"X","t1":80} yields t1
                                    // "80", t2 to t5 and all uh "-", kkm "75" and na "Proses".
                                    // Argument order must match the NilaiModel constructor.
                                    NilaiModel dataNilai = new NilaiModel(
                                            obj.optString("mapel", "Tanpa Mapel"),
                                            obj.optString("guru", "-"),
                                            obj.optString("kkm", "75"),
                                            obj.optString("t1", "-"), obj.optString("t2", "-"),
                                            obj.optString("t3", "-"), obj.optString("t4", "-"), obj.optString("t5", "-"),
                                            obj.optString("uh1", "-"), obj.optString("uh2", "-"),
                                            obj.optString("uh3", "-"), obj.optString("uh4", "-"), obj.optString("uh5", "-"),
                                            obj.optString("uts", "-"),
                                            obj.optString("uas", "-"),
                                            obj.optString("na", "Proses")
                                    );
                                    listNilai.add(dataNilai);
                                }
                                adapter.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // getContext can be null if the response arrives after the fragment is
                            // detached, so the toast is skipped then.
                            if (getContext() != null) Toast.makeText(getContext(), "Error Data: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);
                layoutEmpty.setVisibility(View.VISIBLE); // Tampilkan empty view kalau error

                // Pesan error yang lebih jelas untuk debugging
                String errorMsg = "Gagal koneksi server.";
                // networkResponse is set when the server replied with an error status, and its
                // body is shown decoded with the platform default charset. Without it, such as on
                // a timeout or no connection, the generic message stays.
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    errorMsg = "Server Error: " + new String(error.networkResponse.data);
                }
                if (getContext() != null) Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
            }
        });

        Volley.newRequestQueue(getContext()).add(request);
    }
}
