/*
 * Schedule entry; the activity fills only type ITEM rows with jam, mapel, guru and ruang.
 */
package com.miterix.mysmansawabula

data class JadwalModel(
    val type: String,
    val hari: String? = null,
    val jumlahMapel: Int = 0,
    val jam: String? = null,
    val mapel: String? = null,
    val guru: String? = null,
    val ruang: String? = null,
    val pesan: String? = null
)
