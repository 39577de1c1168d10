package com.miterix.mysmansawabula

// Data class untuk menyimpan daftar Kelas yang diajar guru
data class KelasGuru(
    val id: String,
    val nama: String
) {
    /**
     * Returns only the name, so adapters that show items through toString, such as ArrayAdapter,
     * list the class name rather than the id.
     */
    override fun toString(): String {
        return nama
    }
}
