/*
 * Cart line whose total is quantity times unitPrice, by default the product's sellingPrice.
 */
package com.selrinex.data.model

data class CartItem(
    val product: Product,
    val quantity: Int,
    val unitPrice: Double = product.sellingPrice
) {
    val totalPrice: Double get() = quantity * unitPrice
}
