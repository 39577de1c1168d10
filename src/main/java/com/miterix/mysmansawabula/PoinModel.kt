/*
 * Holds one dated and timed points record, with every field, including poinDisplay, kept as a
 * string.
 */
package com.miterix.mysmansawabula

data class PoinModel(
    val tanggal: String,
    val jam: String,
    val deskripsi: String,
    val catatan: String,
    val pencatat: String,
    val poinDisplay: String,
    val jenis: String
)
