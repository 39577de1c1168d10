/*
 * Lets a logged-in user change their password. The old, new and confirmation fields are checked
 * locally, then sent as a form POST together with the user id read from the USER_SESSION
 * preferences. onViewCreated binds the views, adds a layout listener that pads the scroll view
 * while the soft keyboard covers the form, and connects the save button to prosesGantiPassword.
 * The request goes through the application-wide Volley queue, so its callbacks may run after the
 * fragment is detached, and they check isAdded before showing toasts.
 */
package com.miterix.mysmansawabula

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.android.volley.toolbox.StringRequest
import com.google.android.material.textfield.TextInputEditText

import org.json.JSONObject

class PengaturanFragment : Fragment() {

    private lateinit var etPassLama: TextInputEditText
    private lateinit var etPassBaru: TextInputEditText
    private lateinit var etKonfirmasiPass: TextInputEditText
    private lateinit var btnSimpan: Button
    private lateinit var layoutLoading: RelativeLayout
    private lateinit var mainRoot: View
    private lateinit var scrollView: ScrollView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_pengaturan, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mainRoot = view.findViewById(R.id.mainRoot)
        scrollView = view.findViewById(R.id.scrollViewPengaturan)
        etPassLama = view.findViewById(R.id.etPassLama)
        etPassBaru = view.findViewById(R.id.etPassBaru)
        etKonfirmasiPass = view.findViewById(R.id.etKonfirmasiPass)
        btnSimpan = view.findViewById(R.id.btnSimpanPass)
        layoutLoading = view.findViewById(R.id.layoutLoading)

        // --- FITUR AGAR FORM TIDAK TERTUTUP KEYBOARD ---
        mainRoot.getViewTreeObserver().addOnGlobalLayoutListener {
            // Runs on every layout pass. The keyboard height is the root view height minus the
            // bottom of the visible frame, e.g. a root 2000 tall with the frame ending at 1200
            // gives 800, above the 300 threshold, so the bottom padding becomes 850. Anything up
            // to 15% of the height counts as no keyboard and resets the padding to 0.
            val r = Rect()
            mainRoot.getWindowVisibleDisplayFrame(r)
            val screenHeight = mainRoot.getRootView().getHeight()
            val keypadHeight = screenHeight - r.bottom
            if (keypadHeight > screenHeight * 0.15) {
                scrollView.setPadding(0, 0, 0, keypadHeight + 50)
            } else {
                scrollView.setPadding(0, 0, 0, 0)
            }
        }

        btnSimpan.setOnClickListener {
            prosesGantiPassword()
        }
    }

    private fun prosesGantiPassword() {
        // Trimming means outer spaces are never sent, and a field holding only spaces counts as
        // empty.
        val oldPass = etPassLama.text.toString().trim()
        val newPass = etPassBaru.text.toString().trim()
        val confirmPass = etKonfirmasiPass.text.toString().trim()

        // Checks run in order and stop at the first failure, so only one toast shows per tap.
        if (oldPass.isEmpty() || newPass.isEmpty() || confirmPass.isEmpty()) {
            Toast.makeText(context, "Semua kolom harus diisi!", Toast.LENGTH_SHORT).show()
            return
        }
        // Length is measured after trimming, so outer spaces do not count toward the six
        // characters.
        if (newPass.length < 6) {
            Toast.makeText(context, "Password baru minimal 6 karakter", Toast.LENGTH_SHORT).show()
            return
        }
        if (newPass != confirmPass) {
            Toast.makeText(context, "Konfirmasi password tidak cocok", Toast.LENGTH_SHORT).show()
            return
        }

        // The loading overlay appears only after every check passes; both callbacks hide it again.
        layoutLoading.visibility = View.VISIBLE
        val sharedPref = requireActivity().getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        // When no id is stored, 0 is sent as user_id.
        val userId = sharedPref.getInt("USER_ID", 0)

        // --- SESUAIKAN URL SAMPEYAN DI SINI ---
        val url = "https://sekolah.example/api/siswa/api_ganti_password.php"

        // The app's queue delivers the answer even after the fragment is gone.
        val queue = (requireActivity().application as MyApplication).requestQueue
        // An anonymous subclass is used so getParams can supply the form body; the lambdas capture
        // the trimmed values and userId as they were at click time.
        val request = object : StringRequest(Method.POST, url,
            { response ->
                layoutLoading.visibility = View.GONE
                // The response lambda holds this fragment, and the app-wide queue can deliver
                // after it is detached; isAdded guards the toasts and the field resets.
                if (isAdded) {
                    try {
                        val jsonObject = JSONObject(response)
                        if (jsonObject.getString("status") == "success") {
                            Toast.makeText(context, "Password Berhasil Diubah!", Toast.LENGTH_LONG).show()
                            // Fields are cleared only on success, so a rejected attempt keeps the
                            // input for another try.
                            etPassLama.setText("")
                            etPassBaru.setText("")
                            etKonfirmasiPass.setText("")
                        } else {
                            Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Toast.makeText(context, "Gagal memproses respon server", Toast.LENGTH_SHORT).show()
                    }
                }
            },
            {
                layoutLoading.visibility = View.GONE
                if (isAdded) Toast.makeText(context, "Gagal koneksi internet", Toast.LENGTH_SHORT).show()
            }) {
            // Volley calls this while building the POST body and sends the map as URL-encoded form
            // fields.
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["user_id"] = userId.toString()
                params["old_password"] = oldPass
                params["new_password"] = newPass
                return params
            }
        }

        queue.add(request)
    }
}
