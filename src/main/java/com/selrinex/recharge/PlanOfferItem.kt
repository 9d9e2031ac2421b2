/*
 * One recharge plan, with every field kept as display text.
 */
package com.selrinex.recharge

data class PlanOfferItem(
    val amount: String,
    val validity: String,
    val description: String
)
