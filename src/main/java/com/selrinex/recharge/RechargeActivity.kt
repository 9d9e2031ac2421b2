/*
 * Shows a Compose screen for mobile and DTH recharge with two tabs: a form, and a searchable
 * history list. Every field, flag and action goes through a RechargeViewModel. Text fields write
 * their value back to it, and buttons call its methods with a callback that shows the returned
 * message as a toast. Two dialogs appear while its flags are set. Small private composables draw
 * the dropdown pickers and each history card.
 */
package com.selrinex.recharge

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Hosts the screen and ends itself when the back arrow is pressed.
 */
class RechargeActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws edge to edge, so the Scaffold inner padding p applied to the column is
        // what keeps the form below the top bar.
        enableEdgeToEdge()
        setContent {
            RechargeScreen(
                onNavigateBack = { finish() }
            )
        }
    }
}

/**
 * onNavigateBack is used only by the top bar's back arrow.
 */
@Composable
fun RechargeScreen(onNavigateBack: () -> Unit) {
    val context = LocalContext.current
    // viewModel() returns the same instance across recompositions and configuration changes of
    // this activity, so values held on vm outlive rotation.
    val vm: RechargeViewModel = viewModel()
    // Each name here and in the DTH list has an exact key in the matching OperatorCodes map.
    val mobileOperators = listOf("JIO", "AIRTEL", "VI", "BSNL")
    val dthOperators = listOf("AIRTEL DIGITAL TV", "DISH TV", "TATA PLAY", "SUN DIRECT", "VIDEOCON D2H")

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Mobile / DTH Recharge") },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                    titleContentColor = MaterialTheme.colorScheme.onPrimaryContainer
                )
            )
        }
    ) { p ->
        Column(Modifier.fillMaxSize().padding(p)) {
            // The tab index lives on the view model; any value other than 0 shows the history
            // branch.
            TabRow(selectedTabIndex = vm.selectedTab) {
                Tab(selected = vm.selectedTab == 0, onClick = { vm.selectedTab = 0 }, text = { Text("Recharge") })
                Tab(selected = vm.selectedTab == 1, onClick = { vm.selectedTab = 1 }, text = { Text("History") })
            }
            if (vm.selectedTab == 0) {
                Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Switching mode also resets the operator to the first entry of the new
                        // list, so the chip switch does not leave a mobile operator selected in
                        // DTH mode or the reverse.
                        FilterChip(selected = !vm.isDthMode, onClick = {
                            vm.isDthMode = false
                            vm.selectedOperator = mobileOperators.first()
                        }, label = { Text("Mobile") })
                        FilterChip(selected = vm.isDthMode, onClick = {
                            vm.isDthMode = true
                            vm.selectedOperator = dthOperators.first()
                        }, label = { Text("DTH") })
                    }
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
                    ) {
                        // The balance is formatted with two decimals, e.g. 1234.5 shows as
                        // ₹1234.50.
                        Text(
                            "Wallet Balance: ₹${"%.2f".format(vm.walletBalance)}",
                            modifier = Modifier.padding(16.dp),
                            fontWeight = FontWeight.Bold
                        )
                    }
                    OutlinedTextField(
                        value = vm.customerName,
                        onValueChange = { vm.customerName = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        label = { Text("Customer Name") }
                    )
                    // Only one number field is composed at a time; the hidden one keeps its value
                    // in the view model.
                    if (vm.isDthMode) {
                        OutlinedTextField(
                            value = vm.dthNumber,
                            onValueChange = { vm.dthNumber = it },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                            label = { Text("DTH Number / Customer ID") }
                        )
                    } else {
                        // Every keystroke stores the raw text first and then hands the same text
                        // to autoDetectOperator, so detection sees the number exactly as typed,
                        // including partial input.
                        OutlinedTextField(
                            value = vm.mobileNumber,
                            onValueChange = {
                                vm.mobileNumber = it
                                vm.autoDetectOperator(it)
                            },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                            label = { Text("Mobile Number") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
                        )
                    }
                    // The option list follows the current mode, and picking stores the displayed
                    // name unchanged.
                    RechargePicker("Operator", vm.selectedOperator, if (vm.isDthMode) dthOperators else mobileOperators) {
                        vm.selectedOperator = it
                    }
                    // Circles come from CircleCodes.allCircles, so a picked name such as General
                    // has no code entry and maps to 5.
                    RechargePicker("Circle", vm.selectedCircle, CircleCodes.allCircles) { vm.selectedCircle = it }
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The amount stays a string; the Number keyboard only changes the
                        // on-screen keys and does not filter pasted or typed text.
                        OutlinedTextField(
                            value = vm.amountText,
                            onValueChange = { vm.amountText = it },
                            modifier = Modifier.weight(1f),
                            singleLine = true,
                            label = { Text("Amount (₹)") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                        )
                        // Plans are fetched through the view model; tapping one in the dialog
                        // below fills this amount field.
                        OutlinedButton(onClick = { vm.loadPlanOffers() }) { Text("View Plans") }
                    }
                    // The Boolean passed to the callback is ignored, so success and failure both
                    // end in the same long toast of the message.
                    Button(
                        onClick = {
                            vm.submitRecharge { _, msg ->
                                Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                            }
                        },
                        enabled = !vm.isRecharging,
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        shape = RoundedCornerShape(8.dp)
                    ) {
                        // While isRecharging is true the button is disabled and shows a spinner,
                        // which blocks a second tap during a request.
                        if (vm.isRecharging) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White)
                        else Text("Recharge Now", fontWeight = FontWeight.Bold)
                    }
                }
            } else {
                Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = vm.searchQuery,
                        onValueChange = { vm.searchQuery = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        label = { Text("Search Number / Name / Operator") },
                        leadingIcon = { Icon(Icons.Default.Search, null) }
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // A chip is selected when statusFilter equals its exact label, so after a
                        // tap the filter holds one of these four strings.
                        listOf("All", "SUCCESS", "PENDING", "FAILED").forEach { s ->
                            FilterChip(selected = vm.statusFilter == s, onClick = { vm.statusFilter = s }, label = { Text(s, fontSize = 11.sp) })
                        }
                    }
                    // Read once per composition and used for both the empty message and the list.
                    val history = vm.filteredHistory
                    // The empty message sits above the list, which is still composed with no
                    // items.
                    if (history.isEmpty()) {
                        Text("Koi Recharge History Nahi Mili", color = Color.Gray)
                    }
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Item ids serve as keys and must be unique within the list, since
                        // duplicate keys make the lazy list throw. Resend shows any message as a
                        // long toast, while delete picks a short success or retry toast from its
                        // Boolean.
                        items(history, key = { it.id }) { item ->
                            RechargeHistoryRow(
                                item = item,
                                onResend = {
                                    vm.resendRecharge(item) { _, msg ->
                                        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                                    }
                                },
                                onDelete = {
                                    vm.deleteHistory(item.id) { ok ->
                                        Toast.makeText(context, if (ok) "Record Delete Ho Gaya" else "Delete Nahi Hua, Dobara Try Karein", Toast.LENGTH_SHORT).show()
                                    }
                                }
                            )
                        }
                    }
                }
            }
        }
    }

    // Shown whenever showOffersDialog is set; dismissing, Close or picking a plan clears it.
    if (vm.showOffersDialog) {
        AlertDialog(
            onDismissRequest = { vm.showOffersDialog = false },
            title = { Text("Plans: ${vm.selectedOperator} (${vm.selectedCircle})") },
            text = {
                if (vm.isLoadingPlans) {
                    // While isLoadingPlans is true, a spinner replaces the plan list.
                    CircularProgressIndicator()
                } else {
                    // Plans sit in a plain scrolling Column capped at 400 dp, so every plan is
                    // composed at once, not lazily.
                    Column(Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        vm.planOffersList.forEach { plan ->
                            Card(
                                modifier = Modifier.fillMaxWidth().clickable {
                                    // Picking copies the plan's amount string into the amount
                                    // field unchanged, e.g. a plan amount of 299 sets the field to
                                    // 299, and then closes the dialog.
                                    vm.amountText = plan.amount
                                    vm.showOffersDialog = false
                                }
                            ) {
                                Column(Modifier.padding(10.dp)) {
                                    Text("₹${plan.amount}", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
                                    Text(plan.validity, fontSize = 12.sp)
                                    Text(plan.description, fontSize = 12.sp, color = Color.Gray)
                                }
                            }
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { vm.showOffersDialog = false }) { Text("Close") } }
        )
    }

    // Shown while showIpWhitelistDialog is set; this screen only ever clears the flag, never sets
    // it.
    if (vm.showIpWhitelistDialog) {
        AlertDialog(
            onDismissRequest = { vm.showIpWhitelistDialog = false },
            title = { Text("IP Whitelist Nahi Hai") },
            text = { Text("Recharge provider ne is IP ko refuse kar diya. Provider panel me server IP whitelist karwayein, phir dobara try karein.") },
            confirmButton = { TextButton(onClick = { vm.showIpWhitelistDialog = false }) { Text("OK") } }
        )
    }
}

@Composable
private fun RechargePicker(label: String, value: String, options: List<String>, onPick: (String) -> Unit) {
    // Each picker keeps its own open state with remember, so opening one does not open another;
    // this state is lost on configuration change.
    var expanded by remember { mutableStateOf(false) }
    Box {
        // The button label shows the current value, e.g. Operator: JIO.
        OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) {
            Text("$label: $value")
            Icon(Icons.Default.ArrowDropDown, null)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Picking reports the option first, then closes the menu.
            options.forEach { option ->
                DropdownMenuItem(text = { Text(option) }, onClick = {
                    onPick(option)
                    expanded = false
                })
            }
        }
    }
}

@Composable
private fun RechargeHistoryRow(item: RechargeItem, onResend: () -> Unit, onDelete: () -> Unit) {
    // Status is uppercased before matching, so success also shows green; FAILED and any unknown
    // status fall to red.
    val statusColor = when (item.status.uppercase()) {
        "SUCCESS" -> Color(0xFF2E7D32)
        "PENDING" -> Color(0xFFF57C00)
        else -> Color(0xFFC62828)
    }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("${item.customerName} • ${item.mobile}", fontWeight = FontWeight.Bold, fontSize = 14.sp)
                    Text("${item.operator} | ${item.circle} | ₹${item.amount.toInt()}", fontSize = 12.sp)
                    // Date(Long) treats item.date as epoch milliseconds; the pattern gives a
                    // 12-hour clock with an AM/PM marker in the device locale, and a new formatter
                    // is built on each composition.
                    Text(SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault()).format(Date(item.date)), fontSize = 11.sp, color = Color.Gray)
                }
                Text(item.status, color = statusColor, fontWeight = FontWeight.Bold, fontSize = 12.sp)
            }
            // Empty or whitespace-only ids hide the OPID line.
            if (item.opid.isNotBlank()) Text("OPID: ${item.opid}", fontSize = 11.sp, color = Color.Gray)
            Row {
                // Both buttons only call back; the screen turns them into view model calls and
                // toasts.
                TextButton(onClick = onResend) { Text("Resend") }
                TextButton(onClick = onDelete) { Text("Delete", color = Color(0xFFC62828)) }
            }
        }
    }
}
