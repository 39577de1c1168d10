/*
 * Holds one record's attendance counts as strings, plus a mutable isExpanded flag that defaults to
 * false.
 */
package com.miterix.mysmansawabula

data class EkskulModel(
    val id: String,
    val nama: String,
    val kelompok: String,
    val hadir: String,
    val sakit: String,
    val izin: String,
    val alpa: String,
    var isExpanded: Boolean = false // Status untuk buka/tutup kartu
)
