/*
 * Immutable record of four string fields: tanggal, materi, jam and status.
 */
package com.miterix.mysmansawabula

data class RiwayatAbsenEkskul(
    val tanggal: String,
    val materi: String,
    val jam: String,
    val status: String
)
