package com.dalnenex.profieldtech.ui.theme.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TopBar(
    title: String,
    onOpenFilters: () -> Unit = {},
    onMenu: (HomeRoute) -> Unit,
    onLogout: () -> Unit,
    onSelectFilter: (ShiftFilter) -> Unit,
    filter: ShiftFilter
) {
    // Each dropdown keeps its own open flag, remembered per TopBar call, and every item click
    // clears its own flag.
    var filterOpen by remember { mutableStateOf(false) }
    var menuOpen   by remember { mutableStateOf(false) }
    TopAppBar(
        title = { Text(title, style = MaterialTheme.typography.titleLarge) },
        actions = {
            IconButton(onClick = { filterOpen = true }) {
                Icon(Icons.Filled.Tune, contentDescription = "Filters")
            }
            DropdownMenu(expanded = filterOpen, onDismissRequest = { filterOpen = false }) {
                // Options appear in ShiftFilter declaration order, and the currently selected one
                // gets a trailing check mark.
                ShiftFilter.values().forEach { f ->
                    DropdownMenuItem(
                        text = { Text(f.label + if (f == filter) "  ✓" else "") },
                        onClick = {
                            onSelectFilter(f)
                            filterOpen = false
                        }
                    )
                }
            }
            IconButton(onClick = { menuOpen = true }) {
                Icon(Icons.Filled.Menu, contentDescription = "Menu")
            }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // Every HomeRoute value is listed, in declaration order. Routes without a label
                // below fall back to their name lowercased with only the first letter capitalised,
                // so a value named MY_SHIFTS would show as "My_shifts".
                HomeRoute.values().forEach { route ->
                    val nice = when (route) {
                        HomeRoute.AI_SCANNER      -> "AI Scanner"
                        HomeRoute.HOLIDAY_REQUEST -> "Holiday Request"
                        HomeRoute.UPDATE_INFO     -> "Update Info"
                        HomeRoute.PAYSLIP         -> "Payslip"
                        HomeRoute.SETTINGS        -> "Settings"
                        else -> route.name.lowercase().replaceFirstChar { it.uppercase() }
                    }
                    // The menu is closed before onMenu runs, while the filter menu closes only
                    // after its callback.
                    DropdownMenuItem(
                        text = { Text(nice) },
                        onClick = {
                            menuOpen = false
                            onMenu(route)
                        }
                    )
                }
                // Logout sits outside the route loop, so it always comes last, below the divider.
                Divider()
                DropdownMenuItem(
                    text = { Text("Logout") },
                    onClick = {
                        menuOpen = false
                        onLogout()
                    }
                )
            }
        }
    )
}

@Composable
private fun HeroSection() {
    Column(
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The colour is fixed white rather than taken from the theme, so this section needs a dark
        // backdrop to stay readable.
        Text(
            text = "Do it like you own it",
            color = Color.White,
            fontSize = 34.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 40.sp
        )
        Spacer(Modifier.height(8.dp))
        // The lower alpha dims the subtitle below the headline.
        Text(
            text = "Discover open shifts, claim them, and confirm—fast.",
            color = Color.White.copy(alpha = 0.7f),
            fontSize = 16.sp
        )
    }
}
