/*
 * Holds a category and purchase and selling prices, all as strings.
 */
package com.selrora.v2

data class GeminiSuggestion(
    val category: String,
    val purchasePrice: String,
    val sellingPrice: String
)
