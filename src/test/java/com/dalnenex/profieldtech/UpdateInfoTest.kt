/*
 * Robolectric UI tests of the Update Info screen, reached as a user would. Each test seeds an
 * approved, signed-in account and its document rows in the in-memory Firestore, launches
 * MainActivity and opens the screen from the menu. It then drives fields and buttons by their
 * visible text and checks the result twice: on screen, and in the stored users and
 * pendingRegistrations documents. Every test starts with open, which also sets the scenario that
 * the file-picking step needs later.
 */
package com.dalnenex.profieldtech

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.google.firebase.Timestamp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class UpdateInfoTest {
    @get:Rule val rule = AppRule()
    private val today = LocalDate.now()

    /**
     * Each test starts with an empty store, nobody signed in, and location and notification
     * permissions already granted on the Robolectric application.
     */
    @Before fun setUp() { resetBackend(); grantAllPermissions() }

    /**
     * A fresh email is needed on each call because resetBackend signs out but keeps every auth
     * account, so a reused address would fail as already in use. Documents are seeded before
     * launch so the screen's first load sees them, and the method returns only after "Update
     * documents" appears.
     */
    private fun open(pending: Map<String, Any?> = emptyMap(), docs: Map<String, Map<String, Any?>> = emptyMap()): String {
        val uid = approvedUser("u${System.nanoTime()}@x.com", pending = pending)
        docs.forEach { (id, d) -> seed("pendingRegistrations/$uid/documents/$id", d) }
        scenario = rule.launchApp()
        rule.openFromMenu("Update Info")
        rule.waitForText("Update documents")
        rule.waitForIdle()
        return uid
    }

    /**
     * Set by open; the file-picking step uses it to reach the running activity.
     */
    private var scenario: androidx.test.core.app.ActivityScenario<MainActivity>? = null
    /**
     * Index i picks among nodes with the same text, and scrolling first brings rows below the fold
     * into view.
     */
    private fun node(text: String, i: Int = 0) = rule.onAllNodesWithText(text)[i].performScrollTo()
    private fun click(text: String, i: Int = 0) { node(text, i).performClick(); rule.waitForIdle() }
    /**
     * Matches an editable field whose text or label equals label and replaces its whole content,
     * so an empty value clears the field.
     */
    private fun type(label: String, value: String, i: Int = 0) {
        rule.onAllNodes(hasSetTextAction() and hasText(label))[i].performScrollTo().performTextReplacement(value); rule.waitForIdle()
    }
    private fun shows(text: String) = node(text)
    private fun stored(path: String) = doc(path).get().done().data!!

    /**
     * The padded "  Nurse " must be stored trimmed in both collections, and a single space counts
     * as no position at all.
     */
    @Test fun positionShowsSavesToBothCollectionsAndRejectsEmpty() {
        val uid = open(pending = mapOf("position" to "Carer"))
        shows("Current: Carer")
        type("Position", "  Nurse ")
        click("Save position")
        shows("Position saved.")
        shows("Current: Nurse")
        for (c in listOf("users", "pendingRegistrations")) {
            assertEquals("Nurse", stored("$c/$uid")["staffPosition"])
            assertTrue(stored("$c/$uid")["staffPositionUpdatedAt"] is Timestamp)
        }
        type("Position", " ")
        click("Save position")
        shows("Please enter your position (e.g. Carer, Nurse, Support Worker).")
    }

    /**
     * Labels are checked on empty fields and again once every field holds a value, so both the
     * typed text and the labels of filled fields must read light.
     */
    @Test fun typedTextAndLabelsReadLightOnTheDarkScreen() {
        val labels = arrayOf("Position", "New expiry (yyyy-MM-dd)", "Issue date (yyyy-MM-dd)", "Expiry date (yyyy-MM-dd)")
        open(docs = mapOf("a" to mapOf("docType" to "dbs")))
        click("Add certification")
        rule.assertReadsLight("Certification name", *labels)
        val typed = listOf("Nurse", "2030-01-01", "2024-01-01", "2027-01-01")
        labels.zip(typed).forEach { (label, value) -> type(label, value) }
        type("Certification name", "First Aid")
        rule.assertReadsLight("First Aid", *typed.toTypedArray(), *labels)
    }

    @Test fun documentsShowTypeNamesAndExpiryBadges() {
        open(docs = mapOf(
            "a" to mapOf("docType" to "dbs"),
            "b" to mapOf("docType" to "rightToWork", "expiryDate" to "31/12/2030"),
            "c" to mapOf("docType" to "cos", "expiryDate" to "2000-01-01"),
            "d" to mapOf("docType" to "passport", "expiryDate" to today.plusDays(59).toString()),
            "e" to mapOf("docType" to "zzCustom", "expiryDate" to today.plusDays(60).toString()),
        ))
        // The badges pin the rules. A missing expiry gives "No expiry set", and "31/12/2030" is
        // not yyyy-MM-dd, so it gives "Invalid date". A past date gives "Expired", 59 days ahead
        // gives "Expiring soon" but 60 days gives "Active", and an unknown docType shows as it is.
        val expected = listOf(
            "DBS check" to "No expiry set", "Certificate of Sponsorship" to "Expired", "Passport" to "Expiring soon",
            "Right to Work" to "Invalid date", "zzCustom" to "Active",
        )
        // Each row shows its human type name and its own badge; rows are ordered by docType.
        expected.forEach { (name, badge) -> shows(name); rule.onAllNodesWithText(badge).assertCountEquals(1) }
        val tops = expected.map { rule.onNodeWithText(it.first).fetchSemanticsNode().boundsInRoot.top }
        // Rows sort by docType: cos, dbs, passport, rightToWork, zzCustom. In expected those are
        // indices 1, 0, 2, 3, 4, so sorting the indices by each name's top edge must give that
        // list.
        assertEquals(listOf(1, 0, 2, 3, 4), tops.indices.sortedBy { tops[it] })
    }

    @Test fun documentUpdatesExpiryAndFileThenReloads() {
        val uid = open(docs = mapOf("d1" to mapOf("docType" to "dbs", "expiryDate" to "2000-01-01")))
        shows("Expired")
        click("Update document")
        shows("Set a new expiry date or choose a replacement file before updating.")

        type("New expiry (yyyy-MM-dd)", "2099-05-01")
        click("Update document")
        shows("Document updated.")
        shows("Active")
        val d = stored("pendingRegistrations/$uid/documents/d1")
        assertEquals("2099-05-01", d["expiryDate"]); assertEquals(false, d["isExpired"])
        assertTrue(d["updatedAt"] is Timestamp && d["file"] == null)

        val pdf = File.createTempFile("dbs", ".pdf").apply { writeText("scan") }
        click("Pick")
        // Pick starts an activity for a result. The shadow takes that started intent and answers
        // it with RESULT_OK and the temp file's Uri, as a file picker would.
        scenario!!.onActivity { a ->
            val s = shadowOf(a)
            s.receiveResult(s.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pdf)))
        }
        rule.waitForIdle()
        // Clearing the date makes the second update file-only, so the stored expiry must stay at
        // 2099-05-01.
        type("New expiry (yyyy-MM-dd)", "")
        click("Update document")
        // This polls for up to five seconds, since the file entry may land after the click's idle
        // wait.
        rule.waitUntil(5_000) { stored("pendingRegistrations/$uid/documents/d1")["file"] != null }
        val file = stored("pendingRegistrations/$uid/documents/d1")["file"] as Map<*, *>
        assertTrue((file["path"] as String).startsWith("pendingDocs/$uid/dbs/"))
        assertEquals("2099-05-01", stored("pendingRegistrations/$uid/documents/d1")["expiryDate"])
        assertEquals("scan", File(Uri.parse(file["url"] as String).path!!).readText())
    }

    private fun fields() = rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes()
        .map { it.config[SemanticsProperties.EditableText].text }

    @Test fun certificationRowsFromStoredDataEditAddRemoveSave() {
        // " CPR", "CPR" and " " reduce to one "CPR" row. "First Aid" comes only from
        // certificationsMeta and brings its two dates.
        val uid = open(pending = mapOf(
            "certifications" to listOf(" CPR", "CPR", " "),
            "certificationsMeta" to mapOf("First Aid" to mapOf("issueDate" to "2024-01-01", "expiryDate" to "2030-01-01")),
        ))
        // Position field, then name / issue / expiry per row: names trimmed, merged with meta keys, sorted.
        assertEquals(listOf("", "CPR", "", "", "First Aid", "2024-01-01", "2030-01-01"), fields())

        type("CPR", "CPR Adv")
        type("Issue date (yyyy-MM-dd)", "2023-02-02")
        click("Remove", 1)
        click("Add certification")
        type("Certification name", "Moving")
        // Index 1 is the new row's expiry field; index 0 belongs to CPR Adv.
        type("Expiry date (yyyy-MM-dd)", "2000-01-01", 1)
        // The empty row added here must not reach the stored list, which holds only CPR Adv and
        // Moving.
        click("Add certification")
        click("Save certifications")
        shows("Certification dates saved.")
        for (c in listOf("users", "pendingRegistrations")) {
            val d = stored("$c/$uid")
            assertEquals(listOf("CPR Adv", "Moving"), d["certifications"])
            assertEquals(mapOf(
                "CPR Adv" to mapOf("issueDate" to "2023-02-02", "expiryDate" to "", "isExpired" to false),
                "Moving" to mapOf("issueDate" to "", "expiryDate" to "2000-01-01", "isExpired" to true),
            ), d["certificationsMeta"])
            assertTrue(d["certsUpdatedAt"] is Timestamp)
        }

        repeat(2) { click("Remove") }
        type("Certification name", "  ")
        click("Save certifications")
        shows("Please give each certification a name.")
    }
}
