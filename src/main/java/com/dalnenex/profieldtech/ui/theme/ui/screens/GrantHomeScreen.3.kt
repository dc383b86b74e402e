package com.dalnenex.profieldtech.ui.theme.ui.screens

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
private fun PermSettingsButton(
    context: Context,
    showPermSettingsDialog: MutableState<Boolean>,
) {
    // Keyed on context so the cached handler never opens settings with an outdated context. The
    // dialog is hidden first, so it is already closed when the user returns from app settings.
    val onClick = remember(context) {
        {
            showPermSettingsDialog.value = false
            openAppSettings(context)
        }
    }
    TextButton(onClick = onClick) { Text("Settings") }
}

@Composable
private fun PermSettingsDismissButton(
    showPermSettingsDialog: MutableState<Boolean>,
) {
    // Remembered so TextButton receives the same onClick instance on every recomposition.
    val onClick = remember {
        { showPermSettingsDialog.value = false }
    }
    TextButton(onClick = onClick) { Text("Not Now") }
}

// Dismiss request for the incomplete-profile dialog: just hides it.
@Composable
private fun rememberProfileIncompleteDismissRequest(
    showProfileIncompleteDialog: MutableState<Boolean>,
): () -> Unit = remember {
    { showProfileIncompleteDialog.value = false }
}

@Composable
private fun ProfileButton(
    onNavigate: (HomeRoute) -> Unit,
    showProfileIncompleteDialog: MutableState<Boolean>,
) {
    // Rebuilt when onNavigate changes. The dialog flag is cleared before navigating, so the dialog
    // is not left showing.
    val onClick = remember(onNavigate) {
        {
            showProfileIncompleteDialog.value = false
            onNavigate(HomeRoute.PROFILE)
        }
    }
    TextButton(onClick = onClick) { Text("Fix Profile") }
}

@Composable
private fun ProfileIncompleteDismissButton(
    showProfileIncompleteDialog: MutableState<Boolean>,
) {
    val onClick = remember {
        { showProfileIncompleteDialog.value = false }
    }
    TextButton(onClick = onClick) { Text("Cancel") }
}
