/*
 * Holds one row's values: times are kept as raw strings and trimmed for display, and the four
 * counts are Ints.
 */
package com.miterix.mysmansawabula

data class RiwayatEkskulModel(
    val kegiatanId: String,
    val tanggal: String,
    val tanggalFmt: String,
    val jamMulai: String,
    val jamSelesai: String,
    val materi: String,
    val lokasi: String,
    val namaKelompok: String,
    val jumHadir: Int,
    val jumSakit: Int,
    val jumIzin: Int,
    val jumAlpa: Int
)
