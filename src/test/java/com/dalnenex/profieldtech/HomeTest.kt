/*
 * Tests the home screen and GrantHomeViewModel: which shifts each user may see, the live list and
 * its filters, the new-shift counter and banner, accepting, clocking in and out, timesheet
 * uploads, the care-home staff view, menu routes and first-run permission prompts. Each shift id
 * also forms its care-home name, so text checks can look for "<id> Home". Tests either drive the
 * launched app through visible text or build the view model directly and idle the main looper. The
 * very tall screen configuration keeps most of the list visible without scrolling.
 */
package com.dalnenex.profieldtech

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.pdf.PdfDocument
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dalnenex.profieldtech.ui.theme.ui.screens.GrantHomeViewModel
import com.dalnenex.profieldtech.ui.theme.ui.screens.Shift
import com.dalnenex.profieldtech.ui.theme.ui.screens.ShiftAlert
import com.dalnenex.profieldtech.ui.theme.ui.screens.onRealtimeReload
import com.google.firebase.Timestamp
import com.google.firebase.firestore.SetOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.io.OutputStream
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h3000dp")
class HomeTest {
    @get:Rule val rule = AppRule()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val hero = "Do it like you own it"
    /**
     * Each shift() call increments n, giving later seeds a later dateTs and so a fixed list order.
     */
    private var n = 0L
    /**
     * One stamp per test instance, appended to emails so accounts never collide across tests.
     */
    private val run = System.nanoTime()
    private fun mail(name: String) = "$name$run@care.org"

    @Before fun setUp() = resetBackend()

    // A shift named "<id> Home"; later seeds sort first (dateTs descending).
    private fun shift(id: String, org: String, extra: Map<String, Any?> = emptyMap()) = seed("shifts/$id", mapOf(
        "orgId" to org, "careHomeName" to "$id Home", "date" to "2025-06-01", "status" to "open", "maxSlots" to 2,
        "dateTs" to Timestamp(Date(++n * 1000)), "createdAt" to Timestamp(Date()), "audience" to mapOf("mode" to "public")) + extra)

    /**
     * Roles audiences list roles under "roles"; every other mode lists user ids under "userIds".
     */
    private fun aud(mode: String, vararg v: String) =
        mapOf("audience" to mapOf("mode" to mode, (if (mode == "roles") "roles" else "userIds") to v.toList()))

    /**
     * The acceptance defaults to approved, with the given clock state.
     */
    private fun acc(s: String, uid: String, state: String, status: String = "approved") =
        seed("shifts/$s/acceptances/$uid", mapOf("status" to status, "clock" to mapOf("state" to state)))

    /**
     * A Carer whose primary org is o1 and who belongs to o1 and o2. With docs true, five documents
     * are seeded with id equal to type; without them, accepting sends the user to the profile.
     */
    private fun carer(email: String = mail("ann"), docs: Boolean = true): String {
        val uid = approvedUser(email, mapOf("role" to "Carer", "orgId" to "o1", "orgIds" to listOf("o1", "o2")))
        if (docs) listOf("passport", "rightToWork", "recruitment", "dbs", "dbsCheck")
            .forEach { seed("pendingRegistrations/$uid/documents/$it", mapOf("docType" to it)) }
        return uid
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun vm() = GrantHomeViewModel().also { idle() }
    /**
     * A set, so comparisons ignore list order.
     */
    private fun GrantHomeViewModel.ids() = ui.value.shifts.map { it.id }.toSet()
    /**
     * Loops, idling the looper every 5 ms, until an alert appears or 5 seconds pass; !! fails the
     * test if none arrives. Clearing the alert makes the next call wait for a fresh one.
     */
    private fun GrantHomeViewModel.alert(): ShiftAlert {
        val end = System.currentTimeMillis() + 5_000
        while (ui.value.alert == null && System.currentTimeMillis() < end) { Thread.sleep(5); idle() }
        return ui.value.alert!!.also { clearAlert() }
    }
    /** Answers the picker the upload sheet started with the given file. */
    private fun pick(scenario: ActivityScenario<MainActivity>, file: File) = scenario.onActivity { a ->
        val sa = shadowOf(a)
        // Replays the last intent started for a result as RESULT_OK with the file's URI, as the
        // picker would.
        sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }
    private fun snap(path: String) = doc(path).get().done()
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun click(text: String) { rule.onNodeWithText(text).performClick(); rule.waitForIdle() }

    /**
     * Alpha is a public o1 shift with full details. Beta targets the Carer role in o2, Gamma's o3
     * is not one of the user's orgs, and Delta targets nurses, so Gamma and Delta stay hidden.
     * Worked formatting: 09:00 to 17:30 shows as 9:00 AM–5:30 PM, and 12.5 shows as £12.50/hr.
     */
    @Test fun listShowsTheShiftsTheUserMaySeeLive() {
        grantAllPermissions()
        carer()
        shift("Alpha", "o1", mapOf("startTime" to "09:00", "endTime" to "17:30", "breakMinutes" to 30, "hourlyPay" to 12.5,
            "careHomeAddress" to "1 High St", "extraNote" to "Bring ID", "skills" to listOf("Hoist"), "createdBy" to mapOf("name" to "Jane")))
        shift("Beta", "o2", aud("roles", "Carer"))
        shift("Gamma", "o3")
        shift("Delta", "o1", aud("roles", "Nurse"))
        rule.launchApp()
        rule.waitForText("Alpha Home")
        listOf("Alpha Home — 2025-06-01", "OPEN", "Time: 9:00 AM–5:30 PM", "Break: 30m", "Pay: £12.50/hr", "Slots: 2 left",
            "Public", "1 High St", "Bring ID", "Hoist", "Posted by: Jane", "Beta Home", "Roles: Carer", "Org: o2***")
            .forEach { assertTrue(it, shown(it)) }
        assertTrue(!shown("Gamma Home") && !shown("Delta Home"))
        // Epsilon is added after launch and appears without a reload, showing the list is live.
        shift("Epsilon", "o2")
        rule.waitForText("Epsilon Home")
    }

    /**
     * The carer sees public shifts in member orgs, the Carer-role shift and the one naming them.
     * Staff see only the shift naming them, not even public pub1. Eleven orgs show public shifts
     * across all of them but not ann1. The admin sees all seven, and a user with no orgs gets the
     * warning and an empty list.
     */
    @Test fun whoMaySeeAShift() {
        val staff = approvedUser(mail("staff"), mapOf("role" to "Care home staff", "orgId" to "o1"))
        val ann = carer()
        shift("pub1", "o1"); shift("pub3", "o3"); shift("pub11", "o11")
        shift("carers2", "o2", aud("roles", "Carer")); shift("nurses1", "o1", aud("roles", "Nurse"))
        shift("ann1", "o1", aud("users", ann)); shift("staff1", "o1", aud("users", staff))
        assertEquals(setOf("pub1", "carers2", "ann1"), vm().ids())
        auth.signInWithEmailAndPassword(mail("staff"), PASSWORD).done()
        assertEquals(setOf("staff1"), vm().ids())
        approvedUser(mail("many"), mapOf("role" to "Carer", "orgIds" to (1..11).map { "o$it" }))
        assertEquals(setOf("pub1", "pub3", "pub11", "carers2"), vm().ids())
        approvedUser(mail("boss"), admin = true)
        assertEquals(7, vm().ids().size)
        approvedUser(mail("new"))
        val none = vm().ui.value
        assertEquals("No organisation memberships configured. Shifts are hidden.", none.orgWarning)
        assertTrue(none.shifts.isEmpty())
    }

    /**
     * My org keeps only primary-org o1 shifts. Accepted includes Legacy, which is in acceptedBy
     * but has no acceptance document. Clocked in means a running clock and Completed a stopped
     * one. The popup-ancestor matcher picks the menu item rather than other text containing the
     * same words.
     */
    @Test fun filterMenuNarrowsTheList() {
        grantAllPermissions()
        val uid = carer()
        shift("Run", "o1", mapOf("acceptedBy" to listOf(uid))); acc("Run", uid, "running")
        shift("Stop", "o2", mapOf("acceptedBy" to listOf(uid))); acc("Stop", uid, "stopped")
        shift("Free", "o1")
        shift("Legacy", "o2", mapOf("acceptedBy" to listOf(uid)))
        rule.launchApp()
        rule.waitForText("Legacy Home")
        mapOf("My org" to "Run Free", "Accepted" to "Run Stop Legacy", "Clocked in" to "Run", "Completed" to "Stop",
            "All shifts" to "Run Stop Free Legacy").forEach { (f, want) ->
            rule.onNodeWithContentDescription("Filters").performClick()
            rule.onNode(hasText(f, substring = true) and hasAnyAncestor(isPopup())).performClick()
            rule.waitForIdle()
            listOf("Run", "Stop", "Free", "Legacy").forEach { assertEquals("$f/$it", it in want.split(" "), shown("$it Home")) }
        }
    }

    /**
     * Shifts present at first load are not counted. A later one raises the counter and a banner
     * that hides after the clock advances. The close button hides the next banner, and tapping the
     * counter shows the new shift and removes the counter.
     */
    @Test fun newShiftsRaiseTheCountAndABannerThatClears() {
        grantAllPermissions()
        carer()
        shift("First", "o1")
        rule.launchApp()
        rule.waitForText("First Home")
        assertTrue(!shown("New Shifts"))
        shift("Second", "o1")
        rule.waitForText("1 new shifts available.")
        rule.onNodeWithText("1").assertExists()
        rule.mainClock.advanceTimeBy(4_500)
        rule.waitForIdle()
        assertTrue(!shown("New Shifts"))
        shift("Third", "o1")
        rule.waitForText("New Shifts")
        rule.onNodeWithContentDescription("Close banner").performClick()
        rule.waitForIdle()
        assertTrue(!shown("New Shifts"))
        click("1")
        rule.waitForText("Third Home")
        rule.onNodeWithText("1").assertDoesNotExist()
    }

    /**
     * Shifts present at first load are not counted. An edit to an existing shift and a shift in
     * o3, which the user cannot see, add nothing. Two shifts written in one transaction add 2 and
     * give the plural banner. onRealtimeReload clears the count and shows all five.
     */
    @Test fun newShiftCountRules() {
        carer()
        shift("a", "o1"); shift("b", "o1")
        val vm = vm()
        assertEquals(0, vm.ui.value.pendingNewCount)
        shift("c", "o1"); idle()
        assertEquals(1, vm.ui.value.pendingNewCount)
        doc("shifts/a").update(mapOf("maxSlots" to 5)).done(); shift("x", "o3"); idle()
        assertEquals(1, vm.ui.value.pendingNewCount)
        db.runTransaction { tx -> listOf("d", "e").forEach { tx.set(doc("shifts/$it"), snap("shifts/c").data!!) } }.done(); idle()
        assertEquals(2, vm.ui.value.pendingNewCount)
        assertEquals("2 new shifts available.", vm.ui.value.banner?.message)
        onRealtimeReload(vm); idle()
        assertEquals(0, vm.ui.value.pendingNewCount)
        assertEquals(setOf("a", "b", "c", "d", "e"), vm.ids())
    }

    /**
     * Without the required documents, accepting leads to the profile prompt, and Fix Profile
     * leaves the home screen.
     */
    @Test fun acceptWithIncompleteProfileOpensProfile() {
        grantAllPermissions()
        carer(docs = false)
        shift("Alpha", "o1")
        rule.launchApp()
        rule.waitForText("Tap & Complete Profile")
        click("Tap & Complete Profile")
        rule.waitForText("Profile incomplete")
        click("Fix Profile")
        assertTrue(!shown(hero))
    }

    /**
     * Every refusal gets the title Failed and writes no acceptance. The full shift's message is
     * not checked. A successful accept appends the uid to acceptedBy and raises acceptedCount from
     * 1 to 2, read back as a Long. It also stores a pending acceptance and an assignment pointing
     * at the shift.
     */
    @Test fun acceptTransactionRefusesOrWritesEverything() {
        val uid = carer()
        shift("closed", "o1", mapOf("status" to "closed")); shift("filled", "o1", mapOf("status" to "filled"))
        shift("full", "o1", mapOf("maxSlots" to 0)); shift("mine", "o1", mapOf("acceptedBy" to listOf(uid)))
        shift("nurses", "o1", aud("roles", "Nurse")); shift("ok", "o1", mapOf("acceptedBy" to listOf("zed"), "acceptedCount" to 1))
        val vm = vm()
        mapOf("closed" to "This shift is no longer open.", "filled" to "This shift is no longer open.",
            "mine" to "You have already accepted this shift.", "nurses" to "You are not permitted to accept this shift.", "full" to null)
            .forEach { (id, why) ->
                vm.acceptShift(Shift(id))
                val a = vm.alert()
                assertEquals(id, "Failed", a.title)
                why?.let { assertEquals(it, a.message) }
                assertTrue(!snap("shifts/$id/acceptances/$uid").exists())
            }
        vm.acceptShift(Shift("ok"))
        assertEquals("Shift Applied", vm.alert().title)
        assertEquals(listOf("zed", uid), snap("shifts/ok").get("acceptedBy"))
        assertEquals(2L, snap("shifts/ok").get("acceptedCount"))
        assertEquals("pending", snap("shifts/ok/acceptances/$uid").getString("status"))
        assertEquals("ok", snap("users/$uid/assignments/ok").getString("shiftId"))
    }

    /**
     * Both location permissions are requested and then denied, -1 being PERMISSION_DENIED. The
     * clock stays armed.
     */
    @Test fun clockInWithoutLocationAsksThenOffersSettings() {
        val uid = carer()
        shift("Alpha", "o1", mapOf("acceptedBy" to listOf(uid))); acc("Alpha", uid, "armed")
        val scenario = rule.launchApp()
        rule.waitForText("Clock: armed")
        click("Clock In")
        scenario.onActivity { a ->
            val req = shadowOf(a).lastRequestedPermission
            assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), req.requestedPermissions.toList())
            a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(-1, -1))
        }
        rule.waitForText("Location permission needed")
        assertEquals("armed", (snap("shifts/Alpha/acceptances/$uid").get("clock") as Map<*, *>)["state"])
    }

    /**
     * A pending acceptance cannot clock in even with an armed clock. A locked clock can neither
     * clock in nor clock out.
     */
    @Test fun clockRefusalsShowAsAlerts() {
        val uid = carer()
        shift("A", "o1"); acc("A", uid, "armed", "pending"); shift("B", "o1"); acc("B", uid, "locked")
        val vm = vm()
        vm.clockIn(Shift("A"), app)
        assertEquals(ShiftAlert("Clock In Failed", "This shift is not approved yet."), vm.alert())
        vm.clockIn(Shift("B"), app)
        assertEquals(ShiftAlert("Clock In Failed", "Clock is not armed."), vm.alert())
        vm.clockOut(Shift("B"), app)
        assertEquals(ShiftAlert("Clock Out Failed", "Not clocked in."), vm.alert())
    }

    /**
     * A PDF is stored byte for byte, under a path beginning /timesheets/<uid>/A_, and the same URL
     * is written to both the acceptance and the assignment. A missing file ends in Upload Failed.
     */
    @Test fun uploadStoresAPdfAsItIsOrShowsUploadFailed() {
        val uid = carer()
        shift("A", "o1")
        val vm = vm()
        val pdf = File(app.cacheDir, "t.pdf").apply { writeText("%PDF-1.4 test") }
        vm.uploadTimesheet(Shift("A"), Uri.fromFile(pdf), "application/pdf")
        assertEquals("Uploaded", vm.alert().title)
        val proof = snap("shifts/A/acceptances/$uid").get("timesheetProof") as Map<*, *>
        assertEquals("application/pdf", proof["contentType"])
        assertTrue((proof["path"] as String).startsWith("/timesheets/$uid/A_"))
        assertEquals(proof["url"], (snap("users/$uid/assignments/A").get("timesheetProof") as Map<*, *>)["url"])
        assertEquals("%PDF-1.4 test", File(Uri.parse(proof["url"] as String).path!!).readText())
        vm.uploadTimesheet(Shift("A"), Uri.fromFile(File(app.cacheDir, "none.pdf")), "application/pdf")
        assertEquals("Upload Failed", vm.alert().title)
    }

    // Native graphics, so the picked file is decoded for real.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun aPickedFileThatIsNotAnImageEndsInUploadFailed() {
        // A text file picked as a photo fails decoding: the upload sheet closes, home stays shown
        // and no timesheetProof is stored.
        val uid = carer()
        shift("Alpha", "o1"); acc("Alpha", uid, "stopped")
        val scenario = rule.launchApp()
        rule.waitForText("Clock: stopped")
        click("Upload")
        click("Photo  (Convert to PDF)")
        val text = File(app.cacheDir, "notes.txt").apply { writeText("not a photo") }
        pick(scenario, text)
        rule.waitForText("Upload Failed")
        assertTrue(shown("The picked file is not an image.") && shown(hero) && !shown("Upload Timesheet"))
        assertNull(snap("shifts/Alpha/acceptances/$uid").get("timesheetProof"))
    }

    /**
     * Staff see the accepted user's name but no Accept or timer controls, and not the public Beta
     * shift. After the user renames themselves, a shift update still shows the old name, so the
     * name is not re-read when the shift changes.
     */
    @Test fun careHomeStaffSeeAcceptedStaffWithoutControls() {
        grantAllPermissions()
        val bob = createAccount(mail("bob"))
        seed("users/$bob", mapOf("displayName" to "Bob Carer", "role" to "Carer"))
        val staff = approvedUser(mail("staff"), mapOf("role" to "Care home staff", "orgId" to "o1"))
        shift("Alpha", "o1", aud("users", staff) + ("acceptedBy" to listOf(bob)))
        shift("Beta", "o1")
        rule.launchApp()
        rule.waitForText("Bob Carer")
        assertTrue(shown("Accepted Staff"))
        seed("users/$bob", mapOf("displayName" to "Robert"))
        doc("shifts/Alpha").update(mapOf("maxSlots" to 3)).done()
        rule.waitForText("Slots: 3 left")
        assertTrue(shown("Bob Carer") && !shown("Robert"))
        listOf("Beta Home", "Tap to Accept", "Shift Timer").forEach { assertTrue(it, !shown(it)) }
    }

    /**
     * Each route must leave the home screen and return to it on back. Logout shows the login
     * screen and clears the current user.
     */
    @Test fun menuReachesEveryRouteAndLogout() {
        grantAllPermissions()
        carer()
        val scenario = rule.launchApp()
        rule.waitForText(hero)
        listOf("Tasks", "Profile", "Rota", "Holiday Request", "AI Scanner", "Update Info", "Payslip", "Settings", "Analytics").forEach {
            rule.openFromMenu(it)
            assertTrue(it, !shown(hero))
            scenario.onActivity { a -> a.onBackPressedDispatcher.onBackPressed() }
            rule.waitForText(hero)
        }
        rule.openFromMenu("Logout")
        rule.waitForText("Use your ProfieldTech credentials")
        assertNull(auth.currentUser)
    }

    /**
     * The first launch asks for notifications and both location permissions together. A second
     * launch asks for nothing, so the "already asked" state outlives the activity.
     */
    @Test fun firstRunAsksOnceForNotificationsAndLocation() {
        carer()
        val first = rule.launchApp()
        rule.waitForText(hero)
        first.onActivity { a ->
            assertEquals(listOf(POST_NOTIFICATIONS, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION),
                shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        }
        first.close()
        val second = rule.launchApp()
        rule.waitForText(hero)
        second.onActivity { a -> assertNull(shadowOf(a).lastRequestedPermission) }
    }

    // Robolectric has no PDF natives; this stands in for them (a one-line PDF per document).
    @Implements(PdfDocument::class)
    class ShadowPdfDocument {
        /**
         * Returns a fixed nonzero handle so the document counts as open.
         */
        @Implementation fun nativeCreateDocument() = 1L
        /**
         * Writes the same minimal PDF bytes for any document, whatever pages it has.
         */
        @Implementation fun nativeWriteTo(doc: Long, out: OutputStream, chunk: ByteArray) = out.write("%PDF-1.4\n%%EOF\n".toByteArray())
        companion object {
            // Static because the native method it replaces is static; it returns a fixed page
            // handle.
            @JvmStatic @Implementation fun nativeStartPage(doc: Long, w: Int, h: Int, l: Int, t: Int, r: Int, b: Int) = 1L
        }
    }

    @Config(shadows = [ShadowPdfDocument::class])
    @Test fun newCarerAcceptsClocksInAndOutAndUploadsAPhotoAsPdf() {
        grantAllPermissions()
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 51.5; longitude = -0.1 })
        val uid = carer()
        shift("Alpha", "o1"); shift("Beta", "o2", mapOf("maxSlots" to 0)); shift("Gamma", "o3")
        auth.signOut()
        val scenario = rule.launchApp()
        rule.waitForText("Use your ProfieldTech credentials")
        rule.onNodeWithText("Email").performTextInput(mail("ann"))
        rule.onNodeWithText("Password").performTextInput(PASSWORD)
        rule.onNode(hasText("Login") and hasClickAction()).performClick()
        rule.waitForText("Beta Home")
        assertTrue(shown("Alpha Home") && shown("No Slots Left") && !shown("Gamma Home"))
        click("Tap to Accept")
        rule.waitForText("Shift Applied")
        click("Dismiss")
        doc("shifts/Alpha/acceptances/$uid")
            .set(mapOf("status" to "approved", "clock" to mapOf("state" to "armed")), SetOptions.merge()).done()
        rule.waitForText("Clock: armed")
        click("Clock In")
        rule.waitForText("Clocked In")
        click("Dismiss")
        click("Clock Out")
        rule.waitForText("Clocked Out")
        click("Dismiss")
        assertTrue(shown("Clock: stopped") && shown("Elapsed: 00:00:0"))
        val clock = snap("shifts/Alpha/acceptances/$uid").get("clock") as Map<*, *>
        assertEquals("stopped", clock["state"])
        assertEquals(51.5, (clock["locationIn"] as Map<*, *>)["lat"])
        assertEquals(-0.1, (clock["locationOut"] as Map<*, *>)["lng"])
        click("Upload")
        click("Photo  (Convert to PDF)")
        val photo = File(app.cacheDir, "sheet.png")
        photo.outputStream().use { Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        pick(scenario, photo)
        rule.waitForText("Uploaded")
        val proof = snap("users/$uid/assignments/Alpha").get("timesheetProof") as Map<*, *>
        assertEquals("application/pdf", proof["contentType"])
        assertTrue(File(Uri.parse(proof["url"] as String).path!!).readText().startsWith("%PDF"))
    }
}
