/*
 * Immutable value holding four strings: nama, kelas, status and keterangan.
 */
package com.miterix.mysmansawabula

data class DetailAbsensi(val nama: String, val kelas: String, val status: String, val keterangan: String)
