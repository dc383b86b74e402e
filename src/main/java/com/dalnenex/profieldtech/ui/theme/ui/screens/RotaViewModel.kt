/*
 * Drives a month-by-month rota calendar screen for the signed-in user. On sign-in it loads the
 * profile, works out organisation membership and the admin claim, then attaches Firestore
 * listeners for the visible month. Data flows down a chain of listeners: fetchUserInfo calls
 * listenToCurrentMonth, which adds a listener per overlapping rota's day query. Each day snapshot
 * calls listenToShifts for three array fields, and each shift found calls listenToAcceptance for
 * the user's acceptance document. Every listener writes into one shared RotaUiState flow by
 * copying it, and the listener maps and seen/match sets are bookkeeping that listenToCurrentMonth
 * clears before rebuilding. Accept, cancel and clock actions write merged fields to the acceptance
 * document, and the acceptance listener carries the stored result back into the day lists.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

import android.location.Location
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class RotaViewModel : ViewModel() {
    private val db = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()

    /**
     * Starts at the first instant of the current month; monthStart anchors both month navigation
     * and the query ranges.
     */
    private val _ui = MutableStateFlow(
        RotaUiState(monthStart = getStartOfCurrentMonth())
    )
    val ui: StateFlow<RotaUiState> = _ui

    private val rotaListeners = mutableListOf<ListenerRegistration>()
    /**
     * Keyed "rota|day|field", so a day gets at most one listener per field; the key also stops
     * re-attachment when a day snapshot fires again.
     */
    private val shiftListeners = mutableMapOf<String, ListenerRegistration>()
    /**
     * Keyed by shift id alone, so a shift reached through several field listeners still gets one
     * acceptance listener.
     */
    private val acceptanceListeners = mutableMapOf<String, ListenerRegistration>()
    /**
     * Listener keys that have already delivered their first snapshot.
     */
    private val firstEventKeys = mutableSetOf<String>()
    /**
     * Shift ids already known, used so the "new shift" toast fires only for shifts that appear
     * after listening began.
     */
    private val seenShiftIds = mutableSetOf<String>()
    // "rota|day|shift" to the field listeners whose query matches that shift now
    private val shiftMatches = mutableMapOf<String, MutableSet<String>>()
    /**
     * Rota id to orgId, filled only for rotas with a non-empty orgId; read by listenToShifts and
     * the other-org helpers.
     */
    private val rotaOrgMap = mutableMapOf<String, String>()
    private var authListener: FirebaseAuth.AuthStateListener? = null

    override fun onCleared() {
        super.onCleared()
        // Detaches every Firestore listener and the auth listener, so no callback keeps writing
        // into this state after the ViewModel is gone.
        removeAllListeners()
        authListener?.let { auth.removeAuthStateListener(it) }
    }

    init {
        observeAuth()
    }

    private fun observeAuth() {
        // The auth listener runs once when registered and again on each sign-in or sign-out.
        val listener = FirebaseAuth.AuthStateListener { fb ->
            val user = fb.currentUser
            if (user != null) {
                // A coroutine is needed because fetchUserInfo suspends. The uid is stored first
                // because listenToShifts and listenToAcceptance return early without it.
                viewModelScope.launch(Dispatchers.Main) {
                    _ui.value = _ui.value.copy(uid = user.uid)
                    fetchUserInfo(user.uid)
                }
            } else {
                // Sign-out detaches the listeners and resets to a fresh state with no uid. The
                // bookkeeping sets are cleared later, by the next listenToCurrentMonth.
                removeAllListeners()
                _ui.value = RotaUiState(monthStart = getStartOfCurrentMonth())
            }
        }
        auth.addAuthStateListener(listener)
        authListener = listener
    }
    /**
     * Reads the profile and derives role, organisations and the admin flag, stores them, then
     * starts the month listeners. Any exception leaves the limited-view message instead.
     */
    private suspend fun fetchUserInfo(uid: String) {
        try {
            val userDoc = db.collection("users").document(uid).get().await()

            // Fall back to an approved pending registration when no user document exists
            val userData: Map<String, Any?>? = when {
                userDoc.exists() -> userDoc.data
                else -> {
                    val pendingDoc = db.collection("pendingRegistrations").document(uid).get().await()
                    if (pendingDoc.exists() && pendingDoc.getString("status") == "Approved") pendingDoc.data else null
                }
            }

            // With neither a user document nor an approved pending registration, nothing is loaded
            // and no listeners start; the limited view is shown. The uid stays set.
            if (userData == null) {
                _ui.value = _ui.value.copy(errorMessage = "Limited view: couldn’t load your profile.")
                return
            }

            // "role" wins over "roleSlug"; an empty result is stored as "—".
            val role = (userData["role"] as? String) ?: (userData["roleSlug"] as? String) ?: ""
            val orgId = userData["orgId"] as? String
            val orgName = userData["orgName"] as? String
            // Two separately named list fields are read and merged; non-string entries are
            // dropped.
            val orgIds1 = (userData["orgIds"] as? List<*>)?.filterIsInstance<String>() ?: emptyList()
            val orgIds2 = (userData["orgsId"] as? List<*>)?.filterIsInstance<String>() ?: emptyList()

            val allOrgIds = (orgIds1 + orgIds2).filter { it.isNotEmpty() }
            // The set keeps insertion order with orgId first, then list entries, with duplicates
            // collapsed. For example, orgId "A" with lists ["A","B"] and ["B"] gives {A, B}. The
            // order matters for the badge text.
            val orgSet = mutableSetOf<String>()
            if (!orgId.isNullOrEmpty()) orgSet.add(orgId)
            orgSet.addAll(allOrgIds)

            // Admin means the token's custom claim "admin" equals true. getIdToken(false) may use
            // the cached token, and any failure counts as non-admin.
            val isAdmin = try {
                val token = auth.currentUser?.getIdToken(false)?.await()
                token?.claims?.get("admin") == true
            } catch (_: Exception) {
                false
            }

            // myOrgIds holds only the list entries, while myOrgSet also includes orgId. Filtering
            // uses myOrgSet, but isOtherOrgShift compares against myOrgId.
            _ui.value = _ui.value.copy(
                currentUserRole = role.ifEmpty { "—" },
                currentOrg = buildOrgBadgeText(isAdmin, orgSet, orgName),
                isAdmin = isAdmin,
                myOrgId = orgId,
                myOrgName = orgName,
                myOrgIds = allOrgIds,
                myOrgSet = orgSet
            )

            // Runs only after isAdmin and myOrgSet are stored, because listenToCurrentMonth gates
            // on both.
            listenToCurrentMonth()

        } catch (_: Exception) {
            _ui.value = _ui.value.copy(
                errorMessage = "Limited view: couldn’t load your profile."
            )
        }
    }

    fun goPrevMonth() = changeMonth(-1)
    fun goNextMonth() = changeMonth(1)

    private fun changeMonth(amount: Int) {
        // monthStart is always day 1 at midnight, so adding months keeps it on the 1st. For
        // example, January plus -1 gives December of the previous year.
        val cal = Calendar.getInstance().apply { time = _ui.value.monthStart }
        cal.add(Calendar.MONTH, amount)
        _ui.value = _ui.value.copy(monthStart = cal.time)
        viewModelScope.launch {
            listenToCurrentMonth()
        }
    }

    /**
     * Tears down and rebuilds every listener for the month in monthStart. Clearing firstEventKeys
     * and seenShiftIds makes the new listeners' first snapshots count as initial, so they raise no
     * toasts.
     */
    private suspend fun listenToCurrentMonth() {
        removeAllListeners()
        firstEventKeys.clear()
        seenShiftIds.clear()
        shiftMatches.clear()
        rotaOrgMap.clear()
        // Emptying shiftsByDate drops the previous month's days before the new listeners fill it
        // again.
        _ui.value = _ui.value.copy(errorMessage = null, shiftsByDate = emptyMap())

        val rangeStart = _ui.value.monthStart
        // Gives the last second of the month: a month starting on the 1st at 00:00 ends on its
        // last day at 23:59:59.
        val rangeEnd = Calendar.getInstance().apply {
            time = rangeStart
            add(Calendar.MONTH, 1)
            add(Calendar.SECOND, -1)
        }.time

        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.UK)
        // The day query is padded by seven days on each side, so listeners also load the
        // neighbouring weeks. The zero-padded yyyy-MM-dd strings compare in the same order as the
        // dates they stand for.
        val extendedStart = getExtendedMonthBound(rangeStart, -7)
        val extendedEnd = getExtendedMonthBound(rangeEnd, +7)
        val fromStr = dateFormat.format(extendedStart)
        val toStr = dateFormat.format(extendedEnd)

        // A non-admin with no organisation gets a message and no listeners.
        if (!_ui.value.isAdmin && _ui.value.myOrgSet.isEmpty()) {
            _ui.value = _ui.value.copy(errorMessage = "No organisation linked to your account.")
            return
        }

        try {
            // The rotas collection is read once rather than listened to, so a rota added later
            // appears only after the month is reloaded.
            val rotasSnap = db.collection("rotas").get().await()

            // Filter rotas to those that overlap the visible month window
            val relevantRotas = rotasSnap.documents.mapNotNull { doc ->
                val data = doc.data ?: return@mapNotNull null
                // A missing from or to is treated as open-ended (epoch or the maximum date), so
                // such a rota always overlaps the month.
                val rotaFrom = (data["from"] as? Timestamp)?.toDate() ?: Date(0L)
                val rotaTo = (data["to"] as? Timestamp)?.toDate() ?: Date(Long.MAX_VALUE)
                // A rota is dropped only if it ends before the month starts or starts after the
                // month ends; touching a boundary counts as overlap.
                if (rotaTo.before(rangeStart) || rotaFrom.after(rangeEnd)) return@mapNotNull null

                Rota(
                    id = doc.id,
                    from = rotaFrom,
                    to = rotaTo,
                    orgId = data["orgId"] as? String,
                    orgName = data["orgName"] as? String
                )
            }

            relevantRotas.forEach { rota ->
                val orgId = rota.orgId.orEmpty()
                if (orgId.isNotEmpty()) {
                    // Recorded before the org filter, so rotas skipped below still resolve to
                    // their organisation.
                    rotaOrgMap[rota.id] = orgId
                }

                // For non-admins skip rotas belonging to other orgs entirely —
                // no point attaching day listeners to data we won't display
                if (!_ui.value.isAdmin && orgId.isNotEmpty() && !_ui.value.myOrgSet.contains(orgId)) {
                    return@forEach
                }

                // Day documents of this rota within the extended month window
                val daysQuery = db.collection("rotas").document(rota.id)
                    .collection("days")
                    .whereGreaterThanOrEqualTo("date", fromStr)
                    .whereLessThanOrEqualTo("date", toStr)

                // Listen to days so that newly added days are picked up in real time
                val reg = daysQuery.addSnapshotListener { daysSnap, dErr ->
                    if (dErr != null) {
                        _ui.value = _ui.value.copy(errorMessage = "Limited view: ${dErr.localizedMessage}")
                        return@addSnapshotListener
                    }
                    // Each day gets three listeners, each matching the user's uid in a different
                    // array field of the shift documents.
                    daysSnap?.documents?.forEach { dayDoc ->
                        listenToShifts(rota.id, dayDoc.id, "assignees")
                        listenToShifts(rota.id, dayDoc.id, "rotaAssigned")
                        listenToShifts(rota.id, dayDoc.id, "accepted")
                    }
                }
                rotaListeners.add(reg)
            }

        } catch (e: Exception) {
            _ui.value = _ui.value.copy(errorMessage = "Error loading rotas: ${e.message}")
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun listenToShifts(rotaId: String, dayId: String, field: String) {
        // Without a uid, nothing is attached.
        val currentUid = _ui.value.uid ?: return

        if (!_ui.value.isAdmin) {
            val shiftRotaOrgId = rotaOrgMap[rotaId]
            if (!shiftRotaOrgId.isNullOrEmpty() && !_ui.value.myOrgSet.contains(shiftRotaOrgId)) {
                return
            }
        }

        val listenerKey = "$rotaId|$dayId|$field"

        if (shiftListeners.containsKey(listenerKey)) return

        val shiftsRef = db.collection("rotas").document(rotaId)
            .collection("days").document(dayId)
            .collection("shifts")

        // The "accepted" listener queries the "acceptedBy" array, but its key and match entry
        // still use "accepted".
        val searchField = if (field == "accepted") "acceptedBy" else field
        var q: Query = shiftsRef.whereArrayContains(searchField, currentUid)

        val reg = q.addSnapshotListener { snap, err ->
            if (err != null || snap == null) {
                err?.let { _ui.value = _ui.value.copy(errorMessage = "Limited view: ${it.localizedMessage}") }
                return@addSnapshotListener
            }

            // The first snapshot of a listener only marks existing shifts as seen
            val isFirstEvent = !firstEventKeys.contains(listenerKey)
            if (isFirstEvent) {
                firstEventKeys.add(listenerKey)
                snap.documents.forEach { d -> seenShiftIds.add(d.id) }
            }

            // Starts from the day's current list because three listeners share one day entry; each
            // merges its own changes into what the others wrote.
            val currentList = _ui.value.shiftsByDate[dayId] ?: emptyList()
            val itemsMap = currentList.associateBy { it.id }.toMutableMap()

            for (dc in snap.documentChanges) {
                val doc = dc.document
                val docId = doc.id
                // Records which of the three fields currently match this shift. For example, a
                // shift in assignees and acceptedBy holds {assignees, accepted}; removing the user
                // from assignees leaves {accepted}, so the shift stays.
                val matches = shiftMatches.getOrPut("$rotaId|$dayId|$docId") { mutableSetOf() }

                when (dc.type) {
                    DocumentChange.Type.REMOVED -> {
                        // The shift leaves the day only once no field listener matches it.
                        matches.remove(field)
                        if (matches.isEmpty()) itemsMap.remove(docId)
                    }
                    DocumentChange.Type.ADDED, DocumentChange.Type.MODIFIED -> {
                        matches.add(field)
                        val data = doc.data

                        // Missing fields take defaults: title "Shift", times "--:--", break 0, pay
                        // 0.0, maxSlots 1.
                        val title = (data["title"] as? String)?.trim() ?: "Shift"
                        val startTime = (data["startTime"] as? String) ?: "--:--"
                        val endTime = (data["endTime"] as? String) ?: "--:--"
                        val breakMin = (data["breakMinutes"] as? Number)?.toInt() ?: 0
                        val homeName = (data["careHomeName"] as? String) ?: ""
                        val homeAddr = (data["careHomeAddress"] as? String) ?: ""
                        val pay = (data["hourlyPay"] as? Number)?.toDouble() ?: 0.0
                        val skills = (data["skills"] as? List<*>)?.filterIsInstance<String>() ?: emptyList<String>()
                        val acceptedBy = (data["acceptedBy"] as? List<*>)?.filterIsInstance<String>() ?: emptyList()
                        val maxSlots = (data["maxSlots"] as? Number)?.toInt() ?: 1

                        val existingItem = itemsMap[docId]
                        // myAcceptance comes only from the acceptance listener, not from the shift
                        // document, so it is carried over across shift updates.
                        val preservedAcceptance = existingItem?.myAcceptance

                        val dateObj = parseIsoDate(dayId)
                        val newItem = RotaShift(
                            id = docId,
                            rotaId = rotaId,
                            date = dayId,
                            title = title,
                            startTime = startTime,
                            endTime = endTime,
                            breakMinutes = breakMin,
                            careHomeName = homeName,
                            careHomeAddress = homeAddr,
                            hourlyPay = pay,
                            skills = skills,
                            acceptedBy = acceptedBy,
                            maxSlots = maxSlots,
                            myAcceptance = preservedAcceptance,
                            dateObj = dateObj
                        )

                        // Toasts only on ADDED for an unseen id. Because the check is by document
                        // id, the same shift reached by a second field listener does not toast
                        // again.
                        if (dc.type == DocumentChange.Type.ADDED && !seenShiftIds.contains(docId)) {
                            seenShiftIds.add(docId)
                            notifyNewRotaShift(newItem)
                        }

                        itemsMap[docId] = newItem
                        // Called on every add or modify; it returns at once when the shift already
                        // has an acceptance listener.
                        listenToAcceptance(newItem)
                    }
                }
            }

            // Sorts by the startTime string, which is chronological for zero-padded HH:mm; "--:--"
            // sorts first, since '-' comes before the digits.
            val sortedList = itemsMap.values.sortedBy { it.startTime }
            val newShiftsByDate = _ui.value.shiftsByDate.toMutableMap()
            newShiftsByDate[dayId] = sortedList

            // The selection is replaced by its fresh copy from this day's list, or becomes null
            // when it is not found there.
            val selected = _ui.value.selectedShift?.let { sel ->
                sortedList.find { it.id == sel.id }
            }
            _ui.value = _ui.value.copy(shiftsByDate = newShiftsByDate, selectedShift = selected)
        }
        shiftListeners[listenerKey] = reg
    }

    private fun listenToAcceptance(shift: RotaShift) {
        val currentUid = _ui.value.uid ?: return

        if (acceptanceListeners.containsKey(shift.id)) return

        val accRef = db.collection("rotas").document(shift.rotaId)
            .collection("days").document(shift.date)
            .collection("shifts").document(shift.id)
            .collection("acceptances").document(currentUid)

        // The error argument is ignored. A snapshot for a shift not present in its day's list is
        // dropped.
        val reg = accRef.addSnapshotListener { snap, _ ->
            val dayId = shift.date
            val currentList = _ui.value.shiftsByDate[dayId] ?: return@addSnapshotListener
            val index = currentList.indexOfFirst { it.id == shift.id }
            if (index == -1) return@addSnapshotListener

            val updatedShift = currentList[index].copy(
                myAcceptance = if (snap != null && snap.exists()) {
                    val d = snap.data ?: emptyMap()
                    val clockMap = d["clock"] as? Map<String, Any?>
                    val clock = if (clockMap != null) {
                        ShiftClock(
                            state = (clockMap["state"] as? String) ?: "locked",
                            startedAt = (clockMap["startedAt"] as? Timestamp)?.toDate(),
                            stoppedAt = (clockMap["stoppedAt"] as? Timestamp)?.toDate(),
                            locationIn = clockMap["locationIn"] as? GeoPoint,
                            locationOut = clockMap["locationOut"] as? GeoPoint
                        )
                    } else null
                    ShiftAcceptance(
                        status = d["status"] as? String,
                        decisionBy = d["decisionBy"] as? String,
                        clock = clock
                    )
                } else null
            )

            val updatedList = currentList.toMutableList()
            updatedList[index] = updatedShift

            val newShiftsByDate = _ui.value.shiftsByDate.toMutableMap()
            newShiftsByDate[dayId] = updatedList

            // Keeps an open detail view showing the same acceptance as the list.
            val newSelected = if (_ui.value.selectedShift?.id == updatedShift.id) {
                updatedShift
            } else {
                _ui.value.selectedShift
            }

            _ui.value = _ui.value.copy(shiftsByDate = newShiftsByDate, selectedShift = newSelected)
        }
        acceptanceListeners[shift.id] = reg
    }

    private fun notifyNewRotaShift(shift: RotaShift) {
        // An empty care home name shows as "Care Home".
        val title = if (shift.careHomeName.isEmpty()) "Care Home" else shift.careHomeName
        showToast("New shift • $title • ${shift.date} • ${shift.startTime}")
    }

    /**
     * Only the registrations are removed here; listenToCurrentMonth clears the seen and match sets
     * separately.
     */
    private fun removeAllListeners() {
        rotaListeners.forEach { it.remove() }
        rotaListeners.clear()
        shiftListeners.values.forEach { it.remove() }
        shiftListeners.clear()
        acceptanceListeners.values.forEach { it.remove() }
        acceptanceListeners.clear()
    }

    fun openShift(shift: RotaShift) {
        _ui.value = _ui.value.copy(selectedShift = shift)
    }

    fun closeShift() {
        _ui.value = _ui.value.copy(selectedShift = null)
    }

    /**
     * Updates the toast and the selected shift at once, ahead of the write. shiftsByDate changes
     * only when the acceptance listener reports the stored document. The merge write keeps other
     * top-level fields such as decisionBy.
     */
    fun acceptCurrent() {
        val shift = _ui.value.selectedShift ?: return
        val currentUid = _ui.value.uid ?: return

        showToast("Shift accepted — waiting manager approval")

        val optimisticAcc = shift.copy(
            myAcceptance = ShiftAcceptance("accepted", clock = ShiftClock(state = "armed"))
        )
        _ui.value = _ui.value.copy(selectedShift = optimisticAcc)

        val dayId = shift.date
        db.collection("rotas").document(shift.rotaId)
            .collection("days").document(dayId)
            .collection("shifts").document(shift.id)
            .collection("acceptances").document(currentUid)
            .set(
                mapOf(
                    "status" to "accepted",
                    "updatedAt" to FieldValue.serverTimestamp(),
                    "clock" to mapOf("state" to "armed")
                ),
                SetOptions.merge()
            )
    }

    fun unacceptCurrent() {
        val shift = _ui.value.selectedShift ?: return
        val currentUid = _ui.value.uid ?: return

        showToast("Shift cancelled")
        // Cleared locally at once; the write stores a null status rather than deleting the
        // document.
        _ui.value = _ui.value.copy(selectedShift = shift.copy(myAcceptance = null))

        val dayId = shift.date
        db.collection("rotas").document(shift.rotaId)
            .collection("days").document(dayId)
            .collection("shifts").document(shift.id)
            .collection("acceptances").document(currentUid)
            .set(
                mapOf("status" to null, "updatedAt" to FieldValue.serverTimestamp()),
                SetOptions.merge()
            )
    }

    fun clockIn(location: Location?) {
        val shift = _ui.value.selectedShift ?: return
        val currentUid = _ui.value.uid ?: return

        // Clock-in requires an acceptance that a manager has decided on
        val isManuallyAccepted = shift.myAcceptance?.status == "accepted" && (shift.myAcceptance.decisionBy != null)

        if (!isManuallyAccepted) {
            showToast("Clock-in locked until manager approves")
            return
        }

        showToast("Clocked in")

        // Location is optional; locationIn is written only when one is given.
        val geo = location?.let { GeoPoint(it.latitude, it.longitude) }
        val clock = hashMapOf<String, Any>(
            "state" to "running",
            "startedAt" to FieldValue.serverTimestamp()
        )
        if (geo != null) clock["locationIn"] = geo

        db.collection("rotas").document(shift.rotaId)
            .collection("days").document(shift.date)
            .collection("shifts").document(shift.id)
            .collection("acceptances").document(currentUid)
            .set(
                mapOf(
                    "updatedAt" to FieldValue.serverTimestamp(),
                    "clock" to clock
                ),
                SetOptions.merge()
            )
    }

    fun clockOut(location: Location?) {
        val shift = _ui.value.selectedShift ?: return
        val currentUid = _ui.value.uid ?: return

        showToast("Clocked out")

        val ref = db.collection("rotas").document(shift.rotaId)
            .collection("days").document(shift.date)
            .collection("shifts").document(shift.id)
            .collection("acceptances").document(currentUid)

        // Read the existing clock map and write the stopped state in one transaction
        db.runTransaction { txn ->
            val snap = txn.get(ref)
            val existingClock = (snap.get("clock") as? Map<String, Any?>) ?: emptyMap()
            val newClock = existingClock.toMutableMap().apply {
                put("state", "stopped")
                put("stoppedAt", FieldValue.serverTimestamp())
                if (location != null) {
                    put("locationOut", GeoPoint(location.latitude, location.longitude))
                }
            }
            txn.set(ref, mapOf("updatedAt" to FieldValue.serverTimestamp(), "clock" to newClock), SetOptions.merge())
        }
    }

    private fun showToast(text: String) {
        // Shows the text, then a coroutine hides it after 2.1 seconds.
        _ui.value = _ui.value.copy(toastText = text, showToast = true)
        viewModelScope.launch {
            delay(2100)
            _ui.value = _ui.value.copy(showToast = false)
        }
    }

    /**
     * Returns (day id, parsed date, shifts) for non-empty days inside the displayed month only,
     * sorted by date. Days loaded by the seven-day padding, and ids that fail to parse, are
     * dropped.
     */
    fun getActiveShiftDays(): List<Triple<String, Date, List<RotaShift>>> {
        val cal = Calendar.getInstance().apply { time = _ui.value.monthStart }
        val myMonth = cal.get(Calendar.MONTH)
        val myYear = cal.get(Calendar.YEAR)

        val map = _ui.value.shiftsByDate
        return map.entries
            .filter { it.value.isNotEmpty() }
            .mapNotNull { entry ->
                val d = parseIsoDate(entry.key) ?: return@mapNotNull null
                val c = Calendar.getInstance().apply { time = d }
                if (c.get(Calendar.MONTH) == myMonth && c.get(Calendar.YEAR) == myYear) {
                    Triple(entry.key, d, entry.value.sortedBy { it.startTime })
                } else null
            }
            .sortedBy { it.second }
    }

    fun getMonthTitle(): String {
        // Full month name and year in the device locale.
        val sdf = SimpleDateFormat("MMMM yyyy", Locale.getDefault())
        return sdf.format(_ui.value.monthStart)
    }

    /**
     * Compares against the single myOrgId, not myOrgSet, so a member of orgs A and B with orgId A
     * sees B's shifts flagged. The result is false when the user or the rota has no org.
     */
    fun isOtherOrgShift(shift: RotaShift): Boolean {
        val myOrg = _ui.value.myOrgId
        if (myOrg.isNullOrEmpty()) return false
        val shiftOrgId = rotaOrgMap[shift.rotaId]
        return !shiftOrgId.isNullOrEmpty() && shiftOrgId != myOrg
    }

    fun getOtherOrgTag(shift: RotaShift): String? {
        if (!isOtherOrgShift(shift)) return null
        val shiftOrg = rotaOrgMap[shift.rotaId] ?: return null
        // Shows the first four characters of the trimmed org id, for example "abcdef123" becomes
        // "Org: abcd***"; the result is null when nothing remains.
        val short = shiftOrg.trim().take(4)
        return if (short.isEmpty()) null else "Org: ${short}***"
    }

    /**
     * Uses the default time zone and locale of Calendar.getInstance().
     */
    private fun getStartOfCurrentMonth(): Date = Calendar.getInstance().apply {
        set(Calendar.DATE, 1)
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.time

    private fun getExtendedMonthBound(date: Date, offsetDays: Int): Date {
        val cal = Calendar.getInstance().apply { time = date }
        // DAY_OF_YEAR arithmetic rolls across month and year ends.
        cal.add(Calendar.DAY_OF_YEAR, offsetDays)
        return cal.time
    }

    private fun parseIsoDate(isoLike: String): Date? {
        return try {
            // SimpleDateFormat is lenient by default, so out-of-range parts roll over; only
            // unparseable text gives null.
            SimpleDateFormat("yyyy-MM-dd", Locale.UK).parse(isoLike)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Admin takes precedence. A single org shows orgName when non-empty, otherwise its short id.
     * More orgs show the first two short ids in set order plus the remainder, for example four
     * orgs give "Orgs: a, b +2".
     */
    private fun buildOrgBadgeText(isAdmin: Boolean, orgSet: Set<String>, orgName: String?): String {
        if (isAdmin) return "Org: Admin"
        if (orgSet.isEmpty()) return "Org: —"
        return when {
            orgSet.size == 1 -> "Org: ${orgName?.takeIf { it.isNotEmpty() } ?: shortId(orgSet.first())}"
            else -> {
                val a = shortId(orgSet.elementAt(0))
                val b = shortId(orgSet.elementAt(1))
                val more = orgSet.size - 2
                if (more > 0) "Orgs: $a, $b +$more" else "Orgs: $a, $b"
            }
        }
    }

    /**
     * Ids longer than six characters are cut to six plus "…"; shorter ones are returned unchanged.
     */
    private fun shortId(id: String): String = if (id.length > 6) id.take(6) + "…" else id
}
