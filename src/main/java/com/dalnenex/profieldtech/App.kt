/*
 * Decides what the whole app shows from the session's uid and access state, behind a splash that
 * stays up for 4.5 seconds. Once the splash ends, BLOCKED shows a restriction message with a
 * sign-out button. ALLOWED with a uid shows a navigation graph whose home screen maps HomeRoute
 * values to route strings. SIGNED_OUT, or ALLOWED without a uid, shows the login form. A separate
 * effect syncs push messaging whenever the session becomes ALLOWED with a uid.
 */
package com.dalnenex.profieldtech

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.dalnenex.profieldtech.fcm.ProfieldMessagingService
import com.dalnenex.profieldtech.session.AccessState
import com.dalnenex.profieldtech.session.SessionViewModel
import com.dalnenex.profieldtech.ui.screens.LoginScreen
import com.dalnenex.profieldtech.ui.theme.ui.screens.GrantHomeScreen
import com.dalnenex.profieldtech.ui.theme.ui.screens.HomeRoute
import com.dalnenex.profieldtech.ui.theme.ui.screens.SettingsScreen
import com.dalnenex.profieldtech.ui.theme.ui.screens.AnalyticsScreen
import com.dalnenex.profieldtech.ui.theme.ui.screens.HolidayRequestScreen
import com.dalnenex.profieldtech.ui.theme.ui.screens.PayslipScreen
import com.dalnenex.profieldtech.ui.theme.ui.screens.ProfileScreen
import com.dalnenex.profieldtech.ui.theme.ui.screens.RotaScreen
import com.dalnenex.profieldtech.ui.theme.ui.screens.SupportChatScreen
import com.dalnenex.profieldtech.ui.theme.ui.screens.TasksScreen
import com.dalnenex.profieldtech.ui.theme.ui.screens.UpdateinfoScreen
import kotlinx.coroutines.delay

/**
 * ProfieldTech App entrypoint
 *
 * Architecture:
 * - Login screen when AccessState == SIGNED_OUT, or when ALLOWED without a uid
 *
 * - BlockedScreen is shown only when AccessState == BLOCKED
 *
 * - NavHost is shown only when AccessState == ALLOWED and a uid is present
 */

@Composable
fun AppRoot(
    session: SessionViewModel
) {

    // Each of these three flows is read as Compose state, so any new emission recomposes AppRoot
    // and can switch the visible branch.
    val uid by session.uid.collectAsState()

    val accessState by session.accessState.collectAsState()

    val blockedMessage by session.blockedMessage.collectAsState()

    // This is kept by remember, so it starts true again whenever AppRoot leaves and re-enters
    // composition, and the splash replays.
    var showSplash by remember { mutableStateOf(true) }

    // The context is captured during composition because the effect below needs it and cannot read
    // composition locals itself.
    val context = LocalContext.current

    // FCM Sync
    LaunchedEffect(accessState, uid) {

        // The effect is keyed on both values, so it restarts on every change to either one. A sync
        // therefore runs each time the session becomes ALLOWED with a uid, including when the uid
        // changes from one user to another.
        if (accessState == AccessState.ALLOWED && uid != null) {

            ProfieldMessagingService.syncAfterLogin(context)

        }

    }

    // Splash
    LaunchedEffect(Unit) {

        // This is 4500 ms from the first composition. It does not wait for the session to resolve,
        // and it cannot end early when the session resolves sooner.
        delay(4500)

        showSplash = false

    }


    Surface(
        modifier = Modifier.fillMaxSize()
    ) {

        Box(
            modifier = Modifier
                .fillMaxSize()
        ) {

            // While the splash is up, none of the screens below is composed. The login form or
            // navigation graph is created only after the delay, and the splash then fades out over
            // it.
            if (!showSplash) {

                when (accessState) {

                    AccessState.BLOCKED -> {

                        // A null blockedMessage falls back to the generic text. The button signs
                        // out, which moves accessState away from BLOCKED back to the login form.
                        BlockedScreen(

                            message =
                            blockedMessage
                                ?: "Your account is restricted. Please contact support.",

                            onBackToLogin = {

                                session.signOut()

                            }

                        )

                    }


                    AccessState.ALLOWED -> {

                        // This repeats the uid check from the effect, so the navigation graph and
                        // the messaging sync share the same condition.
                        if (uid != null) {

                            // The controller is remembered inside this branch. Leaving ALLOWED
                            // discards the back stack, and the next sign-in starts fresh at
                            // grant_home.
                            val navController =
                                rememberNavController()

                            NavHost(

                                navController = navController,
                                startDestination = "grant_home"

                            ) {

                                // The home screen reports a HomeRoute, and this lambda turns it
                                // into a route string. Each string must match a composable
                                // registered in this NavHost, because navigating to an unknown
                                // route throws IllegalArgumentException.
                                composable("grant_home") {

                                    // The when has no else branch and is used as a value. A new
                                    // HomeRoute entry therefore needs its own mapping here, or the
                                    // code will not compile.
                                    GrantHomeScreen(

                                        session = session,

                                        onNavigate = { route ->

                                            val dest =

                                                when (route) {

                                                    HomeRoute.TASKS ->
                                                        "tasks"

                                                    HomeRoute.PROFILE ->
                                                        "profile"

                                                    HomeRoute.ROTA ->
                                                        "rota"

                                                    HomeRoute.HOLIDAY_REQUEST ->
                                                        "holiday_request"

                                                    HomeRoute.AI_SCANNER ->
                                                        "ai_scanner"

                                                    HomeRoute.UPDATE_INFO ->
                                                        "update_info"

                                                    HomeRoute.PAYSLIP ->
                                                        "payslip"

                                                    HomeRoute.SETTINGS ->
                                                        "settings"

                                                    HomeRoute.ANALYTICS ->
                                                        "analytics"

                                                }

                                            navController.navigate(dest) {

                                                // Tapping the same tile while its destination is
                                                // already on top reuses that entry instead of
                                                // stacking a duplicate.
                                                launchSingleTop = true

                                            }

                                        }

                                    )

                                }


                                composable("profile") {

                                    ProfileScreen()

                                }


                                composable("tasks") {

                                    TasksScreen()

                                }


                                composable("rota") {

                                    RotaScreen()

                                }


                                composable("holiday_request") {

                                    HolidayRequestScreen()

                                }


                                // This route has no screen of its own yet and renders the
                                // placeholder defined at the end of this file.
                                composable("ai_scanner") {

                                    AiScannerScreen()

                                }


                                composable("update_info") {

                                    UpdateinfoScreen()

                                }


                                composable("payslip") {

                                    PayslipScreen()

                                }


                                // Settings -> Support
                                composable("settings") {

                                    // Support chat is the only destination reached from a screen
                                    // other than home, through this callback.
                                    SettingsScreen(

                                        onNavigateToSupport = {

                                            navController.navigate("support_chat")

                                        }

                                    )

                                }


                                // Support Chat
                                composable("support_chat") {

                                    SupportChatScreen()

                                }


                                composable("analytics") {

                                    AnalyticsScreen()

                                }

                            }

                        } else {

                            // ALLOWED without a uid is handled as signed out. The session is
                            // signed out and the login form is drawn in the same pass, so the
                            // graph never appears without a user.
                            session.signOut()

                            LoginScreen(

                                session = session,

                                onGoToSignUp = {}

                            )

                        }

                    }


                    AccessState.SIGNED_OUT -> {

                        LoginScreen(

                            session = session,

                            onGoToSignUp = {}

                        )

                    }

                }

            }


            // The splash is declared after the content inside the same Box, so it draws on top.
            // When showSplash becomes false, it fades out to reveal the screen composed
            // underneath.
            AnimatedVisibility(

                visible = showSplash,
                enter = fadeIn(),
                exit = fadeOut()

            ) {

                ProfieldSplash()

            }

        }

    }

}


/**
 * Shows the restriction message centred under a 60 dp gap, with a button 18 dp below it, inside 20
 * dp padding. The weighted spacer takes the remaining height and keeps both near the top. The
 * button only calls onBackToLogin; AppRoot passes a sign-out there, which moves the state off
 * BLOCKED.
 */
@Composable
private fun BlockedScreen(

    message: String,

    onBackToLogin: () -> Unit

) {

    Column(

        modifier =
        Modifier
            .fillMaxSize()
            .padding(20.dp),

        horizontalAlignment = Alignment.CenterHorizontally,

        verticalArrangement = Arrangement.Top

    ) {

        Spacer(modifier = Modifier.height(60.dp))

        Text(

            text = message,
            style = MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.Center

        )

        Spacer(modifier = Modifier.height(18.dp))

        Button(onClick = onBackToLogin) {

            Text("Back to login")

        }

        Spacer(modifier = Modifier.weight(1f))

    }

}


@Composable
fun ProfieldSplash() {

    // With no start or end offsets, the gradient runs diagonally from the top-left corner to the
    // bottom-right. It goes from black through two translucent tints, at 30% and 20% alpha, and
    // back to black.
    val bg = Brush.linearGradient(

        listOf(

            Color.Black,
            Color(0xFF1E3A8A).copy(alpha = 0.30f),
            Color(0xFF6D28D9).copy(alpha = 0.20f),
            Color.Black

        )

    )


    Box(

        modifier =
        Modifier
            .fillMaxSize()
            .background(bg),

        contentAlignment = Alignment.Center

    ) {

        Column(

            horizontalAlignment =
            Alignment.CenterHorizontally

        ) {

            Text(

                "ProfieldTech",
                color = Color.White,
                style = MaterialTheme.typography.headlineLarge

            )

            Spacer(modifier = Modifier.height(10.dp))

            Text(

                "Secure Staff Portal",
                color = Color.White.copy(alpha = 0.8f),
                style = MaterialTheme.typography.bodyLarge

            )

            Spacer(modifier = Modifier.height(22.dp))

            // The indicator has no progress value, so it spins indefinitely for as long as the
            // splash is visible.
            CircularProgressIndicator()

        }

    }

}


@Composable
private fun Placeholder(title: String) {

    Box(

        modifier =
        Modifier
            .fillMaxSize()
            .background(Color(0xFF111111)),

        contentAlignment = Alignment.Center

    ) {

        Column(

            horizontalAlignment =
            Alignment.CenterHorizontally

        ) {

            Text(

                title,
                color = Color.White,
                style = MaterialTheme.typography.titleLarge

            )

            Spacer(modifier = Modifier.height(8.dp))

            Text(

                "This screen is wired. UI coming next.",
                color = Color.White.copy(alpha = 0.7f)

            )

        }

    }

}


/**
 * This is registered under the ai_scanner route and just shows the placeholder titled "AI
 * Scanner".
 */
@Composable
fun AiScannerScreen() {

    Placeholder("AI Scanner")

}
