/*
 * Loads the signed-in user's profile and holiday requests from Firestore, works out this year's
 * approved and remaining days, and files new requests. All screen state lives in one
 * HolidayUiState inside a MutableStateFlow, and every change replaces it with a copy, so observers
 * see each step. On start, onAppear reads the profile to get the organisation and the entitlement,
 * then queries that user's requests. Those requests feed the balances and the in-memory
 * pagination. Submitting adds a pending request and then reloads the list, and each outcome is
 * shown as a toast message that clears itself after 2.5 seconds.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import java.util.Calendar
import java.util.Date
import kotlin.math.ceil

class HolidayRequestVM : ViewModel() {
    // ---------- Firebase ----------
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()
    private val auth: FirebaseAuth = FirebaseAuth.getInstance()

    // ---------- UI state ----------
    private val _ui = MutableStateFlow(HolidayUiState())
    val ui: StateFlow<HolidayUiState> = _ui

    init {
        // Loading starts as soon as the ViewModel is created, so the screen does not have to
        // trigger the first fetch.
        onAppear()
    }

    fun onAppear() {
        viewModelScope.launch {
            // With no signed-in user the coroutine ends after the toast, and the profile and
            // requests stay unloaded.
            val uid = auth.currentUser?.uid ?: run {
                showToast("Not signed in")
                return@launch
            }
            // Order matters: the request query reads myOrgId, which loadProfile sets first. Without
            // a loaded profile the organisation is unknown, so no requests are read.
            loadProfile(uid)
            if (_ui.value.myOrgId.isNotEmpty()) pullAllMyRequests(uid)
        }
    }

    // ---------- Fetch profile (entitlement + orgId) ----------
    private suspend fun loadProfile(uid: String) {
        _ui.value = _ui.value.copy(loading = true)
        try {
            val mDoc = db.collection("users")
                .document(uid)
                .get()
                .await()
            val m = mDoc.data ?: emptyMap()

            // A missing or non-string orgId falls back to the uid. A successful read therefore
            // always leaves myOrgId non-empty, even when the user document does not exist, since
            // its null data becomes an empty map.
            val orgId = m["orgId"] as? String ?: uid

            // The entitlement defaults to 28 days. A top-level entitlementDays key wins whenever
            // present, and a non-number there still gives 28. Only without that key is
            // employment.entitlementDays used, so {employment: {entitlementDays: 25}} gives 25.0.
            var ent = 28.0
            when {
                m.containsKey("entitlementDays") -> {
                    ent = (m["entitlementDays"] as? Number)?.toDouble() ?: 28.0
                }
                m["employment"] is Map<*, *> -> {
                    val e = m["employment"] as Map<*, *>
                    if (e["entitlementDays"] is Number) {
                        ent = (e["entitlementDays"] as Number).toDouble()
                    }
                }
            }

            _ui.value = _ui.value.copy(
                myOrgId = orgId,
                entitlementDays = ent
            )
        } catch (e: Exception) {
            // On failure myOrgId keeps its prior value; while it is empty nothing is read or
            // submitted.
            showToast("Profile error: ${e.message}")
        } finally {
            _ui.value = _ui.value.copy(loading = false)
        }
    }

    // ---------- Fetch ALL my requests ----------
    private suspend fun pullAllMyRequests(uid: String) {
        _ui.value = _ui.value.copy(loading = true)
        try {
            val org = _ui.value.myOrgId
            // Only the 400 requests with the latest start dates are fetched, so the balances count
            // only those.
            val snap = db.collection("holidayRequests")
                .whereEqualTo("orgId", org)
                .whereEqualTo("uid", uid)
                .orderBy("startDate", Query.Direction.DESCENDING)
                .limit(400)
                .get()
                .await()

            val list = snap.documents.map { doc ->
                HolidayRequest.fromDoc(doc.id, doc.data ?: emptyMap())
            }

            // The page resets to 1 so an old page number cannot point past the end of a shorter
            // list.
            _ui.value = _ui.value.copy(
                allRequests = list,
                currentPage = 1
            )
            computeBalances()
        } catch (e: Exception) {
            showToast("Fetch error: ${e.message}")
            // After a failed fetch the list is emptied and the balances recomputed, so approved
            // becomes 0 and remaining equals the entitlement.
            _ui.value = _ui.value.copy(allRequests = emptyList())
            computeBalances()
        } finally {
            _ui.value = _ui.value.copy(loading = false)
        }
    }

    // ---------- Balances ----------
    private fun computeBalances() {
        val s = _ui.value
        // The ISO yyyy-MM-dd strings have a fixed width, so plain string comparison orders them by
        // date. Only startDate is tested, so a request that starts in this year counts in full
        // even if it ends in the next.
        val y = Calendar.getInstance().get(Calendar.YEAR)
        val yStart = "$y-01-01"
        val yEnd = "$y-12-31"

        var approved = 0.0
        s.allRequests.forEach { h ->
            if (h.status == "approved" && h.startDate >= yStart && h.startDate <= yEnd) {
                approved += h.days.toDouble()
            }
        }

        // Remaining never goes below zero: an entitlement of 28 with 30 approved days gives 0.
        val remaining = (s.entitlementDays - approved).coerceAtLeast(0.0)

        _ui.value = s.copy(
            approvedDays = approved,
            remainingDays = remaining
        )
    }

    // ---------- Pagination helpers ----------
    fun getPageSlice(): List<HolidayRequest> {
        val st = _ui.value
        if (st.allRequests.isEmpty()) return emptyList()
        // Page numbers start at 1. With a page size of 10 and 23 requests, page 3 gives start 20
        // and end 23, which are the last three items.
        val start = (st.currentPage - 1) * st.pageSize
        val end = minOf(start + st.pageSize, st.allRequests.size)
        // The start >= end check returns an empty page when currentPage is past the data.
        // Otherwise the result is a subList view of allRequests.
        return if (start >= end) emptyList() else st.allRequests.subList(start, end)
    }

    fun getTotalPages(): Int {
        val count = _ui.value.allRequests.size
        // An empty list still reports one page, so the pager always has at least one page to show.
        if (count == 0) return 1
        // The division rounds up: 23 requests at 10 per page gives ceil(2.3) = 3 pages.
        return ceil(count.toDouble() / _ui.value.pageSize).toInt()
    }

    fun goNextPage() {
        val s = _ui.value
        val max = getTotalPages()
        // Moving forward stops at the last page, and goPrevPage below stops at page 1.
        if (s.currentPage < max) {
            _ui.value = s.copy(currentPage = s.currentPage + 1)
        }
    }

    fun goPrevPage() {
        val s = _ui.value
        if (s.currentPage > 1) {
            _ui.value = s.copy(currentPage = s.currentPage - 1)
        }
    }

    // ---------- Calendar navigation ----------
    fun goNextMonth() {
        // The Calendar is cloned so the one held by the current state is not changed in place. The
        // new state therefore holds a separate object set to a different month.
        val cal = _ui.value.currentCal.clone() as Calendar
        cal.add(Calendar.MONTH, 1)
        _ui.value = _ui.value.copy(currentCal = cal)
    }

    fun goPrevMonth() {
        val cal = _ui.value.currentCal.clone() as Calendar
        cal.add(Calendar.MONTH, -1)
        _ui.value = _ui.value.copy(currentCal = cal)
    }

    fun goToday() {
        _ui.value = _ui.value.copy(currentCal = Calendar.getInstance())
    }

    // ---------- Form updates ----------
    fun updateStartDate(d: Date) {
        _ui.value = _ui.value.copy(formStartDate = d)
    }

    /**
     * A null end date makes the request a single day at submit time.
     */
    fun updateEndDate(d: Date?) {
        _ui.value = _ui.value.copy(formEndDate = d)
    }

    fun updateDays(t: String) {
        // The days field is kept as raw text and only parsed in submitRequest.
        _ui.value = _ui.value.copy(formDaysInput = t)
    }

    fun updateType(t: String) {
        _ui.value = _ui.value.copy(formTypeInput = t)
    }

    fun updateNotes(t: String) {
        _ui.value = _ui.value.copy(formNotesInput = t)
    }

    // ---------- Submit ----------
    fun submitRequest() {
        val uid = auth.currentUser?.uid ?: run {
            showToast("Not signed in")
            return
        }
        val s = _ui.value
        // A request is filed under the organisation from the profile, so none is sent before it
        // loads.
        if (s.myOrgId.isEmpty()) {
            showToast("Your profile is not loaded. Tap Refresh and try again.")
            return
        }

        val sISO = isoDate(s.formStartDate)
        // With no end date the request ends on its start date.
        val eISO = s.formEndDate?.let { isoDate(it) } ?: sISO

        // Blank, non-numeric, zero or negative input falls back to the inclusive day count between
        // the two dates.
        var days = s.formDaysInput.toDoubleOrNull() ?: 0.0
        if (days <= 0.0) {
            days = daysBetweenInclusive(sISO, eISO)
        }
        val orgId = s.myOrgId
        // New requests are stored as "pending", and computeBalances counts only "approved" ones,
        // so a submission does not reduce the balance.
        val payload = hashMapOf(
            "orgId" to orgId,
            "uid" to uid,
            "startDate" to sISO,
            "endDate" to eISO,
            "days" to days,
            "status" to "pending",
            "type" to s.formTypeInput,
            "notes" to s.formNotesInput,
            "createdAt" to FieldValue.serverTimestamp(),
            "createdBy" to uid
        )

        // loading is set before the coroutine starts, so the UI shows it at once.
        _ui.value = s.copy(loading = true)
        viewModelScope.launch {
            try {
                db.collection("holidayRequests")
                    .add(payload)
                    .await()

                showToast("Request submitted")
                // Clear some form fields
                _ui.value = _ui.value.copy(
                    formEndDate = null,
                    formDaysInput = "",
                    formNotesInput = ""
                )
                // The reload sets loading itself, and the finally block below then clears it.
                pullAllMyRequests(uid)
            } catch (e: Exception) {
                showToast(e.message ?: "Error")
            } finally {
                _ui.value = _ui.value.copy(loading = false)
            }
        }
    }

    // ---------- Toast helper ----------
    private fun showToast(msg: String) {
        // Each call starts its own timer, which sets toastMessage back to null after 2500 ms.
        _ui.value = _ui.value.copy(toastMessage = msg)
        viewModelScope.launch {
            delay(2500)
            _ui.value = _ui.value.copy(toastMessage = null)
        }
    }
}
