/*
 * Robolectric Compose tests for the Tasks screen and MyTasksViewModel over rotaTasks, clients and
 * noteTasks documents. setUp registers a carer with orgId o1 and orgIds o2 and writes tasks around
 * today: two of theirs today in different orgs, one tomorrow, one yesterday, and two today that
 * must stay hidden. UI tests start with open(), while view-model tests build MyTasksViewModel via
 * vm() and call idle() after each change. Clock checks read the stored clock map back from the
 * task document.
 */
package com.dalnenex.profieldtech

import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.dalnenex.profieldtech.ui.theme.ui.screens.MyTasksViewModel
import com.dalnenex.profieldtech.ui.theme.ui.screens.TasksTab
import com.google.firebase.Timestamp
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
import java.time.Duration
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h2000dp")
class TasksTest {
    @get:Rule val rule = AppRule()
    private lateinit var uid: String
    /**
     * Adds whole days of milliseconds to now and formats yyyy-MM-dd in Locale.UK, so day(0) is
     * today and day(-1) yesterday; these strings also serve as search input.
     */
    private fun day(add: Int) = SimpleDateFormat("yyyy-MM-dd", Locale.UK).format(Date(System.currentTimeMillis() + add * 86_400_000L))

    /**
     * Each task ends at 23:00 and is assigned to one uid, the current user unless to is given; an
     * omitted clientId or clock is written as null.
     */
    private fun task(id: String, org: String, date: String, start: String, client: String? = null, to: String = uid, clock: Map<String, Any?>? = null) =
        seed("rotaTasks/$id", mapOf("orgId" to org, "title" to "$id task", "clientId" to client, "date" to date,
            "startTime" to start, "endTime" to "23:00", "assignedTo" to listOf(to), "clock" to clock))

    @Before fun setUp() {
        resetBackend()
        // The primary org o1 and the orgIds entry o2 differ, and tasks from both are expected to
        // show.
        uid = approvedUser(mail("ann"), mapOf("role" to "Carer", "orgId" to "o1", "orgIds" to listOf("o2")))
        seed("clients/c1", mapOf("orgId" to "o1", "name" to "Mrs Brown"))
        seed("clients/c2", mapOf("orgId" to "o2", "name" to "Mr Green"))
        // Lunch and Breakfast are today with named clients, and Visit and Past serve the tab and
        // day checks; Foreign, in o3, and Others, assigned to someone else, must never appear.
        task("Lunch", "o1", day(0), "12:00", "c1")
        task("Breakfast", "o2", day(0), "08:00", "c2")
        task("Visit", "o1", day(1), "09:00")
        task("Past", "o1", day(-1), "07:00")
        task("Foreign", "o3", day(0), "10:00")
        task("Others", "o1", day(0), "11:00", to = "someoneElse")
    }

    // Accounts outlive resetBackend, so every test signs up fresh addresses.
    private fun mail(n: String) = "$n${System.nanoTime()}@care.org"
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun vm() = MyTasksViewModel().also { idle() }
    private fun MyTasksViewModel.ids() = ui.value.tasks.map { it.id }
    private fun shown(t: String) = rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun click(t: String) { rule.onNodeWithText(t).performClick(); rule.waitForIdle() }
    /**
     * Joins the Text semantics of the one node containing "Clock:", giving the label as a string
     * to compare between ticks.
     */
    private fun clockText() = rule.onNodeWithText("Clock:", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()
    private fun clock(id: String) = doc("rotaTasks/$id").get().done().get("clock") as Map<*, *>
    private fun y(t: String) = rule.onNodeWithText(t).fetchSemanticsNode().positionInRoot.y

    private fun open() {
        rule.launchApp()
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("Menu").fetchSemanticsNodes().isNotEmpty() }
        rule.openFromMenu("Tasks")
        rule.waitForText("Lunch task")
    }

    @Test fun dayAndUpcomingListTheUsersTasksInTimeOrderWithClients() {
        open()
        // The badge reads Multiple orgs, and Breakfast at 08:00 sorts above Lunch at 12:00
        // although they are in different orgs.
        assertTrue(shown("Carer • Multiple orgs") && shown("Mr Green") && shown("Mrs Brown"))
        assertTrue(y("Breakfast task") < y("Lunch task"))
        assertTrue(!shown("Visit task") && !shown("Foreign task") && !shown("Others task"))
        click("Upcoming")
        rule.waitForText("Visit task")
        // Upcoming keeps today's Lunch above tomorrow's Visit and leaves out yesterday's Past.
        assertTrue(y("Lunch task") < y("Visit task") && !shown("Past task"))
    }

    @Test fun dayControlsAndSearch() {
        open()
        click("Next ›"); rule.waitForText("Visit task"); assertTrue(!shown("Lunch task"))
        click("Today"); rule.waitForText("Lunch task")
        click("‹ Prev"); rule.waitForText("Past task"); assertTrue(!shown("Lunch task"))
        click("Next ›"); rule.waitForText("Lunch task")
        click("Search")
        // Upper-case GREEN still matches Breakfast through its client Mr Green.
        rule.onNodeWithTag("tasks_search").performTextInput("GREEN")
        rule.waitForIdle()
        assertTrue(shown("Breakfast task") && !shown("Lunch task"))
    }

    @Test fun openTaskRunsTheClockLiveWithLocationAndShowsFailures() {
        grantAllPermissions()
        val lm = ApplicationProvider.getApplicationContext<Application>().getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 51.5; longitude = -0.1 })
        // Started 90.5 s ago, so the label begins 00:01:3 for the first few seconds the screen is
        // open.
        task("Bath", "o1", day(0), "10:00", clock = mapOf("state" to "running", "startedAt" to Timestamp(Date(System.currentTimeMillis() - 90_500))))
        open()
        click("Bath task")
        rule.waitForText("Clock: running • 00:01:3")
        val first = clockText()
        // Thread.sleep moves the wall clock that startedAt was taken from, while idleFor runs
        // delayed callbacks on the paused main looper; the loop ends once the label differs from
        // first, showing that it ticks.
        rule.waitUntil(5_000) { Thread.sleep(200); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); clockText() != first }
        click("Close")
        click("Lunch task")
        click("Start clock")
        rule.waitForText("Clock: running")
        // Here the position is stored as a map with lat and lng.
        assertEquals(51.5, (clock("Lunch")["locationIn"] as Map<*, *>)["lat"])
        click("Stop clock")
        rule.waitForText("Clock: stopped")
        assertEquals(-0.1, (clock("Lunch")["locationOut"] as Map<*, *>)["lng"])
        assertTrue(shown("In: 51.5, -0.1"))
        // With the document gone, the next start fails and the backend's message is shown.
        doc("rotaTasks/Lunch").delete().done()
        click("Start clock")
        rule.waitForText("No document to update")
    }

    @Test fun switchingRunningTasksKeepsOneTickerOnTheOpenTasksStart() {
        val now = System.currentTimeMillis()
        task("Long", "o1", day(0), "10:00", clock = mapOf("state" to "running", "startedAt" to Timestamp(Date(now - 100_000))))
        task("Short", "o1", day(0), "10:30", clock = mapOf("state" to "running", "startedAt" to Timestamp(Date(now - 10_000))))
        val vm = vm()
        vm.openTask(vm.ui.value.tasks.first { it.id == "Long" }); idle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        vm.closeTask()
        vm.openTask(vm.ui.value.tasks.first { it.id == "Short" }); idle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        // Long started 100 s ago and Short 10 s ago, so a value from 10 to 20 shows the duration
        // follows Short, the task now open, and not Long.
        assertTrue("${vm.ui.value.liveDuration}", vm.ui.value.liveDuration!! in 10..20)
    }

    private fun lunchNote() = seed("noteTasks/n1", mapOf("orgId" to "o1", "createdBy" to uid, "clientId" to "c1",
        "title" to "Lunch task", "message" to "Ate well", "createdAt" to Timestamp(Date(1000))))

    @Test fun notesShowLiveAndCanBeAddedAndEdited() {
        lunchNote()
        open()
        click("Lunch task")
        rule.waitForText("Ate well")
        click("Edit")
        rule.onNodeWithTag("note_edit").performTextClearance()
        rule.onNodeWithTag("note_edit").performTextInput("Ate it all")
        click("Save")
        rule.waitForText("Ate it all")
        rule.onNodeWithTag("note_new").performTextInput("Took meds")
        click("Add note")
        rule.waitForText("Took meds")
        // A note written from outside, without a title, must appear while the task stays open.
        seed("noteTasks/n3", mapOf("orgId" to "o1", "createdBy" to uid, "clientId" to "c1", "message" to "From tablet", "createdAt" to Timestamp(Date())))
        rule.waitForText("From tablet")
    }

    @Test fun typedTextAndLabelsReadLightOnTheDarkScreen() {
        lunchNote()
        open()
        click("Search")
        // Placeholders and typed text are checked in the search box, the new-note box and the edit
        // box.
        rule.assertReadsLight("Search tasks")
        rule.onNodeWithTag("tasks_search").performTextInput("EDITH")
        rule.assertReadsLight("EDITH", "Search tasks")
        rule.onNodeWithTag("tasks_search").performTextClearance()
        click("Lunch task")
        rule.waitForText("Ate well")
        rule.assertReadsLight("New note", "Add note")
        click("Edit")
        rule.assertReadsLight("Ate well")
        rule.onNodeWithTag("note_new").performTextInput("Took meds")
        rule.assertReadsLight("Took meds", "New note")
    }

    @Test fun dayAndUpcomingQueries() {
        val vm = vm()
        assertEquals(listOf("Breakfast", "Lunch"), vm.ids())
        vm.setTab(TasksTab.UPCOMING); idle()
        assertEquals(listOf("Breakfast", "Lunch", "Visit"), vm.ids())
        // Back on the day tab, one step back shows only yesterday's Past.
        vm.setTab(TasksTab.DAY); vm.prevDay(); idle()
        assertEquals(listOf("Past"), vm.ids())
        approvedUser(mail("new"), mapOf("role" to "Carer"))
        assertEquals("No organisation linked to your account.", vm().ui.value.errorMessage)
    }

    @Test fun searchMatchesTitleClientTimesAndDateIgnoringCase() {
        val vm = vm()
        // Each query maps to the ids expected in order: title and client name match whatever the
        // case, and start time and today's date also match. Whitespace alone filters nothing out,
        // and zzz matches none.
        mapOf("lunch" to "Lunch", "mrs brown" to "Lunch", "08:00" to "Breakfast", day(0) to "Breakfast Lunch", "  " to "Breakfast Lunch", "zzz" to "")
            .forEach { (q, want) ->
                vm.setSearchText(q)
                // The query is the failure message, naming which case broke.
                assertEquals(q, want, vm.filteredTasks().joinToString(" ") { it.id })
            }
    }

    @Test fun clockStartAndStopRecords() {
        val vm = vm()
        vm.openTask(vm.ui.value.tasks.first { it.id == "Lunch" }); idle()
        vm.startClock(true, null); idle()
        val started = clock("Lunch")
        assertEquals("running", started["state"]); assertEquals(0L, started["durationSec"])
        assertTrue(started["startedAt"] is Timestamp && started["stoppedAt"] == null && started["locationOut"] == null)
        // With the flag true but no location, locationIn records an error map.
        assertEquals("no location", (started["locationIn"] as Map<*, *>)["error"])
        vm.startClock(false, null); idle()
        val restarted = clock("Lunch")
        // Restarting with the flag false leaves locationIn null.
        assertNull(restarted["locationIn"])
        val loc = Location("gps").apply { latitude = 1.0; longitude = 2.0 }
        vm.stopClock(true, loc); idle()
        val stopped = clock("Lunch")
        // Stopping keeps the restart's startedAt and records the position given.
        assertEquals("stopped", stopped["state"]); assertEquals(restarted["startedAt"], stopped["startedAt"])
        assertTrue(stopped["stoppedAt"] is Timestamp && (stopped["durationSec"] as Long) >= 0)
        assertEquals(2.0, (stopped["locationOut"] as Map<*, *>)["lng"])
        doc("rotaTasks/Lunch").delete().done()
        vm.stopClock(true, null); idle()
        // After the document is deleted, stopping fails and clockError carries the backend's
        // message.
        assertTrue(vm.ui.value.clockError!!.contains("No document to update"))
    }
}
