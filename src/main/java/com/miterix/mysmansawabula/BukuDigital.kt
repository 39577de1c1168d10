/*
 * Holds one immutable record of eleven String fields, with value equality and copy from the data
 * class.
 */
package com.miterix.mysmansawabula

/**
 * jumlahDilihat and jumlahDidownload default to the text "0" when omitted.
 */
data class BukuDigital(
    val id: String,
    val judul: String,
    val mapel: String,
    val kelas: String,
    val kategori: String,
    val cover: String,
    val filePdf: String,
    val uploader: String,
    val tglUpload: String,
    val jumlahDilihat: String = "0",
    val jumlahDidownload: String = "0"
)
