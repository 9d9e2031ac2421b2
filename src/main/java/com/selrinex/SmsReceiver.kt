/*
 * Listens for incoming SMS broadcasts, picks out messages that look like payment alerts, and
 * records each one in UPI history. For each such message it extracts an integer amount and a
 * reference number. It then looks for a pending wallet transaction with the same amount created in
 * the last ten minutes. If one is found and approved through DatabaseHelper, a RECHARGE payment
 * record is written for its agent. Every payment message whose amount parses is logged in UPI
 * history, matched or not, with the match result and agent name attached.
 */
package com.selrinex

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.util.Log
import com.selrinex.data.db.DatabaseHelper
import com.selrinex.data.model.PaymentHistory
import com.selrinex.data.model.UpiHistory
import java.util.UUID

class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Telephony.Sms.Intents.SMS_RECEIVED_ACTION) {
            // A multipart SMS arrives as several entries, and each is parsed on its own below. A
            // null result ends handling for the whole broadcast.
            val msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent) ?: return
            val dbHelper = DatabaseHelper(context)
            
            for (msg in msgs) {
                // Entries without a body are skipped; a missing sender address is recorded as
                // UNKNOWN.
                val body = msg.messageBody ?: continue
                val address = msg.originatingAddress ?: "UNKNOWN"
                
                Log.d("SmsReceiver", "Received SMS from $address")
                
                // Check if SMS is payment related
                if (body.lowercase().contains("credited") || body.lowercase().contains("received") || body.lowercase().contains("upi")) {
                    // Extract amount
                    val amountPattern = Regex("(?:Rs|INR|Rs\\.)\\s*(\\d+)", RegexOption.IGNORE_CASE)
                    // Only the first match counts, and only the digits before any decimal point:
                    // for "INR 250.00 credited" the captured group is 250.
                    val amountMatch = amountPattern.find(body)
                    // A message with no amount, or a digit run too long for Int, is skipped
                    // entirely, so nothing is written to UPI history for it.
                    val amount = amountMatch?.groupValues?.get(1)?.toIntOrNull() ?: continue
                    
                    // Extract Ref No
                    val refPattern = Regex("(?:UPI Ref No|UPI Ref|UTR|Ref No|Ref)\\s*:?\\s*(\\d{6,18})", RegexOption.IGNORE_CASE)
                    val refMatch = refPattern.find(body)
                    // The reference must be 6 to 18 digits. When none is found, REF_ followed by
                    // the current milliseconds is stored instead.
                    val refNo = refMatch?.groupValues?.get(1) ?: "REF_${System.currentTimeMillis()}"
                    
                    var isMatched = false
                    var matchedAgentName: String? = null
                    
                    // Check pending wallet transactions
                    val pendingTrans = dbHelper.getPendingWalletTransactions()
                    // A single timestamp is used for every comparison. With it, a pending entry
                    // stamped 9 minutes ago matches and one stamped 11 minutes ago does not.
                    val currentTime = System.currentTimeMillis()
                    // Match any pending transaction for the same amount within 10 minutes (600,000ms)
                    val matchingPending = pendingTrans.firstOrNull { 
                        // Only the first qualifying entry, in the order
                        // getPendingWalletTransactions returns them, is used. Two pending requests
                        // for the same amount therefore resolve to one.
                        it.amount.toInt() == amount && (currentTime - it.timestamp <= 10 * 60 * 1000) 
                    }
                    
                    if (matchingPending != null) {
                        // The payment record and agent name are set only when approval reports
                        // success. If approval fails, the SMS is still logged, but as unmatched.
                        val approved = dbHelper.approveWalletTransaction(matchingPending.id)
                        if (approved) {
                            isMatched = true
                            
                            // Automatically create the corresponding PaymentHistory record
                            val agent = dbHelper.getAgentByMobile(matchingPending.agentMobile)
                            // If no agent is stored for that mobile, the mobile number itself
                            // becomes the agent name in both records.
                            val agentName = agent?.name ?: matchingPending.agentMobile
                            matchedAgentName = agentName
                            
                            val payment = PaymentHistory(
                                id = UUID.randomUUID().toString(),
                                agentName = agentName,
                                amount = amount,
                                type = "RECHARGE",
                                status = "AUTO_VERIFIED",
                                upiRefId = refNo,
                                date = System.currentTimeMillis(),
                                source = "UPI_SMS"
                            )
                            // The record carries the amount parsed from the SMS and the reference
                            // found above, not values taken from the pending transaction.
                            dbHelper.insertPaymentHistory(payment)
                            Log.d("SmsReceiver", "Auto Verified UPI Payment of Rs $amount for $agentName")
                        }
                    }
                    
                    // Log in UPI history
                    val history = UpiHistory(
                        id = UUID.randomUUID().toString(),
                        amount = amount,
                        senderName = address, // Sender address doubles as sender name
                        senderUpi = address,
                        upiRefNo = refNo,
                        smsBody = body,
                        isMatched = isMatched,
                        matchedAgent = matchedAgentName,
                        date = System.currentTimeMillis()
                    )
                    // Reached for every parsed payment SMS, whether or not it matched, and each
                    // row gets a fresh UUID.
                    dbHelper.insertUpiHistory(history)
                }
            }
        }
    }
}
