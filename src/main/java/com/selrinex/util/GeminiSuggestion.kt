/*
 * Holds a category and two prices, all kept as plain strings.
 */
package com.selrinex.util

data class GeminiSuggestion(
    val category: String,
    val purchasePrice: String,
    val sellingPrice: String
)
