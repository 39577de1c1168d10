/*
 * Immutable value record for one announcement, keeping every field, including both date fields, as
 * plain strings.
 */
package com.miterix.mysmansawabula

data class PengumumanModel(
    val id: String,
    val judul: String,
    val isi: String,
    val tanggal: String,
    val rawTanggal: String,
    val kategori: String,
    val pembuat: String,
    val lampiran: String
)
