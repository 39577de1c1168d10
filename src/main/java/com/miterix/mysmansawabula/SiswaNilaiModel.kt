package com.miterix.mysmansawabula

/**
 * One student row on the grade input screen. nilai is a var because InputNilaiAdapter writes the
 * typed grade straight into the item.
 */
data class SiswaNilaiModel(
    val nisn: String,
    val nama: String,
    var nilai: String
)
