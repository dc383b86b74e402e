package com.dalnenex.profieldtech

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule val rule = AppRule()

    @Before fun setUp() {
        resetBackend()
        grantAllPermissions()
    }

    private fun logIn(email: String, password: String = PASSWORD) {
        rule.waitForText("Use your ProfieldTech credentials")
        rule.onNodeWithText("Email").performTextInput(email)
        rule.onNodeWithText("Password").performTextInput(password)
        rule.onNode(hasText("Login") and hasClickAction()).performClick()
        rule.waitForIdle()
    }

    private fun waitForHome() = rule.waitUntil(5_000) {
        rule.onAllNodes(hasContentDescription("Menu")).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun firstLaunchShowsSplashThenLoginForm() {
        rule.mainClock.autoAdvance = false
        rule.scenarios += ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("Secure Staff Portal").assertExists()
        rule.mainClock.advanceTimeBy(5_000)
        rule.mainClock.autoAdvance = true
        rule.waitForText("Use your ProfieldTech credentials")
    }

    @Test fun approvedLoginTrimsEmailOpensHomeAndStoresToken() {
        val uid = approvedUser("ann@care.org")
        auth.signOut()
        rule.launchApp()
        logIn("  Ann@Care.ORG ")
        waitForHome()
        assertEquals(uid, auth.currentUser?.uid)
        rule.waitUntil(5_000) { doc("users/$uid").get().done().getString("fcmToken") != null }
        assertEquals(FirebaseMessaging.getInstance().token.done(), doc("users/$uid").get().done().getString("fcmToken"))
    }

    @Test fun wrongPasswordOrUnknownEmailShowsErrorUnderTheForm() {
        createAccount("bob@care.org")
        rule.launchApp()
        logIn("bob@care.org", "wrong-password")
        rule.waitForText("The password is invalid")
        rule.mainClock.advanceTimeBy(5_000)
        rule.onNodeWithText("The password is invalid", substring = true).assertExists()
        rule.onNodeWithText("Use your ProfieldTech credentials").assertExists()
        rule.onNodeWithText("bob@care.org").performTextClearance()
        rule.onNodeWithText("Email").performTextInput("nobody@care.org")
        rule.onNode(hasText("Login") and hasClickAction()).performClick()
        rule.waitForText("There is no user record")
        assertNull(auth.currentUser)
    }

    @Test fun unverifiedEmailIsBlockedResentAndSignedOut() {
        val uid = createAccount("new@care.org", verified = false)
        rule.launchApp()
        logIn("new@care.org")
        rule.waitForText("Please verify your email")
        assertNull(auth.currentUser)
        assertEquals(1, auth.verificationEmailsSent(uid))
    }

    /** The approval gate's rules, each through the form; the blocked message's button leads back. */
    @Test fun approvalGateBlocksAllButApproved() {
        val cases = listOf(
            Triple(mapOf("disabled" to true), mapOf("status" to "Approved"), "has been disabled"),
            Triple(mapOf("accountStatus" to "Disabled"), mapOf("status" to "Approved"), "has been disabled"),
            Triple(emptyMap(), mapOf("isDisabled" to true, "status" to "Approved"), "has been disabled"),
            Triple(emptyMap(), mapOf("status" to "disabled"), "has been disabled"),
            Triple(emptyMap(), null, "We couldn't find your application"),
            Triple(emptyMap(), mapOf("status" to "Rejected"), "has been rejected"),
            Triple(emptyMap(), mapOf("status" to "approved"), "under review"),
            Triple(emptyMap(), emptyMap<String, Any>(), "under review"),
        )
        rule.launchApp()
        cases.forEachIndexed { i, (user, pending, message) ->
            val email = "gate$i@care.org"
            val uid = createAccount(email)
            seed("users/$uid", user)
            if (pending != null) seed("pendingRegistrations/$uid", pending)
            logIn(email)
            rule.waitForText(message)
            rule.onNodeWithText("Back to login").performClick()
            rule.waitForText("Use your ProfieldTech credentials")
            assertNull(auth.currentUser)
        }
    }

    @Test fun signedInUserGoesStraightHomeOrToTheBlockedMessage() {
        approvedUser("kim@care.org")
        val first = rule.launchApp()
        waitForHome()
        first.close()
        auth.signOut()
        approvedUser("lou@care.org", pending = mapOf("status" to "Rejected"))
        rule.launchApp()
        rule.waitForText("has been rejected")
    }

    @Test fun logoutFromHomeMenuReturnsToLoginForm() {
        approvedUser("max@care.org")
        rule.launchApp()
        waitForHome()
        rule.openFromMenu("Logout")
        rule.waitForText("Use your ProfieldTech credentials")
        assertNull(auth.currentUser)
    }
}
