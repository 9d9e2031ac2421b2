/*
 * Holds the Compose-observable state of a recharge screen and passes user actions to
 * RechargeRepository. On construction it reads the wallet balance and registers listeners for the
 * wallet and the history, which push new values into the state fields until onCleared removes
 * them. submitRecharge and resendRecharge set isRecharging, call executeRecharge, and when it
 * calls back they clear the flag, re-read the wallet and report the result through a callback.
 * filteredHistory is recomputed from historyList, searchQuery and statusFilter on every read.
 */
package com.selrinex.recharge

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import com.google.firebase.firestore.ListenerRegistration

class RechargeViewModel(application: Application) : AndroidViewModel(application) {
    val repository = RechargeRepository(application)

    // Top Navigation Tab State
    var selectedTab by mutableIntStateOf(0)
    var isDthMode by mutableStateOf(false)

    // Wallet State
    var walletBalance by mutableStateOf(repository.getWalletBalance())

    // Form States
    var customerName by mutableStateOf("")
    var mobileNumber by mutableStateOf("")
    var dthNumber by mutableStateOf("")
    var selectedOperator by mutableStateOf("JIO")
    var selectedCircle by mutableStateOf("UP East")
    var amountText by mutableStateOf("199")

    // Loading flags
    var isRecharging by mutableStateOf(false)
    var showOffersDialog by mutableStateOf(false)
    var showIpWhitelistDialog by mutableStateOf(false)
    var planOffersList by mutableStateOf<List<PlanOfferItem>>(emptyList())
    var isLoadingPlans by mutableStateOf(false)

    // History State
    var historyList by mutableStateOf<List<RechargeItem>>(emptyList())
    var searchQuery by mutableStateOf("")
    var statusFilter by mutableStateOf("All")

    // Firestore listeners of this screen, removed when the view model is cleared
    private val listeners = mutableListOf<ListenerRegistration>()

    /**
     * The balance is filled from the repository first, and the two listeners then keep it and
     * historyList current.
     */
    init {
        refreshWallet()
        listenWallet()
        listenHistory()
    }

    // History filtered by search query and status
    val filteredHistory: List<RechargeItem>
        get() {
            // An item is kept only when both checks pass. For example, the query "98" keeps items
            // whose mobile, customer name or operator contains "98". A blank query or the "All"
            // filter lets every item through.
            return historyList.filter { item ->
                val matchesSearch = searchQuery.isBlank() ||
                        item.mobile.contains(searchQuery, ignoreCase = true) ||
                        item.customerName.contains(searchQuery, ignoreCase = true) ||
                        item.operator.contains(searchQuery, ignoreCase = true)

                val matchesStatus = statusFilter == "All" || item.status.equals(statusFilter, ignoreCase = true)

                matchesSearch && matchesStatus
            }
        }

    fun listenWallet() {
        // The registration is stored in listeners so that onCleared can detach it, and each call
        // adds another listener.
        listeners += repository.listenAgentWallet { updatedBal ->
            walletBalance = updatedBal
        }
    }

    fun refreshWallet() {
        walletBalance = repository.getWalletBalance()
    }

    fun listenHistory() {
        val agentMob = repository.getAgentMobile()
        // Every history update also re-reads the wallet, so the balance follows each change in
        // history.
        listeners += repository.listenRechargeHistory(agentMob) { list ->
            historyList = list
            refreshWallet()
        }
    }

    // Auto-detect operator and circle for a 10-digit mobile number
    fun autoDetectOperator(mob: String) {
        // A lookup starts only for exactly 10 digits in mobile mode. A blank operator or circle in
        // the result leaves the current selection as it is.
        if (mob.length == 10 && !isDthMode) {
            repository.fetchOperatorAndCircle(mob) { op, circle ->
                if (op.isNotBlank()) {
                    selectedOperator = op
                }
                if (circle.isNotBlank()) {
                    selectedCircle = circle
                }
            }
        }
    }

    // Retrieve live plans list
    fun loadPlanOffers() {
        // The dialog opens at once with the loading flag set. The flag is cleared and the list
        // replaced when the repository calls back.
        isLoadingPlans = true
        showOffersDialog = true
        repository.fetchPlanOffers(selectedOperator, selectedCircle) { list ->
            isLoadingPlans = false
            planOffersList = list
        }
    }

    // Validate the form and submit a recharge
    fun submitRecharge(onResult: (Boolean, String) -> Unit) {
        // takeLast(10) drops any leading prefix, so "+919876543210" becomes "9876543210". Input
        // shorter than 10 characters stays short and fails the length check below.
        val targetNumber = if (isDthMode) dthNumber.trim() else mobileNumber.trim().takeLast(10)
        // An amount that cannot be parsed becomes 0.0, which the amount check then rejects.
        val amt = amountText.toDoubleOrNull() ?: 0.0
        // A blank name gets a default, for example "Customer (9876543210)" in mobile mode.
        val custName = customerName.trim().ifBlank { if (isDthMode) "DTH Customer" else "Customer ($targetNumber)" }

        if (targetNumber.isBlank() || (!isDthMode && targetNumber.length != 10)) {
            onResult(false, if (isDthMode) "Sahi DTH Number / Customer ID Enter Karein" else "Sahi 10-Digit Mobile Number Enter Karein")
            return
        }

        if (amt <= 0.0) {
            onResult(false, "Sahi Recharge Amount Enter Karein")
            return
        }

        isRecharging = true
        repository.executeRecharge(
            customerName = custName,
            mobile = targetNumber,
            operator = selectedOperator,
            circle = selectedCircle,
            amount = amt,
            isDth = isDthMode
        ) { success, msg, item, isIpError ->
            isRecharging = false
            // The wallet is re-read after every outcome, whether it succeeded or failed.
            refreshWallet()
            
            if (isIpError) {
                showIpWhitelistDialog = true
            }
            
            if (success) {
                // Reset form values after successful recharge
                if (isDthMode) dthNumber = "" else mobileNumber = ""
                customerName = ""
            }
            onResult(success, msg)
        }
    }

    // Re-submit a previous recharge
    fun resendRecharge(item: RechargeItem, onResult: (Boolean, String) -> Unit) {
        isRecharging = true
        // The stored item's fields are sent directly, without the form checks of submitRecharge,
        // and the form fields are left untouched.
        repository.executeRecharge(
            customerName = item.customerName,
            mobile = item.mobile,
            operator = item.operator,
            circle = item.circle,
            amount = item.amount,
            isDth = item.isDth
        ) { success, msg, _, isIpError ->
            isRecharging = false
            refreshWallet()
            if (isIpError) {
                showIpWhitelistDialog = true
            }
            onResult(success, msg)
        }
    }

    fun deleteHistory(id: String, onResult: (Boolean) -> Unit) {
        repository.deleteRechargeHistory(id) { onResult(it) }
    }

    override fun onCleared() {
        // Detaches each listener added by listenWallet and listenHistory, so their callbacks stop
        // writing to this view model.
        listeners.forEach { it.remove() }
    }
}
