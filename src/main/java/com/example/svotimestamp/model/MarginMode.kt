/*
 * Lists the margin choices, none, one line or printable, each labeled.
 */
package com.example.svotimestamp.model

enum class MarginMode(val label: String) {
    NONE("None"),
    ONE_LINE("One line"),
    PRINTABLE("Printable")
}
