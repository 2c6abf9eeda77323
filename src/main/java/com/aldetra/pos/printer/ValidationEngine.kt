package com.aldetra.pos.printer

/**
 * Input checks for printer settings.
 */
object ValidationEngine {

    /** True for a dotted IPv4 address such as 127.0.0.1: four decimal parts of 0-255. */
    fun isIp(value: String): Boolean {
        val parts = value.trim().split(".")
        if (parts.size != 4) return false
        return parts.all { part ->
            part.isNotEmpty() && part.length <= 3 && part.all { it in '0'..'9' } && part.toInt() <= 255
        }
    }
}
