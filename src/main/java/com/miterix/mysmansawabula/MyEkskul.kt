/*
 * Holds five string fields for one record, all set at construction.
 */
package com.miterix.mysmansawabula

data class MyEkskul(
    val id: String, val nama: String, val kelompok: String,
    val pembina: String, val totalHadir: String
)
