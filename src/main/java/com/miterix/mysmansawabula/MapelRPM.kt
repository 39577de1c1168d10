/*
 * Holds one subject record with grade, upload and validation fields, several file fields and a
 * list of MultiRPMData entries; toString builds the label shown for it.
 */
package com.miterix.mysmansawabula

data class MapelRPM(
    val mapelId: String,
    val mapelNama: String,
    val tingkatKelas: String,
    val rpmId: String,
    val tglUpload: String,
    val statusValidasi: String,
    val fileMinggu: String,
    val fileCp: String,
    val fileAtp: String,
    val fileProta: String,
    val filePromesGanjil: String,
    val filePromesGenap: String,
    val catatan: String,
    val listMultiRpm: ArrayList<MultiRPMData>
) {
    override fun toString(): String {
        // An empty grade or the literal text "null" gives the bare name; otherwise "Fisika" with
        // grade "10" gives "Fisika (Kelas 10)".
        if (tingkatKelas.isNotEmpty() && tingkatKelas != "null") {
            return "$mapelNama (Kelas $tingkatKelas)"
        }
        return mapelNama
    }
}
