/*
 * Robolectric Compose tests for the support chat reached from Settings, checking both the screen
 * and the supportChats documents behind it. Each test registers a user, launches the app and calls
 * toChat(). After every click or backend write, step() pumps frames before anything is checked.
 * Stored state is read back through doc() and msgs() rather than only from the screen.
 */
package com.dalnenex.profieldtech

import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import com.google.firebase.Timestamp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsSupportTest {
    @get:Rule val rule = AppRule()
    /**
     * JUnit builds a new instance per test, so each test gets its own address, which the header
     * label and ownerEmail checks compare against.
     */
    private val mail = "ann${System.nanoTime()}@care.org"

    @Before fun setUp() {
        resetBackend()
        grantAllPermissions()
    }

    /**
     * Returns the uid that names the user's chat document and messages collection.
     */
    private fun openChat(admin: Boolean = false): String {
        val uid = approvedUser(mail, user = mapOf("name" to "Ann Lee", "role" to "Carer"), admin = admin)
        rule.launchApp()
        rule.openFromMenu("Settings")
        toChat()
        return uid
    }

    // The chat's imePadding keeps Robolectric's auto-advancing idle check from ever settling, so
    // on the chat the clock is stepped by hand.
    private fun toChat() {
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("Support").performClick()
        step()
    }

    /**
     * Sixty rounds of draining the main looper and advancing one frame; checks after a send,
     * delete or seed rely on these rounds having let listener callbacks and recomposition run.
     */
    private fun step() = repeat(60) { shadowOf(Looper.getMainLooper()).idle(); rule.mainClock.advanceTimeByFrame() }

    private fun see(text: String) = rule.onNodeWithText(text, substring = true).assertExists()

    private fun msgs(uid: String) = db.collection("supportChats/$uid/messages").get().done().documents

    /**
     * Top edge in root coordinates; a smaller value sits higher on screen.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test fun settingsSupportEntryOpensTheChat() {
        openChat()
        see("No messages yet")
        rule.onNodeWithText("Ann Lee • $mail").assertExists()
    }

    @Test fun firstVisitCreatesChatAndMessagesShowLiveOldestFirst() {
        val uid = approvedUser(mail, user = mapOf("name" to "Ann Lee", "role" to "Carer"))
        val t = Date(1_700_000_000_000)
        // m2 is written before m1 but stamped a minute later, so seeding order alone cannot put
        // First above Second.
        seed("supportChats/$uid/messages/m2", mapOf("text" to "Second", "senderUid" to uid, "senderName" to "Ann Lee",
            "createdAt" to Timestamp(Date(t.time + 60_000))))
        seed("supportChats/$uid/messages/m1", mapOf("text" to "First", "senderUid" to "adm", "senderName" to "Sue",
            "createdAt" to Timestamp(t)))
        rule.launchApp()
        rule.openFromMenu("Settings")
        toChat()
        see("Second")
        val chat = doc("supportChats/$uid").get().done()
        // The first visit writes the chat document with the owner's name, email and role and a
        // "Chat created" summary.
        assertEquals(listOf("Ann Lee", mail, "Carer", "Chat created"),
            listOf("ownerName", "ownerEmail", "ownerRole", "lastMessage").map { chat.getString(it) })
        assertTrue(top("First") < top("Second"))
        // Sender labels pair senderName with createdAt, formatted as HH:mm · dd MMM in the default
        // locale.
        rule.onNodeWithText("Sue • " + SimpleDateFormat("HH:mm · dd MMM", Locale.getDefault()).format(t)).assertExists()
        // m3 comes from another uid and has no senderName, and its label is expected to start with
        // Admin; it must appear without reopening the chat.
        seed("supportChats/$uid/messages/m3", mapOf("text" to "Third", "senderUid" to "adm",
            "createdAt" to Timestamp(Date(t.time + 120_000))))
        step()
        see("Third")
        rule.onNodeWithText("Admin •", substring = true).assertExists()
        assertTrue(top("Second") < top("Third"))
    }

    @Test fun sendStoresMessageIgnoresBlankAndUpdatesChatSummary() {
        val uid = openChat()
        val input = rule.onNode(hasSetTextAction())
        // Sending whitespace-only input must store nothing.
        input.performTextReplacement("   ")
        step()
        rule.onNodeWithText("↑").performClick()
        step()
        assertTrue(msgs(uid).isEmpty())
        // 130 characters: the message keeps all of them, while the chat's lastMessage keeps the
        // first 120.
        val long = "x".repeat(130)
        input.performTextReplacement(long)
        step()
        rule.onNodeWithText("↑").performClick()
        step()
        see(long)
        val m = msgs(uid).single()
        assertEquals(listOf(long.trim(), uid, "Ann Lee"), listOf("text", "senderUid", "senderName").map { m.getString(it) })
        val chat = doc("supportChats/$uid").get().done()
        assertEquals("x".repeat(120), chat.getString("lastMessage"))
        assertTrue(chat.getTimestamp("lastAt")!! >= m.getTimestamp("createdAt")!!)
    }

    @Test fun deleteOnlyOffersAndRemovesOwnMessages() {
        val uid = approvedUser(mail)
        seed("supportChats/$uid/messages/a", mapOf("text" to "From admin", "senderUid" to "adm", "createdAt" to Timestamp.now()))
        seed("supportChats/$uid/messages/b", mapOf("text" to "Mine", "senderUid" to uid, "createdAt" to Timestamp.now()))
        rule.launchApp()
        rule.openFromMenu("Settings")
        toChat()
        see("Mine")
        // Only the user's own message offers Delete.
        assertEquals(1, rule.onAllNodesWithText("Delete").fetchSemanticsNodes().size)
        rule.onNodeWithText("Delete").performClick()
        step()
        rule.onNodeWithText("Mine").assertDoesNotExist()
        assertEquals(listOf("a"), msgs(uid).map { it.id })
    }

    @Test fun deniedMessagesEndLoadingWithTheError() {
        val uid = approvedUser(mail)
        // After db.denyAccess on the messages path, the screen is expected to show the
        // PERMISSION_DENIED text and no loading label.
        db.denyAccess("supportChats/$uid/messages")
        rule.launchApp()
        rule.openFromMenu("Settings")
        toChat()
        see("PERMISSION_DENIED")
        rule.onNodeWithText("Loading messages…").assertDoesNotExist()
    }

    @Test fun adminGetsNoChatOfItsOwn() {
        val uid = openChat(admin = true)
        see("Admin account detected")
        rule.onNodeWithText("Admin Account").assertExists()
        // An admin sees the admin notice, and no chat document is created under their uid.
        assertFalse(doc("supportChats/$uid").get().done().exists())
    }
}
