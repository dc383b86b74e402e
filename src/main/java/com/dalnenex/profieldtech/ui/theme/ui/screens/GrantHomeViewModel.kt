/*
 * Keeps one screen's state for a signed-in user: who they are, which shifts they may see and
 * accept, their acceptance records and cached profiles, all published through a single StateFlow.
 * An auth listener starts bootstrapForUser, which reads the admin claim and the user record and
 * then attaches one realtime shift query. Shift snapshots are filtered by organisation and
 * audience. syncAcceptanceListeners then keeps one acceptance listener per listed shift, keyed by
 * shift id and tied to the current uid. Accepting a shift runs a Firestore transaction, clock and
 * timesheet actions go to helper functions on the IO dispatcher, and onCleared detaches every
 * listener.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlin.jvm.internal.Ref

/**
 * The listener fields are only touched from the main thread here (constructor, callbacks
 * relaunched on Dispatchers.Main, onCleared), so they are read and written without locking.
 */
class GrantHomeViewModel : ViewModel() {
    internal val db = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()
    internal val storage = FirebaseStorage.getInstance()

    /**
     * Holds at most one shift query; loadShiftsRealtime always removes the old one before
     * attaching a new one.
     */
    private var shiftsListener: ListenerRegistration? = null
    /**
     * Keyed by shift id, and each entry watches shifts/{shiftId}/acceptances/{acceptanceUid}.
     */
    private val acceptanceListeners = mutableMapOf<String, ListenerRegistration>()
    /**
     * The uid the current acceptance listeners were attached for; a different uid forces all of
     * them to be rebuilt.
     */
    private var acceptanceUid: String? = null
    private var authListener: FirebaseAuth.AuthStateListener? = null

    /**
     * Internal so helper functions outside the class can publish state; the UI reads only the
     * read-only ui view.
     */
    internal val _ui = MutableStateFlow(GrantHomeUiState())
    val ui: StateFlow<GrantHomeUiState> = _ui

    init {
        listenAuth()
    }

    /**
     * Each listener is removed here, because Firestore and Auth listeners would otherwise keep
     * firing into a cleared ViewModel.
     */
    override fun onCleared() {
        super.onCleared()
        removeShiftListener()
        clearAcceptanceListeners()
        authListener?.let { auth.removeAuthStateListener(it) }
    }

    // region Public intents

    fun setFilter(filter: ShiftFilter) {
        // Only stores the choice; applying it to the list happens wherever filter is read.
        _ui.value = _ui.value.copy(filter = filter)
    }

    fun clearBanner() {
        _ui.value = _ui.value.copy(banner = null)
    }

    fun clearAlert() {
        _ui.value = _ui.value.copy(alert = null)
    }

    fun resetPendingNewCount() {
        _ui.value = _ui.value.copy(pendingNewCount = 0)
    }

    // endregion

    // region Auth + bootstrap

    private fun listenAuth() {
        val listener = FirebaseAuth.AuthStateListener { fa ->
            val me = fa.currentUser
            // The user is read on the callback thread, but listenAuthUser runs on Main so its
            // state writes and listener bookkeeping stay on one thread.
            viewModelScope.launch(Dispatchers.Main) {
                listenAuthUser(me)
            }
        }
        // Firebase calls an AuthStateListener once right after it is added, so together with the
        // immediate kick a signed-in user is bootstrapped twice. loadShiftsRealtime detaches its
        // previous listener first, so only one shift query stays attached.
        auth.addAuthStateListener(listener)
        authListener = listener

        // Kick immediately if already signed in
        auth.currentUser?.let { me ->
            viewModelScope.launch(Dispatchers.Main) { bootstrapForUser(me) }
        }
    }

    /**
     * The admin flag comes from the cached ID token (forceRefresh false), so a claim changed on
     * the server may not show until the token refreshes; any failure counts as non-admin.
     */
    internal suspend fun bootstrapForUser(me: FirebaseUser) {
        val uid = me.uid
        val isAdmin = try {
            val token = me.getIdToken(false).await()
            (token.claims["admin"] as? Boolean) == true
        } catch (_: Exception) { false }

        // Publishes identity at once, so the UI has uid and email even if the record read below
        // fails.
        _ui.value = _ui.value.copy(uid = uid, email = me.email, isAdmin = isAdmin)

        // Order matters: the shift query and visibility rules read role and myOrgIds, so the user
        // record must be loaded first. A failed read shows its error and attaches no shift query.
        try { loadUserRecord(uid) } catch (e: Exception) {
            _ui.value = _ui.value.copy(orgWarning = "Could not load your user record: ${e.message ?: "Error"}")
            return
        }
        loadShiftsRealtime()
    }

    /**
     * pendingRegistrations is consulted only when users has no readable document; if neither has
     * one, role and orgs are blanked, which makes a non-admin see no shifts.
     */
    private suspend fun loadUserRecord(uid: String) {
        var rec = loadUserRecordFrom("users", uid)
        if (rec == null) rec = loadUserRecordFrom("pendingRegistrations", uid)

        if (rec != null) {
            val (role, primaryPair, orgIds) = rec
            // Example: orgId "a" and orgIds ["b","a",""] give candidates ["a","b","a",""], then
            // ["a","b"] after dropping blanks and duplicates, with myOrgId "a".
            val candidateIds = listOfNotNull(primaryPair.first) + orgIds
            val uniqueOrgIds = candidateIds.filter { it.isNotBlank() }.distinct()

            // With no orgId but orgIds ["b"], myOrgId falls back to "b" while myOrgName stays
            // null, because only the single orgId field carries a name.
            _ui.value = _ui.value.copy(
                userRole = role,
                myOrgId = primaryPair.first ?: uniqueOrgIds.firstOrNull(),
                myOrgName = primaryPair.second,
                myOrgIds = uniqueOrgIds
            )
        } else {
            _ui.value = _ui.value.copy(userRole = "", myOrgId = null, myOrgIds = emptyList())
        }
    }

    /**
     * Returns null for a missing document or null data, which triggers the pendingRegistrations
     * fallback; a read error is thrown to the caller.
     */
    private suspend fun loadUserRecordFrom(col: String, uid: String): Triple<String, Pair<String?, String?>, List<String>>? {
        // A read or permission error is thrown from await and reaches bootstrapForUser's catch.
        val snap = db.collection(col).document(uid).get().await()
        if (!snap.exists()) return null
        val d = snap.data ?: return null
        // A missing or non-string role becomes "", which matches no role-based audience.
        val role = d["role"] as? String ?: ""
        val orgIdOne = d["orgId"] as? String
        val orgNameOne = d["orgName"] as? String
        val orgIdsAny = d["orgIds"] as? List<*>
        // Non-string entries are dropped, so a mixed array keeps only its strings.
        val orgIds = orgIdsAny?.mapNotNull { it as? String } ?: emptyList()
        return Triple(role, orgIdOne to orgNameOne, orgIds)
    }

    // endregion

    // region Shifts realtime

    fun loadShiftsRealtime() {
        removeShiftListener()

        val stateSnapshot = _ui.value
        val uid = stateSnapshot.uid ?: return
        // The old list and counter are cleared before any new data arrives, so shifts from a
        // previous user or query never linger.
        _ui.value = stateSnapshot.copy(shifts = emptyList(), pendingNewCount = 0)

        // Admins skip this check because their query is unrestricted.
        if (!stateSnapshot.isAdmin && stateSnapshot.myOrgIds.isEmpty()) {
            _ui.value = _ui.value.copy(orgWarning = "No organisation memberships configured. Shifts are hidden.")
            return
        }
        _ui.value = _ui.value.copy(orgWarning = null)

        val q = makeShiftQuery(stateSnapshot) ?: return

        // A mutable box shared by every callback of this one listener, so the helper can tell the
        // first snapshot from later ones; a new call gets a fresh box.
        val firstLoad = Ref.BooleanRef().apply { element = true }
        shiftsListener = q.addSnapshotListener { snap, err ->
            if (err != null || snap == null) return@addSnapshotListener
            val all = snap.documents.mapNotNull { shiftFromDoc(it) }
            // The client-side filter runs even when the query already limits by orgId, because
            // audience rules can only be checked here.
            val filtered = all.filter { canSeeShift(stateSnapshot, uid, it) }

            // The first snapshot fills the list; later ones count the newly arrived shifts.
            viewModelScope.launch(Dispatchers.Main) {
                loadShiftsRealtime(firstLoad, filtered)
            }
        }
    }

    /**
     * Example: one org uses whereEqualTo, three orgs use whereIn, and twelve orgs fall back to the
     * full collection. Every branch orders by dateTs and then createdAt, newest first.
     */
    private fun makeShiftQuery(stateSnapshot: GrantHomeUiState): Query? {
        if (stateSnapshot.isAdmin) {
            return db.collection("shifts")
                .orderBy("dateTs", Query.Direction.DESCENDING)
                .orderBy("createdAt", Query.Direction.DESCENDING)
        }

        val myOrgIds = stateSnapshot.myOrgIds
        if (myOrgIds.isEmpty()) return null

        return when {
            myOrgIds.size == 1 ->
                db.collection("shifts")
                    .whereEqualTo("orgId", myOrgIds.first())
                    .orderBy("dateTs", Query.Direction.DESCENDING)
                    .orderBy("createdAt", Query.Direction.DESCENDING)

            myOrgIds.size <= 10 ->
                db.collection("shifts")
                    .whereIn("orgId", myOrgIds)
                    .orderBy("dateTs", Query.Direction.DESCENDING)
                    .orderBy("createdAt", Query.Direction.DESCENDING)

            else ->
                // More than 10 orgs: global query, filtered client-side by canSeeShift
                db.collection("shifts")
                    .orderBy("dateTs", Query.Direction.DESCENDING)
                    .orderBy("createdAt", Query.Direction.DESCENDING)
        }
    }

    /**
     * Admins see every shift; others need a shift orgId in myOrgIds, so a shift without orgId is
     * hidden from them.
     */
    private fun canSeeShift(stateSnapshot: GrantHomeUiState, uid: String, shift: Shift): Boolean {
        if (!stateSnapshot.isAdmin) {
            val oid = shift.orgId ?: return false
            if (!stateSnapshot.myOrgIds.contains(oid)) return false
        }
        return audienceAllows(stateSnapshot, uid, shift.audience)
    }

    private fun audienceAllows(stateSnapshot: GrantHomeUiState, uid: String, aud: Audience?): Boolean {
        if (stateSnapshot.isAdmin) return true

        // The role is trimmed but compared case-sensitively, so "care home staff" is not treated
        // as "Care home staff".
        val roleRaw = stateSnapshot.userRole.trim()
        val a = aud ?: Audience()
        // The mode is lowercased, so "Users" and "users" act the same, while an unknown mode falls
        // to the else branch and allows the shift.
        val mode = a.mode.lowercase()

        // Care home staff see a shift only when it names them in a users audience; public and role
        // audiences stay hidden from them.
        if (roleRaw == "Care home staff") {
            return if (mode == "users") a.userIds.contains(uid) else false
        }
        return when (mode) {
            "public" -> true
            "roles" -> a.roles.any { it.trim() == roleRaw }
            "users" -> a.userIds.contains(uid)
            else -> true
        }
    }

    /**
     * Reads the live state, so a missing uid becomes "" and then matches no userIds entry.
     */
    fun canAcceptShift(shift: Shift): Boolean {
        val s = _ui.value
        val uid = s.uid ?: ""
        if (s.userRole.trim() == "Care home staff") return false
        if (!canSeeShift(s, uid, shift)) return false
        // The shift's maxSlots value is the only capacity figure checked here; null counts as 0
        // and refuses.
        val remaining = shift.maxSlots ?: 0
        return remaining > 0
    }

    // endregion

    // region Acceptance listeners

    fun syncAcceptanceListeners() {
        // The set of shift ids comes from the currently published list, so this has to be called
        // again after the list changes.
        val uid = _ui.value.uid ?: return
        val ids = _ui.value.shifts.map { it.id }.toSet()

        // After an account switch every listener still reads the previous user's acceptances, so
        // all of them go and are attached again for this uid.
        if (acceptanceUid != uid) { clearAcceptanceListeners(); acceptanceUid = uid }

        // Remove stale listeners
        for (shiftId in acceptanceListeners.keys - ids) {
            acceptanceListeners[shiftId]?.remove()
            acceptanceListeners.remove(shiftId)
        }

        // Add missing listeners
        for (shiftId in ids - acceptanceListeners.keys) {
            val ref = db.collection("shifts").document(shiftId).collection("acceptances").document(uid)
            // Listener errors are not checked here; snap is passed on as it arrives, possibly
            // null.
            acceptanceListeners[shiftId] = ref.addSnapshotListener { snap, _ ->
                viewModelScope.launch(Dispatchers.Main) {
                    applyAcceptanceSnapshot(this@GrantHomeViewModel, snap, shiftId, uid)
                }
            }
        }
    }

    /**
     * Nothing happens when signed out; every other outcome ends as an alert built from the
     * exception message.
     */
    fun acceptShift(shift: Shift) {
        val me = auth.currentUser ?: return
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val shiftRef = db.collection("shifts").document(shift.id)
                // The shift read comes before any write, as Firestore transactions require, and
                // Firestore may rerun this block if the document changes under it.
                db.runTransaction { tx ->
                    val snap = tx.get(shiftRef)
                    val sd = snap.data ?: throw Exception("Shift not found")
                    // When the document cannot be mapped, the caller's copy of the shift is used
                    // for the permission check.
                    val liveShift = shiftFromDoc(snap) ?: shift

                    // canAcceptShift reads the ViewModel's current state, so permission depends on
                    // the role and orgs loaded at that moment.
                    if (!canAcceptShift(liveShift)) throw Exception("You are not permitted to accept this shift.")

                    // A missing status counts as open, and status is compared in lower case, so
                    // "Filled" is rejected too.
                    val status = (sd["status"] as? String)?.lowercase() ?: "open"
                    if (status == "closed" || status == "filled") throw Exception("This shift is no longer open.")

                    val maxSlots = (sd["maxSlots"] as? Number)?.toInt() ?: 0
                    if (maxSlots <= 0) throw Exception("This shift is already filled.")

                    // The list must not already contain this uid, so a second accept by the same
                    // user fails instead of counting twice.
                    val accepted = (sd["acceptedBy"] as? List<*>)?.mapNotNull { it as? String }?.toMutableList() ?: mutableListOf()
                    if (accepted.contains(me.uid)) throw Exception("You have already accepted this shift.")

                    val acceptedCount = (sd["acceptedCount"] as? Number)?.toInt() ?: 0
                    val uid = me.uid
                    accepted.add(uid)
                    val newAcceptedCount = acceptedCount + 1

                    // Only these two fields are overwritten, and acceptedCount is the stored value
                    // plus one.
                    tx.update(
                        shiftRef,
                        mapOf("acceptedBy" to accepted, "acceptedCount" to newAcceptedCount)
                    )

                    // write acceptance
                    val acceptanceRef = shiftRef.collection("acceptances").document(me.uid)
                    val email = me.email
                    // Merge keeps fields already on an existing acceptance document, such as clock
                    // data, while status is reset to pending.
                    tx.set(
                        acceptanceRef,
                        hashMapOf(
                            "uid" to me.uid,
                            "when" to FieldValue.serverTimestamp(),
                            "userEmail" to (email ?: ""), // store empty string
                            "status" to "pending"
                        ),
                        SetOptions.merge()
                    )


                    // write assignment
                    val assignmentRef = db.collection("users").document(me.uid)
                        .collection("assignments").document(shift.id)
                    // A per-user copy under users/{uid}/assignments, keyed by the shift id, so
                    // accepting again would hit the same document.
                    tx.set(
                        assignmentRef,
                        hashMapOf("shiftId" to shift.id, "when" to FieldValue.serverTimestamp()),
                        SetOptions.merge()
                    )
                }.await()

                // This state write runs on the IO dispatcher, which StateFlow allows.
                _ui.value = _ui.value.copy(
                    alert = ShiftAlert("Shift Applied", "You’ve applied. Admin will review and approve staff.")
                )
            } catch (e: Exception) {
                _ui.value = _ui.value.copy(alert = ShiftAlert("Failed", e.message ?: "Error"))
            }
        }
    }

    // endregion

    // region Clock in/out (delegated to helper functions)

    fun clockIn(shift: Shift, context: Context) {
        // A signed-out state (no uid) ignores the call. The helper gets the uid taken at tap time,
        // not a later one.
        val uid = _ui.value.uid ?: return
        viewModelScope.launch(Dispatchers.IO) {
            clockIn(context, shift, uid)
        }
    }

    fun clockOut(shift: Shift, context: Context) {
        val uid = _ui.value.uid ?: return
        viewModelScope.launch(Dispatchers.IO) {
            clockOut(context, shift, uid)
        }
    }

    fun uploadTimesheet(shift: Shift, uri: Uri, mimeType: String) {
        val uid = _ui.value.uid ?: return
        viewModelScope.launch(Dispatchers.IO) {
            uploadTimesheet(this@GrantHomeViewModel, shift, uid, mimeType, uri)
        }
    }

    // endregion

    // region User profile cache

    fun fetchUser(uid: String) {
        // The cache is checked only before the read, so two quick calls for the same uid can both
        // fetch; the later result simply replaces the earlier one.
        if (_ui.value.userCache.containsKey(uid)) return
        viewModelScope.launch {
            try {
                val snap = db.collection("users").document(uid).get().await()
                // Missing documents are not cached, so a later call will try again; read errors
                // are dropped silently.
                if (!snap.exists()) return@launch
                val d = snap.data ?: return@launch
                val u = UserRecord(
                    uid = uid,
                    firstName = d["firstName"] as? String,
                    lastName = d["lastName"] as? String,
                    displayName = d["displayName"] as? String,
                    email = d["email"] as? String,
                    role = d["role"] as? String,
                    photoURL = d["photoURL"] as? String,
                    bio = d["bio"] as? String,
                    skills = (d["skills"] as? List<*>)?.mapNotNull { it as? String } ?: emptyList(),
                    essentialSkills = (d["essentialSkills"] as? List<*>)?.mapNotNull { it as? String } ?: emptyList(),
                    certifications = (d["certifications"] as? List<*>)?.mapNotNull { it as? String } ?: emptyList()
                )
                // A new map is built so the StateFlow emits a changed state rather than a mutated
                // one.
                _ui.value = _ui.value.copy(userCache = _ui.value.userCache + (uid to u))
            } catch (_: Exception) { }
        }
    }

    // endregion

    // region Mapping helpers

    private fun shiftFromDoc(doc: com.google.firebase.firestore.DocumentSnapshot): Shift? {
        // Returns null only when the document has no data; missing fields become null properties.
        val d = doc.data ?: return null

        val audienceMap = d["audience"] as? Map<String, Any?>
        val audience = if (audienceMap != null) {
            // A present audience map without mode is treated as public.
            Audience(
                mode = (audienceMap["mode"] as? String) ?: "public",
                roles = (audienceMap["roles"] as? List<*>)?.mapNotNull { it as? String } ?: emptyList(),
                userIds = (audienceMap["userIds"] as? List<*>)?.mapNotNull { it as? String } ?: emptyList()
            )
        } else {
            Audience()
        }

        // The first string found wins in the order extraNote, extraNotes, note, notes; for
        // example, note "Park at rear" is used when the first two are absent.
        val extraNote = (d["extraNote"] as? String) ?: (d["extraNotes"] as? String)
            ?: (d["note"] as? String) ?: (d["notes"] as? String)

        return Shift(
            id = doc.id,
            careHomeName = d["careHomeName"] as? String,
            careHomeAddress = d["careHomeAddress"] as? String,
            date = d["date"] as? String,
            dateTs = d["dateTs"] as? Timestamp,
            startTime = d["startTime"] as? String,
            endTime = d["endTime"] as? String,
            breakMinutes = (d["breakMinutes"] as? Number)?.toInt(),
            hourlyPay = (d["hourlyPay"] as? Number)?.toDouble(),
            maxSlots = (d["maxSlots"] as? Number)?.toInt(),
            acceptedCount = (d["acceptedCount"] as? Number)?.toInt(),
            approvedCount = (d["approvedCount"] as? Number)?.toInt(),
            acceptedBy = (d["acceptedBy"] as? List<*>)?.mapNotNull { it as? String },
            status = d["status"] as? String,
            createdAt = d["createdAt"] as? Timestamp,
            createdBy = d["createdBy"] as? Map<String, Any>,
            skills = (d["skills"] as? List<*>)?.mapNotNull { it as? String },
            audience = audience,
            orgId = d["orgId"] as? String,
            orgName = d["orgName"] as? String,
            extraNote = extraNote
        )
    }

    /**
     * The acceptance id is the uid passed in, matching documents stored under acceptances/{uid}.
     */
    internal fun acceptanceFromMap(uid: String, d: Map<String, Any>): Acceptance {
        val clockMap = d["clock"] as? Map<*, *>
        // Without a clock map, clock is null rather than an empty ClockState.
        val clock = if (clockMap != null) {
            ClockState(
                state = clockMap["state"] as? String,
                startedAt = clockMap["startedAt"] as? Timestamp,
                stoppedAt = clockMap["stoppedAt"] as? Timestamp,
                durationSec = (clockMap["durationSec"] as? Number)?.toInt(),
                locationIn = clockMap["locationIn"] as? Map<String, Any?>,
                locationOut = clockMap["locationOut"] as? Map<String, Any?>
            )
        } else null

        return Acceptance(
            id = uid,
            status = d["status"] as? String,
            clock = clock,
            timesheetProof = d["timesheetProof"] as? Map<*, *>
        )
    }

    // endregion

    // region Listener cleanup

    internal fun removeShiftListener() {
        // Nulling the field makes repeated calls harmless.
        shiftsListener?.remove()
        shiftsListener = null
    }

    internal fun clearAcceptanceListeners() {
        // Removes every registration before clearing the map, so no acceptance listener keeps
        // running once its entry is gone.
        acceptanceListeners.values.forEach { it.remove() }
        acceptanceListeners.clear()
    }

    // endregion
}
