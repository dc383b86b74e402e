/*
 * Drives a worker's task screen from Firestore. It resolves the user's role and organisations, and
 * keeps live snapshot listeners for clients and assigned rota tasks in each organisation. It also
 * listens to the selected task's document and notes, folding all results into one TasksUiState
 * flow. fetchUserInfoAndBootstrap must fill myOrgSet before the client and task listeners start,
 * because both read it. openTask must set selectedTask before the clock and note writes, which
 * return early without it. Listener registrations, the per-org task cache and the ticker flag are
 * shared state that removeAllListeners and closeTask tear down.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

import android.location.Location
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import java.util.Calendar
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max

class MyTasksViewModel : ViewModel() {

    /**
     * One Firestore handle serves every read, listener and write below.
     */
    private val db = FirebaseFirestore.getInstance()
    /**
     * Internal so other code in the module can read the signed-in user; stopClock also takes its
     * uid and email from here.
     */
    internal val auth = FirebaseAuth.getInstance()

    /**
     * Role and organisation fields read from either the users document or an approved pending
     * registration; fetchUserInfo returns an all-empty instance when neither applies.
     */
    private data class UserInfo(
        val role: String,
        val orgId: String?,
        val orgIds: List<String>,
        val orgName: String?
    )

    /**
     * Single source of truth for the screen; every method replaces it with a copy, so collectors
     * of ui always see a whole new state.
     */
    internal val _ui = MutableStateFlow(TasksUiState())
    val ui: StateFlow<TasksUiState> = _ui

    // Listeners for cleanup
    private val taskListeners = mutableMapOf<String, ListenerRegistration>()
    /**
     * Keyed by organisation id, one registration per organisation in myOrgSet, so
     * listenClientsAllOrgs can remove them all before re-attaching.
     */
    private val clientListeners = mutableMapOf<String, ListenerRegistration>()
    /**
     * Holds either the client-matched or the title-matched notes query; attachLegacy replaces it,
     * so at most one notes listener is live.
     */
    private var notesListener: ListenerRegistration? = null
    private var clockListener: ListenerRegistration? = null
    /**
     * The ticker loop in startClockTick checks this flag once per second. Setting it to false
     * stops the loop on its next pass, and while it is true a second call to startClockTick does
     * nothing. A new ticker cancels the previous loop, which may still be waiting out its second.
     */
    private var clockTickerJobActive = false
    /**
     * Kept so startClockTick can cancel a loop that is still inside its one-second delay.
     */
    private var clockTickerJob: Job? = null

    // Auth listener (so we can remove it on clear)
    private var authListener: FirebaseAuth.AuthStateListener? = null

    /**
     * The auth listener is registered at construction, so state starts loading as soon as the
     * ViewModel exists.
     */
    init {
        observeAuth()
    }

    /**
     * Snapshot listeners and the auth listener are held by Firebase, not by the ViewModel, so they
     * must be removed here or their callbacks keep firing into a cleared ViewModel.
     */
    override fun onCleared() {
        super.onCleared()
        removeAllListeners()
        // removeAllListeners leaves the auth listener alone because it also runs on sign-out, when
        // auth must still be watched; only clearing removes it.
        authListener?.let { auth.removeAuthStateListener(it) }
    }

    // region Auth & user info
    private fun observeAuth() {
        // Fires on registration and on every sign-in or sign-out; a null user resets everything to
        // a blank TasksUiState.
        val listener = FirebaseAuth.AuthStateListener { fa ->
            val user = fa.currentUser
            if (user != null) {
                // The user is handed to observeAuthUser in a coroutine on the main dispatcher,
                // since it may suspend.
                viewModelScope.launch(Dispatchers.Main) {
                    observeAuthUser(user)
                }
            } else {
                // Listeners are dropped before the state is reset so no late snapshot writes stale
                // data into the fresh state.
                removeAllListeners()
                _ui.value = TasksUiState()
            }
        }
        auth.addAuthStateListener(listener)
        authListener = listener
    }

    // Build a single label for the org display
    private fun makeOrgDisplayName(primaryName: String?, allOrgs: Set<String>): String {
        // An empty set gives a dash, one org gives its name, and two or more give "Multiple orgs"
        // whatever primaryName is; for example {"a","b"} yields "Multiple orgs".
        if (allOrgs.isEmpty()) return "—"
        if (allOrgs.size == 1) return primaryName ?: "Your organisation"
        return "Multiple orgs"
    }


    /**
     * Reads users/{uid} first; only when that document is absent does it fall back to
     * pendingRegistrations/{uid}.
     */
    private suspend fun fetchUserInfo(uid: String): UserInfo {
        val userSnap = db.collection("users").document(uid).get().await()
        if (userSnap.exists()) {
            val d = userSnap.data ?: emptyMap<String, Any?>()
            // "role" wins over "roleSlug"; if neither is a string the role is empty, which the
            // caller shows as a dash.
            val role = (d["role"] as? String) ?: (d["roleSlug"] as? String) ?: ""
            return UserInfo(
                role = role,
                orgId = d["orgId"] as? String,
                orgIds = (d["orgIds"] as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
                orgName = d["orgName"] as? String
            )
        }
        val pendingSnap = db.collection("pendingRegistrations").document(uid).get().await()
        if (pendingSnap.exists()) {
            val d = pendingSnap.data ?: emptyMap<String, Any?>()
            // Any casing of "Approved" counts, for example "approved"; a pending document with any
            // other status, or none, falls through to the empty result.
            if ((d["status"] as? String)?.equals("Approved", ignoreCase = true) == true) {
                val role = (d["role"] as? String) ?: (d["roleSlug"] as? String) ?: ""
                return UserInfo(
                    role = role,
                    orgId = d["orgId"] as? String,
                    orgIds = (d["orgIds"] as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
                    orgName = (d["orgName"] as? String) ?: (d["careHomeName"] as? String)
                )
            }
        }
        // Reached when no user document exists and there is no approved registration; the empty
        // org lists lead listenTasks to report that no organisation is linked.
        return UserInfo("", null, emptyList(), null)
    }

    /**
     * Suspends on two possible Firestore reads, so it must run in a coroutine; any failure,
     * including the network, ends up in errorMessage and starts no listeners.
     */
    internal suspend fun fetchUserInfoAndBootstrap(uid: String) {
        try {
            val info = fetchUserInfo(uid)

            // Merges the primary orgId with orgIds into a set, so duplicates collapse; for example
            // orgId "a" with orgIds ["a","b"," "] gives {"a","b"}, because blank entries are
            // skipped.
            val all = mutableSetOf<String>().apply {
                info.orgId?.let { if (it.isNotEmpty()) add(it) }
                info.orgIds.filter { it.isNotBlank() }.forEach { add(it) }
            }

            // myOrgIds keeps the raw list while myOrgSet holds the cleaned merge; the listeners
            // use the set, and note code falls back to the raw fields.
            _ui.value = _ui.value.copy(
                roleText = if (info.role.isBlank()) "—" else info.role,
                orgText = makeOrgDisplayName(info.orgName, all),
                myOrgId = info.orgId,
                myOrgIds = info.orgIds,
                myOrgSet = all,
                errorMessage = null
            )
            // Must come after the state update above, because both listeners read myOrgSet from
            // _ui.
            listenClientsAllOrgs()
            listenTasks()
        } catch (e: Exception) {
            _ui.value = _ui.value.copy(errorMessage = e.message ?: "Error loading user info.")
        }
    }

    // endregion

    // region Tabs / date / search
    fun toggleSearch() {
        // Only flips visibility; searchText is kept, so filteredTasks still applies it while the
        // box is hidden.
        _ui.value = _ui.value.copy(showSearch = !_ui.value.showSearch)
    }

    fun setSearchText(text: String) {
        _ui.value = _ui.value.copy(searchText = text)
    }

    fun setTab(tab: TasksTab) {
        // Re-selecting the current tab returns early so the task listeners are not torn down and
        // rebuilt for nothing.
        if (_ui.value.currentTab == tab) return
        _ui.value = _ui.value.copy(currentTab = tab)
        listenTasks()
    }

    fun setDate(d: Date) {
        // Normalising to midnight keeps currentDate stable for the day arithmetic below; the DAY
        // query uses only its date part.
        _ui.value = _ui.value.copy(currentDate = startOfDay(d))
        listenTasks()
    }

    fun prevDay() {
        // Calendar.add moves across month and year boundaries, so stepping back from 1 January
        // lands on 31 December of the previous year.
        val cal = Calendar.getInstance().apply { time = _ui.value.currentDate }
        cal.add(Calendar.DAY_OF_YEAR, -1)
        setDate(cal.time)
    }

    fun nextDay() {
        val cal = Calendar.getInstance().apply { time = _ui.value.currentDate }
        cal.add(Calendar.DAY_OF_YEAR, 1)
        setDate(cal.time)
    }

    /**
     * Date() is now; setDate trims it to midnight in the device time zone.
     */
    fun today() = setDate(Date())
    // endregion

    // region Clients
    private fun listenClientsAllOrgs() {
        // Old listeners are removed first so re-running this never leaves two listeners on one
        // organisation.
        clientListeners.values.forEach { it.remove() }
        clientListeners.clear()
        val orgs = _ui.value.myOrgSet.toList()
        // With no organisation it returns before clearing clients, so the previous map stays in
        // place.
        if (orgs.isEmpty()) return
        _ui.value = _ui.value.copy(clients = emptyMap())

        // Firestore equality filters take one value, so each organisation gets its own query and
        // listener, and each snapshot replaces only its own organisation's slice of the shared
        // map.
        orgs.forEach { orgId ->
            val reg = db.collection("clients")
                .whereEqualTo("orgId", orgId)
                .addSnapshotListener { snap, err ->
                    if (err != null) {
                        // An error leaves the clients map as it was and only surfaces the message.
                        _ui.value = _ui.value.copy(errorMessage = err.localizedMessage)
                        return@addSnapshotListener
                    }
                    if (snap == null) return@addSnapshotListener
                    // Works on a copy of the current map so other organisations' entries survive
                    // this update.
                    val updated = _ui.value.clients.toMutableMap()
                    // This org's earlier entries are dropped first, so a deleted or moved client
                    // does not linger.
                    updated.values.removeAll { it.orgId == orgId }
                    // Keyed by document id; a client document seen under two organisations keeps
                    // whichever snapshot arrived last.
                    for (doc in snap.documents) {
                        updated[doc.id] = ClientDoc(
                            id = doc.id,
                            orgId = orgId, // always the org we queried
                            name = doc.getString("name")
                        )
                    }
                    _ui.value = _ui.value.copy(clients = updated)
                }
            // Registered by organisation id so the next rebuild or removeAllListeners can find it.
            clientListeners[orgId] = reg
        }
    }


    // endregion

    // region Tasks (Day/Upcoming)
    private var tasksByOrg: MutableMap<String, List<RotaTask>> = mutableMapOf()

    /**
     * Public so the screen can force a refresh; every call rebuilds all task queries from the
     * current tab, date and org set.
     */
    fun listenTasks() {
        // remove old
        taskListeners.values.forEach { it.remove() }
        taskListeners.clear()
        // Reset together with the listeners so results from the old tab or date cannot merge with
        // the new ones.
        tasksByOrg = mutableMapOf()
        _ui.value = _ui.value.copy(tasks = emptyList(), errorMessage = null)

        // Without a uid it returns with the list already emptied, since every query filters on
        // assignedTo containing this uid.
        val uid = _ui.value.uid ?: return
        val orgIds = _ui.value.myOrgSet.toList()
        if (orgIds.isEmpty()) {
            _ui.value = _ui.value.copy(errorMessage = "No organisation linked to your account.")
            return
        }

        orgIds.forEach { orgId ->
            val base = db.collection("rotaTasks")
                .whereEqualTo("orgId", orgId)
                .whereArrayContains("assignedTo", uid)

            // DAY matches one exact date string; UPCOMING takes every date from today on. Because
            // yyyy-MM-dd strings are zero-padded, their text order matches calendar order, so
            // "2024-03-09" < "2024-03-10" works as a range filter.
            val query = when (_ui.value.currentTab) {
                TasksTab.DAY -> base
                    .whereEqualTo("date", toISODate(_ui.value.currentDate))
                    .orderBy("startTime", Query.Direction.ASCENDING)

                TasksTab.UPCOMING -> base
                    .whereGreaterThanOrEqualTo("date", toISODate(Date()))
                    .orderBy("date", Query.Direction.ASCENDING)
                    .orderBy("startTime", Query.Direction.ASCENDING)
            }

            // Each callback stores its organisation's slice in tasksByOrg and then rebuilds the
            // whole list, so one organisation's update never drops another's tasks.
            val reg = query.addSnapshotListener { snap, err ->
                if (err != null) {
                    // A failed query counts as no tasks for that organisation; the merge below
                    // still runs, so the other organisations' tasks stay on screen.
                    tasksByOrg[orgId] = emptyList()
                    _ui.value = _ui.value.copy(errorMessage = err.localizedMessage)
                } else if (snap != null) {
                    // Documents that lack fields still become tasks, with nulls or empty lists,
                    // instead of being skipped.
                    val arr = snap.documents.map { d ->
                        val data = d.data ?: emptyMap<String, Any?>()
                        // The cast checks only that the value is a map; each entry is then read
                        // with its own safe cast, so a wrongly typed field becomes null rather
                        // than throwing.
                        val clockMap = data["clock"] as? Map<String, Any?>
                        val clock = clockMap?.let {
                            TaskClock(
                                state = it["state"] as? String,
                                startedAt = (it["startedAt"] as? Timestamp)?.toDate(),
                                stoppedAt = (it["stoppedAt"] as? Timestamp)?.toDate(),
                                durationSec = (it["durationSec"] as? Number)?.toInt(),
                                locationIn = (it["locationIn"] as? Map<String, Any?>)?.let { l ->
                                    TaskLocation(
                                        lat = (l["lat"] as? Number)?.toDouble(),
                                        lng = (l["lng"] as? Number)?.toDouble(),
                                        accuracy = (l["accuracy"] as? Number)?.toDouble(),
                                        method = l["method"] as? String,
                                        clientTs = (l["clientTs"] as? Timestamp)?.toDate(),
                                        error = l["error"] as? String
                                    )
                                },
                                locationOut = (it["locationOut"] as? Map<String, Any?>)?.let { l ->
                                    TaskLocation(
                                        lat = (l["lat"] as? Number)?.toDouble(),
                                        lng = (l["lng"] as? Number)?.toDouble(),
                                        accuracy = (l["accuracy"] as? Number)?.toDouble(),
                                        method = l["method"] as? String,
                                        clientTs = (l["clientTs"] as? Timestamp)?.toDate(),
                                        error = l["error"] as? String
                                    )
                                }
                            )
                        }
                        // assignedCount and maxSlots accept any Number, so integers and doubles
                        // stored in Firestore both read as Int.
                        RotaTask(
                            id = d.id,
                            orgId = data["orgId"] as? String,
                            title = (data["title"] as? String)?.trim(),
                            clientId = data["clientId"] as? String,
                            date = data["date"] as? String,
                            startTime = data["startTime"] as? String,
                            endTime = data["endTime"] as? String,
                            skills = (data["skills"] as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
                            assignedTo = (data["assignedTo"] as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
                            assignedCount = (data["assignedCount"] as? Number)?.toInt(),
                            maxSlots = (data["maxSlots"] as? Number)?.toInt(),
                            completed = data["completed"] as? Boolean,
                            clock = clock
                        )
                    }
                    // Not written when both err and snap are null, so the previous slice for that
                    // organisation stays.
                    tasksByOrg[orgId] = arr
                }

                // Each org query is sorted on its own, so the combined list is sorted again here.
                val merged = tasksByOrg.values.flatten().toMutableList()
                // The tab is read when the snapshot arrives, but listenTasks rebuilds on every tab
                // change, so it matches the query that produced the data.
                when (_ui.value.currentTab) {
                    TasksTab.DAY -> merged.sortWith(StartTimeComparator())
                    TasksTab.UPCOMING -> merged.sortWith(StartTimeThenComparator(DateComparator()))
                }
                _ui.value = _ui.value.copy(tasks = merged)
            }
            // Stored under its organisation id so the next call to listenTasks or
            // removeAllListeners removes it.
            taskListeners[orgId] = reg
        }
    }
    // endregion

    // region Task sheet / notes / clock
    fun openTask(task: RotaTask) {
        // Notes and errors from a previously opened task are cleared at once so they never show
        // against the new one.
        _ui.value = _ui.value.copy(
            selectedTask = task,
            notes = emptyList(),
            notesError = null,
            clockError = null
        )
        // The clock listener reads the whole task document, so the sheet also picks up edits to
        // title, times or assignment while it is open.
        listenClock(task.id)
        listenNotes(task)
    }

    fun closeTask() {
        // Dropping the listeners before clearing selectedTask stops late snapshots from reopening
        // stale data.
        notesListener?.remove(); notesListener = null
        clockListener?.remove(); clockListener = null
        // The ticker loop sees this on its next pass and exits, so liveDuration is not updated
        // again after the reset below.
        clockTickerJobActive = false
        _ui.value = _ui.value.copy(
            selectedTask = null,
            liveDuration = null,
            notes = emptyList(),
            notesError = null,
            clockError = null
        )
    }

    /**
     * Stopping the ticker before attaching lets the first snapshot decide afresh whether the new
     * task's clock is running.
     */
    private fun listenClock(taskId: String) {
        clockListener?.remove()
        clockTickerJobActive = false

        clockListener = db.collection("rotaTasks").document(taskId)
            .addSnapshotListener { snap, err ->
                if (err != null) {
                    _ui.value = _ui.value.copy(clockError = err.localizedMessage)
                    return@addSnapshotListener
                }
                // A deleted or missing document sends no change; the sheet keeps its last values.
                val d = snap?.data ?: return@addSnapshotListener
                // Same clock parsing as in listenTasks, so the sheet and the list read a
                // document's clock alike.
                val clockMap = d["clock"] as? Map<String, Any?>
                val clock = clockMap?.let {
                    TaskClock(
                        state = it["state"] as? String,
                        startedAt = (it["startedAt"] as? Timestamp)?.toDate(),
                        stoppedAt = (it["stoppedAt"] as? Timestamp)?.toDate(),
                        durationSec = (it["durationSec"] as? Number)?.toInt(),
                        locationIn = (it["locationIn"] as? Map<String, Any?>)?.let { l ->
                            TaskLocation(
                                lat = (l["lat"] as? Number)?.toDouble(),
                                lng = (l["lng"] as? Number)?.toDouble(),
                                accuracy = (l["accuracy"] as? Number)?.toDouble(),
                                method = l["method"] as? String,
                                clientTs = (l["clientTs"] as? Timestamp)?.toDate(),
                                error = l["error"] as? String
                            )
                        },
                        locationOut = (it["locationOut"] as? Map<String, Any?>)?.let { l ->
                            TaskLocation(
                                lat = (l["lat"] as? Number)?.toDouble(),
                                lng = (l["lng"] as? Number)?.toDouble(),
                                accuracy = (l["accuracy"] as? Number)?.toDouble(),
                                method = l["method"] as? String,
                                clientTs = (l["clientTs"] as? Timestamp)?.toDate(),
                                error = l["error"] as? String
                            )
                        }
                    )
                }
                // Returns if the sheet was closed while the snapshot was in flight, so a closed
                // sheet is not reopened.
                val sel = _ui.value.selectedTask ?: return@addSnapshotListener

                // Copying from the selected task keeps its id, while every other field takes the
                // document's latest value.
                val updated = sel.copy(
                    orgId = d["orgId"] as? String,
                    title = (d["title"] as? String)?.trim(),
                    clientId = d["clientId"] as? String,
                    date = d["date"] as? String,
                    startTime = d["startTime"] as? String,
                    endTime = d["endTime"] as? String,
                    skills = (d["skills"] as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
                    assignedTo = (d["assignedTo"] as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
                    assignedCount = (d["assignedCount"] as? Number)?.toInt(),
                    maxSlots = (d["maxSlots"] as? Number)?.toInt(),
                    completed = d["completed"] as? Boolean,
                    clock = clock
                )
                _ui.value = _ui.value.copy(selectedTask = updated)

                // live ticker for running state
                val started = clock?.startedAt
                // Repeated snapshots while running are harmless, because startClockTick returns at
                // once while a ticker is active.
                if (clock?.state == "running" && started != null) {
                    startClockTick(started)
                } else {
                    clockTickerJobActive = false
                    // When not running the display shows the stored durationSec, or null if there
                    // is no clock at all.
                    _ui.value = _ui.value.copy(liveDuration = clock?.durationSec)
                }
            }
    }

    /**
     * Elapsed time is recomputed from the start instant each pass rather than by adding one per
     * tick, so delays or a missed tick do not make it drift.
     */
    private fun startClockTick(from: Date) {
        if (clockTickerJobActive) return
        clockTickerJobActive = true
        clockTickerJob?.cancel()
        clockTickerJob = viewModelScope.launch {
            while (clockTickerJobActive) {
                // Whole seconds since start; a start 90.7 s ago gives 90. A start time ahead of
                // the device clock would go negative, so it is floored at 0.
                val dur = max(0, ((Date().time - from.time) / 1000).toInt())
                _ui.value = _ui.value.copy(liveDuration = dur)
                delay(1000)
            }
        }
    }

    /**
     * Prefers notes tied to the task's client and falls back to notes matched by task title; both
     * queries return only this user's notes in the task's organisation, newest first, capped at
     * 50.
     */
    private fun listenNotes(task: RotaTask) {
        notesListener?.remove()
        _ui.value = _ui.value.copy(notes = emptyList(), notesError = null)

        val uid = _ui.value.uid ?: return
        // The task's own organisation wins; without one it falls back to the primary orgId, then
        // to the first listed org; with none at all no notes listener is attached.
        val taskOrg = task.orgId ?: _ui.value.myOrgId ?: _ui.value.myOrgIds.firstOrNull()
        if (taskOrg.isNullOrBlank()) return
        val titleText = task.title ?: "Task"
        val clientId = task.clientId

        // Fallback for notes matched by task title instead of client
        fun attachLegacy() {
            // Removes whichever notes listener is live, including the client-matched one whose
            // empty result called this, so only the title query stays attached until listenNotes
            // runs again.
            notesListener?.remove()
            notesListener = db.collection("noteTasks")
                .whereEqualTo("orgId", taskOrg)
                .whereEqualTo("createdBy", uid)
                .whereEqualTo("title", titleText)
                .orderBy("createdAt", Query.Direction.DESCENDING)
                .limit(50)
                .addSnapshotListener { s, e ->
                    if (e != null) {
                        _ui.value = _ui.value.copy(notesError = e.localizedMessage)
                        return@addSnapshotListener
                    }
                    // A null snapshot yields an empty list, and any earlier notesError is cleared.
                    val items = s?.documents?.map { x ->
                        NoteTask(
                            id = x.id,
                            orgId = x.getString("orgId"),
                            title = x.getString("title"),
                            message = x.getString("message"),
                            clientId = x.getString("clientId"),
                            clientName = x.getString("clientName"),
                            taskId = x.getString("taskId"),
                            createdAt = x.getTimestamp("createdAt")?.toDate(),
                            createdBy = x.getString("createdBy"),
                            updatedAt = x.getTimestamp("updatedAt")?.toDate(),
                            updatedBy = x.getString("updatedBy")
                        )
                    } ?: emptyList()
                    _ui.value = _ui.value.copy(notes = items, notesError = null)
                }
        }

        // Tasks without a client go straight to the title-matched query.
        if (clientId.isNullOrBlank()) {
            attachLegacy()
        } else {
            notesListener = db.collection("noteTasks")
                .whereEqualTo("orgId", taskOrg)
                .whereEqualTo("createdBy", uid)
                .whereEqualTo("clientId", clientId)
                .orderBy("createdAt", Query.Direction.DESCENDING)
                .limit(50)
                .addSnapshotListener { snap, err ->
                    if (err != null) {
                        _ui.value = _ui.value.copy(notesError = err.localizedMessage)
                        return@addSnapshotListener
                    }
                    // An empty client-matched result switches to the title query; a later client
                    // note shows only after listenNotes is called again, as saveNote does.
                    if (snap == null || snap.isEmpty) {
                        attachLegacy()
                    } else {
                        val list = snap.documents.map { d ->
                            NoteTask(
                                id = d.id,
                                orgId = d.getString("orgId"),
                                title = d.getString("title"),
                                message = d.getString("message"),
                                clientId = d.getString("clientId"),
                                clientName = d.getString("clientName"),
                                taskId = d.getString("taskId"),
                                createdAt = d.getTimestamp("createdAt")?.toDate(),
                                createdBy = d.getString("createdBy"),
                                updatedAt = d.getTimestamp("updatedAt")?.toDate(),
                                updatedBy = d.getString("updatedBy")
                            )
                        }
                        _ui.value = _ui.value.copy(notes = list, notesError = null)
                    }
                }
        }
    }

    /**
     * A null id, an unknown client or a client with no name all return the same dash, so callers
     * never get null.
     */
    fun clientName(clientId: String?): String {
        if (clientId == null) return "—"
        val c = _ui.value.clients[clientId]
        return c?.name ?: "—"
    }

    /**
     * Computed on demand from the current state rather than stored, so it always reflects the
     * latest tasks, clients and search text.
     */
    fun filteredTasks(): List<RotaTask> {
        // Trimmed and lower-cased, so "  Morning " matches a title "morning visit".
        val q = _ui.value.searchText.trim().lowercase()
        if (q.isEmpty()) return _ui.value.tasks
        // Fields are joined with spaces into one string, so the query is a case-insensitive
        // substring of any field; for example "09:" matches a startTime of "09:30", and a client's
        // name matches through the clients map.
        return _ui.value.tasks.filter { t ->
            val hay = listOf(
                t.title ?: "",
                clientName(t.clientId),
                t.startTime ?: "",
                t.endTime ?: "",
                t.date ?: ""
            ).joinToString(" ").lowercase()
            hay.contains(q)
        }
    }
    // endregion

    // region Write ops
    fun startClock(attachLocation: Boolean, location: Location?) {
        // Needs an open task; with none selected it does nothing.
        val task = _ui.value.selectedTask ?: return
        val ref = db.collection("rotaTasks").document(task.id)

        // The write runs in viewModelScope, so it is cancelled if the ViewModel is cleared first.
        viewModelScope.launch { startClockRecord(attachLocation, location, ref) }
    }

    fun stopClock(attachLocation: Boolean, location: Location?) {
        val task = _ui.value.selectedTask ?: return
        val ref = db.collection("rotaTasks").document(task.id)

        viewModelScope.launch {
            // compute duration
            val dur = max(0, _ui.value.liveDuration ?: (task.clock?.durationSec ?: 0))
            // When a location is requested but null, a location with no coordinates and the "no
            // location" error is recorded instead.
            val loc = if (attachLocation) buildTaskLocation(location, "no location") else null

            // The stop time comes from the server clock, not the device, when the write is
            // applied.
            val stoppedAt = FieldValue.serverTimestamp()
            val startedAt = task.clock?.startedAt

            // The whole clock map is written at once, replacing the stored one, so locationIn is
            // carried over from the task to avoid losing the clock-in location.
            val clock = hashMapOf<String, Any?>(
                "state" to "stopped",
                "stoppedAt" to stoppedAt,
                "durationSec" to dur,
                "startedAt" to (startedAt?.let { Timestamp(it) } ?: FieldValue.serverTimestamp()),
                "locationIn" to task.clock?.locationIn?.toMap(),
                "locationOut" to loc?.toMap()
            )
            // Failures go to clockError; on success the clock listener picks up the stopped state
            // and stops the ticker.
            try {
                ref.update(
                    mapOf(
                        "clock" to clock,
                        "updatedAt" to FieldValue.serverTimestamp(),
                        "updatedBy" to mapOf(
                            "uid" to (auth.currentUser?.uid ?: ""),
                            "email" to (auth.currentUser?.email ?: "")
                        )
                    )
                ).await()
            } catch (e: Exception) {
                _ui.value = _ui.value.copy(clockError = e.message ?: "Clock stop failed.")
            }
        }
    }

    fun saveNote(title: String, message: String) {
        // Needs an open task and a signed-in uid; otherwise nothing is saved and no error is
        // shown.
        val task = _ui.value.selectedTask ?: return
        val uid = _ui.value.uid ?: return
        // Same organisation fallback as listenNotes, so a saved note lands where the notes query
        // looks for it.
        val taskOrg = task.orgId ?: _ui.value.myOrgId ?: _ui.value.myOrgIds.firstOrNull()
        if (taskOrg.isNullOrBlank()) return

        val clientId = task.clientId
        // Taken from the cached clients map; an unknown client is stored with an empty name.
        val clientName = clientId?.let { _ui.value.clients[it]?.name } ?: ""

        viewModelScope.launch {
            try {
                db.collection("noteTasks")
                    .add(
                        mapOf(
                            "orgId" to taskOrg,
                            "title" to title,
                            "message" to message,
                            "clientId" to clientId,
                            "clientName" to clientName,
                            "taskId" to task.id,
                            "createdAt" to FieldValue.serverTimestamp(),
                            "createdBy" to uid
                        )
                    )
                    .await()
                // Re-attaching after the save lets a first client-matched note move the sheet off
                // the title-matched fallback.
                listenNotes(task)
            } catch (e: Exception) {
                _ui.value = _ui.value.copy(notesError = e.message ?: "Save note failed.")
            }
        }
    }

    fun editNote(noteId: String, newMessage: String) {
        // Without a signed-in uid no edit is sent.
        val uid = _ui.value.uid ?: return
        viewModelScope.launch {
            try {
                // Firestore update fails if the note document no longer exists; that failure is
                // shown through notesError.
                db.collection("noteTasks").document(noteId).update(
                    mapOf(
                        "message" to newMessage,
                        "updatedAt" to FieldValue.serverTimestamp(),
                        "updatedBy" to uid
                    )
                ).await()
            } catch (e: Exception) {
                _ui.value = _ui.value.copy(notesError = e.message ?: "Edit note failed.")
            }
        }
    }

    // endregion

    // region Cleanup helpers
    private fun removeAllListeners() {
        taskListeners.values.forEach { it.remove() }
        taskListeners.clear()
        clientListeners.values.forEach { it.remove() }
        clientListeners.clear()
        notesListener?.remove(); notesListener = null
        clockListener?.remove(); clockListener = null
        // Stops the ticker through its flag; the loop ends after its current delay.
        clockTickerJobActive = false
    }
    // endregion

    internal fun buildTaskLocation(location: Location?, errorIfNull: String): TaskLocation =
        if (location != null) {
            TaskLocation(
                lat = location.latitude,
                lng = location.longitude,
                accuracy = location.accuracy.toDouble(),
                method = "geolocation",
                clientTs = Date(),
                error = null
            )
        } else {
            TaskLocation(
                lat = null,
                lng = null,
                accuracy = null,
                method = "geolocation",
                clientTs = Date(),
                error = errorIfNull
            )
        }

}

/**
 * Uses the device's default time zone, so 14:37:12.500 on a date becomes 00:00:00.000 on that same
 * local date.
 */
internal fun startOfDay(d: Date): Date = Calendar.getInstance().apply {
    time = d
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}.time

/**
 * Formats in the device's default time zone, matching startOfDay; Locale.UK keeps the digits in
 * ASCII form whatever the device language.
 */
internal fun toISODate(d: Date): String = SimpleDateFormat("yyyy-MM-dd", Locale.UK).format(d)
