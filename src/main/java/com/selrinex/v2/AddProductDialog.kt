/*
 * Shows a dialog form that either creates a new product or edits an existing one, and keeps every
 * field as text state that the save and AI-suggest actions read at the moment they run. On save,
 * the text is parsed into a Product and written to the local database; only after that write
 * succeeds is it also pushed to the Firestore "products" collection under the same id. The AI
 * button looks up a key in shared preferences, falls back to a Firestore config document and
 * caches what it finds there, then asks ApiHelper for suggestions that overwrite the category and
 * both prices. isAiLoading is set before any request and is cleared on every callback path.
 */
package com.selrinex.v2

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.firestore.FirebaseFirestore
import com.selrinex.data.db.DatabaseHelper
import com.selrinex.data.model.Product
import com.selrora.v2.ApiHelper

/**
 * existingProduct selects the mode: null means insert, non-null means edit with its values
 * prefilled. agentMobile is stamped on new rows and on every Firestore document this dialog
 * writes. onSaved runs only after a successful local write, and onDismiss is wired only to Cancel
 * and to outside dismissal.
 */
@Composable
fun AddProductDialog(
    existingProduct: Product?,
    agentMobile: String,
    dbHelper: DatabaseHelper,
    onDismiss: () -> Unit,
    onSaved: () -> Unit
) {
    val context = LocalContext.current

    // Each field is held as raw text, numbers included, so the user can type partial values. For a
    // new product the fallbacks seed the form, for example quantity "10", purchase "100", selling
    // "150" and min alert "5". remember has no key here, so if existingProduct changes while the
    // dialog stays composed, the fields keep their old text.
    val pName = remember { mutableStateOf(existingProduct?.name ?: "") }
    val pSearchTags = remember { mutableStateOf(existingProduct?.searchTags ?: "") }
    val pCategory = remember { mutableStateOf(existingProduct?.category ?: "General") }
    val pQuantity = remember { mutableStateOf(existingProduct?.quantity?.toString() ?: "10") }
    val pUnit = remember { mutableStateOf(existingProduct?.unit ?: "Pcs") }
    val pPurchasePrice = remember { mutableStateOf(existingProduct?.purchasePrice?.toString() ?: "100") }
    val pSellingPrice = remember { mutableStateOf(existingProduct?.sellingPrice?.toString() ?: "150") }
    val pMinAlert = remember { mutableStateOf(existingProduct?.minStockAlert?.toString() ?: "5") }
    val pSupplier = remember { mutableStateOf(existingProduct?.supplierName ?: "") }

    // True while a suggestion request is in flight. It disables the AI button and swaps the button
    // label for a spinner.
    val isAiLoading = remember { mutableStateOf(false) }

    // Remembered so the button gets a stable lambda. The state objects it reads are also
    // remembered, so each click sees the current text, even though the lambda is rebuilt only when
    // one of these keys changes.
    val saveProduct: () -> Unit = remember(context, existingProduct, agentMobile, dbHelper, onSaved) {
        save@{
        val name = pName.value.trim()
        val searchTagsStr = pSearchTags.value.trim()
        val cat = pCategory.value.trim()
        // Unparsable numbers do not block saving. "12a" or an empty quantity becomes 0, and "abc"
        // as a price becomes 0.0, but a bad min alert falls back to 5 rather than 0.
        val qty = pQuantity.value.toIntOrNull() ?: 0
        val unitStr = pUnit.value.trim()
        val buyPrice = pPurchasePrice.value.toDoubleOrNull() ?: 0.0
        val sellPrice = pSellingPrice.value.toDoubleOrNull() ?: 0.0
        val minAlert = pMinAlert.value.toIntOrNull() ?: 5
        val supplier = pSupplier.value.trim()

        // Name is the only required field. It is checked after trimming, so "   " is rejected and
        // nothing is written.
        if (name.isEmpty()) {
            Toast.makeText(context, "Product Name zaroori hai", Toast.LENGTH_SHORT).show()
            return@save
        }

        if (existingProduct == null) {
            val newProduct = Product(
                name = name,
                category = cat,
                quantity = qty,
                unit = unitStr,
                purchasePrice = buyPrice,
                sellingPrice = sellPrice,
                minStockAlert = minAlert,
                supplierName = supplier,
                agentMobile = agentMobile,
                searchTags = searchTagsStr
            )
            // The returned value is treated as the new row id. Anything above 0 counts as success
            // and is reused as the Firestore document id, so res 42 writes products/42 with "id"
            // 42.
            val res = dbHelper.insertProduct(newProduct)
            if (res > 0) {
                // The Firestore write starts only after the local insert succeeds and is not
                // awaited. The catch only sees exceptions thrown while starting it, so the toast
                // and onSaved run whatever the remote outcome.
                try {
                    val firestore = FirebaseFirestore.getInstance()
                    val productData = hashMapOf(
                        "id" to res,
                        "name" to name,
                        "category" to cat,
                        "quantity" to qty,
                        "unit" to unitStr,
                        "purchasePrice" to buyPrice,
                        "sellingPrice" to sellPrice,
                        "minStockAlert" to minAlert,
                        "supplierName" to supplier,
                        "agentMobile" to agentMobile,
                        "searchTags" to searchTagsStr,
                        "updatedAt" to System.currentTimeMillis()
                    )
                    // set without merge replaces the whole document with this map, so any field
                    // not listed here is dropped from it.
                    firestore.collection("products").document(res.toString()).set(productData)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                Toast.makeText(context, "Product Add Ho Gaya!", Toast.LENGTH_SHORT).show()
                onSaved()
            } else {
                Toast.makeText(context, "Product add fail hua!", Toast.LENGTH_SHORT).show()
            }
        } else {
            // copy keeps the id and every field not listed, such as the stored agentMobile, from
            // the existing product; only the edited values change.
            val updatedProduct = existingProduct.copy(
                name = name,
                category = cat,
                quantity = qty,
                unit = unitStr,
                purchasePrice = buyPrice,
                sellingPrice = sellPrice,
                minStockAlert = minAlert,
                supplierName = supplier,
                searchTags = searchTagsStr
            )
            // A false result leaves Firestore untouched and keeps the dialog's state, so the user
            // can retry.
            val res = dbHelper.updateProduct(updatedProduct)
            if (res) {
                try {
                    val firestore = FirebaseFirestore.getInstance()
                    // Mirrors the insert payload but keys on the existing id. agentMobile here
                    // comes from the parameter, not from the stored product.
                    val productData = hashMapOf(
                        "id" to updatedProduct.id,
                        "name" to name,
                        "category" to cat,
                        "quantity" to qty,
                        "unit" to unitStr,
                        "purchasePrice" to buyPrice,
                        "sellingPrice" to sellPrice,
                        "minStockAlert" to minAlert,
                        "supplierName" to supplier,
                        "agentMobile" to agentMobile,
                        "searchTags" to searchTagsStr,
                        "updatedAt" to System.currentTimeMillis()
                    )
                    firestore.collection("products").document(updatedProduct.id.toString()).set(productData)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                Toast.makeText(context, "Product Update Ho Gaya!", Toast.LENGTH_SHORT).show()
                onSaved()
            } else {
                Toast.makeText(context, "Update fail hua!", Toast.LENGTH_SHORT).show()
            }
        }
    }
    }

    // Remembered on context only, since the state objects it writes are stable. The callback first
    // clears isAiLoading. On success with a suggestion, it replaces the category and both prices
    // with the suggested text and leaves the name, quantity and other fields as typed. The message
    // from ApiHelper is shown in both outcomes.
    val executeAiCall = remember(context) {
        fun(prodName: String) {
        ApiHelper.callGeminiApi(context, prodName) { success, msg, suggestion ->
            isAiLoading.value = false
            if (success && suggestion != null) {
                pCategory.value = suggestion.category
                pPurchasePrice.value = suggestion.purchasePrice
                pSellingPrice.value = suggestion.sellingPrice
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }
    }

    // Handler for the AI button. A blank name shows a toast and never sets the loading flag.
    val fetchAiSuggestions: () -> Unit = remember(context, executeAiCall) {
        {
        val prodName = pName.value.trim()
        if (prodName.isBlank()) {
            Toast.makeText(context, "Product Name pehle likhein", Toast.LENGTH_SHORT).show()
        } else {
            // A key cached in "StockPrefs" under GEMINI_KEY is tried first. A missing entry reads
            // as empty and falls through to the cloud lookup.
            val stockPrefs = context.getSharedPreferences("StockPrefs", Context.MODE_PRIVATE)
            val apiKey = stockPrefs.getString("GEMINI_KEY", "") ?: ""

            // Set before either branch, so the button also stays disabled during the Firestore
            // read. Each branch below either hands off to executeAiCall, whose callback clears the
            // flag, or clears it directly.
            isAiLoading.value = true
            if (apiKey.isNotBlank()) {
                executeAiCall(prodName)
            } else {
                // Reads adminConfig/ai. A non-blank geminiApiKey is saved to prefs, so later taps
                // skip this read. A missing field, a missing document or a failed read all clear
                // the flag and show the same long toast.
                FirebaseFirestore.getInstance().collection("adminConfig").document("ai").get()
                    .addOnSuccessListener { doc ->
                        val cloudKey = doc.getString("geminiApiKey") ?: ""
                        if (cloudKey.isNotBlank()) {
                            stockPrefs.edit().putString("GEMINI_KEY", cloudKey).apply()
                            executeAiCall(prodName)
                        } else {
                            isAiLoading.value = false
                            Toast.makeText(context, "Pahle Admin Panel me AI Key dalo", Toast.LENGTH_LONG).show()
                        }
                    }
                    .addOnFailureListener {
                        isAiLoading.value = false
                        Toast.makeText(context, "Pahle Admin Panel me AI Key dalo", Toast.LENGTH_LONG).show()
                    }
            }
        }
    }
    }

    // The confirm button calls saveProduct, which never closes the dialog itself. Closing after a
    // save is left to the caller's onSaved.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { Button(onClick = saveProduct) { Text(if (existingProduct == null) "Save Product" else "Update Product") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(if (existingProduct == null) "Add New Product" else "Edit Product") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // This is the field saveProduct requires. Its trimmed text is also the name the AI
                // request sends.
                OutlinedTextField(value = pName.value, onValueChange = { pName.value = it }, label = { Text("Product Name *") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                
                // Disabled while loading, so a second tap cannot start an overlapping request.
                OutlinedButton(
                    onClick = fetchAiSuggestions,
                    enabled = !isAiLoading.value,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    shape = RoundedCornerShape(8.dp)
                ) {
                    if (isAiLoading.value) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp))
                        Spacer(modifier = Modifier.width(6.dp))
                        Text("AI Fetching...", fontSize = 12.sp)
                    } else {
                        Text("✨ AI Auto Suggest Category & Price", fontSize = 12.sp, color = Color(0xFF1976D2), fontWeight = FontWeight.Bold)
                    }
                }

                Spacer(modifier = Modifier.height(4.dp))
                
                // Highlighted search tags section
                Surface(
                    modifier = Modifier.fillMaxWidth().border(1.dp, Color(0xFFFBC02D), RoundedCornerShape(8.dp)),
                    shape = RoundedCornerShape(8.dp),
                    color = Color(0xFFFFF9C4)
                ) {
                    Column(modifier = Modifier.padding(6.dp)) {
                        OutlinedTextField(
                            value = pSearchTags.value, 
                            onValueChange = { pSearchTags.value = it }, 
                            label = { Text("Product SEO Search Keywords") }, 
                            modifier = Modifier.fillMaxWidth(), 
                            placeholder = { Text("E.g., maggi, urad dal,Tomato Source, matar paneer, بن, ڳينDal") }, 
                            singleLine = true,
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedContainerColor = Color(0xFFFFF9C4),
                                unfocusedContainerColor = Color(0xFFFFF9C4),
                                focusedBorderColor = Color(0xFFFBC02D),
                                unfocusedBorderColor = Color(0xFFFBC02D)
                            )
                        )
                    }
                }

                Spacer(modifier = Modifier.height(8.dp))
                Row(modifier = Modifier.fillMaxWidth()) {
                    // weight(1f) on both fields splits each row evenly. The 4.dp padding on the
                    // inner side of each field leaves an 8.dp gap between them.
                    OutlinedTextField(value = pCategory.value, onValueChange = { pCategory.value = it }, label = { Text("Category") }, modifier = Modifier.weight(1f).padding(end = 4.dp), singleLine = true)
                    OutlinedTextField(value = pUnit.value, onValueChange = { pUnit.value = it }, label = { Text("Unit") }, modifier = Modifier.weight(1f).padding(start = 4.dp), singleLine = true)
                }
                Spacer(modifier = Modifier.height(8.dp))
                Row(modifier = Modifier.fillMaxWidth()) {
                    // The number keyboard is only a hint and does not stop other input, so
                    // saveProduct's parse fallbacks still apply.
                    OutlinedTextField(value = pQuantity.value, onValueChange = { pQuantity.value = it }, label = { Text("Quantity") }, modifier = Modifier.weight(1f).padding(end = 4.dp), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
                    OutlinedTextField(value = pMinAlert.value, onValueChange = { pMinAlert.value = it }, label = { Text("Min Alert") }, modifier = Modifier.weight(1f).padding(start = 4.dp), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
                }
                Spacer(modifier = Modifier.height(8.dp))
                Row(modifier = Modifier.fillMaxWidth()) {
                    OutlinedTextField(value = pPurchasePrice.value, onValueChange = { pPurchasePrice.value = it }, label = { Text("Purchase Price (₹)") }, modifier = Modifier.weight(1f).padding(end = 4.dp), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
                    OutlinedTextField(value = pSellingPrice.value, onValueChange = { pSellingPrice.value = it }, label = { Text("Selling Price (₹)") }, modifier = Modifier.weight(1f).padding(start = 4.dp), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
                }
                Spacer(modifier = Modifier.height(8.dp))
                // Optional field. It is saved trimmed, and an empty supplier is stored as an empty
                // string.
                OutlinedTextField(value = pSupplier.value, onValueChange = { pSupplier.value = it }, label = { Text("Supplier Name") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            }
        }
    )
}
