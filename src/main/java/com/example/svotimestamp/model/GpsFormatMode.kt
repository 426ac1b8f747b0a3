/*
 * Lists the coordinate formats; each label carries a sample of its format, and NONE's label says
 * coordinates are hidden.
 */
package com.example.svotimestamp.model

enum class GpsFormatMode(val label: String) {
    DMS("DMS (6°11'55\"S 106°44'31\"E)"),
    DECIMAL("Decimal (-6.198687, 106.742111)"),
    LAT_LON_PREFIX("Lat: -6.198687 Lon: 106.742111"),
    UTM("UTM (48M 692710 9314492)"),
    NONE("Sembunyikan Koordinat GPS (None)")
}
