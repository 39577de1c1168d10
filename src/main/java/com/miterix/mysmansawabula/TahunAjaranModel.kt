package com.miterix.mysmansawabula

/**
 * One school year for the guest book filter. An empty id stands for all years.
 */
data class TahunAjaranModel(
    val id: String,
    val nama: String
)
