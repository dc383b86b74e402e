/*
 * Decides whether a user may get past the login screen, using Firebase Auth for sign-in and
 * Firestore records for account approval. On first composition the screen checks any existing
 * Firebase user silently: it force-refreshes the ID token and then runs the approval gate.
 * Otherwise it shows an email/password form whose button calls `doLogin`. `doLogin` signs in,
 * requires a verified email, and then runs the same gate. Both paths report back only through
 * setter callbacks that write the screen's remembered state. Both then end in a shared blocked or
 * allowed handler that also updates the `SessionViewModel`. `Task.await` turns Play services Tasks
 * into suspending calls so each step can run in order.
 */
package com.dalnenex.profieldtech.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.dalnenex.profieldtech.session.SessionViewModel
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

@Composable
fun LoginScreen(
    session: SessionViewModel,
    onLoginSuccess: () -> Unit = {},
    onGoToSignUp: () -> Unit = {},
) {
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    var isLoading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Starts false so the first frame shows the session-check spinner until `attemptSilentLogin`
    // sets it.
    var shouldShowForm by remember { mutableStateOf(false) }
    // When non-null this message outranks every other state in the Column, so a blocked user sees
    // only the message and the OK button.
    var restrictedMessage by remember { mutableStateOf<String?>(null) }
    var showPassword by remember { mutableStateOf(false) }

    val scope = rememberCoroutineScope()

    // On first load, check session
    LaunchedEffect(Unit) {
        // Keyed on `Unit`, so the silent check runs once when the screen enters composition and
        // not on each recomposition.
        attemptSilentLogin(
            session,
            setLoading = { isLoading = it },
            setError = { errorMessage = it },
            setShouldShowForm = { shouldShowForm = it },
            showBlocked = { message ->
                restrictedMessage = message
                isLoading = false
                shouldShowForm = false
                session.markBlocked(message)
            },
            onAllowed = {
                restrictedMessage = null
                errorMessage = null
                isLoading = false
                shouldShowForm = true
                session.refreshCurrentUser()
                session.markAllowed()
                onLoginSuccess()
            },
        )
    }

    // ---- UI ----
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Spacer(Modifier.height(20.dp))

        if (restrictedMessage != null) {
            // Restricted access view
            Spacer(Modifier.height(40.dp))
            Text(
                text = restrictedMessage!!,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.height(16.dp))
            // Clears the block and the error and shows the form again, then signs out through the
            // session so the blocked account is not kept signed in.
            Button(onClick = {
                // Reset to the login form and sign out
                restrictedMessage = null
                errorMessage = null
                shouldShowForm = true
                session.signOut()
            }) { Text("OK") }
            Spacer(Modifier.weight(1f))
            // Ends the Column's content early, so the spinner and the form are not emitted while
            // the restricted view is shown.
            return@Column
        }

        // This only runs when nothing is restricted; false here means the silent check has not
        // finished yet.
        if (!shouldShowForm) {
            // Spinner while the session is being checked
            Spacer(Modifier.height(40.dp))
            CircularProgressIndicator()
            Spacer(Modifier.height(12.dp))
            Text("Checking your session…")
            Spacer(Modifier.weight(1f))
            return@Column
        }

        // ----- Login form -----
        Text(text = "Login", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(6.dp))
        Text(
            text = "Use your ProfieldTech credentials",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )

        Spacer(Modifier.height(22.dp))

        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Email") },
            singleLine = true,
        )

        Spacer(Modifier.height(12.dp))

        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Password") },
            visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = {
                TextButton(onClick = { showPassword = !showPassword }) {
                    Text(if (showPassword) "Hide" else "Show")
                }
            },
            singleLine = true,
        )

        if (errorMessage != null) {
            Spacer(Modifier.height(10.dp))
            Text(
                text = errorMessage!!,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        Spacer(Modifier.height(16.dp))

        // Blank inputs disable the button, so an email of only spaces cannot be submitted.
        // Disabling it while loading also stops a second `doLogin` from starting while one is in
        // flight.
        val canLogin = !isLoading && email.isNotBlank() && password.isNotBlank()

        Button(
            onClick = {
                scope.launch {
                    // Runs in the composition's scope, so the login coroutine is cancelled if the
                    // screen leaves composition.
                    doLogin(
                        email,
                        password,
                        session,
                        setLoading = { isLoading = it },
                        setError = { errorMessage = it },
                        showBlocked = { message ->
                            restrictedMessage = message
                            isLoading = false
                            shouldShowForm = false
                            session.markBlocked(message)
                        },
                        onAllowed = {
                            restrictedMessage = null
                            errorMessage = null
                            isLoading = false
                            shouldShowForm = true
                            session.refreshCurrentUser()
                            session.markAllowed()
                            onLoginSuccess()
                        },
                    )
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            enabled = canLogin,
        ) {
            // While a login runs, the button shows a small spinner instead of its label.
            if (isLoading) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            } else {
                Text("Login")
            }
        }

        Spacer(Modifier.weight(1f))
    }
}

/**
 * Tries to resume an existing Firebase session when the screen opens:
 * refreshes the ID token, then runs the approval gate.
 */
private suspend fun attemptSilentLogin(
    session: SessionViewModel,
    setLoading: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    setShouldShowForm: (Boolean) -> Unit,
    showBlocked: suspend (String) -> Unit,
    onAllowed: () -> Unit,
) {
    // With no signed-in user, the form appears at once and no network call is made.
    val currentUser = FirebaseAuth.getInstance().currentUser
    if (currentUser == null) {
        setShouldShowForm(true)
        setLoading(false)
        return
    }

    // `runApprovalGate` catches its own failures and returns a denial, so this catch mainly
    // receives errors from the token refresh. It then falls back to the form with the error shown.
    setLoading(true)
    try {
        // Force-refresh the ID token
        currentUser.getIdToken(/* forceRefresh = */ true).await()

        val res = runApprovalGate(currentUser)

        // On the blocked branch, loading is not cleared here; the `showBlocked` handler passed by
        // the screen sets `isLoading` false itself.
        if (res.allowed) {
            setLoading(false)
            setError(null)
            setShouldShowForm(true)
            onAllowed()
        } else {
            setError(null)
            showBlocked(res.message)
        }
    } catch (e: Exception) {
        setError(e.localizedMessage ?: "Token refresh failed.")
        setLoading(false)
        setShouldShowForm(true)
    }
}

/**
 * Signs in with email and password, then applies two checks in order: email verification, then the
 * Firestore approval gate. Every outcome clears loading and ends in exactly one of `setError`,
 * `showBlocked` or `onAllowed`.
 */
internal suspend fun doLogin(
    email: String,
    password: String,
    session: SessionViewModel,
    setLoading: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    showBlocked: suspend (String) -> Unit,
    onAllowed: () -> Unit,
) {
    setError(null)
    setLoading(true)

    val cleanEmail = email.trim().lowercase()
    try {
        val authResult = FirebaseAuth.getInstance()
            .signInWithEmailAndPassword(cleanEmail, password)
            .await()

        // A missing user after a successful sign-in is reported as an error and leaves the form
        // visible.
        val user = authResult.user ?: run {
            setLoading(false)
            setError("Could not read user after login.")
            return
        }

        // Block until email verified
        if (!user.isEmailVerified) {
            setLoading(false)
            // The session is marked blocked with this text first. `showBlocked` marks it again
            // later with the final text, which differs if the resend fails.
            var msg = "Please verify your email. A verification email has been sent."
            session.markBlocked(msg)

            // Resend the verification email, then sign out; a failed send is told instead
            try {
                user.sendEmailVerification().await()
            } catch (e: Exception) {
                msg = "Please verify your email. The verification email could not be sent: ${e.localizedMessage ?: "Error"}"
            }
            // Signs the unverified user out whatever the send result was; a failing sign-out is
            // ignored so the blocked message is still shown.
            try { FirebaseAuth.getInstance().signOut() } catch (ignored: Exception) {}

            showBlocked(msg)
            return
        }

        // Reached only by verified users; this is the same gate the silent login uses.
        val res = runApprovalGate(user)

        if (res.allowed) {
            setLoading(false)
            setError(null)
            onAllowed()
        } else {
            setLoading(false)
            showBlocked(res.message)
        }
    } catch (e: Exception) {
        // Sign-in failures such as bad credentials arrive here as exceptions, and their localized
        // text is shown under the form.
        setLoading(false)
        setError(e.localizedMessage ?: "Login failed.")
    }
}

/**
 * Checks the user's Firestore records to decide whether login may proceed.
 */
private suspend fun runApprovalGate(user: FirebaseUser): GateResult {
    // Reads `/users/{uid}` and then `/pendingRegistrations/{uid}` one after the other. It returns
    // a denial message for the first rule that fails, or allowed with an empty message.
    val db = FirebaseFirestore.getInstance()
    val uid = user.uid
    return try {
        // Check /users/{uid} for any explicit "disabled" fields
        val userDocSnap = db.collection("users").document(uid).get().await()
        // A missing document becomes an empty map, so `disabledIn` sees no flags and returns false
        // for it.
        val userDoc = userDocSnap.data ?: emptyMap<String, Any?>()

        // Check /pendingRegistrations/{uid}
        val pendingDocSnap = db.collection("pendingRegistrations").document(uid).get().await()
        val pendingDoc = pendingDocSnap.data ?: emptyMap<String, Any?>()

        // Any one of four fields marks an account disabled. Boolean flags must be real booleans,
        // so a string "true" does not count. Status strings ignore case, so {"status": "Disabled"}
        // counts.
        fun disabledIn(obj: Map<String, Any?>): Boolean {
            val d1 = (obj["disabled"] as? Boolean) == true
            val d2 = (obj["isDisabled"] as? Boolean) == true
            val d3 = (obj["status"] as? String)?.lowercase() == "disabled"
            val d4 = (obj["accountStatus"] as? String)?.lowercase() == "disabled"
            return d1 || d2 || d3 || d4
        }

        // Checked before the pending document's existence, so a disabled flag in `/users` blocks
        // the user even when no application exists.
        if (disabledIn(userDoc) || disabledIn(pendingDoc)) {
            return GateResult(
                allowed = false,
                message = "Your account has been disabled by an administrator. Please contact support or your care home/agency."
            )
        }

        // Uses the snapshot rather than the map, because an existing document with no fields would
        // also give an empty map.
        if (!pendingDocSnap.exists()) {
            return GateResult(
                allowed = false,
                message = "We couldn't find your application. Please create an account and submit your details for review."
            )
        }

        // A missing or non-string status is treated as "Pending".
        val status = pendingDoc["status"] as? String ?: "Pending"

        // Only the exact string "Approved" lets the user in. The rejected test ignores case, so
        // "REJECTED" gets the rejection text; every other value gets the under-review text.
        if (status != "Approved") {
            val msg = when (status.lowercase()) {
                "rejected" -> "Your registration has been rejected. Please contact support."
                else -> "Your application is under review. Please wait while we review your application."
            }
            return GateResult(allowed = false, message = msg)
        }

        GateResult(allowed = true, message = "")
    } catch (e: Exception) {
        // Any Firestore failure signs the user out and denies access, so a user whose status
        // cannot be read is never let in.
        try { FirebaseAuth.getInstance().signOut() } catch (ignored: Exception) {}
        GateResult(allowed = false, message = "Could not verify your account status. Please try again or contact support.")
    }
}

/**
 * Suspends until the Task reports success or failure, then resumes with the result or throws its
 * exception, which lets callers use plain try/catch.
 */
private suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { cont ->
    addOnSuccessListener { result -> cont.resume(result) }
    addOnFailureListener { exception -> cont.resumeWithException(exception) }
}
