/*
 * Maps circle names to numeric-string codes and guesses an operator from a mobile number's first
 * two digits, all without any lookup beyond these tables. allCircles feeds the circle picker,
 * while lookups match trimmed, uppercased names against the code map.
 */
package com.selrinex.recharge

/**
 * Utility mapping Indian Mobile Network Circles to recharge circle codes.
 */
object CircleCodes {

    /**
     * General has no map entry, so it resolves to the fallback code 5.
     */
    val allCircles = listOf(
        "UP East", "UP West", "Delhi & NCR", "Bihar & Jharkhand", "Mumbai",
        "Maharashtra & Goa", "Kolkata", "West Bengal", "Gujarat", "Karnataka",
        "Tamil Nadu", "Andhra Pradesh", "Kerala", "MP & Chhattisgarh", "Haryana",
        "Punjab", "Rajasthan", "Himachal Pradesh", "Jammu & Kashmir", "Odisha",
        "Assam", "North East", "General"
    )

    /**
     * Alternate spellings share a code, e.g. DELHI and DELHI & NCR both give 1.
     */
    private val circleCodeMap = mapOf(
        "UP EAST" to "5",
        "UP WEST" to "6",
        "DELHI & NCR" to "1",
        "DELHI" to "1",
        "BIHAR & JHARKHAND" to "3",
        "BIHAR" to "3",
        "MUMBAI" to "2",
        "MAHARASHTRA & GOA" to "4",
        "MAHARASHTRA" to "4",
        "KOLKATA" to "7",
        "WEST BENGAL" to "8",
        "GUJARAT" to "9",
        "KARNATAKA" to "10",
        "TAMIL NADU" to "11",
        "ANDHRA PRADESH" to "12",
        "KERALA" to "13",
        "MP & CHATTISGARH" to "14",
        "MP & CHHATTISGARH" to "14",
        "HARYANA" to "15",
        "PUNJAB" to "16",
        "RAJASTHAN" to "17",
        "HIMACHAL PRADESH" to "18",
        "JAMMU & KASHMIR" to "19",
        "ODISHA" to "20",
        "ASSAM" to "21",
        "NORTH EAST" to "22"
    )

    /**
     * Retrieve circle code for input circle name, falling back to "5" (UP East).
     */
    fun getCircleCode(circleName: String): String {
        // Example: " Delhi & NCR " becomes DELHI & NCR and returns 1, while any unknown name
        // returns 5.
        val cleanName = circleName.trim().uppercase()
        return circleCodeMap[cleanName] ?: "5"
    }

    /**
     * Basic offline prefix parser for common Indian mobile operators.
     */
    fun detectOperatorAndCircle(mobile: String): Pair<String, String> {
        val cleanMob = mobile.replace("+", "").replace(" ", "")
        // "+91 98765 43210" becomes 9876543210; dashes and other separators are kept.
        val tenDigits = cleanMob.takeLast(10)
        if (tenDigits.length < 4) return Pair("JIO", "UP East")

        // A prefix listed in two groups goes to the earlier one, so 94 gives VI and only 95 gives
        // BSNL; the circle is always UP East.
        val prefix2 = tenDigits.take(2)

        // First matching prefix group wins; everything else defaults to JIO
        return when (prefix2) {
            "70", "80", "90", "91", "98", "99" -> Pair("AIRTEL", "UP East")
            "63", "73", "78", "88", "92", "93", "94" -> Pair("VI", "UP East")
            "94", "95" -> Pair("BSNL", "UP East")
            else -> Pair("JIO", "UP East")
        }
    }
}
