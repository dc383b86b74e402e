package com.dalnenex.profieldtech.ui.theme.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

import com.dalnenex.profieldtech.session.SessionViewModel

/**
 * Reading .value inside a composable registers the read, so callers recompose when the state
 * changes.
 */
private fun uiStateOf(ui: State<GrantHomeUiState>): GrantHomeUiState = ui.value

private fun profileStateOf(profile: State<ProfileUiState>): ProfileUiState = profile.value

private fun uploadSheetShiftOf(showUploadSheet: MutableState<Shift?>): Shift? = showUploadSheet.value

/**
 * Setting a shift opens the upload sheet for it, and null closes it.
 */
private fun setUploadSheetShift(showUploadSheet: MutableState<Shift?>, shift: Shift?) {
    showUploadSheet.value = shift
}

private fun showProfileIncompleteDialogOf(showProfileIncompleteDialog: MutableState<Boolean>): Boolean = showProfileIncompleteDialog.value

private fun setShowProfileIncompleteDialog(showProfileIncompleteDialog: MutableState<Boolean>, value: Boolean) {
    showProfileIncompleteDialog.value = value
}

private fun pendingActionOf(pendingAction: MutableState<PendingAction?>): PendingAction? = pendingAction.value

private fun setPendingAction(pendingAction: MutableState<PendingAction?>, action: PendingAction?) {
    pendingAction.value = action
}

private fun showPermSettingsDialogOf(showPermSettingsDialog: MutableState<Boolean>): Boolean = showPermSettingsDialog.value

private fun setShowPermSettingsDialog(showPermSettingsDialog: MutableState<Boolean>, value: Boolean) {
    showPermSettingsDialog.value = value
}

private fun settingsDialogMessageOf(settingsDialogMessage: MutableState<String>): String = settingsDialogMessage.value

private fun setSettingsDialogMessage(settingsDialogMessage: MutableState<String>, value: String) {
    settingsDialogMessage.value = value
}

// Route selection is ignored on this screen.
fun onHomeRouteSelected(target: HomeRoute) {
}

// Permission-result callback whose result is not used.
fun ignorePermissionResult(result: Map<String, Boolean>) {
}

// Runs the pending clock action if any location permission was granted,
// otherwise asks the user to enable location in Settings.
fun handleLocationResult(
    LOCATION_PERMS: Array<String>,
    vm: GrantHomeViewModel,
    context: Context,
    pendingAction: MutableState<PendingAction?>,
    settingsDialogMessage: MutableState<String>,
    showPermSettingsDialog: MutableState<Boolean>,
    result: Map<String, Boolean>
) {
    // Any single granted entry is enough here, while the request paths below need every
    // permission. A partial grant, such as one of two, still runs the stored action.
    val granted = LOCATION_PERMS.any { p -> result[p] == true }
    if (granted) {
        when (val act = pendingActionOf(pendingAction)) {
            is PendingAction.ClockIn -> vm.clockIn(act.shift, context)
            is PendingAction.ClockOut -> vm.clockOut(act.shift, context)
            // Nothing was waiting, for example when the result arrives without a stored action.
            null -> Unit
        }
    } else {
        // This text is what SettingsDialogText shows once the dialog flag is set.
        setSettingsDialogMessage(settingsDialogMessage, "Location permission is required to clock in/out. Please enable Location in Settings.")
        setShowPermSettingsDialog(showPermSettingsDialog, true)
    }
    // The pending action is cleared on both outcomes, so a later permission result cannot replay
    // an old clock action.
    setPendingAction(pendingAction, null)
}

fun onFilterSelected(vm: GrantHomeViewModel, filter: ShiftFilter) {
    vm.setFilter(filter)
}

fun onSignOut(session: SessionViewModel) {
    session.signOut()
}

fun onShiftAccepted(vm: GrantHomeViewModel, it: Shift) {
    vm.acceptShift(it)
}

fun onProfileIncompleteRequested(showProfileIncompleteDialog: MutableState<Boolean>) {
    setShowProfileIncompleteDialog(showProfileIncompleteDialog, true)
}

// Clocks in directly when location permissions are held; otherwise remembers
// the action and requests the permissions first.
fun onClockInRequested(context: Context, LOCATION_PERMS: Array<String>, vm: GrantHomeViewModel, locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>, pendingAction: MutableState<PendingAction?>, it: Shift) {
    if (context.hasAllPermissions(LOCATION_PERMS)) {
        vm.clockIn(it, context)
    } else {
        // The action is stored before launching because handleLocationResult reads it when the
        // result comes back.
        setPendingAction(pendingAction, PendingAction.ClockIn(it))
        locationPermissionLauncher.launch(LOCATION_PERMS)
    }
}

fun onClockOutRequested(context: Context, LOCATION_PERMS: Array<String>, vm: GrantHomeViewModel, locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>, pendingAction: MutableState<PendingAction?>, it: Shift) {
    if (context.hasAllPermissions(LOCATION_PERMS)) {
        vm.clockOut(it, context)
    } else {
        // Same order as clock-in: store the action first, then launch.
        setPendingAction(pendingAction, PendingAction.ClockOut(it))
        locationPermissionLauncher.launch(LOCATION_PERMS)
    }
}

fun onUploadSheetRequested(showUploadSheet: MutableState<Shift?>, it: Shift) {
    setUploadSheetShift(showUploadSheet, it)
}

fun onFetchUser(vm: GrantHomeViewModel, shiftId: String) {
    vm.fetchUser(shiftId)
}

fun canAcceptShift(vm: GrantHomeViewModel, shift: Shift): Boolean {
    return vm.canAcceptShift(shift)
}

@Composable
fun AnimatedVisibilityScope.ToastBannerSlot(ui: State<GrantHomeUiState>, vm: GrantHomeViewModel) {
        // A null banner renders nothing.
        val banner = uiStateOf(ui).banner
        if (banner != null) {
            // Keyed on vm, so the same lambda is reused across recompositions and rebuilt only if
            // vm changes.
            val onDismiss = remember(vm) { { vm.clearBanner() } }
            ToastBannerView(banner = banner, onDismiss = onDismiss)
        }
}

fun onRealtimeReload(vm: GrantHomeViewModel) {
                        vm.loadShiftsRealtime()
                        // The pending-new count is zeroed after the reload is started, so
                        // PendingCountBadge shows zero afterwards.
                        vm.resetPendingNewCount()
}

@Composable
fun PendingCountBadge(ui: State<GrantHomeUiState>) {
                                    Text(
                                        text = uiStateOf(ui).pendingNewCount.toString(),
                                        color = Color.White,
                                        fontWeight = FontWeight.Bold
                                    )
}

fun clearAlert(vm: GrantHomeViewModel) {
            vm.clearAlert()
}

@Composable
fun AlertTitle(a: ShiftAlert) {
            Text(a.title)
}

@Composable
fun AlertMessage(a: ShiftAlert) {
            Text(a.message)
}

@Composable
fun AlertDismissButton(vm: GrantHomeViewModel) {
                    // Keyed on vm, so the same click lambda is kept across recompositions.
                    val onClick = remember(vm) { { vm.clearAlert() } }
                    TextButton(onClick) { Text("Dismiss") }
}

fun clearUploadSheet(showUploadSheet: MutableState<Shift?>) {
                            setUploadSheetShift(showUploadSheet, null)
}

fun onUploadConfirmed(vm: GrantHomeViewModel, showUploadSheet: MutableState<Shift?>, uri: Uri, mime: String) {
                            // The shift is read before the sheet state is cleared. The !! throws
                            // if no sheet shift is set, so this may only run while the upload
                            // sheet is showing.
                            vm.uploadTimesheet(uploadSheetShiftOf(showUploadSheet)!!, uri, mime)
                            setUploadSheetShift(showUploadSheet, null)
}

@Composable
fun SettingsDialogText(settingsDialogMessage: MutableState<String>) {
            Text(settingsDialogMessageOf(settingsDialogMessage))
}

fun hidePermSettingsDialog(showPermSettingsDialog: MutableState<Boolean>) {
                        setShowPermSettingsDialog(showPermSettingsDialog, false)
}
