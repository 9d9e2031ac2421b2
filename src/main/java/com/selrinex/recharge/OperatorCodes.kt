/*
 * Converts an operator name into a short operator code, with separate tables for mobile prepaid
 * and DTH. Lookup first tries an exact match on the trimmed, uppercased name, then falls back to
 * substring checks. If nothing matches, it returns the cleaned name itself rather than an empty or
 * default code.
 */
package com.selrinex.recharge

/**
 * Mapping of operator names to recharge operator codes.
 */
object OperatorCodes {

    /**
     * Mobile prepaid operator mapping.
     */
    private val mobileOperatorMap = mapOf(
        "JIO" to "RJ",
        "AIRTEL" to "A",
        "VI" to "V",
        "VODAFONE" to "V",
        "IDEA" to "V",
        "VODAFONE IDEA" to "V",
        "BSNL" to "B",
        "BSNL VALIDITY" to "BV",
        "BSNL SPECIAL" to "BV"
    )

    /**
     * DTH operator mapping.
     */
    private val dthOperatorMap = mapOf(
        "AIRTEL DIGITAL TV" to "ADTV",
        "AIRTEL DTH" to "ADTV",
        "DISH TV" to "DTV",
        "TATA PLAY" to "TSKY",
        "TATA SKY" to "TSKY",
        "SUN DIRECT" to "SUND",
        "VIDEOCON D2H" to "D2H",
        "D2H" to "D2H"
    )

    /**
     * Resolves operator name to operator ID code.
     */
    fun getOptCode(operatorName: String, isDth: Boolean = false): String {
        // Both the exact and the substring checks use this cleaned form, so letter case and outer
        // spaces never change the result.
        val cleanName = operatorName.trim().uppercase()
        return if (isDth) {
            // Example: "Airtel Digital TV HD" misses the map but contains AIRTEL, giving ADTV.
            dthOperatorMap[cleanName] ?: run {
                when {
                    cleanName.contains("AIRTEL") -> "ADTV"
                    cleanName.contains("DISH") -> "DTV"
                    cleanName.contains("TATA") -> "TSKY"
                    cleanName.contains("SUN") -> "SUND"
                    cleanName.contains("D2H") || cleanName.contains("VIDEOCON") -> "D2H"
                    else -> cleanName
                }
            }
        } else {
            mobileOperatorMap[cleanName] ?: run {
                // Checks run top to bottom, so VALIDITY must stay above BSNL for "BSNL Validity
                // Pack" to give BV rather than B; VI matches those two letters anywhere in the
                // name.
                when {
                    cleanName.contains("JIO") -> "RJ"
                    cleanName.contains("AIRTEL") -> "A"
                    cleanName.contains("VI") || cleanName.contains("VODA") || cleanName.contains("IDEA") -> "V"
                    cleanName.contains("VALIDITY") -> "BV"
                    cleanName.contains("BSNL") -> "B"
                    else -> cleanName
                }
            }
        }
    }
}
