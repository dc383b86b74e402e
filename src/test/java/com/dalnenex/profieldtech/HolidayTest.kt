/*
 * Tests the holiday-request screen and HolidayRequestVM: entitlement balances, newest-first
 * paging, the month calendar, submitting, date validation, a failed profile read, signed-out use
 * and the day-count rules. Screen tests seed requests, open the screen through the menu and match
 * text on screen. Direct tests build the view model and idle the main looper so its loads finish
 * before they read ui.value. Dates built from the current year y keep the this-year balance checks
 * valid in any year.
 */
package com.dalnenex.profieldtech

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.dalnenex.profieldtech.ui.theme.ui.screens.HolidayRequest
import com.dalnenex.profieldtech.ui.theme.ui.screens.HolidayRequestVM
import com.dalnenex.profieldtech.ui.theme.ui.screens.daysBetweenInclusive
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HolidayTest {
    @get:Rule val rule = AppRule()
    private lateinit var uid: String
    /**
     * The current year, used so seeded requests fall inside "this year" whenever the suite runs.
     */
    private val y = Calendar.getInstance().get(Calendar.YEAR)

    @Before fun setUp() {
        resetBackend()
        grantAllPermissions()
        // Entitlement is set only in the nested employment map, which the screen test expects to
        // show as 25 days.
        uid = approvedUser("ann${System.nanoTime()}@care.org", user = mapOf("orgId" to "org1", "employment" to mapOf("entitlementDays" to 25)))
    }

    /**
     * Status defaults to pending; extra can add fields such as an explicit days value.
     */
    private fun req(id: String, start: String, end: String, status: String = "pending", extra: Map<String, Any?> = emptyMap()) =
        seed("holidayRequests/$id", mapOf("orgId" to "org1", "uid" to uid, "startDate" to start, "endDate" to end, "status" to status) + extra)

    private fun open() {
        rule.launchApp()
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("Menu").fetchSemanticsNodes().isNotEmpty() }
        rule.openFromMenu("Holiday Request")
        rule.waitForText("Remaining")
    }

    /**
     * Scrolls first because the screen is a long scrolling column and the target may be off
     * screen.
     */
    private fun click(t: String) {
        rule.onNodeWithText(t).performScrollTo().performClick()
        rule.waitForIdle()
    }

    /**
     * Fields are found by their label text and cleared before typing, so the result replaces any
     * default value.
     */
    private fun retype(label: String, text: String) {
        rule.onNodeWithText(label).performScrollTo().performTextClearance()
        rule.onNodeWithText(label).performTextInput(text)
    }

    /**
     * Substring matching lets a prefix such as "2020-01-12 →" match a full row. t doubles as the
     * failure message.
     */
    private fun exists(t: String, yes: Boolean = true) =
        assertEquals(t, yes, rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty())

    /**
     * Moving to day 1 before adding months avoids overflow: on 31 January, adding one month would
     * otherwise roll into March.
     */
    private fun month(add: Int) = SimpleDateFormat("MMMM yyyy", Locale.getDefault())
        .format(Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, add) }.time)

    /**
     * Idling the main looper lets the constructor's loads finish before the test reads state.
     */
    private fun vm() = HolidayRequestVM().also { shadowOf(Looper.getMainLooper()).idle() }

    /**
     * Only request a's 3 days count toward the approved figure: b is pending and c is left out.
     * Remaining is 25 − 3 = 22.
     */
    @Test fun balancesShowEntitlementApprovedThisYearAndRemaining() {
        req("a", "$y-01-10", "$y-01-12", "approved")
        req("b", "$y-02-01", "$y-02-02")
        req("c", "${y - 1}-12-30", "$y-01-03", "Approved")
        open()
        listOf("25 days", "3 days", "22 days").forEach { rule.onNodeWithText(it).assertExists() }
    }

    /**
     * Twelve one-day requests for 1 to 12 January 2020 sort newest first at ten per page. Page 1
     * runs from the 12th down to the 3rd, and page 2 holds the 2nd and 1st. Next on the last page
     * stays there.
     */
    @Test fun requestsNewestFirstTenAPage() {
        (1..12).forEach { req("r$it", "2020-01-%02d".format(it), "2020-01-%02d".format(it)) }
        open()
        exists("Page 1 of 2"); exists("2020-01-12 →"); exists("2020-01-03 →"); exists("2020-01-02 →", false)
        click("Next")
        exists("Page 2 of 2"); exists("2020-01-01 →"); exists("2020-01-12 →", false)
        click("Next")
        exists("Page 2 of 2")
        click("Previous")
        exists("Page 1 of 2")
    }

    /**
     * Days with a request show a dot after the number, while the 12th, which has no request, shows
     * plain. Next, then two Prevs, lands one month before the current one, and Today returns to
     * it.
     */
    @Test fun calendarMarksRequestsAndMovesMonths() {
        val c = Calendar.getInstance()
        val ym = "%d-%02d".format(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1)
        req("a", "$ym-10", "$ym-11", "approved")
        open()
        exists(month(0)); exists("10•"); exists("11•"); rule.onNodeWithText("12").assertExists()
        click("Next ›")
        exists(month(1)); exists("10•", false)
        click("‹ Prev"); click("‹ Prev")
        exists(month(-1))
        click("Today")
        exists(month(0)); exists("10•")
    }

    /**
     * 1 to 3 May is 3 inclusive days, stored as the double 3.0. The request is stored as pending,
     * with orgId taken from the profile and createdBy set to the uid.
     */
    @Test fun submitStoresPendingRequestAndReloads() {
        open()
        retype("Start date (yyyy-MM-dd)", "2030-05-01")
        rule.onNodeWithText("End date (optional)").performScrollTo().performTextInput("2030-05-03")
        retype("Type", "Sick")
        rule.onNodeWithText("Notes").performScrollTo().performTextInput("flu")
        click("Submit request")
        rule.waitForText("Request submitted")
        exists("2030-05-01 → 2030-05-03 · 3 days")
        val d = db.collection("holidayRequests").whereEqualTo("uid", uid).get().done().documents.single().data!!
        assertEquals(
            listOf("org1", "2030-05-01", "2030-05-03", 3.0, "pending", "Sick", "flu", uid),
            listOf("orgId", "startDate", "endDate", "days", "status", "type", "notes", "createdBy").map { d[it] }
        )
    }

    /**
     * With the users collection unreadable, the list stays empty and submitting writes nothing,
     * asking for a refresh instead. Once reads are allowed again, Refresh loads the list, and a
     * new request still gets orgId org1.
     */
    @Test fun unreadableProfileFilesNothingUntilRefreshed() {
        req("a", "2020-01-05", "2020-01-05")
        rule.launchApp()
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("Menu").fetchSemanticsNodes().isNotEmpty() }
        db.denyAccess("users")
        rule.openFromMenu("Holiday Request")
        rule.waitForText("Profile error: PERMISSION_DENIED")
        exists("2020-01-05 →", false)
        click("Submit request")
        rule.waitForText("Tap Refresh")
        assertEquals(listOf("a"), db.collection("holidayRequests").get().done().documents.map { it.id })
        db.denyAccess()
        rule.onNodeWithContentDescription("Refresh").performScrollTo().performClick()
        rule.waitForText("2020-01-05 →")
        click("Submit request")
        rule.waitForText("Request submitted")
        assertEquals(listOf("org1", "org1"), db.collection("holidayRequests").get().done().documents.map { it.getString("orgId") })
    }

    /**
     * 2027-02-30 does not exist and 2027-03 is incomplete, so both fields carry error semantics.
     * Fixing only the start leaves submit disabled. 27 February to 1 March 2027 covers the 27th,
     * 28th and 1st, giving 3 days.
     */
    @Test fun datesThatDoNotParseBlockSubmitUntilFixed() {
        open()
        fun invalid(label: String, yes: Boolean) =
            assertEquals(label, yes, SemanticsProperties.Error in rule.onNodeWithText(label).fetchSemanticsNode().config)
        retype("Start date (yyyy-MM-dd)", "2027-02-30")
        retype("End date (optional)", "2027-03")
        invalid("Start date (yyyy-MM-dd)", true); invalid("End date (optional)", true)
        rule.onNodeWithText("Submit request").assertIsNotEnabled()
        retype("Start date (yyyy-MM-dd)", "2027-02-27")
        rule.onNodeWithText("Submit request").assertIsNotEnabled()
        retype("End date (optional)", "2027-03-01")
        invalid("Start date (yyyy-MM-dd)", false); invalid("End date (optional)", false)
        click("Submit request")
        rule.waitForText("Request submitted")
        val d = db.collection("holidayRequests").whereEqualTo("uid", uid).get().done().documents.single().data!!
        assertEquals(listOf("2027-02-27", "2027-03-01", 3.0), listOf(d["startDate"], d["endDate"], d["days"]))
    }

    /**
     * The sign-in message appears when the view model is built and is cleared after at most 3
     * seconds. Submitting sets it again and stores nothing.
     */
    @Test fun signedOutGetsNotSignedIn() {
        auth.signOut()
        val vm = vm()
        assertEquals("Not signed in", vm.ui.value.toastMessage)
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS)
        assertEquals(null, vm.ui.value.toastMessage)
        vm.submitRequest()
        assertEquals("Not signed in", vm.ui.value.toastMessage)
        assertTrue(db.collection("holidayRequests").get().done().isEmpty)
    }

    /**
     * A numeric top-level entitlementDays beats employment. A non-numeric "x" gives the default 28
     * rather than the employment value, which is used only when the top-level field is absent.
     * Approved is 30 days plus an explicit 0.5. Remaining stops at 0: 28 − 30.5 gives 0.
     */
    @Test fun balanceRules() {
        fun check(user: Map<String, Any?>, ent: Double, approved: Double, remaining: Double) {
            seed("users/$uid", mapOf("orgId" to "org1") + user)
            val s = vm().ui.value
            assertEquals(listOf(ent, approved, remaining), listOf(s.entitlementDays, s.approvedDays, s.remainingDays))
        }
        req("a", "$y-03-01", "$y-03-30", "approved")                 // 30 days
        req("b", "$y-04-01", "$y-04-01", "approved", mapOf("days" to 0.5))
        check(mapOf("entitlementDays" to 40, "employment" to mapOf("entitlementDays" to 10)), 40.0, 30.5, 9.5)
        check(mapOf("entitlementDays" to "x", "employment" to mapOf("entitlementDays" to 10)), 28.0, 30.5, 0.0)
        check(mapOf("employment" to mapOf("entitlementDays" to 31)), 31.0, 30.5, 0.5)
        check(emptyMap(), 28.0, 30.5, 0.0)
    }

    /**
     * 2024 is a leap year, so 28 February to 1 March counts 28, 29 and 1 = 3. An empty start gives
     * 0.
     */
    @Test fun dayCountingRules() {
        assertEquals(listOf(3.0, 1.0, 3.0, 0.0), listOf(
            daysBetweenInclusive("2025-03-03", "2025-03-05"), daysBetweenInclusive("2025-03-03", "2025-03-03"),
            daysBetweenInclusive("2024-02-28", "2024-03-01"), daysBetweenInclusive("", "2025-01-01")
        ))
        // With no endDate, a request counts as 1 day. An explicit days value beats the 9 days that
        // 1 to 9 January would give.
        assertEquals(1.0, HolidayRequest.fromDoc("x", mapOf("startDate" to "2025-01-01")).days, 0.0)
        assertEquals(2.5, HolidayRequest.fromDoc("x", mapOf("startDate" to "2025-01-01", "endDate" to "2025-01-09", "days" to 2.5)).days, 0.0)
        val vm = vm()
        val start = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse("2030-01-06")!!
        // Zero, negative and unparseable day inputs all become 1.0, while 1.5 is kept. Each stored
        // request is deleted, so first() is always the newest submission.
        listOf("0" to 1.0, "-2" to 1.0, "abc" to 1.0, "1.5" to 1.5).forEach { (input, want) ->
            vm.updateStartDate(start); vm.updateDays(input); vm.submitRequest()
            shadowOf(Looper.getMainLooper()).idle()
            val got = vm.ui.value.allRequests.first()
            assertEquals(listOf("2030-01-06", want), listOf(got.endDate, got.days))
            doc("holidayRequests/${got.id}").delete().done()
        }
    }

    /**
     * An empty list still reports 1 page. 25 requests make 3 pages of 10, 10 and 5. Next on page 3
     * stays there, and four Prevs stop at page 1, whose first item is the newest, 25 February.
     */
    @Test fun pagingRules() {
        assertEquals(1, vm().getTotalPages())
        (1..25).forEach { req("r$it", "2020-02-%02d".format(it), "2020-02-%02d".format(it)) }
        val vm = vm()
        val sizes = mutableListOf(vm.getPageSlice().size)
        repeat(3) { vm.goNextPage(); sizes += vm.getPageSlice().size }
        assertEquals(listOf(3, 10, 10, 5, 5, 3), listOf(vm.getTotalPages()) + sizes + vm.ui.value.currentPage)
        repeat(4) { vm.goPrevPage() }
        assertEquals(1, vm.ui.value.currentPage)
        assertEquals("2020-02-25", vm.getPageSlice().first().startDate)
    }
}
