/*
 * Shows a full-screen notice built entirely in code, with one TextView and no layout resource.
 */
package com.miterix.mysmansawabula

import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class PlaceholderActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Menampilkan pesan bahwa fitur sedang dikembangkan
        val textView = TextView(this).apply {
            text = "Fitur Sedang Dikembangkan\n(Segera Hadir)"
            // A float passed to textSize is read as scaled pixels, so it follows the user's
            // font-size setting.
            textSize = 20f
            gravity = Gravity.CENTER
            setTextColor(android.graphics.Color.BLACK)
        }
        // Setting the TextView as the content view makes it fill the window, which lets the
        // gravity center the text on screen.
        setContentView(textView)
    }
}
