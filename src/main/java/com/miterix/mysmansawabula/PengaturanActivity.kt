/*
 * Loads a user profile from a server into an editable form, lets the user pick a new photo and
 * optionally change the password, then posts everything back. onCreate binds the views, wires the
 * listeners and starts loadDataProfil, which sends mode get_data with the NIP from the
 * USER_SESSION preferences. Picking an image fills selectedImageBytes, which simpanPerubahan
 * attaches as a multipart file part next to the form fields in mode update_data. On success it
 * updates the session, clears the password fields and reloads the profile. Both requests share one
 * lazily created Volley queue, which is stopped in onDestroy.
 */
package com.miterix.mysmansawabula

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.Calendar

/**
 * Every view field is a lateinit bound in initViews, so any code reading one must run after
 * onCreate has called initViews, or it throws UninitializedPropertyAccessException.
 */
class PengaturanActivity : AppCompatActivity() {

    // Views
    private lateinit var imgFoto: ImageView
    private lateinit var btnGantiFoto: TextView
    private lateinit var etNama: EditText
    private lateinit var etNip: EditText
    internal lateinit var etTempat: EditText
    internal lateinit var etTanggal: EditText
    internal lateinit var spKelamin: Spinner
    internal lateinit var etAlamat: EditText
    internal lateinit var etTelp: EditText
    internal lateinit var etPendidikan: EditText

    // Password Views
    private lateinit var etPassLama: EditText
    private lateinit var etPassBaru: EditText
    private lateinit var etPassKonfirm: EditText
    private lateinit var btnSimpan: Button
    
    // Logic
    private var selectedImageUri: Uri? = null
    /**
     * Stays null until the picker returns an image, and while null getByteData adds no file part.
     * It is never cleared after a successful save, so a later save sends the same bytes again.
     */
    internal var selectedImageBytes: ByteArray? = null

    /**
     * Bound in onCreate before the layout listener is added, because that listener changes its
     * padding.
     */
    private lateinit var scrollView: ScrollView

    /**
     * Created on first access with this activity as its context; loadDataProfil in onCreate is
     * normally that first access, and both network methods add to this same queue.
     */
    private val requestQueue by lazy { Volley.newRequestQueue(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_pengaturan)

        // --- STATUS BAR ---
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // The status bar color only takes effect while FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set,
        // which is why the flag is added on the line above.
        window.statusBarColor = Color.parseColor("#0D47A1") // Warna Biru

        // --- RESPONSIF KEYBOARD ---
        scrollView = findViewById(R.id.settingsScrollView)
        val contentView = window.decorView
        // Padding dasar sekitar 15dp dalam pixel
        val padding15dp = (15 * resources.displayMetrics.density).toInt()
        
        // Runs on every global layout pass and treats any gap between the root view's height and
        // the bottom of the visible frame as keyboard height.
        contentView.viewTreeObserver.addOnGlobalLayoutListener {
            val r = Rect()
            contentView.getWindowVisibleDisplayFrame(r)
            val screenHeight = contentView.rootView.height
            // Example: root height 2000 px and visible bottom 1200 px gives 800 px, which is above
            // the 300 px threshold, so the bottom padding becomes 800 px and fields behind the
            // keyboard can scroll into view.
            val keypadHeight = screenHeight - r.bottom

            if (keypadHeight > screenHeight * 0.15) { // 0.15 is arbitrary threshold for keyboard open
                 // Keyboard is open: ADD BOTTOM PADDING equal to keyboard height
                 scrollView.setPadding(padding15dp, padding15dp, padding15dp, keypadHeight)
            } else {
                 // Keyboard is closed: Reset to normal padding
                 scrollView.setPadding(padding15dp, padding15dp, padding15dp, padding15dp)
            }
        }

        // The order matters: setupListeners and loadDataProfil both use views that only initViews
        // assigns.
        initViews()
        setupListeners()
        loadDataProfil()
    }

    override fun onDestroy() {
        // Stops the queue's dispatcher threads once the screen is destroyed. Requests still
        // waiting in the queue are not processed after that.
        requestQueue.stop()
        super.onDestroy()
    }

    private fun initViews() {
        imgFoto = findViewById(R.id.imgFotoProfil)
        btnGantiFoto = findViewById(R.id.btnGantiFoto)
        etNama = findViewById(R.id.etNamaLengkap)
        etNip = findViewById(R.id.etNip)
        etTempat = findViewById(R.id.etTempatLahir)
        etTanggal = findViewById(R.id.etTanggalLahir)
        spKelamin = findViewById(R.id.spJenisKelamin)
        etAlamat = findViewById(R.id.etAlamat)
        etTelp = findViewById(R.id.etNoTelp)
        etPendidikan = findViewById(R.id.etPendidikan)
        
        etPassLama = findViewById(R.id.etPassLama)
        etPassBaru = findViewById(R.id.etPassBaru)
        etPassKonfirm = findViewById(R.id.etPassKonfirm)
        btnSimpan = findViewById(R.id.btnSimpan)
        
        // Setup Spinner Adapter
        val genders = arrayOf("Laki-laki", "Perempuan")
        // The array order is a contract: position 0 is sent as "L" and position 1 as "P" in
        // simpanPerubahan, and loadDataProfil selects positions by the same mapping.
        val gendersAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, genders)
        spKelamin.adapter = gendersAdapter
    }

    private fun setupListeners() {
        btnGantiFoto.setOnClickListener {
            // Lets any app or content provider return an image URI; the result comes back through
            // imagePickerLauncher.
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "image/*"
            imagePickerLauncher.launch(intent)
        }

        etTanggal.setOnClickListener {
            // The dialog always opens at today's date, not at the date already in the field.
            val c = Calendar.getInstance()
            val year = c.get(Calendar.YEAR)
            val month = c.get(Calendar.MONTH)
            val day = c.get(Calendar.DAY_OF_MONTH)

            val datePickerDialog = DatePickerDialog(this, { _, year, monthOfYear, dayOfMonth ->
                // Format YYYY-MM-DD
                val strDate = String.format("%d-%02d-%02d", year, monthOfYear + 1, dayOfMonth)
                etTanggal.setText(strDate)
            }, year, month, day)
            datePickerDialog.show()
        }
        
        // Listener Simpan
        btnSimpan.setOnClickListener {
            simpanPerubahan()
        }
        
        // Password Toggle Listeners (Using OnTouchListener for Right Drawable)
        setupPasswordToggle(etPassLama)
        setupPasswordToggle(etPassBaru)
        setupPasswordToggle(etPassKonfirm)
    }
    
    /**
     * Shows or hides the password when the user taps the field's end drawable, swapping the icon
     * to match the new state.
     */
    private fun setupPasswordToggle(editText: EditText) {
        editText.setOnTouchListener { v, event ->
            val DRAWABLE_RIGHT = 2
            val drawableRight = editText.compoundDrawables[DRAWABLE_RIGHT]
            if (event.action == MotionEvent.ACTION_UP && drawableRight != null) {
                // If touch is inside the drawable area (Right side)
                if (event.rawX >= (editText.right - drawableRight.bounds.width() - editText.paddingEnd)) { // rough calculation
                     // Changing the transformation method resets the cursor, so the selection end
                     // is saved here and restored after the swap.
                     val selection = editText.selectionEnd
                     if (editText.transformationMethod is PasswordTransformationMethod) {
                         // Show Password
                         editText.transformationMethod = HideReturnsTransformationMethod.getInstance()
                         editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_visibility, 0)
                     } else {
                         // Hide Password
                         editText.transformationMethod = PasswordTransformationMethod.getInstance()
                         editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_visibility_off, 0)
                     }
                     editText.setSelection(selection)
                     v.performClick()
                     // Consuming the up event keeps the tap on the icon from also moving the
                     // cursor.
                     return@setOnTouchListener true
                }
            }
            // Touches elsewhere, and all non-up events, fall through to the EditText's normal
            // focus and cursor handling.
            return@setOnTouchListener false
        }
    }

    /**
     * Fills the form from the server. It is called once in onCreate and again after every
     * successful save.
     */
    private fun loadDataProfil() {
        // Ambil NIP dari Session
        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        // A missing session value becomes an empty string, and the request is still sent with it.
        val nip = sharedPref.getString("NIP_USERNAME", "") ?: ""
        
        val url = "https://school.example/api/guru/api_pengaturan.php"
        
        val stringRequest = object : StringRequest(Request.Method.POST, url,
            Response.Listener { response ->
                try {
                    val jsonObject = JSONObject(response)
                    // getString throws if "status" is absent, so a malformed reply lands in the
                    // catch and shows "Error memuat data".
                    if (jsonObject.getString("status") == "success") {
                        val data = jsonObject.getJSONObject("data")
                        
                        // Each getString throws on a missing key. One absent field stops the
                        // remaining fields, the gender and the photo from being set.
                        etNip.setText(data.getString("nip"))
                        etNama.setText(data.getString("nama_lengkap"))
                        etTempat.setText(data.getString("tempat_lahir"))
                        etTanggal.setText(data.getString("tanggal_lahir"))
                        etAlamat.setText(data.getString("alamat"))
                        etTelp.setText(data.getString("nomor_telepon"))
                        etPendidikan.setText(data.getString("pendidikan_terakhir"))
                        
                        // Only "P" in either case selects Perempuan; any other value, empty
                        // included, selects position 0.
                        val gender = data.getString("jenis_kelamin") // L or P
                        if (gender.equals("P", ignoreCase = true)) {
                             spKelamin.setSelection(1) // Perempuan
                        } else {
                             spKelamin.setSelection(0) // Laki-laki
                        }
                        
                        // Load Photo
                        val fotoPath = data.getString("foto_profil")
                        // foto_profil is treated as a path relative to the server root.
                        val fullUrl = "https://school.example/$fotoPath"
                        
                        // Both disk and memory caches are skipped, so a photo replaced under the
                        // same path is fetched again instead of showing the old image.
                        Glide.with(this)
                            .load(fullUrl)
                            .placeholder(R.drawable.logo_sekolah)
                            // --- TANPA CACHE GAMBAR ---
                            .diskCacheStrategy(DiskCacheStrategy.NONE) 
                            .skipMemoryCache(true)
                            // ------------------------
                            .circleCrop()
                            .into(imgFoto)
                            
                    } else {
                        // The server's own message is shown when the status is anything other than
                        // "success".
                        Toast.makeText(this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(this, "Error memuat data", Toast.LENGTH_SHORT).show()
                }
            },
            Response.ErrorListener {
                Toast.makeText(this, "Gagal koneksi", Toast.LENGTH_SHORT).show()
            }) {
            // Volley form-encodes these pairs as the POST body; mode tells the endpoint which
            // action to run.
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["mode"] = "get_data"
                params["nip"] = nip
                return params
            }
        }
        requestQueue.add(stringRequest)
    }

    /**
     * Validates the form, then sends the profile fields, the optional password change and the
     * optional photo in one multipart POST.
     */
    private fun simpanPerubahan() {
        val nama = etNama.text.toString().trim()
        val passLama = etPassLama.text.toString().trim()
        val passBaru = etPassBaru.text.toString().trim()
        val passKonf = etPassKonfirm.text.toString().trim()
        
        // Validasi Sederhana
        if (nama.isEmpty()) {
            Toast.makeText(this, "Nama Lengkap wajib diisi", Toast.LENGTH_SHORT).show()
            return
        }
        
        // All password checks run only when a new password is typed. Otherwise the old and
        // confirmation fields are ignored and no password parameters are sent.
        if (passBaru.isNotEmpty()) {
            if (passLama.isEmpty()) {
                 Toast.makeText(this, "Masukkan sandi lama untuk mengganti sandi", Toast.LENGTH_SHORT).show()
                 return
            }
             // Example: "abc12" has 5 characters after trimming, so it is rejected before any
             // request is built.
             if (passBaru.length < 6) {
                 Toast.makeText(this, "Sandi baru minimal 6 karakter", Toast.LENGTH_SHORT).show()
                 return
            }
            if (passBaru != passKonf) {
                Toast.makeText(this, "Konfirmasi sandi tidak cocok", Toast.LENGTH_SHORT).show()
                return
            }
        }
        
        // The button stays disabled until one of the two listeners below re-enables it, which
        // blocks a double submission while the request is in flight.
        btnSimpan.isEnabled = false
        btnSimpan.text = "Menyimpan..."
        
        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        val nip = sharedPref.getString("NIP_USERNAME", "") ?: ""
        
        val url = "https://school.example/api/guru/api_pengaturan.php"
        
        // Multipart Request for Image + Data
        val multipartRequest = object : VolleyMultipartRequest(Request.Method.POST, url,
            Response.Listener { response ->
                btnSimpan.isEnabled = true
                btnSimpan.text = "SIMPAN PERUBAHAN"
                
                try {
                    // The raw response bytes are decoded with the platform default charset before
                    // JSON parsing.
                    val resultJson = String(response.data)
                    val jsonObj = JSONObject(resultJson)
                    if (jsonObj.getString("status") == "success") {
                         Toast.makeText(this@PengaturanActivity, "Profil Berhasil Diperbarui!", Toast.LENGTH_LONG).show()
                         
                         // --- UPDATE SHARED PREFERENCES IF SUCCESS ---
                         val editor = sharedPref.edit()
                         // Only the name and, when the reply has one, the photo are written to the
                         // session. The other edited fields stay server-side.
                         editor.putString("NAMA", nama) // Update nama di sesi
                         
                         // Cek jika ada 'new_photo' di response untuk update URL foto di session
                         if (jsonObj.has("new_photo")) {
                             val newPhotoPath = jsonObj.getString("new_photo")
                             // new_photo is treated as a bare file name under assets/user_photos,
                             // unlike foto_profil in loadDataProfil, which is a root-relative
                             // path.
                             val fullPhotoUrl = "https://school.example/assets/user_photos/$newPhotoPath"
                             editor.putString("FOTO_PROFIL", fullPhotoUrl)
                         }
                         
                         // apply writes the preferences asynchronously and does not report
                         // failure.
                         editor.apply()
                         
                         // Reset Password Fields
                         etPassLama.setText("")
                         etPassBaru.setText("")
                         // With the fields empty, the next save skips the password checks and
                         // sends no password parameters.
                         etPassKonfirm.setText("")
                         
                         // Refresh Data Tampilan
                         loadDataProfil()
                         
                    } else {
                        Toast.makeText(this@PengaturanActivity, jsonObj.getString("message"), Toast.LENGTH_LONG).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(this@PengaturanActivity, "Error response", Toast.LENGTH_SHORT).show()
                }
            },
            Response.ErrorListener {
                btnSimpan.isEnabled = true
                btnSimpan.text = "SIMPAN PERUBAHAN"
                Toast.makeText(this@PengaturanActivity, "Gagal koneksi", Toast.LENGTH_SHORT).show()
            }) {
            
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["mode"] = "update_data"
                params["nip"] = nip
                params["nama_lengkap"] = nama
                params["tempat_lahir"] = etTempat.text.toString().trim()
                params["tanggal_lahir"] = etTanggal.text.toString().trim()
                // Uses the same mapping as the spinner adapter: position 0 is "L" and position 1
                // is "P".
                params["jenis_kelamin"] = if (spKelamin.selectedItemPosition == 0) "L" else "P"
                params["alamat"] = etAlamat.text.toString().trim()
                params["nomor_telepon"] = etTelp.text.toString().trim()
                params["pendidikan_terakhir"] = etPendidikan.text.toString().trim()
                
                // passLama and passBaru come from the values trimmed before validation, not from a
                // fresh read of the fields.
                if (passBaru.isNotEmpty()) {
                    params["password_lama"] = passLama
                    params["password_baru"] = passBaru
                }
                
                return params
            }
            
            // Returns an empty map when no image was picked, so the request then carries only the
            // text parameters.
            override fun getByteData(): Map<String, DataPart>? {
                val params = HashMap<String, DataPart>()
                if (selectedImageBytes != null) {
                     // The part is always named profile_pic.jpg and typed image/jpeg, whatever
                     // format the picked file actually has.
                     params["foto_profil"] = DataPart("profile_pic.jpg", selectedImageBytes!!, "image/jpeg")
                }
                return params
            }
        }
        
        // Add request to queue
        requestQueue.add(multipartRequest)
    }

    /**
     * Registered as a property initializer, so registration happens while the activity is being
     * constructed, before it is started, as registerForActivityResult requires.
     */
    private val imagePickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            val data = result.data
            val uri = data?.data
            if (uri != null) {
                selectedImageUri = uri
                // Load preview ke ImageView
                Glide.with(this).load(uri).circleCrop().into(imgFoto)
                
                // Convert URI to ByteArray for Volley Upload
                val inputStream = contentResolver.openInputStream(uri)
                // use closes the stream after getBytes has copied the whole image into memory.
                selectedImageBytes = inputStream!!.use { getBytes(it) }
            }
        }
    }
    
    // Helper to convert Stream to Byte Array
    private fun getBytes(inputStream: InputStream): ByteArray {
        val byteBuffer = ByteArrayOutputStream()
        val bufferSize = 1024
        val buffer = ByteArray(bufferSize)
        var len: Int
        // also assigns the byte count to len inside the loop condition, so each pass both reads
        // and checks for end of stream.
        while (inputStream.read(buffer).also { len = it } != -1) {
            // Only the first len bytes are written, because the last read usually fills just part
            // of the buffer.
            byteBuffer.write(buffer, 0, len)
        }
        return byteBuffer.toByteArray()
    }
}
