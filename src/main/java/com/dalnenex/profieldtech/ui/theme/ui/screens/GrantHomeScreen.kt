/*
 * Builds the shift home screen: a top bar, a hero header and a lazy list of shift cards where a
 * worker accepts shifts, clocks in and out and uploads timesheets. Shift data, the filter,
 * banners, alerts and the new-shift count come from GrantHomeViewModel's ui flow, while
 * ProfileViewModel's uploaded document types decide whether tapping accept calls the view model or
 * opens the incomplete-profile dialog. Screen-local MutableState holders (the shift whose upload
 * sheet is open, a pending clock action and two dialog flags) are created once in GrantHomeScreen
 * and handed to small top-level helpers that read and write them. A clock-in or clock-out without
 * location permission is first stored as a pending action; the permission launcher then runs, and
 * its callback either performs that action or shows a settings dialog. A first-run permission
 * prompt is shown at most once while a SharedPreferences flag records it, and the remaining
 * composables are stateless card, chip, sheet and drawing pieces.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BlurMaskFilter
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.format.DateFormat
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.dalnenex.profieldtech.session.SessionViewModel
import java.util.Date
import kotlinx.coroutines.delay

// Home screen palette: light text, brand gradient end, danger red and the deep background.
private val TextLight = Color(0xFFF5F5F7)
private val BrandEnd = Color(0xFFEC4899)
private val Danger = Color(0xFFEF4444)
private val BgDeep = Color(0xFF0B0B0E)

/**
 * Returns true only when every listed permission is currently granted, checked one by one through
 * ContextCompat. An empty array gives true, because all() on no elements is true. The first-run
 * prompt and both clock paths rely on this check.
 */
private fun hasAllPermissions(context: Context, perms: Array<String>): Boolean =
    perms.all {
        ContextCompat.checkSelfPermission(
            context,
            it
        ) == PackageManager.PERMISSION_GRANTED
    }

/**
 * Opens the system details page for this app, selected by the "package" URI built from the package
 * name. FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context passed in is not an
 * Activity.
 */
private fun openAppSettings(context: Context) {
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        data = Uri.fromParts("package", context.packageName, null)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    context.startActivity(intent)
}

/**
 * Private preferences file and boolean key that record whether the first-run permission prompt has
 * already been triggered; wasAskedOnce and markAskedOnce must use the same pair.
 */
private const val PERM_PREFS = "profieldtech_permissions"
private const val KEY_ASKED_ONCE = "asked_core_permissions_once"

/**
 * Reads false when the key has never been written, so a fresh install counts as not yet asked.
 */
private fun wasAskedOnce(context: Context): Boolean {
    val sp = context.getSharedPreferences(PERM_PREFS, Context.MODE_PRIVATE)
    return sp.getBoolean(KEY_ASKED_ONCE, false)
}

private fun markAskedOnce(context: Context) {
    val sp = context.getSharedPreferences(PERM_PREFS, Context.MODE_PRIVATE)
    // apply() writes to disk in the background but updates the in-memory preferences at once, so a
    // later wasAskedOnce in the same process already sees true.
    sp.edit().putBoolean(KEY_ASKED_ONCE, true).apply()
}

/**
 * Builds the batch asked for on first launch. POST_NOTIFICATIONS exists only from API 33
 * (TIRAMISU), so it is added only there: on API 33 the array holds three entries, on API 30 it
 * holds the two location entries. distinct() drops any permission added twice.
 */
private fun buildFirstRunPermissions(): Array<String> {
    val list = mutableListOf<String>()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        list += Manifest.permission.POST_NOTIFICATIONS
    }
    // You can add other dangerous perms here (contacts, media, etc.)
    // to ALSO be requested on first launch in the same batch:
    list += Manifest.permission.ACCESS_FINE_LOCATION
    list += Manifest.permission.ACCESS_COARSE_LOCATION
    return list.distinct().toTypedArray()
}

/**
 * Fine and coarse location are asked together; the same array is passed to the launcher and to
 * handleLocationResult, which looks up results by these exact strings.
 */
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
    // Kept as a State object because ToastBannerSlot and PendingCountBadge read .value themselves;
    // the snapshot below is what the rest of the screen uses.
    val uiState = vm.ui.collectAsState()
    // Reading the value here subscribes the whole screen, so every change to the view model's ui
    // flow recomposes it.
    val ui = uiStateOf(uiState)

    // Collected so that isProfileComplete below is recomputed whenever the uploaded document types
    // change.
    val profileState by profileVm.uiState.collectAsState()
    LaunchedEffect(Unit) { profileVm.refresh() } // documents sent from the profile screen count on return

    val context = LocalContext.current

    // A non-null shift means the upload sheet is open for that shift; setting it back to null
    // closes the sheet.
    val showUploadSheet = remember { mutableStateOf<Shift?>(null) }

    val showProfileIncompleteDialog = remember { mutableStateOf(false) }

    // Document type keys that must all be present in the profile's uploaded types before a shift
    // can be accepted.
    val requiredDocs = remember { listOf("passport", "rightToWork", "recruitment", "dbs", "dbsCheck") }

    // Recomputed only when uploadedDocTypes changes. Example: if every key but "dbsCheck" is
    // uploaded, all() returns false, the accept button turns amber with "Tap & Complete Profile"
    // and a tap opens the profile dialog instead of accepting.
    val isProfileComplete = remember(profileState.uploadedDocTypes) {
        requiredDocs.all { it in profileState.uploadedDocTypes }
    }

    // Remembered so the SDK check and list are built once for the life of this composition.
    val firstRunPerms = remember { buildFirstRunPermissions() }

    // Launcher for first-run multi-permission request; the result itself is not used

    val firstRunPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { ignorePermissionResult(it) }

    val locationPerms = remember { buildLocationPermissions() }

    // Only a clock-in or clock-out waits for the permission callback; null does nothing.
    val pendingAction = remember { mutableStateOf<PendingAction?>(null) }

    // Launcher for the clock-in/out location permission request

    val showPermSettingsDialog = remember { mutableStateOf(false) }

    // Text for the settings dialog; handleLocationResult sets it just before raising the dialog
    // flag, so the dialog never shows a stale message.
    val settingsDialogMessage = remember { mutableStateOf("") }

    // The launcher is registered during composition, before any clock button can launch it; its
    // callback hands the grant map to handleLocationResult together with the state holders it must
    // read and clear.
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        handleLocationResult(locationPerms, vm, context, pendingAction, settingsDialogMessage, showPermSettingsDialog, result)
    }

    // Runs once when the screen enters composition. The flag is written before launching, so the
    // prompt is not repeated on a later launch even if the user dismisses it; the launch is
    // skipped when everything is already granted.
    LaunchedEffect(Unit) {
        if (!wasAskedOnce(context)) {
            markAskedOnce(context)
            if (firstRunPerms.isNotEmpty() && !hasAllPermissions(context, firstRunPerms)) {
                firstRunPermissionLauncher.launch(firstRunPerms)
            }
        }
    }

    // Keyed on the user id and the list of shift ids, so the listeners are resynced when the user
    // changes or shifts are added, removed or reordered; nothing happens while uid is null.
    LaunchedEffect(ui.uid, ui.shifts.map { it.id }) {
        if (ui.uid != null) {
            vm.syncAcceptanceListeners()
        }
    }

    // Keyed on the banner, so a new banner cancels the running timer and starts a fresh 4 second
    // one. If the banner is cleared earlier, the effect restarts with null and does nothing.
    LaunchedEffect(ui.banner) {
        if (ui.banner != null) {
            delay(4000)
            vm.clearBanner()
        }
    }

    // The Box stacks the column, the banner overlay and the floating button, so the overlay and
    // button draw above the list.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xFF111111))
    ) {
        Column(Modifier.fillMaxSize()) {
            // Passing title selects the TopAppBar overload, whose filter menu lists every
            // ShiftFilter and whose menu lists every HomeRoute.
            TopBar(
                title = "ProfieldTech",
                filter = ui.filter,
                onSelectFilter = vm::setFilter,
                onMenu = onNavigate,
                onLogout = { session.signOut() }
            )

            HeroSection()

            // Each card callback forwards to a top-level helper together with the remembered state
            // holders, so the list itself keeps no state of its own.
            ShiftsList(
                ui = ui,
                isProfileComplete = isProfileComplete,
                onAccept = { onShiftAccepted(vm, it) },
                onAcceptProfileIncomplete = { onProfileIncompleteRequested(showProfileIncompleteDialog) },
                onClockIn = { onClockInRequested(context, locationPerms, vm, locationPermissionLauncher, pendingAction, it) },
                onClockOut = { onClockOutRequested(context, locationPerms, vm, locationPermissionLauncher, pendingAction, it) },
                onUploadTimesheet = { onUploadSheetRequested(showUploadSheet, it) },
                fetchUser = { onFetchUser(vm, it) },
                checkCanAccept = { canAcceptShift(vm, it) }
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
            // ToastBannerSlot reads the banner again from the State and renders only while it is
            // non-null.
            Box(
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 16.dp)
            ) {
                ToastBannerSlot(uiState, vm)
            }
        }

        // New-shifts FAB: reloads the list and zeroes the count
        if (ui.pendingNewCount > 0) {
            FloatingActionButton(
                onClick = { onRealtimeReload(vm) },
                containerColor = Color(0xFF6366F1),
                shape = CircleShape,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(16.dp)
                    .size(56.dp)
            ) {
                // The badge reads the count straight from the State, so it shows the latest number
                // of new shifts.
                PendingCountBadge(uiState)
            }
        }
    }

    // Alerts

    ui.alert?.let { a ->
        AlertDialog(
            onDismissRequest = { clearAlert(vm) },
            confirmButton = {
                AlertDismissButton(vm)
            },
            title = { AlertTitle(a) },
            text = { AlertMessage(a) }
        )
    }

    // Upload sheet

    uploadSheetShiftOf(showUploadSheet)?.let { s ->
        UploadSheet(
            shift = s,
            onDismiss = { clearUploadSheet(showUploadSheet) },
            onFileSelected = { uri, outType ->
                // A photo is turned into a one-page PDF before it is uploaded; a failed conversion
                // ends in the same alert as a failed upload.
                if (outType == "application/pdf") onUploadConfirmed(vm, showUploadSheet, uri, outType)
                else try {
                    // photoToPdf returns the Uri of the converted file, which is then uploaded
                    // with the PDF mime type.
                    onUploadConfirmed(vm, showUploadSheet, photoToPdf(context, uri), "application/pdf")
                } catch (e: Exception) {
                    // The sheet is closed before the alert is set, so the alert dialog is not left
                    // behind an open sheet.
                    clearUploadSheet(showUploadSheet)
                    // Writes the alert into the view model's state flow, so the alert dialog above
                    // shows it on the next recomposition, the same way as an upload failure.
                    vm._ui.value = vm._ui.value.copy(alert = ShiftAlert("Upload Failed", e.message ?: "Error"))
                }
            }
        )
    }

    // Raised only by handleLocationResult after a denial; the confirm button hides it and opens
    // the app's system settings.
    if (showPermSettingsDialogOf(showPermSettingsDialog)) {
        AlertDialog(
            onDismissRequest = { hidePermSettingsDialog(showPermSettingsDialog) },
            confirmButton = {
                PermSettingsButton(context, showPermSettingsDialog)
            },
            dismissButton = {
                PermSettingsDismissButton(showPermSettingsDialog)
            },
            title = { Text("Location permission needed") },
            text = { SettingsDialogText(settingsDialogMessage) }
        )
    }

    // Raised when an accept is tapped with required documents missing; the confirm button closes
    // it and navigates to HomeRoute.PROFILE.
    if (showProfileIncompleteDialogOf(showProfileIncompleteDialog)) {
        AlertDialog(
            onDismissRequest = rememberProfileIncompleteDismissRequest(showProfileIncompleteDialog),
            confirmButton = {
                ProfileButton(onNavigate, showProfileIncompleteDialog)
            },
            dismissButton = {
                ProfileIncompleteDismissButton(showProfileIncompleteDialog)
            },
            title = { Text("Profile incomplete") },
            text = { Text("Please upload all required documents before continuing.") }
        )
    }
}

/**
 * These accessors only read or write a holder's value; a read inside a composable subscribes that
 * composable to the holder.
 */
private fun uiStateOf(ui: State<GrantHomeUiState>): GrantHomeUiState = ui.value

private fun profileStateOf(profile: State<ProfileUiState>): ProfileUiState = profile.value

private fun uploadSheetShiftOf(showUploadSheet: MutableState<Shift?>): Shift? = showUploadSheet.value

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
    locationPerms: Array<String>,
    vm: GrantHomeViewModel,
    context: Context,
    pendingAction: MutableState<PendingAction?>,
    settingsDialogMessage: MutableState<String>,
    showPermSettingsDialog: MutableState<Boolean>,
    result: Map<String, Boolean>
) {
    // Uses any() rather than all(), so granting only approximate location is enough. Example:
    // {FINE=false, COARSE=true} gives true and the pending action runs.
    val granted = locationPerms.any { p -> result[p] == true }
    if (granted) {
        // The stored action decides which view model call runs; when no action was stored, nothing
        // happens.
        when (val act = pendingActionOf(pendingAction)) {
            is PendingAction.ClockIn -> vm.clockIn(act.shift, context)
            is PendingAction.ClockOut -> vm.clockOut(act.shift, context)
            null -> Unit
        }
    } else {
        setSettingsDialogMessage(settingsDialogMessage, "Location permission is required to clock in/out. Please enable Location in Settings.")
        setShowPermSettingsDialog(showPermSettingsDialog, true)
    }
    // Cleared on both branches, so an action from a denied request can never run after a later,
    // unrelated grant.
    setPendingAction(pendingAction, null)
}

fun onFilterSelected(vm: GrantHomeViewModel, filter: ShiftFilter) {
    vm.setFilter(filter)
}

fun onSignOut(session: SessionViewModel) {
    session.signOut()
}

fun onShiftAccepted(vm: GrantHomeViewModel, shift: Shift) {
    vm.acceptShift(shift)
}

fun onProfileIncompleteRequested(showProfileIncompleteDialog: MutableState<Boolean>) {
    setShowProfileIncompleteDialog(showProfileIncompleteDialog, true)
}

// Clocks in directly when location permissions are held; otherwise remembers
// the action and requests the permissions first.
fun onClockInRequested(context: Context, locationPerms: Array<String>, vm: GrantHomeViewModel, locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>, pendingAction: MutableState<PendingAction?>, shift: Shift) {
    // The direct path needs both permissions, while the callback accepts either; a user who holds
    // only coarse location goes through the launcher each time, and the callback then clocks in
    // because one entry is true.
    if (hasAllPermissions(context, locationPerms)) {
        vm.clockIn(shift, context)
    } else {
        setPendingAction(pendingAction, PendingAction.ClockIn(shift))
        locationPermissionLauncher.launch(locationPerms)
    }
}

/**
 * Same flow as clock-in, but stores a ClockOut action, so the callback calls vm.clockOut for this
 * shift.
 */
fun onClockOutRequested(context: Context, locationPerms: Array<String>, vm: GrantHomeViewModel, locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>, pendingAction: MutableState<PendingAction?>, shift: Shift) {
    if (hasAllPermissions(context, locationPerms)) {
        vm.clockOut(shift, context)
    } else {
        setPendingAction(pendingAction, PendingAction.ClockOut(shift))
        locationPermissionLauncher.launch(locationPerms)
    }
}

fun onUploadSheetRequested(showUploadSheet: MutableState<Shift?>, shift: Shift) {
    setUploadSheetShift(showUploadSheet, shift)
}

fun onFetchUser(vm: GrantHomeViewModel, uid: String) {
    vm.fetchUser(uid)
}

/**
 * ShiftsList calls this for each card during composition, so the view model's verdict is
 * re-evaluated whenever a card recomposes.
 */
fun canAcceptShift(vm: GrantHomeViewModel, shift: Shift): Boolean {
    return vm.canAcceptShift(shift)
}

@Composable
fun AnimatedVisibilityScope.ToastBannerSlot(ui: State<GrantHomeUiState>, vm: GrantHomeViewModel) {
        val banner = uiStateOf(ui).banner
        if (banner != null) {
            val onDismiss = remember(vm) { { vm.clearBanner() } }
            ToastBannerView(banner = banner, onDismiss = onDismiss)
        }
}

/**
 * Reloads the shift stream first and then zeroes the count; with the count at 0 the floating
 * button disappears on the next recomposition.
 */
fun onRealtimeReload(vm: GrantHomeViewModel) {
                        vm.loadShiftsRealtime()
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
                    // remember(vm) keeps one click lambda per view model instance.
                    val onClick = remember(vm) { { vm.clearAlert() } }
                    TextButton(onClick) { Text("Dismiss") }
}

fun clearUploadSheet(showUploadSheet: MutableState<Shift?>) {
                            setUploadSheetShift(showUploadSheet, null)
}

/**
 * Reads the shift from the holder before clearing it, so the order matters; this is called only
 * from the upload sheet, which is shown only while the holder is non-null. Clearing afterwards
 * closes the sheet.
 */
fun onUploadConfirmed(vm: GrantHomeViewModel, showUploadSheet: MutableState<Shift?>, uri: Uri, mime: String) {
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

@Composable
private fun PermSettingsButton(
    context: Context,
    showPermSettingsDialog: MutableState<Boolean>,
) {
    // Keyed on context; the holder needs no key, as GrantHomeScreen remembers it and passes the
    // same instance each time.
    val onClick = remember(context) {
        {
            // The dialog is hidden before leaving for system settings, so it is not still shown
            // when the user returns.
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
    // Keyed on onNavigate, so a new navigation lambda from the caller produces a new click
    // handler.
    val onClick = remember(onNavigate) {
        {
            // The dialog flag is cleared before navigating, so the dialog does not reappear when
            // this screen comes back.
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

// Top bar: the gradient title, a filter button with its menu, and a menu button with its menu.
@Composable
private fun TopBar(
    filter: ShiftFilter,
    onSelectFilter: (ShiftFilter) -> Unit,
    onMenu: (HomeRoute) -> Unit,
    onLogout: () -> Unit,
) {
    // Open flags for the two dropdowns are local to the bar; selecting an item or dismissing
    // closes the matching menu.
    var filterOpen by remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF181818))
            .statusBarsPadding()
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A transparent text colour combined with a gradient brush paints the title with the
        // gradient instead of a flat colour.
        Text(
            "ProfieldTech",
            color = Color.Transparent,
            style = LocalTextStyle.current.copy(
                brush = Brush.linearGradient(listOf(Color(0xFF6366F1), BrandEnd))
            ),
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
        )

        Spacer(Modifier.weight(1f))

        Box {
            IconButton(
                onClick = { filterOpen = !filterOpen },
                modifier = Modifier
                    .background(Color.Transparent, RoundedCornerShape(10.dp))
                    .border(1.dp, Color(0xFF333333), RoundedCornerShape(10.dp))
                    .size(36.dp)
            ) {
                Icon(Icons.Filled.Tune, contentDescription = "Filter", tint = TextLight, modifier = Modifier.size(18.dp))
            }
            DropdownMenu(expanded = filterOpen, onDismissRequest = { filterOpen = false }) {
                // Only three filters are offered here; the current one is drawn in BrandEnd and
                // bold, the rest in TextLight.
                listOf(ShiftFilter.ALL, ShiftFilter.CLOCKED_IN, ShiftFilter.COMPLETED).forEach { f ->
                    DropdownMenuItem(
                        text = {
                            Text(
                                f.label,
                                color = if (f == filter) BrandEnd else TextLight,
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
                Icon(Icons.Filled.MoreVert, contentDescription = "Menu", tint = TextLight, modifier = Modifier.size(18.dp))
            }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // Each item closes the menu before calling out, so the menu is not left open over
                // the next screen.
                DropdownMenuItem(text = { Text("Overview", color = TextLight) }, onClick = { menuOpen = false; onMenu(HomeRoute.ANALYTICS) })
                DropdownMenuItem(text = { Text("Personal Details", color = TextLight) }, onClick = { menuOpen = false; onMenu(HomeRoute.PROFILE) })
                DropdownMenuItem(text = { Text("Logout", color = Danger) }, onClick = { menuOpen = false; onLogout() })
            }
        }
    }
}

/**
 * TopAppBar version of the bar: the filter menu lists every ShiftFilter with a check mark on the
 * current one, and the menu lists every HomeRoute followed by a divider and Logout.
 */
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
    var filterOpen by remember { mutableStateOf(false) }
    var menuOpen   by remember { mutableStateOf(false) }
    TopAppBar(
        title = { Text(title, style = MaterialTheme.typography.titleLarge) },
        actions = {
            IconButton(onClick = { filterOpen = true }) {
                Icon(Icons.Filled.Tune, contentDescription = "Filters")
            }
            DropdownMenu(expanded = filterOpen, onDismissRequest = { filterOpen = false }) {
                // Appends "  ✓" to the label of the filter equal to the current one.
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
                // Five routes get fixed labels; any other route name is lowercased with its first
                // letter capitalised, so PROFILE becomes "Profile" and ANALYTICS becomes
                // "Analytics".
                HomeRoute.values().forEach { route ->
                    val nice = when (route) {
                        HomeRoute.AI_SCANNER      -> "AI Scanner"
                        HomeRoute.HOLIDAY_REQUEST -> "Holiday Request"
                        HomeRoute.UPDATE_INFO     -> "Update Info"
                        HomeRoute.PAYSLIP         -> "Payslip"
                        HomeRoute.SETTINGS        -> "Settings"
                        else -> route.name.lowercase().replaceFirstChar { it.uppercase() }
                    }
                    DropdownMenuItem(
                        text = { Text(nice) },
                        onClick = {
                            menuOpen = false
                            onMenu(route)
                        }
                    )
                }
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

/**
 * Static heading and tagline shown above the list.
 */
@Composable
private fun HeroSection() {
    Column(
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Do it like you own it",
            color = Color.White,
            fontSize = 34.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 40.sp
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "Discover open shifts, claim them, and confirm—fast.",
            color = Color.White.copy(alpha = 0.7f),
            fontSize = 16.sp
        )
    }
}

@Composable
private fun ShiftsList(
    ui: GrantHomeUiState,
    isProfileComplete: Boolean,
    onAccept: (Shift) -> Unit,
    onAcceptProfileIncomplete: () -> Unit,
    onClockIn: (Shift) -> Unit,
    onClockOut: (Shift) -> Unit,
    onUploadTimesheet: (Shift) -> Unit,
    fetchUser: (String) -> Unit,
    checkCanAccept: (Shift) -> Boolean
) {

    // Filtering is remembered and rerun only when the shifts, the filter, the acceptance map or
    // the primary org id change.
    val filteredShifts = remember(ui.shifts, ui.filter, ui.myAcceptanceByShiftId, ui.myOrgId) {
        when (ui.filter) {
            ShiftFilter.ALL -> ui.shifts
            ShiftFilter.MY_ORG -> ui.shifts.filter { it.orgId == ui.myOrgId }
            // A shift counts as accepted when the user's uid is in acceptedBy or the user has an
            // acceptance record for it.
            ShiftFilter.ACCEPTED -> ui.shifts.filter {
                (it.acceptedBy ?: emptyList()).contains(ui.uid ?: "") ||
                        ui.myAcceptanceByShiftId.containsKey(it.id)
            }

            // Needs acceptance and a clock state of "running" in any letter case. A shift found
            // only in acceptedBy, with no acceptance record, has no clock and is left out.
            ShiftFilter.CLOCKED_IN -> ui.shifts.filter {
                val accepted = (it.acceptedBy ?: emptyList()).contains(ui.uid ?: "") ||
                        ui.myAcceptanceByShiftId.containsKey(it.id)
                if (!accepted) false
                else {
                    val a = ui.myAcceptanceByShiftId[it.id]
                    a?.clock?.state?.lowercase() == "running"
                }
            }

            // Same rule as CLOCKED_IN but with a "stopped" clock, so a shift reaches this list
            // only after clock-out.
            ShiftFilter.COMPLETED -> ui.shifts.filter {
                val accepted = (it.acceptedBy ?: emptyList()).contains(ui.uid ?: "") ||
                        ui.myAcceptanceByShiftId.containsKey(it.id)
                if (!accepted) false
                else {
                    val a = ui.myAcceptanceByShiftId[it.id]
                    a?.clock?.state?.lowercase() == "stopped"
                }
            }


        }
    }
    // Cards are spaced 14 dp apart, and the 120 dp bottom padding lets the last card scroll clear
    // of the floating button area.
    LazyColumn(
        contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Show org warning if present
        item {
            // The first item is always present; it draws the warning box only when orgWarning is
            // non-null and otherwise stays empty.
            ui.orgWarning?.let { w ->
                Text(
                    w,
                    color = Color(0xFFCBD5E1),
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFF121214), RoundedCornerShape(12.dp))
                        .border(1.dp, Color(0xFF2A2A2E), RoundedCornerShape(12.dp))
                        .padding(12.dp)
                )
            }
        }


        // Keying by id keeps each card's state with its shift when the filter changes, so ids must
        // be unique in the list.
        items(filteredShifts, key = { it.id }) { s ->
            ShiftCard(
                shift = s,
                ui = ui,
                isProfileComplete = isProfileComplete,
                onAccept = { onAccept(s) },
                onAcceptProfileIncomplete = onAcceptProfileIncomplete,
                onClockIn = { onClockIn(s) },
                onClockOut = { onClockOut(s) },
                onUpload = { onUploadTimesheet(s) },
                fetchUser = fetchUser,
                canAccept = checkCanAccept(s)
            )


        }


    }

}

// ── Compact timer panel ───────────────────────────────────────────────────────

@Composable
private fun CompactTimerPanel(
    acc: Acceptance?,
    onClockIn:  () -> Unit,
    onClockOut: () -> Unit,
    onUpload:   () -> Unit
) {
    // The clock state is lowercased once; each button needs an "approved" acceptance plus one
    // clock state. Example: status "Approved" with clock "RUNNING" enables only Clock Out. With no
    // acceptance every flag is false and the chip shows "locked".
    val cState    = acc?.clock?.state?.lowercase()
    val canIn     = acc?.status?.lowercase() == "approved" && cState == "armed"
    val canOut    = acc?.status?.lowercase() == "approved" && cState == "running"
    val canUpload = acc?.status?.lowercase() == "approved" && cState == "stopped"

    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "Shift Timer",
            color      = Color(0xFFD5D7DE),
            fontSize   = 12.8.sp,
            fontWeight = FontWeight.SemiBold
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment     = Alignment.Top
        ) {
            // Shows the raw clock state as stored, not the lowercased one.
            Chip("Clock: ${acc?.clock?.state ?: "locked"}")
            // The elapsed time is computed during composition, so it changes only when the card
            // recomposes; nothing here ticks it.
            Chip("Elapsed: ${calcElapsed(acc)}")
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment     = Alignment.Top
        ) {
            SmallActionButton(
                text    = "Clock In",
                enabled = canIn,
                bg      = Color(0xFF22C55E),
                fg      = Color(0xFF0B1A13),
                onClick = onClockIn
            )
            SmallActionButton(
                text    = "Clock Out",
                enabled = canOut,
                bg      = Color(0xFFF59E0B),
                fg      = Color(0xFF1B1305),
                onClick = onClockOut
            )
            // Upload is added only after clock-out, rather than shown disabled like the other two.
            if (canUpload) SmallActionButton(
                text    = "Upload",
                enabled = true,
                bg      = Color(0xFF8B5CF6),
                fg      = Color(0xFF0F0A1F),
                onClick = onUpload
            )
        }
    }
}

/**
 * The text colour is set on the Text itself, so it stays fg whether the button is enabled or not;
 * only the container fades to 35 % alpha when disabled.
 */
@Composable
private fun SmallActionButton(
    text: String,
    enabled: Boolean,
    bg: Color,
    fg: Color,
    onClick: () -> Unit
) {
    val shape: Shape = RoundedCornerShape(14.dp)

    Button(
        onClick = onClick,
        modifier = Modifier.height(32.dp),
        enabled = enabled,
        shape = shape,
        colors = ButtonDefaults.buttonColors(
            containerColor = bg,

            disabledContainerColor = bg.copy(alpha = 0.35f)
        ),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp)
    ) {
        Text(
            text = text,
            color = fg,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}



/* ----------------------------------------------------------
 *  SHIMMER
 * ---------------------------------------------------------- */

fun Modifier.shimmerPlusLighter(
    cornerRadius: Dp,
    durationMillis: Int = 2800
): Modifier = composed {
    // composed gives each modified element its own infinite transition, so every card shimmers on
    // its own timeline.
    val infinite = rememberInfiniteTransition(label = "shimmerPlus")

    // bande glissante : -2 → 1.2
    val phase by infinite.animateFloat(
        initialValue = -2f,
        targetValue = 1.2f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = durationMillis,
                easing = LinearEasing
            ),
            repeatMode = RepeatMode.Restart
        ),
        label = "phase"
    )

    // The band geometry depends on the current phase and size; the brush is rebuilt when either
    // changes, which happens every animation frame.
    drawWithCache {
        val w = size.width
        val h = size.height

        // bande un peu large
        val bandWidth = w * 3f
        val bandHeight = h * 1.2f

        // The band moves by whole card widths. Example with w = 300: the gradient runs from startX
        // to startX + 315; at phase -2 that is -600 to -285, fully left of the card, and at phase
        // 1.2 it is 360 to 675, past the right edge.
        val startX = phase * w
        val startY = -bandHeight * 0.2f
        val endX = startX + bandWidth * 0.35f
        val endY = bandHeight

        // Bande lumineuse transparente → blanche → transparente (qui traverse)
        val bandBrush = Brush.linearGradient(
            colors = listOf(
                Color.White.copy(alpha = 0.0f),
                Color.White.copy(alpha = 0.45f),
                Color.White.copy(alpha = 0.0f)
            ),
            start = Offset(startX, startY),
            end = Offset(endX, endY),
            tileMode = TileMode.Clamp
        )

        // Content is drawn first and the band on top with BlendMode.Plus, so the band brightens
        // what is under it.
        onDrawWithContent {
            drawContent()


            // fine bande blanche qui traverse
            drawRoundRect(
                brush = bandBrush,
                topLeft = Offset(0f, 0f),
                size = Size(w, h),
                cornerRadius = CornerRadius(cornerRadius.toPx(), cornerRadius.toPx()),
                blendMode = BlendMode.Plus
            )
        }
    }
}

fun Modifier.neonGlow(
    glowColor: Color,
    cornerRadius: Dp,
    blur: Dp,
    alpha: Float,
    spread: Dp
): Modifier = composed {
    // drawBehind places the glow under the element's content and under any later modifiers in the
    // chain.
    drawBehind {
        // A platform Paint is needed because BlurMaskFilter is applied through the framework
        // paint; the blur radius is the blur value in pixels, and a new paint is built on each
        // draw.
        val glowPaint = Paint().asFrameworkPaint().apply {
            isAntiAlias = true
            color = glowColor.copy(alpha = alpha).toArgb()   // ARGB Int
            maskFilter = BlurMaskFilter(blur.toPx(), BlurMaskFilter.Blur.NORMAL)
        }

        // spread = léger rétrécissement du rectangle
        val left = 0f + spread.toPx()
        // Example: a spread of 2 dp at density 3 insets each side by 6 px.
        val top = 0f + spread.toPx()
        val right = size.width - spread.toPx()
        val bottom = size.height - spread.toPx()

        // Drawn on the native canvas so the mask filter takes effect. In ShiftCard, clip comes
        // earlier in the chain, so the glow shows only inside the card's rounded outline.
        drawContext.canvas.nativeCanvas.drawRoundRect(
            left, top, right, bottom,
            cornerRadius.toPx(), cornerRadius.toPx(),
            glowPaint
        )
    }
}

// One user's card: an avatar on the left and the name and role on the right.
@Composable private fun UserRow(u: UserRecord) {
    Row(
        Modifier.fillMaxWidth().background(Color(0xFF151517), RoundedCornerShape(12.dp))
            .border(1.dp, Color(0xFF2A2A2E), RoundedCornerShape(12.dp)).padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top
    ) {
        Box(
            Modifier.size(42.dp).clip(RoundedCornerShape(8.dp)).background(Color.Gray),
            contentAlignment = Alignment.TopStart
        ) {
            // Coil loads the photo asynchronously into the 42 dp box, which stays grey until the
            // image arrives.
            if (u.photoURL != null) {
                AsyncImage(
                    model = u.photoURL,
                    contentDescription = null, modifier = Modifier.fillMaxSize()
                )
            } else {
                // Without a photo, show the first letter of the name
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // Shows the first character of the display name, or "U" when there is no name.
                    Text(
                        u.displayName?.take(1) ?: "U", color = Color.White,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Falls back from the display name to the email.
            Text(
                u.displayName ?: u.email ?: "",
                color = Color.White,
                fontSize = 14.sp, fontWeight = FontWeight.Bold
            )
            Text(
                u.role ?: "—", color = Color.White.copy(alpha = 0.7f),
                fontSize = 12.sp
            )
        }
    }
}

// ── Upload bottom sheet ───────────────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun UploadSheet(
    shift: Shift,
    onDismiss: () -> Unit,
    onFileSelected: (Uri, String) -> Unit,
) {
    // Gallery picker for images only
    val imagePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) onFileSelected(uri, "image/jpeg")
    }

    // SAF picker for PDFs
    val docPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) onFileSelected(uri, "application/pdf")
    }

    // Closing the sheet by swipe or outside tap calls onDismiss, which clears the shift holder.
    // The gallery picker reports "image/jpeg" for any picked image, and the caller converts every
    // non-PDF selection, so all images take the conversion path.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = Color(0xFF1B1B1D),
    ) {
        Column(
            modifier = Modifier.padding(20.dp).fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "Upload Timesheet",
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(20.dp))

            // ── Option 1: Photo from gallery ──
            Button(
                onClick = {
                    imagePicker.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                    )
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Icon(Icons.Filled.PhotoCamera, null, tint = BgDeep)
                Spacer(Modifier.width(8.dp))
                Column(horizontalAlignment = Alignment.Start) {
                    // The conversion described here happens in the caller's onFileSelected, not in
                    // the sheet.
                    Text("Photo  (Convert to PDF)", color = BgDeep, fontWeight = FontWeight.Bold)
                    Text("Pick a photo — auto-converted to PDF", color = BgDeep.copy(0.7f), fontSize = 11.sp)
                }
            }

            Spacer(Modifier.height(10.dp))

            // ── Option 2: Browse PDF files ────────────────────────────────────
            Button(
                onClick = { docPicker.launch(arrayOf("application/pdf")) },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2DD4BF)),
            ) {
                Icon(Icons.Filled.InsertDriveFile, null, tint = Color.White)
                Spacer(Modifier.width(8.dp))
                Column(horizontalAlignment = Alignment.Start) {
                    Text("Browse for PDF", color = Color.White, fontWeight = FontWeight.Bold)
                    Text("Select a PDF from your device", color = Color.White.copy(0.6f), fontSize = 11.sp)
                }
            }

            Spacer(Modifier.height(40.dp))
        }
    }
}

@Composable
private fun ToastBannerView(banner: ToastBanner, onDismiss: () -> Unit) {
    // The outer 16 dp padding sits outside the rounded background and the inner 12 dp padding sits
    // inside it, so the banner floats inset from the screen edges.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
            .background(Color(0xFF1F2937), RoundedCornerShape(12.dp))
            .border(1.dp, Color(0xFF334155), RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(text = banner.title, color = Color.White, fontWeight = FontWeight.Bold)
            Text(text = banner.message, color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
        }
        // The close button calls the same clearBanner path that the 4 second timer uses.
        IconButton(onClick = onDismiss, modifier = Modifier.size(20.dp)) {
            Icon(Icons.Filled.Close, contentDescription = "Close banner")
        }
    }
}

@Composable
fun Chip(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .background(Color(0xFF242426), RoundedCornerShape(10.dp))
            .border(1.dp, Color(0xFF343437), RoundedCornerShape(10.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = Color(0xFFE9E9EA),
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * Audience chip: a darker background and bold text set it apart from the plain detail chips.
 */
@Composable
fun AudChip(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .background(Color(0xFF121214), RoundedCornerShape(10.dp))
            .border(1.dp, Color(0xFF2B2B2F), RoundedCornerShape(10.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = Color(0xFFE7E7EA),
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Skill tag with the same box as the audience chip but white semibold text.
 */
@Composable
fun SkillPill(text: String) {
    Text(
        text = text,
        color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .background(Color(0xFF121214), RoundedCornerShape(10.dp))
            .border(1.dp, Color(0xFF2B2B2F), RoundedCornerShape(10.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp)
    )
}

// Converts "HH:mm" to a 12-hour "h:mm AM/PM" string.
fun to12hm(timeStr: String?): String {
    if (timeStr.isNullOrBlank()) return ""
    // Non-integer parts are dropped, so "14:05" gives [14, 5] and "2pm" gives an empty list; with
    // fewer than two numbers the input is returned unchanged. A third part such as seconds is
    // ignored.
    val parts = timeStr.split(":").mapNotNull { it.toIntOrNull() }
    if (parts.size < 2) return timeStr
    val h = parts[0]
    val m = parts[1]
    // Hours below 12 are AM, and 0 and 12 both map to 12 through the modulo. Examples: "00:30"
    // becomes "12:30 AM", "12:00" becomes "12:00 PM" and "14:05" becomes "2:05 PM".
    val am = h < 12
    val h12 = if (h % 12 == 0) 12 else h % 12
    return "%d:%02d %s".format(h12, m, if (am) "AM" else "PM")
}

fun audienceLabel(aud: Audience?): String {
    // A null audience is treated as a default Audience(); the mode is compared in lowercase, and
    // any mode other than the three listed is shown as "Public".
    val a = aud ?: Audience()
    return when (a.mode.lowercase()) {
        "public" -> "Public"
        "roles" -> {
            // An empty roles list becomes "Roles: —"; otherwise the roles are joined with commas,
            // for example "Roles: Nurse, Carer".
            val list = a.roles.joinToString(", ").ifEmpty { null }
            "Roles: ${list ?: "—"}"
        }

        "users" -> "Targeted"
        else -> "Public"
    }
}

// Time since clock-in, up to clock-out or now, as "HH:MM:SS".
fun calcElapsed(acc: Acceptance?): String {
    if (acc == null) return "00:00:00"
    val startedAt = acc.clock?.startedAt?.toDate() ?: return "00:00:00"
    // While the clock is running there is no stop time, so the current time is used and the value
    // grows on each recomposition.
    val end = (acc.clock?.stoppedAt?.toDate() ?: Date())
    // Integer division drops the milliseconds. Example: 3 725 000 ms gives 3725 s, which is 1
    // hour, then 125 s, 2 minutes and 5 seconds, so "01:02:05". Hours are not wrapped, so 27 hours
    // shows as "27:…".
    var sec = ((end.time - startedAt.time) / 1000)
    val h = sec / 3600; sec %= 3600
    val m = sec / 60;   sec %= 60
    return "%02d:%02d:%02d".format(h, m, sec)
}

fun fmtMoney(n: Double?): String {
    val v = n ?: 0.0
    // Null shows as "0.00". The format uses the default locale, so some locales print a comma as
    // the decimal separator.
    return "%.2f".format(v)
}

@Composable
private fun ShiftCard(
    shift: Shift,
    ui: GrantHomeUiState,
    isProfileComplete: Boolean,
    onAccept: () -> Unit,
    onAcceptProfileIncomplete: () -> Unit,
    onClockIn: () -> Unit,
    onClockOut: () -> Unit,
    onUpload: () -> Unit,
    fetchUser: (String) -> Unit,
    canAccept: Boolean
) {
    // A missing status is treated as "open", and the comparison is case-insensitive.
    val rawStatus = (shift.status ?: "open").lowercase()
    // Negative slot counts are clamped to 0, so the chip and labels never show a negative number.
    val maxSlotsInt = (shift.maxSlots ?: 0).coerceAtLeast(0)
    val effectiveStatus =
        if (rawStatus == "open" && maxSlotsInt <= 0) "filled" else rawStatus
    val myAcc = ui.myAcceptanceByShiftId[shift.id]
    // Either membership in acceptedBy or an acceptance record in the view model's map marks the
    // shift as accepted by this user.
    val iAmAccepted = (shift.acceptedBy.orEmpty().contains(ui.uid) || myAcc != null)
    // The role must match this exact text after trimming; staff in that role see the
    // accepted-staff list instead of the timer panel and accept button.
    val isCareHomeStaffView = ui.userRole.trim() == "Care home staff"
    val thisShiftOrgId = shift.orgId
    // True only when the shift belongs to another org the user is a member of. Example: myOrgId
    // "A", myOrgIds [A, B]: a shift from B is marked, while shifts from A or C are not.
    val differentAgency =
        thisShiftOrgId != null && thisShiftOrgId != ui.myOrgId && thisShiftOrgId in ui.myOrgIds
    val borderColor = if (differentAgency) Color(0xFFA855F7) else Color(0xFF2A2A2E)
    // Status colours for the chip; any status outside open, filled and closed is drawn white on
    // grey.
    val chipFg = when (effectiveStatus) {
        "open" -> Color(0xFFA7F3D0)
        "filled" -> Color(0xFFFDE68A)
        "closed" -> Color(0xFFFECACA)
        else -> Color.White
    }
    val chipBg = when (effectiveStatus) {
        "open" -> Color(0xFF0F3A1F)
        "filled" -> Color(0xFF3A2F11)
        "closed" -> Color(0xFF3A1111)
        else -> Color(0xFF2A2A2E)
    }

    // Only open shifts with slots left get the moving highlight.
    val shouldShimmer = effectiveStatus == "open" && maxSlotsInt > 0

    // Order matters: clip comes first, so the tint, glow, border and shimmer all stay inside the
    // rounded shape, and padding comes last, so only the content is inset.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Color(0xFF1B1B1D))
            // diagonal tint for shifts from another of the user's orgs
            .then(
                if (differentAgency)
                    Modifier.background(
                        Brush.linearGradient(
                            listOf(Color(0xFF6366F1).copy(alpha = 0.22f), Color.Transparent),
                            start = Offset(1000f, 0f), end = Offset(0f, 1200f)
                        )
                    ) else Modifier
            )
            .neonGlow(
                glowColor = if (differentAgency) Color(0xFFA855F7) else Color(0xFF2A2A2E),
                cornerRadius = 18.dp,
                blur = 22.dp,
                alpha = if (differentAgency) 0.45f else 0.22f,
                spread = 2.dp
            )
            .border(
                BorderStroke(if (differentAgency) 1.6.dp else 1.dp, borderColor),
                RoundedCornerShape(18.dp)
            )
            .then(if (shouldShimmer) Modifier.shimmerPlusLighter(18.dp) else Modifier)
            .padding(horizontal = 14.dp, vertical = 13.dp)
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "${shift.careHomeName ?: "Care Home"} — ${shift.date ?: ""}",
                    fontWeight = FontWeight.Bold, fontSize = 15.5.sp,
                    color = Color.White,
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                    modifier = Modifier.weight(1f)
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = effectiveStatus.uppercase(),
                    color = chipFg,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(chipBg)
                        .padding(horizontal = 11.dp, vertical = 4.dp)
                )
            }

            // Small "different agency" label (subtle)
            if (differentAgency) {
                // Shows only the first four characters of the other org's id, followed by
                // asterisks.
                Text(
                    "Org: ${thisShiftOrgId?.take(4)}***",
                    color = Color(0xFFA855F7),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(Color(0xFF111827))
                        .padding(horizontal = 7.dp, vertical = 2.dp)
                )
            }

            // The detail chips scroll sideways instead of wrapping, so a narrow screen keeps them
            // on one line.
            Row(
                Modifier
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                Chip("Time: ${to12hm(shift.startTime)}–${to12hm(shift.endTime)}")
                Chip("Break: ${shift.breakMinutes ?: 0}m")
                Chip("Pay: £${fmtMoney(shift.hourlyPay)}/hr")
                Chip("Slots: $maxSlotsInt left")
                AudChip(audienceLabel(shift.audience))
            }

            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text("Address & Info", color = Color(0xFFD5D7DE), fontSize = 12.8.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    text = shift.careHomeAddress ?: "",
                    color = Color.White, fontSize = 12.8.sp,
                    overflow = TextOverflow.Ellipsis, maxLines = 3
                )
            }
            if (!shift.extraNote.isNullOrBlank()) {
                Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text("Extra Note", color = Color(0xFFD5D7DE), fontSize = 12.8.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        text = shift.extraNote,
                        color = Color.White, fontSize = 12.8.sp,
                        overflow = TextOverflow.Ellipsis, maxLines = 3
                    )
                }
            }

            Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text("Skills Needed", color = Color(0xFFD5D7DE), fontSize = 12.8.sp, fontWeight = FontWeight.SemiBold)
                Row(
                    Modifier
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // A missing skills list is treated as empty and shows the "(none specified)"
                    // text.
                    val skills = shift.skills.orEmpty()
                    if (skills.isEmpty()) Text("(none specified)", color = Color(0xFFA0A3AB), fontSize = 12.8.sp)
                    else skills.forEach { SkillPill(it) }
                }
            }

            if (isCareHomeStaffView) {
                Text(
                    "Accepted Staff",
                    color = Color(0xFFD5D7DE),
                    fontSize = 12.8.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // For each uid, a cached user is drawn as a row; a missing one triggers fetchUser
                // during composition and draws nothing until the cache fills and the card
                // recomposes.
                val staffUids = shift.acceptedBy.orEmpty()
                if (staffUids.isEmpty()) {
                    Text("(No one has accepted yet)", color = Color(0xFFA0A3AB), fontSize = 12.8.sp)
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        staffUids.forEach { uid ->
                            val user = ui.userCache[uid]
                            if (user == null) fetchUser(uid) else UserRow(user)
                        }
                    }
                }
            }

            // The timer panel is shown only to workers who accepted this shift, and it receives
            // their own acceptance record.
            if (iAmAccepted && !isCareHomeStaffView) {
                CompactTimerPanel(acc = myAcc, onClockIn, onClockOut, onUpload)
            }

            if (!isCareHomeStaffView) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // With an incomplete profile the tap opens the profile dialog instead of
                    // accepting. Being enabled also needs no prior acceptance, an open status and
                    // slots left; an incomplete profile keeps the button tappable even when
                    // canAccept is false, so the dialog can still be reached.
                    Button(
                        onClick = {
                            if (!isProfileComplete) onAcceptProfileIncomplete() else onAccept()
                        },
                        enabled = !iAmAccepted && effectiveStatus == "open" && maxSlotsInt > 0 &&
                            (canAccept || !isProfileComplete),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (!iAmAccepted && maxSlotsInt > 0) {
                                // Amber marks "complete your profile first" and green marks a
                                // ready accept; an accepted shift or one with no slots gets the
                                // slate colour.
                                if (!isProfileComplete) Color(0xFFF59E0B) else Color(0xFF22C55E)
                            } else Color(0xFF334155),
                            disabledContainerColor = Color.Gray.copy(alpha = 0.3f)
                        ),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                        modifier = Modifier.height(34.dp)
                    ) {
                        // The first matching case wins: an accepted shift reads "Accepted" even
                        // with 0 slots, and "No Slots Left" comes before the profile prompt.
                        Text(
                            when {
                                iAmAccepted -> "Accepted"
                                maxSlotsInt <= 0 -> "No Slots Left"
                                !isProfileComplete -> "Tap & Complete Profile"
                                else -> "Tap to Accept"
                            },
                            fontWeight = FontWeight.SemiBold,
                            fontSize = 13.sp
                        )
                    }
                    Spacer(Modifier.width(10.dp))
                    Text(
                        "Slots left: $maxSlotsInt",
                        color = Color(0xFFA0A3AB),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }

            // The poster is read from the createdBy map, using the name first, then the email,
            // then "Admin" when neither is a String.
            val offerName = (shift.createdBy?.get("name") as? String)
                ?: (shift.createdBy?.get("email") as? String)
                ?: "Admin"
            // Android's DateFormat renders createdAt as day/month/year; the date part is blank
            // when the shift has no creation time.
            val offerDate = shift.createdAt?.toDate()?.let { DateFormat.format("dd/MM/yyyy", it) } ?: ""
            Text("Posted by: $offerName • $offerDate", color = Color(0xFFA0A3AB), fontSize = 12.sp)
        }
    }
}
