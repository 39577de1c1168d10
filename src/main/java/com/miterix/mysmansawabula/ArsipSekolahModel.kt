package com.miterix.mysmansawabula

/**
 * Value holder for one archive row; isMine decides whether the options button appears.
 */
data class ArsipSekolahModel(
    val id: String,
    val judul: String,
    val deskripsi: String,
    val tipe: String,         // PDF, DOCX, dll
    val tanggal: String,      // Tanggal upload
    val fullUrl: String,      // Link download
    val visibilitas: String,  // publik / privat
    val isMine: Boolean,      // Apakah file punya user yang login
    val uploader: String      // Nama pengunggah
)
