package com.selrinex.recharge

/**
 * Every field has a default, so it builds with no arguments; status starts as SUCCESS and date as
 * construction time.
 */
data class RechargeItem(
    val id: String = "",
    val customerName: String = "",
    val mobile: String = "",
    val operator: String = "",
    val circle: String = "UP East",        // Default circle
    val amount: Double = 0.0,
    val date: Long = System.currentTimeMillis(),
    val status: String = "SUCCESS",
    val responseText: String = "",
    val txnid: String = "",                // Local transaction id, sent to the recharge API as `agentid`
    val opid: String = "",                 // Operator ID returned by the recharge API
    val agentMobile: String = "",
    val isDth: Boolean = false             // Marks if the recharge is a DTH recharge
)
