package com.selrinex.v2

import androidx.compose.runtime.Composable

@Composable
fun HomeScreen(
    onNavigateTab: ((String) -> Unit)? = null,
    onLogout: (() -> Unit)? = null
) {
    DashboardScreen(
        onNavigateTab = onNavigateTab,
        onLogout = onLogout
    )
}
