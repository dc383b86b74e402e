package com.dalnenex.profieldtech.ui.theme.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Top bar: the gradient title, a filter button with its menu, and a menu button with its menu.
@Composable
private fun TopBar(
    filter: ShiftFilter,
    onSelectFilter: (ShiftFilter) -> Unit,
    onMenu: (HomeRoute) -> Unit,
    onLogout: () -> Unit,
) {
    // Each menu keeps its own open flag in local composition state, so opening one never changes
    // the other.
    var filterOpen by remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }

    // The background comes before statusBarsPadding, so the dark fill also covers the status-bar
    // area while the title and buttons sit below it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF181818))
            .statusBarsPadding()
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "ProfieldTech",
            color = Color.Transparent,
            style = LocalTextStyle.current.copy(
                brush = Brush.linearGradient(listOf(Color(0xFF6366F1), Color(0xFFEC4899)))
            ),
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
        )

        // The weighted spacer takes all free width, which pushes both buttons to the end edge.
        Spacer(Modifier.weight(1f))

        // Wrapping the button and menu in a Box anchors the dropdown to this button instead of to
        // the row.
        Box {
            IconButton(
                onClick = { filterOpen = !filterOpen },
                modifier = Modifier
                    .background(Color.Transparent, RoundedCornerShape(10.dp))
                    .border(1.dp, Color(0xFF333333), RoundedCornerShape(10.dp))
                    .size(36.dp)
            ) {
                Icon(Icons.Filled.Tune, contentDescription = "Filter", tint = N0, modifier = Modifier.size(18.dp))
            }
            // A tap outside or a back press closes the menu without changing the filter.
            DropdownMenu(expanded = filterOpen, onDismissRequest = { filterOpen = false }) {
                // This list fixes the order of the options. The current filter is shown bold in
                // the brand colour.
                listOf(ShiftFilter.ALL, ShiftFilter.ACTIVE, ShiftFilter.COMPLETED).forEach { f ->
                    DropdownMenuItem(
                        text = {
                            Text(
                                f.label,
                                color = if (f == filter) BrandEnd else N0,
                                fontWeight = if (f == filter) FontWeight.Bold else FontWeight.Medium
                            )
                        },
                        onClick = { onSelectFilter(f); filterOpen = false },
                    )
                }
            }
        }

        Spacer(Modifier.width(8.dp))

        Box {
            IconButton(
                onClick = { menuOpen = !menuOpen },
                modifier = Modifier
                    .background(Color.Transparent, RoundedCornerShape(10.dp))
                    .border(1.dp, Color(0xFF333333), RoundedCornerShape(10.dp))
                    .size(36.dp)
            ) {
                Icon(Icons.Filled.MoreVert, contentDescription = "Menu", tint = N0, modifier = Modifier.size(18.dp))
            }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // Each item closes the menu before calling out, so the flag is reset even when the
                // callback navigates away.
                DropdownMenuItem(text = { Text("Overview", color = N0) }, onClick = { menuOpen = false; onMenu(HomeRoute.OVERVIEW) })
                DropdownMenuItem(text = { Text("Personal Details", color = N0) }, onClick = { menuOpen = false; onMenu(HomeRoute.PERSONAL) })
                DropdownMenuItem(text = { Text("Logout", color = Danger) }, onClick = { menuOpen = false; onLogout() })
            }
        }
    }
}
