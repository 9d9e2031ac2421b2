/*
 * Runs the agent's billing screen. BillingScreen holds the product list, search text, cart,
 * customer fields and payment mode as Compose state. Tapping products builds the cart, and
 * checkout passes it to DatabaseHelper.processBillCheckout. When a saved bill has a customer
 * mobile, a text receipt goes out through UnifiedSender. Depending on ask_each_time, it is sent at
 * once in the stored mode or after the user picks a channel in a dialog. A successful checkout
 * then clears the cart and customer fields and reloads the products.
 */
package com.selrinex

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selrinex.data.db.DatabaseHelper
import com.selrinex.data.model.CartItem
import com.selrinex.ui.theme.StockManagerTheme
import com.selrinex.util.ShopUtils
import com.selrinex.util.UnifiedSender
import com.selrinex.util.UserSession

class BillingActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            StockManagerTheme {
                BillingScreen()
            }
        }
    }
}

/**
 * Point of sale for the session agent: pick products into a cart, check out through
 * processBillCheckout and send the receipt to the customer with UnifiedSender.
 */
@Composable
fun BillingScreen() {
    val context = LocalContext.current
    val dbHelper = remember { DatabaseHelper(context) }
    val session = remember { UserSession(context) }
    // Read once. It scopes both the product list and the checkout to this agent.
    val agentMobile = remember { session.getUserMobile() }
    // ask_each_time, default true, and send_mode, default BOTH, are read from here at checkout.
    val prefs = remember { context.getSharedPreferences("api_prefs", Context.MODE_PRIVATE) }

    // A snapshot, replaced only after a successful checkout.
    var products by remember { mutableStateOf(dbHelper.getAllProducts(agentMobile)) }
    var search by remember { mutableStateOf("") }
    var cart by remember { mutableStateOf(listOf<CartItem>()) }
    var customerName by remember { mutableStateOf("") }
    var customerMobile by remember { mutableStateOf("") }
    // Stays selected across checkouts; only the cart and the customer fields are cleared.
    var paymentMode by remember { mutableStateOf("Cash") }
    // Mobile and receipt waiting for the WA / SMS / BOTH choice when "ask_each_time" is on.
    var pendingReceipt by remember { mutableStateOf<Pair<String, String>?>(null) }

    // Case-insensitive match on name, category or search tags; a blank search shows every product.
    val filtered = products.filter {
        search.isBlank() || it.name.contains(search, true) || it.category.contains(search, true) ||
            it.searchTags.contains(search, true)
    }
    val total = cart.sumOf { it.totalPrice }

    // Replaces the item at index with a copy whose quantity moves by delta but never below 1. At
    // quantity 1 the minus button leaves it at 1, and only the remove button takes an item out.
    fun changeQty(index: Int, delta: Int) {
        cart = cart.mapIndexed { i, c -> if (i == index) c.copy(quantity = (c.quantity + delta).coerceAtLeast(1)) else c }
    }

    fun checkout() {
        if (cart.isEmpty()) {
            Toast.makeText(context, "Cart khali hai! Pehle product add karein", Toast.LENGTH_SHORT).show()
            return
        }
        // On failure the cart and fields stay as they are, so the bill can be tried again.
        val ok = dbHelper.processBillCheckout(cart, customerName.trim(), customerMobile.trim(), paymentMode, agentMobile)
        if (!ok) {
            Toast.makeText(context, "Bill save fail hua!", Toast.LENGTH_SHORT).show()
            return
        }
        // The receipt is built only when a customer mobile was entered, and from the cart before
        // it is cleared below.
        if (customerMobile.isNotBlank()) {
            val receipt = buildString {
                appendLine(ShopUtils.getShopName(context, agentMobile))
                if (customerName.isNotBlank()) appendLine("Customer: ${customerName.trim()}")
                cart.forEach { appendLine("${it.product.name} x${it.quantity} @ ₹${it.unitPrice} = ₹${it.totalPrice}") }
                appendLine("Total: ₹$total ($paymentMode)")
                append("Dhanyavaad!")
            }
            // With ask_each_time on, the mobile and text are parked in pendingReceipt for the
            // dialog. It keeps its own copy after the fields are cleared below.
            if (prefs.getBoolean("ask_each_time", true)) {
                pendingReceipt = customerMobile.trim() to receipt
            } else {
                UnifiedSender.send(context, customerMobile.trim(), receipt, prefs.getString("send_mode", "BOTH") ?: "BOTH")
            }
        }
        cart = emptyList()
        customerName = ""
        customerMobile = ""
        // Read again so the list shows the quantities stored after checkout.
        products = dbHelper.getAllProducts(agentMobile)
        Toast.makeText(context, "Bill Save Ho Gaya!", Toast.LENGTH_SHORT).show()
    }

    // Shown while a receipt waits. Each button sends it once in that mode and closes the dialog,
    // and Skip or dismissing drops it unsent.
    pendingReceipt?.let { (mobile, receipt) ->
        AlertDialog(
            onDismissRequest = { pendingReceipt = null },
            title = { Text("Bill kaise bhejna hai?") },
            text = { Text("Customer: $mobile") },
            confirmButton = {
                Row {
                    listOf("WA", "SMS", "BOTH").forEach { mode ->
                        TextButton(onClick = {
                            UnifiedSender.send(context, mobile, receipt, mode)
                            pendingReceipt = null
                            Toast.makeText(context, "Bill bheja ja raha hai ($mode)", Toast.LENGTH_SHORT).show()
                        }) { Text(mode) }
                    }
                }
            },
            dismissButton = { TextButton(onClick = { pendingReceipt = null }) { Text("Skip") } }
        )
    }

    Scaffold(topBar = { TopAppBar(title = { Text("Billing") }) }) { p ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(p).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item {
                OutlinedTextField(
                    value = search,
                    onValueChange = { search = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Product search karein") },
                    singleLine = true
                )
            }
            if (filtered.isEmpty()) {
                item { Text("Koi product nahi mila") }
            }
            items(filtered, key = { it.id }) { prod ->
                Card(modifier = Modifier.fillMaxWidth().clickable {
                    // Matching is by product id, so tapping a product already in the cart raises
                    // its quantity by one and does not add a second line.
                    val idx = cart.indexOfFirst { it.product.id == prod.id }
                    if (idx >= 0) changeQty(idx, 1) else cart = cart + CartItem(prod, 1)
                }) {
                    Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                        Column {
                            Text(prod.name, fontWeight = FontWeight.Bold)
                            Text("Stock: ${prod.quantity} ${prod.unit}", fontSize = 12.sp)
                        }
                        Text("₹${prod.sellingPrice}")
                    }
                }
            }
            item { Text("Cart (${cart.size})", fontSize = 18.sp, fontWeight = FontWeight.Bold) }
            // Rows are addressed by position, so the minus, plus and remove buttons act on the
            // index they were drawn with.
            cart.forEachIndexed { index, c ->
                item {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(c.product.name, modifier = Modifier.weight(1f))
                        TextButton(onClick = { changeQty(index, -1) }) { Text("-") }
                        Text("${c.quantity}")
                        TextButton(onClick = { changeQty(index, 1) }) { Text("+") }
                        Text("₹${c.totalPrice}")
                        TextButton(onClick = { cart = cart.filterIndexed { i, _ -> i != index } }) { Text("Hatao") }
                    }
                }
            }
            item {
                OutlinedTextField(
                    value = customerName,
                    onValueChange = { customerName = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Customer Name") },
                    singleLine = true
                )
            }
            item {
                OutlinedTextField(
                    value = customerMobile,
                    onValueChange = { customerMobile = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Customer Mobile") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true
                )
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf("Cash", "UPI").forEach { mode ->
                        FilterChip(selected = paymentMode == mode, onClick = { paymentMode = mode }, label = { Text(mode) })
                    }
                }
            }
            item { Text("Total: ₹$total", fontSize = 20.sp, fontWeight = FontWeight.Bold) }
            item {
                Button(onClick = { checkout() }, modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
                    Text("Checkout")
                }
            }
        }
    }
}
