/*
 * Pairs a color's name with its color held as an Int.
 */
package com.example.svotimestamp.model

data class ColorOption(
    val name: String,
    val colorInt: Int
)
