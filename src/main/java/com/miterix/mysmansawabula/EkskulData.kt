/*
 * Holds one record's name, coordinator, photo, member count and four attendance counts, all as
 * strings.
 */
package com.miterix.mysmansawabula

data class EkskulData(
    val id: String,
    val namaEkskul: String,
    val koordinator: String,
    val fotoKoordinator: String,
    val totalAnggota: String,
    val hadir: String,
    val sakit: String,
    val izin: String,
    val alpa: String
)
