/*
 * Holds one history entry as raw strings taken from the server JSON.
 */
package com.miterix.mysmansawabula

data class RiwayatPoinModel(
    val tgl: String,
    val tgl_display: String,
    val waktu_input: String,
    val desc: String,
    val skor: String,
    val kategori: String,
    val tanda: String
)
