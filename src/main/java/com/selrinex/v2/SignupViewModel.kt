package com.selrinex.v2

import android.content.Context
import androidx.lifecycle.ViewModel
import com.google.firebase.firestore.FirebaseFirestore
import com.selrinex.data.db.DatabaseHelper
import com.selrinex.data.model.Agent

class SignupViewModel : ViewModel() {

    fun registerAgent(
        context: Context,
        name: String,
        mobile: String,
        pass: String,
        confirmPass: String,
        address: String,
        onResult: (Boolean, String) -> Unit
    ) {
        val cleanName = name.trim()
        val cleanMobile = mobile.trim().takeLast(10)
        val cleanPass = pass.trim()
        val cleanConfirmPass = confirmPass.trim()
        val cleanAddr = address.trim()

        // Basic validation for Registration
        if (cleanName.isEmpty() || cleanMobile.length != 10 || cleanPass.isEmpty()) {
            onResult(false, "Sahi 10-Digit Mobile aur Password bharein")
            return
        }

        // Password match validation
        if (cleanPass != cleanConfirmPass) {
            onResult(false, "Password and Confirm Password do not match!")
            return
        }

        val dbHelper = DatabaseHelper(context)

        // Check if mobile already exists in Local DB
        val existingAgent = dbHelper.getAgentByMobile(cleanMobile)
        if (existingAgent != null) {
            onResult(false, "Ye Mobile Number pehle se registered hai!")
            return
        }

        // A mobile registered on another device has only its cloud document here; it is not overwritten.
        // If the cloud can't be asked, the next sync pulls any such document before it uploads this agent.
        FirebaseFirestore.getInstance().collection("agents").document(cleanMobile).get().addOnCompleteListener { check ->
            if (check.isSuccessful && check.result.exists()) {
                onResult(false, "Ye Mobile Number pehle se registered hai!")
                return@addOnCompleteListener
            }

            // New agent: fixed rent of 500.0 and a 30-day validity period
            val currentTimeMs = System.currentTimeMillis()
            val expiryTimeMs = currentTimeMs + 30L * 24 * 60 * 60 * 1000
            // Only the salted hash is kept, here and in the cloud document.
            val storedPass = DatabaseHelper.hashPassword(cleanPass)
        
            val newAgent = Agent(
                name = cleanName,
                mobile = cleanMobile,
                password = storedPass,
                address = cleanAddr,
                rent = 500.0,
                createdDate = currentTimeMs,
                expiryDate = expiryTimeMs,
                isActive = true,
                role = "AGENT"
            )
            val result = dbHelper.insertAgent(newAgent)
        
            if (result > 0) {
                // Mobile number doubles as the document ID.
                if (check.isSuccessful) try {
                    val firestore = FirebaseFirestore.getInstance()
                    val agentMap = hashMapOf(
                        "name" to cleanName,
                        "mobile" to cleanMobile,
                        "password" to storedPass,
                        "address" to cleanAddr,
                        "rent" to 500.0,
                        "role" to "AGENT",
                        "createdDate" to currentTimeMs,
                        "expiryDate" to expiryTimeMs,
                        "isActive" to true,
                        "walletBalance" to 0.0,
                        "autoRenew" to false,
                        "lastSyncedAt" to System.currentTimeMillis()
                    )
                
                    firestore.collection("agents")
                        .document(cleanMobile)
                        .set(agentMap)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            
                onResult(true, "Registration Successful!")
            } else {
                onResult(false, "Registration Failed!")
            }
        }
    }

}
