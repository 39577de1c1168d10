package com.miterix.mysmansawabula

/**
 * One extracurricular session for the principal's monitoring list. jam is already joined as
 * "mulai - selesai", and the attendance counts are kept as Strings and shown as-is.
 */
data class KegiatanEkskul(
    val id: String,
    val tanggal: String,
    val jam: String,
    val materi: String,
    val kelompok: String,
    val guru: String,
    val hadir: String,
    val sakit: String,
    val izin: String,
    val alpa: String
)
