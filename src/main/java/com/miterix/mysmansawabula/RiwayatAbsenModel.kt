/*
 * Holds one attendance-history row: date, display date, attendance type, manual status with note,
 * and check-in and check-out time, status and color.
 */
package com.miterix.mysmansawabula

data class RiwayatAbsenModel(
    val tgl: String,
    val tgl_display: String,
    val tipe_absensi: String,
    val status_manual: String,
    val ket_manual: String,

    // Data Masuk
    val jam_masuk: String,
    val status_masuk: String,
    val color_masuk: String,

    // Data Pulang
    val jam_pulang: String,
    val status_pulang: String,
    val color_pulang: String
)
