/*
 * Login screen that either skips straight to a dashboard or collects credentials and sends them to
 * the login endpoint. On start it checks the "USER_SESSION" preferences, and a stored "NAMA" key
 * counts as a live session. A successful login writes the returned profile into those same
 * preferences. Both paths end in bukaDashboard, which picks an activity by role ID and clears the
 * session when the role has no activity. setLoading brackets each request, and an insets listener
 * keeps the focused field visible above the keyboard.
 */
package com.miterix.mysmansawabula

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.android.volley.DefaultRetryPolicy
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import java.util.Calendar

import org.json.JSONException
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    // Deklarasi View
    private lateinit var etUsername: EditText
    private lateinit var etPassword: EditText
    private lateinit var btnLogin: Button
    private lateinit var progressBar: ProgressBar

    // Deklarasi ScrollView utama
    private lateinit var scrollView: ScrollView

    // Alamat API Login
    private val URL_LOGIN = "https://school.example/api/api_login_native.php"

    // Antrian request dipakai ulang untuk semua percobaan login
    private var requestQueue: RequestQueue? = null

    /**
     * The session check runs before setContentView, so a returning user never inflates the login
     * layout. The early return matters because the lateinit views below stay unassigned on that
     * path.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        // Cek Session
        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        // Only a successful login writes "NAMA", so its presence marks a session. A missing
        // ROLE_ID reads as 0, which falls into bukaDashboard's else branch and wipes the stored
        // session.
        if (sharedPref.contains("NAMA")) {
            val roleId = sharedPref.getInt("ROLE_ID", 0)
            bukaDashboard(roleId)
            return
        }

        // This must come before every findViewById call, or the lookups find no views.
        setContentView(R.layout.activity_main)

        // --- SETUP STATUS BAR & KEYBOARD ---
        // 1. Izinkan window menggambar latar status bar
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // 2. Set warna status bar
        window.statusBarColor = Color.parseColor("#0D47A1") // Warna Biru Brand Anda

        // 3. Hubungkan ScrollView dari XML
        scrollView = findViewById(R.id.mainScrollView)

        // pasang kode ini agar input keyboard masuk otomatis ke ScrollView
        setupWindowInsets()
        // -------------------------------------------

        // Init View Lainnya
        etUsername = findViewById(R.id.etUsername)
        etPassword = findViewById(R.id.etPassword)
        btnLogin = findViewById(R.id.btnLogin)
        progressBar = findViewById(R.id.progressBar)
        val tvCopyright = findViewById<TextView>(R.id.tvCopyright)

        // Set Tahun Dinamis
        val year = Calendar.getInstance().get(Calendar.YEAR)
        tvCopyright.text = "© $year MySchool Portal. All Rights Reserved."

        btnLogin.setOnClickListener {
            val user = etUsername.text.toString().trim()
            // Both fields are trimmed, so a password with leading or trailing spaces is sent
            // without them.
            val pass = etPassword.text.toString().trim()

            // A blank field shows a toast and sends no request.
            if (user.isNotEmpty() && pass.isNotEmpty()) {
                loginProses(user, pass)
            } else {
                Toast.makeText(this, "Username dan Password wajib diisi!", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Fungsi Magic agar keyboard berfungsi mulus tanpa layar turun
    private fun setupWindowInsets() {
        // The listener sits on the ScrollView, so it receives the window insets whenever the
        // keyboard opens or closes.
        ViewCompat.setOnApplyWindowInsetsListener(scrollView) { v, windowInsets ->
            val imeVisible = windowInsets.isVisible(WindowInsetsCompat.Type.ime())
            val imeHeight = windowInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            // The padding equals the keyboard height while the keyboard is shown and drops back to
            // 0 when it hides, which restores the full scroll area.
            val paddingBottom = if (imeVisible) imeHeight else 0

            v.setPadding(0, 0, 0, paddingBottom)

            if (imeVisible) {
                // The 150 ms delay lets the new bottom padding lay out before scrolling. The
                // scroll target places the focused field's bottom plus 50 px at the bottom of the
                // visible area above the keyboard, in ScrollView coordinates.
                v.postDelayed({
                    currentFocus?.let { view ->
                        if (view is EditText) {
                            val rect = Rect()
                            view.getDrawingRect(rect)
                            (v as ScrollView).offsetDescendantRectToMyCoords(view, rect)
                            // Example: a field ending at 900, a ScrollView 1600 tall and a padding
                            // of 700 give 900 + 50 − (1600 − 700) = 50, so the view scrolls down
                            // 50 px.
                            v.smoothScrollTo(0, rect.bottom + 50 - (v.height - v.paddingBottom))
                        }
                    }
                }, 150)
            }
            // Returning CONSUMED stops these insets from reaching the ScrollView's children, so
            // the bottom padding is the only adjustment made.
            WindowInsetsCompat.CONSUMED
        }
    }

    /**
     * setLoading(true) disables the button until either listener runs, which blocks a second tap
     * from sending a duplicate request.
     */
    private fun loginProses(user: String, pass: String) {
        // TAMPILKAN LOADING
        setLoading(true)

        val stringRequest = object : StringRequest(Method.POST, URL_LOGIN,
            Response.Listener { response ->
                // SEMBUNYIKAN LOADING
                setLoading(false)

                // An empty body skips JSON parsing and shows its own message.
                if (response.isNullOrEmpty()) {
                    Toast.makeText(this@MainActivity, "Server memberikan respon kosong!", Toast.LENGTH_SHORT).show()
                } else {
                    try {
                        val json = JSONObject(response)
                        if (json.optString("status") == "success") {
                            // The ID is read as a string, so both the number 3 and the string "3"
                            // become 3. Any text that isn't a number becomes 0, which
                            // bukaDashboard turns away.
                            val roleIdString = json.optString("role_id", "0")
                            val roleId = roleIdString.toIntOrNull() ?: 0

                            // Simpan Data User ke session
                            val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
                            val editor = sharedPref.edit()
                            editor.putString("NAMA", json.optString("nama", "User"))
                            editor.putInt("ROLE_ID", roleId)
                            editor.putString("FOTO_PROFIL", json.optString("foto_profil", ""))

                            editor.putInt("USER_ID", json.optInt("user_id", 0))
                            editor.putString("NIP_USERNAME", json.optString("username", user))

                            // A value of "1", the number 1 or true all set IS_WALI. Any other
                            // value leaves it false.
                            val isWaliRaw = json.optString("is_wali_kelas", "0")
                            editor.putBoolean("IS_WALI", isWaliRaw == "1" || json.optBoolean("is_wali_kelas", false))
                            editor.putString("NAMA_KELAS", json.optString("nama_kelas", ""))
                            // apply writes to disk in the background. The next call does not wait
                            // for it, because it takes roleId as an argument instead of reading it
                            // back.
                            editor.apply()

                            Toast.makeText(this@MainActivity, "Login Berhasil!", Toast.LENGTH_SHORT).show()
                            bukaDashboard(roleId)

                        } else {
                            // When the status isn't "success", the server's message is shown, with
                            // a fixed fallback text.
                            val pesan = json.optString("message", "Username atau Password Salah")
                            Toast.makeText(this@MainActivity, pesan, Toast.LENGTH_LONG).show()
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        Toast.makeText(this@MainActivity, "Format Data Salah: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            },
            Response.ErrorListener { error ->
                // SEMBUNYIKAN LOADING
                setLoading(false)

                val message = when {
                    // An HTTP status is checked first. An error that carries a response is
                    // therefore reported by its code even if it came from a retry.
                    error.networkResponse != null -> "Server Error (${error.networkResponse.statusCode})"
                    error is TimeoutError -> "Koneksi Timeout. Cek internet Anda."
                    else -> "Tidak dapat terhubung ke server. Cek internet."
                }
                Toast.makeText(this@MainActivity, message, Toast.LENGTH_LONG).show()
            }) {
            // Volley sends these pairs as the form-encoded POST body.
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["username"] = user
                params["password"] = pass
                return params
            }
        }

        // Each attempt waits 10 s, with one retry and a multiplier of 1.0. The retry also waits 10
        // s, so the error listener can take about 20 s to fire.
        stringRequest.retryPolicy = DefaultRetryPolicy(10000, 1, 1.0f)
        // One queue is built on the first login attempt, reused afterwards and stopped in onDestroy.
        val queue: RequestQueue = requestQueue ?: Volley.newRequestQueue(this).also { requestQueue = it }
        queue.add(stringRequest)
    }

    override fun onDestroy() {
        // Stopping the queue halts its dispatchers when the activity goes away. Clearing the field
        // ties any later queue to a new activity.
        requestQueue?.stop()
        requestQueue = null
        super.onDestroy()
    }

    // FUNGSI HELPER UNTUK LOADING
    private fun setLoading(isLoading: Boolean) {
        if (isLoading) {
            btnLogin.text = "" // Hapus teks tombol
            btnLogin.isEnabled = false // Matikan klik
            progressBar.visibility = View.VISIBLE // Munculkan loading
        } else {
            btnLogin.text = "LOGIN" // Tulis ulang teks
            btnLogin.isEnabled = true // Hidupkan klik
            progressBar.visibility = View.GONE // Sembunyikan loading
        }
    }

    /**
     * The same routing serves both a stored session and a fresh login. Roles 3 and 4 share the
     * teacher dashboard.
     */
    private fun bukaDashboard(roleId: Int) {
        val intent = when (roleId) {
            2 -> Intent(this, DashboardKepsekActivity::class.java)

            3 -> Intent(this, DashboardGuruActivity::class.java)
            4 -> Intent(this, DashboardGuruActivity::class.java)

            5 -> Intent(this, MainContainerActivity::class.java)

            6 -> Intent(this, DashboardOrtuActivity::class.java)

            else -> null
        }

        if (intent != null) {
            // Clearing the task removes this login screen from the back stack, so Back from the
            // dashboard does not return here.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            finish()
        } else {
            // Role 1 gets its own message, and every other unmatched ID is shown in the toast.
            val pesan = if (roleId == 1) "Admin harap login melalui Laptop/PC" else "Akses ditolak (Role ID: $roleId)"
            Toast.makeText(this, pesan, Toast.LENGTH_LONG).show()
            val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
            // Clearing the session makes the next launch show the form again. Without it, onCreate
            // would find "NAMA" and reject the user on every start.
            sharedPref.edit().clear().apply()
        }
    }
}
