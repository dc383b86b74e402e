/*
 * Gathers the signed-in user's figures from Firestore and publishes them as one AnalyticsUiState
 * through a state flow. refresh runs a set of async blocks in viewModelScope. It awaits the org
 * result first, because three of the later blocks take it, and then runs the others together.
 * buildSnapshot merges the shift, holiday, document and task results into one snapshot. Shift
 * sessions from both sources are classified by tally, while tasks are counted inside loadTasks.
 * Day-based counts compare against LocalDate.now(), so they shift with the date of each refresh.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Date
import kotlin.math.roundToInt
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class AnalyticsViewModel : ViewModel() {
    private val db = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()

    // The same document types the home screen requires before shifts can be accepted.
    private val requiredDocs = listOf("passport", "rightToWork", "recruitment", "dbs", "dbsCheck")

    /**
     * Only the view model writes _ui; the screen sees the read-only ui view.
     */
    private val _ui = MutableStateFlow(AnalyticsUiState())
    val ui: StateFlow<AnalyticsUiState> = _ui

    /**
     * Loading starts as soon as the view model is created, so the first collected state already
     * carries isLoading, unless no user is signed in.
     */
    init {
        refresh()
    }

    fun refresh() {
        // With no signed-in user nothing is loaded: the error text is set and the previous
        // snapshot is kept.
        val user = auth.currentUser ?: run {
            _ui.value = _ui.value.copy(errorMessage = "Not signed in")
            return
        }
        // Clearing the error here hides the message of an earlier failure while this load runs.
        _ui.value = _ui.value.copy(isLoading = true, errorMessage = null)
        viewModelScope.launch {
            try {
                // coroutineScope waits for every async child. If any load throws, the others are
                // cancelled and the exception reaches the catch below, so _ui receives either a
                // complete new state or nothing from this block.
                _ui.value = coroutineScope {
                    // Org info first; the holiday, rota and task loads need it. The rest run together.
                    val orgInfo = async(block = OrgInfoDeferred(this@AnalyticsViewModel, user)).await()
                    // Because orgInfo was awaited on the line above, these six blocks start only
                    // after it is in; they then run concurrently.
                    val profile = async(block = ProfileDeferred(this@AnalyticsViewModel, user))
                    val direct = async(block = DirectShiftsDeferred(this@AnalyticsViewModel, user))
                    val rota = async(block = RotaShiftsDeferred(this@AnalyticsViewModel, user, orgInfo))
                    val holiday = async(block = HolidayAbsencesDeferred(this@AnalyticsViewModel, user, orgInfo))
                    val docs = async(block = DocumentsDeferred(this@AnalyticsViewModel, user))
                    val tasks = async(block = TasksDeferred(this@AnalyticsViewModel, user, orgInfo))
                    // A fresh AnalyticsUiState is built, so fields not passed here, including
                    // isLoading and errorMessage, take the class defaults.
                    AnalyticsUiState(
                        userDisplayText = profile.await(),
                        snapshot = buildSnapshot(direct.await(), rota.await(), holiday.await(), docs.await(), tasks.await())
                    )
                }
            } catch (e: Exception) {
                // On failure the previous snapshot and display text are kept; only the loading
                // flag and the message change. An exception with no message shows the fixed text.
                _ui.value = _ui.value.copy(isLoading = false, errorMessage = e.message ?: "Could not load analytics")
            }
        }
    }

    /**
     * Adds the two shift sources field by field, and the due-day counts also add the task counts,
     * so one shift and one task both dated today give itemsDueToday 2. pendingTasks is every task
     * that loadTasks did not count as completed.
     */
    private fun buildSnapshot(
        direct: AnalyticsShiftSourceData,
        rota: AnalyticsShiftSourceData,
        holiday: AnalyticsHolidayData,
        docs: AnalyticsDocData,
        tasks: AnalyticsTaskData
    ) = AnalyticsSnapshot(
        requiredDocsUploaded = docs.uploaded,
        requiredDocsTotal = docs.total,
        directApprovedShifts = direct.approved,
        directCompletedShifts = direct.completed,
        rotaApprovedShifts = rota.approved,
        rotaCompletedShifts = rota.completed,
        totalApprovedShiftSessions = direct.approved + rota.approved,
        completedShiftSessions = direct.completed + rota.completed,
        authorisedAbsenceSessions = holiday.authorisedAbsences,
        absenceShiftSessions = direct.absences + rota.absences,
        pendingUnknownShiftSessions = direct.pendingUnknown + rota.pendingUnknown,
        lateClockCount = direct.lateCount + rota.lateCount,
        totalTasks = tasks.total,
        completedTasks = tasks.completed,
        pendingTasks = tasks.total - tasks.completed,
        itemsDueToday = direct.todayCount + rota.todayCount + tasks.dueToday,
        itemsDueTomorrow = direct.tomorrowCount + rota.tomorrowCount + tasks.dueTomorrow,
        itemsDueIn7Days = direct.in7DaysCount + rota.in7DaysCount + tasks.dueIn7Days,
        extendedItems = tasks.extended
    )

    /** The users record, else the pending registration, as the home screen reads it. */
    private suspend fun userRecord(uid: String): Map<String, Any?> {
        val snap = db.collection("users").document(uid).get().await()
        // The users document wins whenever it exists. pendingRegistrations is read only when it
        // does not, and a missing document there gives an empty map.
        if (snap.exists()) return snap.data ?: emptyMap()
        return db.collection("pendingRegistrations").document(uid).get().await().data ?: emptyMap()
    }

    suspend fun loadMyOrgs(uid: String): AnalyticsOrgInfo {
        val d = userRecord(uid)
        val primary = (d["orgId"] as? String)?.takeIf { it.isNotBlank() }
        val listed = (d["orgIds"] as? List<*>)?.filterIsInstance<String>() ?: emptyList()
        // The primary org comes first, with blanks and repeats removed: orgId "a" with orgIds
        // ["b", "a", ""] gives the list ["a", "b"]. A blank orgId gives a null primary and no
        // leading entry.
        return AnalyticsOrgInfo(primary, (listOfNotNull(primary) + listed).filter { it.isNotBlank() }.distinct())
    }

    suspend fun loadProfile(uid: String, email: String?): String {
        val d = userRecord(uid)
        // First and last name are joined and trimmed, so a first name alone has no trailing space.
        // With no name the email is used, and with neither the default display text of
        // AnalyticsUiState.
        val name = "${d["firstName"] as? String ?: ""} ${d["lastName"] as? String ?: ""}".trim().ifEmpty { email.orEmpty() }
        return if (name.isEmpty()) AnalyticsUiState().userDisplayText else "Performance summary for $name"
    }

    /** Shifts accepted from the home screen: users/{uid}/assignments, judged by shifts/{id}/acceptances/{uid}. */
    suspend fun loadDirectShifts(uid: String): AnalyticsShiftSourceData {
        val assignments = db.collection("users").document(uid).collection("assignments").get().await()
        // Each assignment costs two more reads, done one after another: the shift named by its
        // shiftId field (else by the assignment's own id), and that shift's acceptance by this
        // user.
        val sessions = assignments.documents.map { a ->
            val shiftRef = db.collection("shifts").document(a.getString("shiftId") ?: a.id)
            val shift = shiftRef.get().await().data ?: emptyMap()
            val acc = shiftRef.collection("acceptances").document(uid).get().await().data ?: emptyMap()
            // Status is lowercased before comparing, so "Approved" counts. A missing acceptance
            // gives a null status, which tally then counts as pending.
            val status = (acc["status"] as? String)?.lowercase()
            Session(shift["date"] as? String, shift["startTime"] as? String, status == "approved", status, acc["clock"] as? Map<*, *>)
        }
        return tally(sessions)
    }

    /** Rota shifts the user is on in the user's orgs' rotas (and rotas with no org, as the rota screen shows them). */
    suspend fun loadRotaShifts(uid: String, orgIds: List<String>): AnalyticsShiftSourceData {
        // With no orgs no rota is read at all, not even rotas that carry no orgId.
        if (orgIds.isEmpty()) return AnalyticsShiftSourceData()
        val sessions = mutableListOf<Session>()
        for (rota in db.collection("rotas").get().await().documents) {
            val org = rota.getString("orgId").orEmpty()
            // Every rota in the collection is fetched and filtered here; a rota whose orgId is
            // empty or missing passes the filter.
            if (org.isNotEmpty() && org !in orgIds) continue
            val daysRef = db.collection("rotas").document(rota.id).collection("days")
            // Days and shifts are read in nested loops, each read awaited in turn, so the time
            // taken grows with the total number of shifts across all rotas.
            for (day in daysRef.get().await().documents) {
                val shiftsRef = daysRef.document(day.id).collection("shifts")
                for (shift in shiftsRef.get().await().documents) {
                    val d = shift.data ?: continue
                    // The user must appear in at least one of the three lists; a field that is
                    // missing or not a list counts as not containing them.
                    if (listOf("assignees", "rotaAssigned", "acceptedBy").none { (d[it] as? List<*>)?.contains(uid) == true }) continue
                    val acc = shiftsRef.document(shift.id).collection("acceptances").document(uid).get().await().data ?: emptyMap()
                    val status = (acc["status"] as? String)?.lowercase()
                    // An acceptance a manager has decided on is approved, as for clock-in on the rota screen.
                    val approved = status == "approved" || (status == "accepted" && acc["decisionBy"] != null)
                    // The day document's id serves as the session date. Only a "yyyy-MM-dd" id can
                    // be read by dayOffset and scheduledStart; any other gives null there, so that
                    // session adds to no due, absence or late count.
                    sessions += Session(day.id, d["startTime"] as? String, approved, status, acc["clock"] as? Map<*, *>)
                }
            }
        }
        return tally(sessions)
    }

    /** Days of the user's approved holiday requests that have started, under the org key the holiday screen uses. */
    suspend fun loadHolidayAuthorisedAbsences(uid: String, orgId: String?): AnalyticsHolidayData {
        // A null orgId queries with the uid as the orgId value.
        val snap = db.collection("holidayRequests")
            .whereEqualTo("orgId", orgId ?: uid)
            .whereEqualTo("uid", uid)
            .get()
            .await()
        val today = isoDate(Date())
        // Dates are "yyyy-MM-dd" strings, so comparing them as text follows date order. A request
        // counts with all its days once its start is today or earlier, even if it ends later.
        val days = snap.documents.map { HolidayRequest.fromDoc(it.id, it.data ?: emptyMap()) }
            .filter { it.status == "approved" && it.startDate <= today }
            .sumOf { it.days }
        // The summed days can be fractional and are rounded to the nearest whole number, 2.5
        // giving 3.
        return AnalyticsHolidayData(days.roundToInt())
    }

    suspend fun loadDocuments(uid: String): AnalyticsDocData {
        val snap = db.collection("pendingRegistrations").document(uid).collection("documents").get().await()
        // docType values are collected into a set, so a type uploaded twice counts once, and types
        // outside requiredDocs are ignored. The total is always the size of that list, five.
        val types = snap.documents.mapNotNull { it.getString("docType") }.toSet()
        return AnalyticsDocData(requiredDocs.count { it in types }, requiredDocs.size)
    }

    /** rotaTasks assigned to the user in each org, as the tasks screen queries them. */
    suspend fun loadTasks(uid: String, orgIds: List<String>): AnalyticsTaskData {
        // One query runs per org. A task assigned in several of the user's orgs comes back once
        // per query, so duplicates are dropped by document id.
        val tasks = orgIds.flatMap { org ->
            db.collection("rotaTasks")
                .whereEqualTo("orgId", org)
                .whereArrayContains("assignedTo", uid)
                .get()
                .await()
                .documents
        }.distinctBy { it.id }.map { it.data ?: emptyMap() }
        var completed = 0; var today = 0; var tomorrow = 0; var in7 = 0; var extended = 0
        for (t in tasks) {
            val clock = t["clock"] as? Map<*, *>
            // A task is completed when it is flagged or when its clock state is "stopped" in any
            // case; only unfinished tasks feed the due counts.
            if (t["completed"] == true || (clock?.get("state") as? String)?.lowercase() == "stopped") {
                completed++
            } else {
                val off = dayOffset(t["date"] as? String)
                // The due counts overlap: a task dated today adds to both today and in7, and in7
                // covers offsets 0 to 6.
                if (off == 0L) today++
                if (off == 1L) tomorrow++
                if (off != null && off in 0..6) in7++
            }
            // Extended: clocked for longer than the slot from startTime to endTime.
            val slot = slotMinutes(t["startTime"] as? String, t["endTime"] as? String)
            val dur = (clock?.get("durationSec") as? Number)?.toLong()
            // durationSec is in seconds and the slot in minutes: a 09:00 to 17:00 slot is 480
            // minutes, so anything over 28800 seconds counts as extended. This check also applies
            // to completed tasks.
            if (slot != null && dur != null && dur > slot * 60) extended++
        }
        // With no tasks the ratio is 0, which avoids a division by zero.
        val ratio = if (tasks.isEmpty()) 0f else completed.toFloat() / tasks.size
        return AnalyticsTaskData(tasks.size, completed, today, tomorrow, in7, extended, ratio)
    }

    /**
     * One shift occurrence for tally, whichever source it came from. approved is decided by the
     * caller, because the two sources define it differently.
     */
    private class Session(
        val date: String?,
        val startTime: String?,
        val approved: Boolean,
        val status: String?,
        val clock: Map<*, *>?
    )

    private fun tally(sessions: List<Session>): AnalyticsShiftSourceData {
        var approved = 0; var completed = 0; var absences = 0; var pending = 0; var late = 0
        var today = 0; var tomorrow = 0; var in7 = 0
        for (s in sessions) {
            // Rejected sessions are left out; any other status, or none, is pending or unknown.
            if (!s.approved) {
                // Only an exact lowercase "rejected" is excluded, and both callers lowercase the
                // status first.
                if (s.status != "rejected") pending++
                continue
            }
            approved++
            val state = (s.clock?.get("state") as? String)?.lowercase()
            val startedAt = (s.clock?.get("startedAt") as? Timestamp)?.toDate()
            // dayOffset gives null for a missing or unreadable date rather than throwing; a date
            // two days ahead gives 2.
            val off = dayOffset(s.date)
            // Order matters: a stopped clock counts as completed even on a past day, and a running
            // clock is never an absence. Example: an approved session dated yesterday with no
            // clock is an absence, while one dated today with a running clock adds to today and
            // in7.
            if (state == "stopped") {
                completed++
            } else if (state != "running" && off != null && off < 0) {
                // The shift's day has passed without a clock-in.
                absences++
            } else {
                if (off == 0L) today++
                if (off == 1L) tomorrow++
                if (off != null && off in 0..6) in7++
            }
            val start = scheduledStart(s.date, s.startTime)
            // Lateness is checked for every approved session, completed or not, and only when both
            // the clock start and the scheduled start can be read. A clock-in exactly at the start
            // is not late.
            if (startedAt != null && start != null && startedAt.after(start)) late++
        }
        return AnalyticsShiftSourceData(approved, completed, absences, pending, late, today, tomorrow, in7)
    }

    /** Days from today to a "yyyy-MM-dd" date: 0 today, 1 tomorrow, negative when past; null when unreadable. */
    private fun dayOffset(date: String?): Long? =
        runCatching { ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(date ?: return null)) }.getOrNull()

    /**
     * Combines the shift date and start time in the device's time zone into the instant that is
     * compared with the clock's startedAt. Either part missing or unreadable gives null.
     */
    private fun scheduledStart(date: String?, time: String?): Date? = runCatching {
        Date.from(LocalDate.parse(date ?: return null).atTime(LocalTime.parse(time ?: return null)).atZone(ZoneId.systemDefault()).toInstant())
    }.getOrNull()

    /** Minutes from start to end; a slot ending at or before its start runs past midnight. */
    private fun slotMinutes(start: String?, end: String?): Long? = runCatching {
        val m = ChronoUnit.MINUTES.between(LocalTime.parse(start ?: return null), LocalTime.parse(end ?: return null))
        // Example: 22:00 to 06:00 is -960 minutes apart, and adding 1440 gives 480. Equal start
        // and end times give a full 1440.
        if (m <= 0) m + 24 * 60 else m
    }.getOrNull()
}
