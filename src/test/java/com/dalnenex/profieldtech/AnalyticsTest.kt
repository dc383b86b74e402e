/*
 * Tests the Analytics screen and AnalyticsViewModel against seeded backend data for one approved
 * user in org1. Screen tests seed documents, shifts, rotas, holidays and tasks, open Analytics
 * through the menu and check the figures shown. The other tests call the view model's loaders
 * directly and compare whole result objects, or check AnalyticsSnapshot arithmetic. Every date is
 * built relative to today, so counts such as past, today, tomorrow and within seven days hold on
 * whatever day the suite runs.
 */
package com.dalnenex.profieldtech

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dalnenex.profieldtech.ui.theme.ui.screens.AnalyticsDocData
import com.dalnenex.profieldtech.ui.theme.ui.screens.AnalyticsOrgInfo
import com.dalnenex.profieldtech.ui.theme.ui.screens.AnalyticsShiftSourceData
import com.dalnenex.profieldtech.ui.theme.ui.screens.AnalyticsSnapshot
import com.dalnenex.profieldtech.ui.theme.ui.screens.AnalyticsTaskData
import com.dalnenex.profieldtech.ui.theme.ui.screens.AnalyticsViewModel
import com.google.firebase.Timestamp
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    @get:Rule val rule = AppRule()
    private lateinit var uid: String

    /**
     * Clearing the backend first, then creating a fresh user, means no test sees data or accounts
     * from another.
     */
    @Before fun setUp() {
        resetBackend()
        grantAllPermissions()
        // System.nanoTime makes the email unique for each test, so account creation never
        // collides.
        uid = approvedUser("ann${System.nanoTime()}@care.org", user = mapOf("orgId" to "org1"))
    }

    /**
     * The ISO date n days from today; day(-1) is yesterday as yyyy-MM-dd.
     */
    private fun day(n: Long) = LocalDate.now().plusDays(n).toString()
    /**
     * The time t on that day, read in the system time zone, so clock start times line up with the
     * shifts' local start times.
     */
    private fun at(n: Long, t: String) =
        Timestamp(Date.from(LocalDate.now().plusDays(n).atTime(LocalTime.parse(t)).atZone(ZoneId.systemDefault()).toInstant()))
    /**
     * Builds a clock map; started and dur may be null, which then appear as null fields in the
     * seeded data.
     */
    private fun clock(state: String, started: Timestamp? = null, dur: Int? = null) =
        mapOf("state" to state, "startedAt" to started, "durationSec" to dur)

    /** A shift accepted from home: assignment, shift and (status given) the acceptance. */
    private fun direct(id: String, date: String, status: String?, clock: Map<String, Any?>? = null) {
        seed("users/$uid/assignments/$id", mapOf("shiftId" to id))
        seed("shifts/$id", mapOf("date" to date, "startTime" to "09:00"))
        // With a null status, the shift has an assignment but no acceptance document.
        if (status != null) seed("shifts/$id/acceptances/$uid", mapOf("status" to status, "clock" to clock))
    }

    /**
     * Seeds a rota day, one shift under it and this user's acceptance. The rota's own document,
     * which carries orgId, is seeded separately by each caller.
     */
    private fun rotaShift(rota: String, id: String, date: String, shift: Map<String, Any?>, acc: Map<String, Any?>) {
        seed("rotas/$rota/days/$date", mapOf("date" to date))
        seed("rotas/$rota/days/$date/shifts/$id", shift)
        seed("rotas/$rota/days/$date/shifts/$id/acceptances/$uid", acc)
    }

    /**
     * Tasks are top-level and linked through assignedTo. Map + lets extra add fields or override
     * the defaults, because the right-hand entries win.
     */
    private fun task(id: String, date: String, extra: Map<String, Any?> = emptyMap(), who: String = uid) =
        seed("rotaTasks/$id", mapOf("orgId" to "org1", "assignedTo" to listOf(who), "date" to date) + extra)

    /**
     * type is Any so a test can store a non-string docType.
     */
    private fun doc(id: String, type: Any) = seed("pendingRegistrations/$uid/documents/$id", mapOf("docType" to type))

    private fun holiday(id: String, start: String, end: String, status: String, org: String = "org1") =
        seed("holidayRequests/$id", mapOf("orgId" to org, "uid" to uid, "startDate" to start, "endDate" to end, "status" to status))

    /**
     * The Menu button appearing is taken as the sign that the home screen is ready before
     * navigating.
     */
    private fun open() {
        rule.launchApp()
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("Menu").fetchSemanticsNodes().isNotEmpty() }
        rule.openFromMenu("Analytics")
        rule.waitForText("Performance summary")
    }

    private fun text(vararg t: String) = t.forEach { rule.onNodeWithText(it).assertExists() }

    /**
     * Worked numbers for the figures expected: four uploaded types give 3/5 required (60%).
     * Approved sessions are s1, s2, s4 and rs1; rs2 is excluded because its rota belongs to
     * another org. Two of those four are completed (50%). The expected attendance fits (completed
     * + authorised) / (approved + authorised) = (2 + 2) / (4 + 1) = 80%. Tasks t1 and t4 both have
     * stopped clocks, giving 2/4 completed (50%).
     */
    @Test fun screenShowsSummaryAndFiguresFromTheData() {
        listOf("passport", "rightToWork", "dbs", "visa").forEachIndexed { i, t -> doc("d$i", t) }
        direct("s1", day(-1), "approved", clock("stopped", at(-1, "09:10")))   // completed, late
        direct("s2", day(-2), "approved")                                       // absence
        direct("s3", day(1), "pending")
        direct("s4", day(0), "approved", clock("armed"))                        // due today
        direct("s5", day(1), null)                                              // unknown
        seed("rotas/r1", mapOf("orgId" to "org1"))
        rotaShift("r1", "rs1", day(-1), mapOf("assignees" to listOf(uid), "startTime" to "08:00"),
            mapOf("status" to "accepted", "decisionBy" to "mgr", "clock" to clock("stopped", at(-1, "07:55"))))
        seed("rotas/r2", mapOf("orgId" to "other"))
        rotaShift("r2", "rs2", day(-1), mapOf("assignees" to listOf(uid)), mapOf("status" to "approved"))
        holiday("h1", day(-5), day(-4), "Approved")
        holiday("h2", day(-3), day(-3), "pending")
        task("t1", day(0), mapOf("completed" to true, "startTime" to "09:00", "endTime" to "10:00", "clock" to clock("stopped", dur = 4000)))
        task("t2", day(1))
        task("t3", day(3))
        task("t4", day(-1), mapOf("clock" to clock("stopped")))
        open()
        text(
            "Performance summary for Ann Lee", "3/5", "1/3", "1/1", "80%", "2 completed · 2 authorised · 1 absent",
            "2", "1", "2/4", "2 pending · 1 extended", "1 today", "1 tomorrow · 3 in 7 days",
            "Documents 60%", "Shift completion 50%", "Attendance 80%", "Task completion 50%"
        )
    }

    /**
     * A numeric docType makes the next reload fail. The error, which mentions docType, is shown
     * while the last good figure 2/5 stays on screen.
     */
    @Test fun refreshRecomputesAndAFailedLoadShowsItsError() {
        doc("d1", "passport")
        open()
        text("1/5")
        doc("d2", "dbs")
        rule.onNodeWithContentDescription("Refresh").performClick()
        rule.waitForText("2/5")
        doc("d3", 7)
        rule.onNodeWithContentDescription("Refresh").performClick()
        rule.waitForText("docType")
        text("2/5")
    }

    /**
     * Percentages round rather than truncate: 2/3 gives 67 and 1/3 gives 33. With
     * requiredDocsTotal left at its default, 3 uploaded gives 75. Zero totals yield 0 instead of
     * failing, even with 2 documents uploaded against a total of 0.
     */
    @Test fun snapshotPercentagesRoundAndZeroTotalsGiveZero() {
        val s = AnalyticsSnapshot(
            requiredDocsUploaded = 3, totalApprovedShiftSessions = 3, completedShiftSessions = 2,
            authorisedAbsenceSessions = 1, absenceShiftSessions = 1, totalTasks = 3, completedTasks = 1
        )
        assertEquals(listOf(75, 67, 75, 33), listOf(s.documentProgressPercent, s.shiftCompletionPercent, s.attendancePercent, s.taskCompletionPercent))
        assertEquals(listOf(0.75f, 2 / 3f, 1 / 3f), listOf(s.documentProgressRatio, s.shiftCompletionRatio, s.taskCompletionRatio))
        val z = AnalyticsSnapshot(requiredDocsUploaded = 2, requiredDocsTotal = 0)
        assertEquals(listOf(0, 0, 0, 0), listOf(z.documentProgressPercent, z.shiftCompletionPercent, z.attendancePercent, z.taskCompletionPercent))
        assertEquals(listOf(0f, 0f, 0f), listOf(z.documentProgressRatio, z.shiftCompletionRatio, z.taskCompletionRatio))
    }

    /**
     * x1 is rejected and not counted, leaving one approved session. x2's clock started at 08:00,
     * before its 09:00 start, and is still running, so it is not an absence.
     */
    @Test fun shiftLoadsCountApprovedSessionsByClockAndDay() = runBlocking {
        val vm = AnalyticsViewModel()
        direct("x1", day(-1), "rejected")
        direct("x2", day(-1), "approved", clock("running", at(-1, "08:00")))  // early, still running: no absence
        assertEquals(AnalyticsShiftSourceData(approved = 1), vm.loadDirectShifts(uid))

        seed("rotas/b", emptyMap())  // no org: everyone's
        rotaShift("b", "y1", day(0), mapOf("acceptedBy" to listOf(uid)), mapOf("status" to "accepted"))
        rotaShift("b", "y2", day(0), mapOf("rotaAssigned" to listOf(uid)), mapOf("status" to "approved"))
        rotaShift("b", "y3", day(0), mapOf("assignees" to listOf("someone")), mapOf("status" to "approved"))
        assertEquals(
            AnalyticsShiftSourceData(approved = 1, pendingUnknown = 1, todayCount = 1, in7DaysCount = 1),
            vm.loadRotaShifts(uid, listOf("org1"))
        )
        // An empty org list returns the empty default, even though rota b has no orgId.
        assertEquals(AnalyticsShiftSourceData(), vm.loadRotaShifts(uid, emptyList()))
    }

    /**
     * Blank ids are dropped and the duplicate org1 appears once, with the primary org first.
     */
    @Test fun otherLoadsCountingRules() = runBlocking {
        val vm = AnalyticsViewModel()
        seed("users/$uid", mapOf("orgId" to "org1", "orgIds" to listOf("org2", "", "org1")))
        assertEquals(AnalyticsOrgInfo("org1", listOf("org1", "org2")), vm.loadMyOrgs(uid))

        holiday("h1", day(-3), day(-2), "approved")
        holiday("h2", day(2), day(3), "approved")             // not started
        holiday("h3", day(-3), day(-3), "approved", "org9")   // other org
        holiday("h4", day(-1), day(-1), "approved", uid)      // no org: keyed by uid
        // With org1, only h1 counts: its two inclusive past days. h2 has not started and h3
        // belongs to org9. With a null org, only h4, stored under the uid, counts, for 1 day.
        assertEquals(2, vm.loadHolidayAuthorisedAbsences(uid, "org1").authorisedAbsences)
        assertEquals(1, vm.loadHolidayAuthorisedAbsences(uid, null).authorisedAbsences)

        // 22:00 to 06:00 crosses midnight, giving 8 scheduled hours. t1's stopped clock of 9 hours
        // counts as completed and extended. t3 belongs to someone else and is not counted.
        val night = mapOf("startTime" to "22:00", "endTime" to "06:00")
        task("t1", day(-1), night + ("clock" to clock("stopped", dur = 9 * 3600)))  // completed, extended
        task("t2", day(-1), night + ("clock" to clock("running", dur = 7 * 3600)))  // past: not due
        task("t3", day(0), who = "someone")
        assertEquals(AnalyticsTaskData(2, 1, 0, 0, 0, 1, 0.5f), vm.loadTasks(uid, listOf("org1")))

        // Duplicate types count once and visa is not among the five required, so three documents
        // give 1 of 5.
        doc("a", "passport"); doc("b", "passport"); doc("c", "visa")
        assertEquals(AnalyticsDocData(1, 5), vm.loadDocuments(uid))
    }
}
