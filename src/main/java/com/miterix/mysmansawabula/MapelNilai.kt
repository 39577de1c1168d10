/*
 * Groups the three strings namaMapel, kkm and listNilai into one value, with data-class equality
 * and copy.
 */
package com.miterix.mysmansawabula

data class MapelNilai(
    val namaMapel: String,
    val kkm: String,
    val listNilai: String
)
