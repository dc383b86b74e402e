package com.dalnenex.profieldtech

import android.Manifest
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.TextLayoutResult
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertTrue
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/** Test helpers: seed the Firebase stand-ins, start MainActivity, sign in and open a screen. */

const val PASSWORD = "secret123"

val db: FirebaseFirestore get() = FirebaseFirestore.getInstance()
val auth: FirebaseAuth get() = FirebaseAuth.getInstance()

/** The stand-ins finish their work at once; this reads a task's result on the test thread. */
fun <T> Task<T>.done(): T {
    if (!isSuccessful) throw exception ?: IllegalStateException("task not complete")
    return result
}

/** Signs out and empties the in-memory store, so each test starts from nothing. */
fun resetBackend() {
    auth.signOut()
    db.clearPersistence().done()
}

/** The document at a slash-separated path such as "users/u1/assignments/a1". */
fun doc(path: String): DocumentReference {
    val parts = path.split("/")
    var ref = db.collection(parts[0]).document(parts[1])
    for (i in 2 until parts.size step 2) ref = ref.collection(parts[i]).document(parts[i + 1])
    return ref
}

fun seed(path: String, data: Map<String, Any?>) {
    doc(path).set(data).done()
}

/** An email account; verified unless told otherwise. Returns its uid. */
fun createAccount(email: String, verified: Boolean = true, admin: Boolean = false): String {
    val uid = auth.createUserWithEmailAndPassword(email, PASSWORD).done().user!!.uid
    if (verified) auth.markEmailVerified(uid)
    if (admin) auth.setCustomClaims(uid, mapOf("admin" to true))
    auth.signOut()
    return uid
}

/** An approved, signed-in account with users/{uid} and pendingRegistrations/{uid}. */
fun approvedUser(
    email: String,
    user: Map<String, Any?> = emptyMap(),
    pending: Map<String, Any?> = emptyMap(),
    admin: Boolean = false,
): String {
    val uid = createAccount(email, admin = admin)
    seed("users/$uid", mapOf("email" to email, "firstName" to "Ann", "lastName" to "Lee") + user)
    seed("pendingRegistrations/$uid", mapOf("email" to email, "status" to "Approved") + pending)
    auth.signInWithEmailAndPassword(email, PASSWORD).done()
    return uid
}

fun grantAllPermissions() {
    shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.POST_NOTIFICATIONS,
    )
}

/** The tests' compose rule: closes the activities a test started, so their view models stop listening. */
class AppRule(private val compose: ComposeTestRule = createEmptyComposeRule()) : ComposeTestRule by compose {
    val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    override fun apply(base: Statement, description: Description): Statement = compose.apply(object : Statement() {
        override fun evaluate() = try {
            base.evaluate()
        } finally {
            scenarios.filter { it.state != Lifecycle.State.DESTROYED }.forEach { it.close() }
        }
    }, description)
}

/** Starts the app as a user does and lets the splash pass. */
fun ComposeTestRule.launchApp(): ActivityScenario<MainActivity> {
    val scenario = ActivityScenario.launch(MainActivity::class.java)
    if (this is AppRule) scenarios += scenario
    mainClock.advanceTimeBy(5_000)
    waitForIdle()
    return scenario
}

fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 5_000) {
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
}

/** Opens a screen from the home screen's menu. */
fun ComposeTestRule.openFromMenu(item: String) {
    onNodeWithContentDescription("Menu").performClick()
    waitForIdle()
    onNodeWithText(item).performClick()
    waitForIdle()
}

/**
 * Asserts that each text (a label, or what was typed into a field) is drawn light enough to read on
 * the dark screens: its colour laid over black is at least as light as 60 % white. Of several texts
 * alike the last is taken, so a field's label rather than a heading above it.
 */
fun ComposeTestRule.assertReadsLight(vararg texts: String) = texts.forEach { text ->
    val node = onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().last()
    val layouts = mutableListOf<TextLayoutResult>()
    node.config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
    val lightness = layouts.single().layoutInput.style.color.compositeOver(Color.Black).luminance()
    assertTrue("$text: lightness $lightness", lightness >= 0.3f)
}
