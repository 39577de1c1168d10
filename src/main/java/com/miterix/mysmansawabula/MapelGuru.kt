package com.miterix.mysmansawabula

// Data class untuk menyimpan daftar Mata Pelajaran yang diajar guru
data class MapelGuru(
    val id: String,
    val nama: String
) {
    /**
     * Returns only the name, so adapters that show items through toString, such as ArrayAdapter,
     * list the subject name rather than the id.
     */
    override fun toString(): String {
        return nama
    }
}
