/*
 * Holds one filter choice: its id, its name and a selected flag that can be changed.
 */
package com.miterix.mysmansawabula

data class FilterEkskul(val id: String, val nama: String, var isSelected: Boolean = false)
