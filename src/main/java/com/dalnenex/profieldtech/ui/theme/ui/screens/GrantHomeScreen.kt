package com.dalnenex.profieldtech.ui.theme.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalnenex.profieldtech.session.SessionViewModel
import kotlinx.coroutines.delay

private fun hasAllPermissions(context: Context, perms: Array<String>): Boolean =
    perms.all {
        ContextCompat.checkSelfPermission(
            context,
            it
        ) == PackageManager.PERMISSION_GRANTED
    }

private fun openAppSettings(context: Context) {
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        // The "package" URI picks this app's own details page in system settings.
        data = Uri.fromParts("package", context.packageName, null)
        // NEW_TASK lets startActivity work when the context is not an Activity.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    context.startActivity(intent)
}

private const val PERM_PREFS = "profieldtech_permissions"
private const val KEY_ASKED_ONCE = "asked_core_permissions_once"

private fun wasAskedOnce(context: Context): Boolean {
    val sp = context.getSharedPreferences(PERM_PREFS, Context.MODE_PRIVATE)
    return sp.getBoolean(KEY_ASKED_ONCE, false)
}

private fun markAskedOnce(context: Context) {
    val sp = context.getSharedPreferences(PERM_PREFS, Context.MODE_PRIVATE)
    // apply writes in the background; the value is readable in memory at once.
    sp.edit().putBoolean(KEY_ASKED_ONCE, true).apply()
}

private fun buildFirstRunPermissions(): Array<String> {
    val list = mutableListOf<String>()
    // POST_NOTIFICATIONS is a runtime permission only from API 33, so it is requested only there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        list += Manifest.permission.POST_NOTIFICATIONS
    }
    // You can add other dangerous perms here (contacts, media, etc.)
    // to ALSO be requested on first launch in the same batch:
    list += Manifest.permission.ACCESS_FINE_LOCATION
    list += Manifest.permission.ACCESS_COARSE_LOCATION
    // distinct drops any permission added twice, so the batch asks for each one once.
    return list.distinct().toTypedArray()
}

private fun buildLocationPermissions(): Array<String> =
    arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )

@Composable
fun GrantHomeScreen(
    session: SessionViewModel,
    vm: GrantHomeViewModel = viewModel(),
    profileVm: ProfileViewModel = viewModel(),
    onNavigate: (HomeRoute) -> Unit = {}
) {
    val ui by vm.ui.collectAsState()

    val profileState by profileVm.uiState.collectAsState()

    val context = LocalContext.current

    // Holds the shift whose upload sheet is open; null means the sheet is closed.
    var showUploadSheet by remember { mutableStateOf<Shift?>(null) }

    var showProfileIncompleteDialog by remember { mutableStateOf(false) }

    // These keys must match the strings in uploadedDocTypes exactly.
    val requiredDocs = remember { listOf("passport", "rightToWork", "recruitment", "dbs", "dbsCheck") }

    // Recomputed only when uploadedDocTypes changes. All five keys must be present; extra types
    // are ignored and an empty set counts as incomplete.
    val isProfileComplete = remember(profileState.uploadedDocTypes) {
        requiredDocs.all { it in profileState.uploadedDocTypes }
    }

    val firstRunPerms = remember { buildFirstRunPermissions() }

    // Launcher for first-run multi-permission request; the result itself is not used

    val firstRunPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { }

    val locationPerms = remember { buildLocationPermissions() }

    // Only "accept" and "archive" trigger work in the permission callback; null or any other value
    // does nothing.
    var pendingAction by remember { mutableStateOf<String?>(null) } // "accept" or "archive"

    // Launcher for Accept/Archive current-location permission request

    var showPermSettingsDialog by remember { mutableStateOf(false) }

    var settingsDialogMessage by remember { mutableStateOf("") }

    val locationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { /* Keep this simple: only act on final grant state */
        // Re-read the real grant state instead of the result map, so the action runs only when
        // both fine and coarse location are granted.
        val ok = hasAllPermissions(context, locationPerms)
        if (ok) {
            when (pendingAction) {
                "accept" -> context.getCurrentLocation { loc ->
                    vm.acceptSelected(
                        pendingManualLat = loc?.latitude,
                        pendingManualLon = loc?.longitude
                    )
                }

                "archive" -> vm.archiveSelected()
            }
        } else {
            val anyDenied = locationPerms.any { p ->
                context.checkSelfPermission(p) == PackageManager.PERMISSION_DENIED
            }
            settingsDialogMessage = if (anyDenied) {
                "Location is needed to ${pendingAction ?: "process"} shifts.\n\n" +
                        "If you selected \"Don’t ask again\", enable it in App Settings."
            } else {
                "Permissions were updated. Tap again to continue."
            }
            showPermSettingsDialog = true
        }
        // Cleared after every result, so a later permission result cannot replay an old accept or
        // archive.
        pendingAction = null
    }

    LaunchedEffect(Unit) {
        if (!wasAskedOnce(context)) {
            // Marked before the request is launched, so the first-run prompt is shown at most once
            // per install, even if the user leaves the dialog unanswered.
            markAskedOnce(context)
            // No request when everything is already granted. The list holds at least the two
            // location permissions, so the empty check only guards the launch.
            if (firstRunPerms.isNotEmpty() && !hasAllPermissions(context, firstRunPerms)) {
                firstRunPermissionLauncher.launch(firstRunPerms)
            }
        }
    }

    // Keyed on the uid and the list of shift ids, so listeners resync when the user or the set of
    // shifts changes, not when a shift's other fields change. With no uid nothing is synced.
    LaunchedEffect(ui.uid, ui.shifts.map { it.id }) {
        if (ui.uid != null) {
            vm.syncAcceptanceListeners()
        }
    }

    // A new banner restarts this effect, cancelling the old delay, so each banner gets its own 4
    // seconds. A null banner ends it at once.
    LaunchedEffect(ui.banner) {
        if (ui.banner != null) {
            delay(4000)
            vm.clearBanner()
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xFF111111))
    ) {
        Column(Modifier.fillMaxSize()) {
            TopBar(
                filter = ui.filter,
                onFilterChange = vm::setFilter,
                onNavigate = onNavigate,
                onLogout = { session.signOut() }
            )

            HeroSection()

            ShiftsList(
                ui = ui,
                isProfileComplete = isProfileComplete,
                onSelect = vm::select,
                onBlockedClick = { showProfileIncompleteDialog = true },
                // Accept
                onAccept = { s ->
                    if (hasAllPermissions(context, locationPerms)) {
                        // The location arrives through a callback and may be null; acceptSelected
                        // is still called, with null coordinates.
                        context.getCurrentLocation { loc ->
                            // loc may be null if no fresh fix
                            vm.acceptSelected(
                                pendingManualLat = loc?.latitude,
                                pendingManualLon = loc?.longitude
                            )
                        }
                    } else {
                        // Remembered so the permission callback knows which action to resume after
                        // the user answers.
                        pendingAction = "accept"
                        locationPermissionLauncher.launch(locationPerms)
                    }
                },
                // Archive
                onArchive = {s ->
                    if (hasAllPermissions(context, locationPerms)) {
                        // Archive sends no coordinates here but is still gated on location
                        // permission.
                        vm.archiveSelected()
                    } else {
                        pendingAction = "archive"
                        locationPermissionLauncher.launch(locationPerms)
                    }
                },
                onAddDetails = { showUploadSheet = it },
                onOpenMap = vm::openInGoogleMaps,
                isBusy = { vm.isBusy(it) }
            )
        }

        // Banner overlay

        AnimatedVisibility(
            visible = ui.banner != null,
            enter = fadeIn(),
            exit = fadeOut(),
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 50.dp)
        ) {
            Box(
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 16.dp)
            ) {
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = Color(ui.banner?.colorArgb ?: 0xFF3AA55D),
                    onClick = { vm.clearBanner() },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(
                        ui.banner?.text ?: "",
                        color = Color.White,
                        modifier = Modifier.padding(12.dp)
                    )
                }
            }
        }

        // Accept-all FAB
        if (ui.pendingNewCount > 0) {
            // Shown only while there are pending new shifts; the button shows their count.
            FloatingActionButton(
                onClick = vm::acceptAll,
                containerColor = Color(0xFF6366F1),
                shape = CircleShape,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(16.dp)
                    .size(56.dp)
            ) {
                Text(ui.pendingNewCount.toString(), color = Color.White)
            }
        }
    }

    // Alerts

    ui.alert?.let { a ->
        AlertDialog(
            onDismissRequest = vm::clearAlert,
            confirmButton = {
                TextButton(onClick = { vm.clearAlert() }) { Text("OK") }
            },
            title = { Text(a.title) },
            text = { Text(a.message) }
        )
    }

    // Upload sheet

    showUploadSheet?.let { s ->
        UploadSheet(
            shift = s,
            onDismiss = { showUploadSheet = null },
            onSubmit = { uri, outType ->
                vm.uploadDoc(uri, outType)
                showUploadSheet = null
            }
        )
    }

    if (showPermSettingsDialog) {
        AlertDialog(
            onDismissRequest = { showPermSettingsDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showPermSettingsDialog = false
                    openAppSettings(context) // opens this app's details page in system settings
                }) { Text("Open Settings") }
            },
            dismissButton = {
                TextButton(onClick = { showPermSettingsDialog = false }) { Text("Cancel") }
            },
            title = { Text("Location permission needed") },
            text = { Text(settingsDialogMessage) }
        )
    }

    if (showProfileIncompleteDialog) {
        AlertDialog(
            onDismissRequest = { showProfileIncompleteDialog = false },
            confirmButton = {
                TextButton(onClick = { showProfileIncompleteDialog = false; onNavigate(HomeRoute.Profile) }) {
                    Text("Upload docs")
                }
            },
            dismissButton = {
                TextButton(onClick = { showProfileIncompleteDialog = false }) { Text("Cancel") }
            },
            title = { Text("Profile incomplete") },
            text = { Text("Please upload all required documents before continuing.") }
        )
    }
}
