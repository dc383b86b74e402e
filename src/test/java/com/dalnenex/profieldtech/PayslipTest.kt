package com.dalnenex.profieldtech

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.dalnenex.profieldtech.ui.theme.ui.screens.PayslipViewModelAndroid
import com.google.firebase.storage.FirebaseStorage
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class PayslipTest {
    @get:Rule val rule = AppRule()
    private var uid = ""

    @Before fun setUp() {
        resetBackend(); grantAllPermissions()
        uid = approvedUser("p${System.nanoTime()}@x.com", user = mapOf(
            "orgId" to "org1", "orgIds" to listOf("org2", "org3xyz123"), "rolePref" to "Care Home A",
        ))
        seed("orgs/org1", mapOf("name" to "Alpha Ltd"))
        seed("organisations/org2", mapOf("name" to " "))
        seed("carehomes/org2", mapOf("orgName" to "", "companyName" to "Later", "displayName" to "Beta Care"))
    }

    private fun upload(path: String) {
        val f = File.createTempFile("slip", ".bin").apply { writeText(path) }
        FirebaseStorage.getInstance().reference.child(path).putFile(Uri.fromFile(f)).done()
    }

    private fun seedPayslips() = listOf(
        "org1/$uid/2024-01-01_to_2024-01-31/jan.pdf", "org1/$uid/2024-01-01_to_2024-01-31/notes.txt",
        "org1/$uid/2024-02-01_to_2024-02-29/FEB.PDF", "org1/$uid/2023-12-01_to_2023-12-31/readme.txt",
        "org1/$uid/loose.pdf", "org2/$uid/2024-03-01_to_2024-03-31/mar.pdf", "org9/$uid/2024-05-01_to_2024-05-31/x.pdf",
    ).forEach { upload("payslips/$it") }

    private fun open(wait: String = "Payslips loaded successfully.") {
        rule.launchApp()
        rule.openFromMenu("Payslip")
        rule.waitForText(wait)
        rule.waitForIdle()
    }

    private fun count(text: String, n: Int) = rule.onAllNodesWithText(text, substring = true).assertCountEquals(n)
    private fun titles() = rule.onAllNodesWithText(" → ", substring = true).fetchSemanticsNodes()
        .sortedBy { it.boundsInRoot.top }.map { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text][0].text }
    private fun click(text: String) { rule.onNodeWithText(text).performClick(); rule.waitForIdle() }
    private fun search(q: String) { rule.onNode(hasSetTextAction()).performTextReplacement(q); rule.waitForIdle() }

    @Test fun typedTextAndUnselectedChipsReadLightOnTheDarkScreen() {
        open("No payslips found.")
        search("OVERTIME")
        rule.assertReadsLight("OVERTIME", "Beta Care")
        click("Beta Care")
        rule.assertReadsLight("All Organisations")
    }

    @Test fun showsUserAndOrganisationNamesAndNoPayslips() {
        open("No payslips found.")
        rule.onNodeWithText("Ann Lee").assertExists()
        rule.onNodeWithText("AL").assertExists()
        // rolePref names the primary org; org2 takes the first non-blank name field of the first
        // collection holding one; org3 has none and shows its id's first 8 characters.
        rule.onNodeWithText("Beta Care, Care Home A, org3xyz1").assertExists()
        count("No payslips found.", 1)
    }

    @Test fun cardPerRangeFolderWithPdfsNewestFirst() {
        seedPayslips()
        open()
        assertEquals(listOf("2024-03-01 → 2024-03-31", "2024-02-01 → 2024-02-29", "2024-01-01 → 2024-01-31"), titles())
        count("Beta Care · 1 PDF(s)", 1)
        count("Care Home A · 1 PDF(s)", 2)
        count("· 3 PDFs", 1)
        listOf("jan.pdf", "FEB.PDF", "mar.pdf").forEach { count(it, 1) }
        listOf("notes.txt", "readme.txt", "loose.pdf", "2023-12-01", "x.pdf").forEach { count(it, 0) }
    }

    @Test fun searchFilterAndRefresh() {
        seedPayslips()
        open()
        search("FEB")
        assertEquals(listOf("2024-02-01 → 2024-02-29"), titles())
        search("2024-03")
        assertEquals(listOf("2024-03-01 → 2024-03-31"), titles())
        search("  ")
        assertEquals(3, titles().size)
        click("Beta Care")
        assertEquals(listOf("2024-03-01 → 2024-03-31"), titles())
        search("jan")
        assertEquals(emptyList<String>(), titles())
        click("All Organisations")
        assertEquals(listOf("2024-01-01 → 2024-01-31"), titles())

        search("")
        upload("payslips/org2/$uid/2024-06-01_to_2024-06-30/jun.pdf")
        click("Refresh")
        rule.waitForText("2024-06-01 → 2024-06-30")
        assertEquals(4, titles().size)
    }

    @Test fun signingOutDuringALoadKeepsTheSignedOutState() {
        seedPayslips()
        val held = CountDownLatch(1)
        val release = CountDownLatch(1)
        // Holding the storage stand-in's lock keeps the view model's listing waiting until released.
        val holder = thread { synchronized(FirebaseStorage.getInstance()) { held.countDown(); release.await() } }
        held.await()
        val vm = PayslipViewModelAndroid()
        auth.signOut()
        shadowOf(Looper.getMainLooper()).idle()
        release.countDown(); holder.join()
        val until = System.currentTimeMillis() + 1_000
        while (vm.ui.value.status == "Idle" && System.currentTimeMillis() < until) Thread.sleep(20)
        assertEquals(listOf("Idle", "Not signed in.", 0), vm.ui.value.run { listOf(status, statusMessage, allCards.size) })
    }

    @Test fun openPdfStartsViewIntentOnItsUrl() {
        seedPayslips()
        open()
        click("jan.pdf")
        val started = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        val url = FirebaseStorage.getInstance().reference.child("payslips/org1/$uid/2024-01-01_to_2024-01-31/jan.pdf")
            .downloadUrl.done()
        assertEquals(url, started.data)
    }
}
