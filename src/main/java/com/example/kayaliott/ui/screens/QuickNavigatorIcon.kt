/*
 * Draws the icon that toggles the quick navigator, reading a shared flag so it redraws whenever
 * that flag changes.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun QuickNavigatorIcon(showQuickNavigator: MutableState<Boolean>) {
    // The icon only reflects the flag and never changes it: Close with "Close Navigator" while
    // open, otherwise Menu with "Open Navigator".
    Icon(
        imageVector = if (showQuickNavigator.value) 
            Icons.Default.Close 
        else 
            Icons.Default.Menu,
        contentDescription = if (showQuickNavigator.value) 
            "Close Navigator" 
        else 
            "Open Navigator",
        tint = RoyalGold
    )
}
