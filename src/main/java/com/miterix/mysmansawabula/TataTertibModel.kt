/*
 * Immutable value holding one entry's description, points text and type string.
 */
package com.miterix.mysmansawabula

data class TataTertibModel(
    val deskripsi: String,
    val poin: String,
    val tipe: String // "PELANGGARAN" atau "PRESTASI"
)
