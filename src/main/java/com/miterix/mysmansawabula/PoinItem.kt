/*
 * Holds one id, name and points entry, with the points kept as a string.
 */
package com.miterix.mysmansawabula

data class PoinItem(val id: String, val nama: String, val poin: String)
