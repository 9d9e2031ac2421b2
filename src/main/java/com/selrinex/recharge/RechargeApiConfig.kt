/*
 * Holds recharge API settings: a URL template with braced placeholders for request values, the
 * credentials and an on/off flag.
 */
package com.selrinex.recharge

/**
 * Every field has a default, so the class can be built with no arguments.
 */
data class RechargeApiConfig(
    val apiUrl: String = "https://recharge-api.example/ApiService/?userid={key}&pass={pass}&mob={mobile}&opt={operator}&amt={amount}&agentid={txnid}&fmt=JSON",
    val apiKey: String = "YOUR_API_KEY",
    val apiPass: String = "YOUR_API_PASS",
    val isEnabled: Boolean = true
)
