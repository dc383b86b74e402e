/*
 * Robolectric Compose tests for the rota screen and RotaViewModel, run against backend documents
 * the helpers write. setUp registers a carer in orgs o1 and o2abcdef and writes three rotas from
 * last month to the first of next month, each with one shift on this month's 10th. UI tests go
 * through open(), which waits for the Early row. View-model tests build RotaViewModel directly and
 * call idle() after each backend change before reading ui.value.
 */
package com.dalnenex.profieldtech

import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.dalnenex.profieldtech.ui.theme.ui.screens.RotaViewModel
import com.google.firebase.Timestamp
import com.google.firebase.firestore.GeoPoint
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
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h2000dp")
class RotaTest {
    @get:Rule val rule = AppRule()
    private lateinit var uid: String
    /**
     * Moves to the first of this month, adds the month offset, then adds day - 1 days, keeping the
     * time of day: cal(0, 10) is this month's 10th, cal(0, 0) last month's last day, cal(1, 1)
     * next month's first, and cal(0, -10) eleven days before this month's first.
     */
    private fun cal(months: Int, day: Int) = Calendar.getInstance().apply {
        set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, months); add(Calendar.DAY_OF_MONTH, day - 1)
    }.time
    /**
     * Locale.UK keeps the digits fixed whatever the device locale; these strings are the day
     * document ids and the shiftsByDate keys.
     */
    private fun iso(months: Int, day: Int) = SimpleDateFormat("yyyy-MM-dd", Locale.UK).format(cal(months, day))
    private fun month(add: Int) = SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(cal(add, 1))
    private val d10 get() = iso(0, 10)

    /**
     * The rota spans from the first of the month at offset from to the first of the month at
     * offset to, which by default is last month through next month's first.
     */
    private fun rota(id: String, org: String?, from: Int = -1, to: Int = 1) = seed("rotas/$id",
        mapOf("orgId" to org, "from" to Timestamp(cal(from, 1)), "to" to Timestamp(cal(to, 1))))
    /**
     * Every shift ends at 15:00 with a 30 minute break, 12.5 hourly pay and two slots, which the
     * accept test's detail lines are checked against; uid goes into the list named by field.
     */
    private fun shift(rota: String, day: String, id: String, start: String, field: String = "assignees") {
        seed("rotas/$rota/days/$day", mapOf("date" to day))
        seed("rotas/$rota/days/$day/shifts/$id", mapOf("title" to id, "startTime" to start, "endTime" to "15:00",
            "careHomeName" to "$id House", "hourlyPay" to 12.5, "breakMinutes" to 30, "maxSlots" to 2, field to listOf(uid)))
    }
    /**
     * Reads uid at call time, so it follows a uid reassigned mid-test.
     */
    private fun acc(rota: String, id: String) = doc("rotas/$rota/days/$d10/shifts/$id/acceptances/$uid")

    @Before fun setUp() {
        resetBackend()
        uid = approvedUser(mail("ann"), mapOf("role" to "Carer", "orgId" to "o1", "orgIds" to listOf("o1", "o2abcdef")))
        // r3 is in o3, outside the user's orgs, so Foreign should never appear; Late names the
        // user only through acceptedBy.
        rota("r1", "o1"); rota("r2", "o2abcdef"); rota("r3", "o3")
        shift("r1", d10, "Early", "07:00")
        shift("r2", d10, "Late", "14:00", "acceptedBy")
        shift("r3", d10, "Foreign", "09:00")
    }

    // Accounts outlive resetBackend, so every test signs up fresh addresses.
    private fun mail(n: String) = "$n${System.nanoTime()}@care.org"
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun vm() = RotaViewModel().also { idle() }
    private fun shown(t: String) = rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun click(t: String) { rule.onNodeWithText(t).performClick(); rule.waitForIdle() }
    private fun open(wait: String = "Early • 07:00–15:00") {
        rule.launchApp()
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("Menu").fetchSemanticsNodes().isNotEmpty() }
        rule.openFromMenu("Rota")
        rule.waitForText(wait)
    }

    @Test fun monthOfShiftsWithBadgesAndANewShiftToast() {
        open()
        // The badge cuts o2abcdef to six characters plus an ellipsis; Late from r2 shows, while
        // Foreign from r3 does not.
        assertTrue(shown(month(0)) && shown("Carer • Orgs: o1, o2abcd…") && shown("Late • 14:00–15:00") && !shown("Foreign"))
        click("Next ›"); rule.waitForText(month(1)); assertTrue(!shown("Early"))
        click("‹ Prev"); rule.waitForText("Early • 07:00")
        // A shift written while the screen is open should raise a toast built from careHomeName,
        // the date and the start time.
        shift("r1", d10, "Night", "21:00")
        rule.waitForText("New shift • Night House • $d10 • 21:00")
    }

    @Test fun openAShiftSeeItsDetailsAcceptAndCancel() {
        open()
        click("Late • 14:00–15:00")
        // The org is shown as its first four characters and stars, pay has two decimals, and slots
        // are counted against maxSlots 2.
        listOf("Org: o2ab***", "Late House", "$d10 • 14:00–15:00 • break 30 min", "£12.50/h • 1/2 slots", "Status: not accepted")
            .forEach { assertTrue(it, shown(it)) }
        click("Accept")
        rule.waitForText("Shift accepted — waiting manager approval")
        rule.waitForText("Status: accepted (waiting manager approval)")
        assertEquals("accepted", acc("r2", "Late").get().done().getString("status"))
        click("Cancel")
        rule.waitForText("Shift cancelled")
        // getString yields null whether the field or the whole document was removed, so either way
        // of cancelling passes.
        assertNull(acc("r2", "Late").get().done().getString("status"))
    }

    @Test fun clockInOnlyOnceAManagerDecidedThenClockOutWithLocation() {
        grantAllPermissions()
        val lm = ApplicationProvider.getApplicationContext<Application>().getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 51.5; longitude = -0.1 })
        open()
        click("Early • 07:00–15:00")
        click("Accept")
        click("Clock in")
        rule.waitForText("Clock-in locked until manager approves")
        // Merge keeps the status that Accept wrote and only adds decisionBy, playing the manager's
        // part.
        acc("r1", "Early").set(mapOf("decisionBy" to "mgr"), SetOptions.merge()).done()
        // Exact text, unlike shown(), so this waits until the "(waiting manager approval)" suffix
        // has gone.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Status: accepted").fetchSemanticsNodes().isNotEmpty() }
        click("Clock in")
        rule.waitForText("Clocked in")
        rule.waitForText("In: 51.5, -0.1")
        click("Clock out")
        rule.waitForText("Clock: stopped")
        val clock = acc("r1", "Early").get().done().get("clock") as Map<*, *>
        assertEquals(GeoPoint(51.5, -0.1), clock["locationOut"])
    }

    @Test fun aShiftStaysWhileAnyOfItsFieldsStillNamesTheUser() {
        val early = doc("rotas/r1/days/$d10/shifts/Early")
        early.update(mapOf("acceptedBy" to listOf(uid))).done()
        val vm = vm()
        early.update(mapOf("acceptedBy" to emptyList<String>())).done(); idle()
        // Early stays while assignees still names the user and only drops out once both lists are
        // empty.
        assertEquals(listOf("Early", "Late"), vm.ui.value.shiftsByDate[d10]!!.map { it.id })
        early.update(mapOf("assignees" to emptyList<String>())).done(); idle()
        assertEquals(listOf("Late"), vm.ui.value.shiftsByDate[d10]!!.map { it.id })
    }

    @Test fun noProfileGivesLimitedViewAndNoOrgItsMessage() {
        rule.launchApp()
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("Menu").fetchSemanticsNodes().isNotEmpty() }
        // Both profile documents are deleted after launch but before Rota opens, so the screen
        // finds neither.
        doc("users/$uid").delete().done(); doc("pendingRegistrations/$uid").delete().done()
        rule.openFromMenu("Rota")
        rule.waitForText("Limited view: couldn’t load your profile.")
        approvedUser(mail("new"), mapOf("role" to "Carer"))
        assertEquals("No organisation linked to your account.", vm().ui.value.errorMessage)
    }

    @Test fun monthBoundsKeepOnlyOverlappingRotasAndTheMonthsDays() {
        shift("r1", iso(0, 0), "EdgeBefore", "08:00")
        shift("r1", iso(1, 1), "EdgeAfter", "08:00")
        shift("r1", iso(0, -10), "FarBefore", "08:00")
        rota("old", "o1", -3, -2); shift("old", d10, "Stale", "08:00")
        val vm = vm()
        // Loading keeps the edge days either side of the month but not FarBefore, and the old
        // rota's Stale shift adds nothing to d10.
        assertEquals(setOf(iso(0, 0), d10, iso(1, 1)), vm.ui.value.shiftsByDate.keys)
        assertEquals(listOf(d10), vm.getActiveShiftDays().map { it.first })
        assertEquals(listOf("Early", "Late"), vm.getActiveShiftDays()[0].third.map { it.id })
        vm.goPrevMonth(); idle()
        assertEquals(listOf(iso(0, -10), iso(0, 0)), vm.getActiveShiftDays().map { it.first })
        assertEquals(month(-1), vm.getMonthTitle())
    }

    @Test fun otherOrgTagComparesTheShiftsRotaOrgWithThePrimaryOrg() {
        rota("r4", null); shift("r4", d10, "NoOrg", "06:00")
        val vm = vm()
        val tags = vm.ui.value.shiftsByDate[d10]!!.associate { it.id to vm.getOtherOrgTag(it) }
        // Only Late's rota org differs from the primary o1; a rota without an orgId gets no tag.
        assertEquals(mapOf("NoOrg" to null, "Early" to null, "Late" to "Org: o2ab***"), tags)
        // The new account has orgIds but no primary orgId. uid is reassigned before shift() so the
        // rewritten Late names it, and single() expects Late to be the only d10 shift that does.
        approvedUser(mail("multi"), mapOf("orgIds" to listOf("o1", "o2abcdef")))
        uid = auth.currentUser!!.uid; shift("r2", d10, "Late", "14:00")
        val noPrimary = vm()
        assertNull(noPrimary.getOtherOrgTag(noPrimary.ui.value.shiftsByDate[d10]!!.single()))
    }

    @Test fun orgBadgeText() {
        fun badge(email: String, user: Map<String, Any?>, admin: Boolean = false): String {
            approvedUser(email, user, admin = admin)
            return vm().ui.value.currentOrg
        }
        assertEquals("Orgs: o1, o2abcd…", vm().ui.value.currentOrg)
        assertEquals("Org: Admin", badge(mail("boss"), emptyMap(), admin = true))
        assertEquals("Org: —", badge(mail("none"), emptyMap()))
        assertEquals("Org: Sunny", badge(mail("one"), mapOf("orgId" to "o1", "orgName" to "Sunny")))
        // A lone orgsId id is cut to six characters; ids from orgIds and orgsId are pooled, with
        // the first two named and the remaining two counted.
        assertEquals("Org: abcdef…", badge(mail("id"), mapOf("orgsId" to listOf("abcdefgh"))))
        assertEquals("Orgs: a, b +2", badge(mail("four"), mapOf("orgIds" to listOf("a", "b"), "orgsId" to listOf("c", "d"))))
    }

    @Test fun clockInIsLockedUntilAcceptedAndDecided() {
        val vm = vm()
        fun tryClockIn(status: String?, decision: String?): String {
            // set without merge replaces the acceptance document, so each try sees only the given
            // status and decisionBy.
            acc("r1", "Early").set(mapOf("status" to status, "decisionBy" to decision)).done(); idle()
            vm.openShift(vm.ui.value.shiftsByDate[d10]!!.first { it.id == "Early" })
            vm.clockIn(null); idle()
            return vm.ui.value.toastText
        }
        // Only accepted together with a decisionBy unlocks clocking in; a decided rejection stays
        // locked.
        assertEquals("Clock-in locked until manager approves", tryClockIn("accepted", null))
        assertEquals("Clock-in locked until manager approves", tryClockIn("rejected", "mgr"))
        assertEquals("Clocked in", tryClockIn("accepted", "mgr"))
        val clock = acc("r1", "Early").get().done().get("clock") as Map<*, *>
        // With a null location the clock still runs and locationIn stays null.
        assertEquals("running", clock["state"]); assertNull(clock["locationIn"])
    }
}
