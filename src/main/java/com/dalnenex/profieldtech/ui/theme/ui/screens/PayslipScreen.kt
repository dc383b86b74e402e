package com.dalnenex.profieldtech.ui.theme.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalnenex.profieldtech.ui.theme.ui.screens.ComposableSingletonsPayslipScreenKt as S

@Composable
fun PayslipScreen() {
    val vm: PayslipViewModelAndroid = viewModel()
    val ui by vm.ui.collectAsState()
    val context = LocalContext.current

    Scaffold(topBar = S.topBar, containerColor = PTTheme.bgMain) { padding ->
        LazyColumn(Modifier.padding(padding).padding(horizontal = 16.dp)) {
            item(content = S.listSpacer)
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier.size(44.dp).background(PTTheme.primaryBlue, CircleShape),
                        contentAlignment = Alignment.Center
                    ) { Text(ui.userInfo.initials, color = Color.White, fontWeight = FontWeight.Bold) }
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(ui.userInfo.fullDisplayName, color = Color.White, fontWeight = FontWeight.SemiBold)
                        Text(ui.availableOrgs.joinToString { it.second }, color = PTTheme.textMuted)
                    }
                }
            }
            item(content = S.listSpacer)
            item {
                OutlinedTextField(
                    value = ui.searchText,
                    onValueChange = vm::setSearch,
                    placeholder = S.searchPlaceholder,
                    leadingIcon = S.searchIcon,
                    singleLine = true,
                    colors = PTTheme.fieldColors(),
                    modifier = Modifier.fillMaxWidth()
                )
            }
            item {
                // Unselected chips are transparent, so their labels need the light text.
                val chipColors = FilterChipDefaults.filterChipColors(labelColor = Color.White)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    item {
                        FilterChip(
                            selected = ui.selectedOrgFilter == "all",
                            onClick = { vm.setSelectedOrg("all") },
                            label = S.allOrganisationsLabel,
                            colors = chipColors
                        )
                    }
                    items(ui.availableOrgs) { (id, name) ->
                        FilterChip(
                            selected = ui.selectedOrgFilter == id,
                            onClick = { vm.setSelectedOrg(id) },
                            label = { Text(name) },
                            colors = chipColors
                        )
                    }
                }
            }
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${ui.statusMessage} · ${ui.pdfCount} PDFs", color = PTTheme.textMuted, modifier = Modifier.weight(1f))
                    Button(onClick = vm::triggerRefresh, enabled = !ui.isLoading, content = S.refreshButtonContent)
                }
            }
            items(ui.filteredCards, key = { it.id }) { card ->
                Column(
                    Modifier.fillMaxWidth().padding(vertical = 6.dp)
                        .background(PTTheme.card, RoundedCornerShape(14.dp)).padding(14.dp)
                ) {
                    Text(card.title, color = Color.White, fontWeight = FontWeight.Bold)
                    Text("${card.orgName} · ${card.files.size} PDF(s)", color = PTTheme.textMuted)
                    card.files.forEach { f ->
                        Row(
                            Modifier.fillMaxWidth()
                                .clickable { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(f.url))) }
                                .padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(f.name, color = Color.White, modifier = Modifier.weight(1f))
                            S.openPdfIcon()
                        }
                    }
                }
            }
        }
    }
}
