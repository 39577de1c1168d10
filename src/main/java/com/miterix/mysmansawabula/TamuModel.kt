/*
 * Holds one guest entry as plain strings; the adapter styles rows from kategori and status.
 */
package com.miterix.mysmansawabula

data class TamuModel(
    val idGabung: String, val kategori: String, val namaLengkap: String,
    val asal: String, val bertemu: String, val keperluan: String,
    val status: String, val jamDatang: String
)
