package com.miterix.mysmansawabula

/**
 * fotoProfil may be empty or the text "null". The adapter then shows a default photo.
 */
data class AnggotaEkskulModel(
    val anggotaId: String,
    val nisn: String,
    val nama: String,
    val kelas: String,
    val gender: String,
    val status: String,
    val fotoProfil: String   // Nama file foto profil di server
)
