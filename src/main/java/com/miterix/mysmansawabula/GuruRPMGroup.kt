package com.miterix.mysmansawabula

// Class utama (Guru)
data class GuruRPMGroup(
    val nip: String,
    val nama: String,
    val listMapel: ArrayList<MapelRPM>,
    var selectedMapelIndex: Int = 0 // Index mapel yang sedang dipilih user (Tab Aktif)
)
