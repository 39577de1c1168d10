/*
 * Pairs a file identifier with its file path, both held as strings.
 */
package com.miterix.mysmansawabula

data class MultiRPMData(
    val idFile: String,
    val filePath: String
)
