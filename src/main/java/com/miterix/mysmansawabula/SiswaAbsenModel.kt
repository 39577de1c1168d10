package com.miterix.mysmansawabula

/**
 * One student on an attendance list. status is a var because the manual attendance screen and
 * its adapter change it in place.
 */
data class SiswaAbsenModel(
    val nisn: String,
    val nama: String,
    val kelas: String,
    val kelompok: String,
    var status: String
)
