package com.miterix.mysmansawabula

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Enrolls a student's face. Started from CariSiswaEnrollmentActivity with the extras NISN and
 * NAMA; for now it only shows its layout.
 */
class FaceEnrollmentActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_face_enrollment)
    }
}
