/*
 * Immutable value of five strings, compared and copied field by field as a data class.
 */
package com.miterix.mysmansawabula

data class RiwayatAbsen(
    val tanggal: String,
    val jamMasuk: String,
    val statusMasuk: String,
    val jamPulang: String,
    val statusPulang: String
)
