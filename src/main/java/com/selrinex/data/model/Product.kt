/*
 * Holds one stock item with its prices and alert threshold; the computed properties work out stock
 * status and stock values from quantity each time they are read.
 */
package com.selrinex.data.model

data class Product(
    val id: Int = 0,
    val name: String,
    val category: String,
    val quantity: Int = 0,
    val unit: String = "Pcs",
    val purchasePrice: Double = 0.0,
    val sellingPrice: Double = 0.0,
    val minStockAlert: Int = 5,
    val supplierName: String = "",
    val agentMobile: String = "",
    val searchTags: String = "",
    var documentId: String = ""
) {
    /**
     * The check is inclusive: with the default threshold of 5, a quantity of 5 already counts as
     * low stock.
     */
    @Suppress("unused")
    val isLowStock: Boolean get() = quantity <= minStockAlert
    
    @Suppress("unused")
    val totalPurchaseValue: Double get() = quantity * purchasePrice
    
    @Suppress("unused")
    val totalSellingValue: Double get() = quantity * sellingPrice
}
