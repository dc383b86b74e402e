/*
 * Lists a signed-in user's payslip PDFs from Firebase Storage, grouped by organisation and range
 * folder, and publishes progress and results through one StateFlow of PayslipUiState. Auth-state
 * changes drive it: a signed-in user is stored and loadUserData starts, while a signed-out state
 * resets everything. loadUserData reads users/{uid} for org ids, names each org through
 * resolveOrgName, then refreshPayslips walks payslips/{orgId}/{uid}. Each stage writes through
 * updateFor, so results for a user who is no longer signed in are dropped. Search text and org
 * filter are only stored here and do not trigger a reload.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

// ---------- Android-only VM ----------
internal class PayslipViewModelAndroid : ViewModel() {

    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()
    private val storage: FirebaseStorage = FirebaseStorage.getInstance()
    private val auth: FirebaseAuth = FirebaseAuth.getInstance()

    
    /**
     * Kept so onCleared can remove this exact listener instance; otherwise the FirebaseAuth
     * instance would keep calling into a cleared ViewModel.
     */
    private var authListener: FirebaseAuth.AuthStateListener? = null

    private val _ui = MutableStateFlow(PayslipUiState())
    val ui: StateFlow<PayslipUiState> = _ui

    init {
        listenAuth()
    }

    override fun onCleared() {
        super.onCleared()
        authListener?.let { auth.removeAuthStateListener(it) }
        authListener = null
    }

    private fun listenAuth() {
        
        val listener = FirebaseAuth.AuthStateListener { fa ->
            val user = fa.currentUser
            
            // Hops onto Main inside viewModelScope so state writes run on the main thread and no
            // work is started once the ViewModel is cleared.
            viewModelScope.launch(Dispatchers.Main) {
                if (user == null) {
                    resetState()
                } else {
                    _ui.value = _ui.value.copy(user = user)
                    loadUserData(user.uid, user.email)
                }
            }
        }
        auth.addAuthStateListener(listener)
        authListener = listener

        
        // Starts a load for a user who is already signed in when the ViewModel is created.
        auth.currentUser?.let { u ->
            _ui.value = _ui.value.copy(user = u)
            loadUserData(u.uid, u.email)
        }
    }

    private fun resetState() {
        // Builds a fresh state, so the previous user's cards, orgs, search text and org filter are
        // all discarded.
        _ui.value = PayslipUiState(user = null, status = "Idle", statusMessage = "Not signed in.")
    }

    // A load's results land atomically, and only while its user is still the signed-in one, so a
    // sign-out or account switch during the load keeps the newer state.
    private fun updateFor(uid: String, change: (PayslipUiState) -> PayslipUiState) =
        _ui.update { if (it.user?.uid == uid) change(it) else it }

    fun setSearch(text: String) {
        _ui.value = _ui.value.copy(searchText = text)
    }

    fun setSelectedOrg(orgId: String) {
        _ui.value = _ui.value.copy(selectedOrgFilter = orgId)
    }

    /**
     * Does nothing while signed out; otherwise reruns the whole pipeline from the profile read.
     */
    fun triggerRefresh() {
        val u = _ui.value.user ?: return
        loadUserData(u.uid, u.email)
    }

    // Entry point
    private fun loadUserData(uid: String, email: String?) {
        // Written directly because the user is already in state; isLoading stays true until
        // refreshPayslips or the catch below clears it.
        _ui.value = _ui.value.copy(status = "Loading", statusMessage = "Fetching profile...", isLoading = true)

        
        // The Firestore and Storage awaits that follow run on the IO dispatcher.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Fetch User Profile (Single Source of Truth)
                val userDoc = db.collection("users").document(uid).get().await()
                // Email comes from the auth user, not the profile; missing or non-string profile
                // fields become empty strings, orgId becomes null, and non-string orgIds entries
                // are dropped.
                var userInfo = PayslipUserInfo(email = email ?: "")
                userDoc.data?.let { d ->
                    userInfo = userInfo.copy(
                        firstName = d["firstName"] as? String ?: "",
                        lastName = d["lastName"] as? String ?: "",
                        displayName = d["displayName"] as? String ?: "",
                        rolePref = d["rolePref"] as? String ?: "",
                        orgId = d["orgId"] as? String, 
                        orgIds = (d["orgIds"] as? List<*>)?.mapNotNull { it as? String } ?: emptyList()
                    )
                }
                
                // Rule: ONLY look for orgId and orgIds in users/{uid}.
                // Also accounts for simple "orgId" string field and "orgIds" list.
                // We combine all possible org references found in the profile;
                // the single orgId goes first when not already listed.
                val allPossibleOrgIds = mutableListOf<String>()
                allPossibleOrgIds.addAll(userInfo.orgIds)
                // Example: orgIds [b, c] with orgId a gives [a, b, c]; with orgId b it stays [b,
                // c]. distinct then removes repeats inside orgIds itself.
                if (userInfo.orgId != null && !allPossibleOrgIds.contains(userInfo.orgId)) allPossibleOrgIds.add(0, userInfo.orgId)
                
                // Deduplicate
                val uniqueOrgIds = allPossibleOrgIds.distinct()
                
                // Determine primary org ID from the combined list
                val primaryOrgId = userInfo.orgId ?: uniqueOrgIds.firstOrNull()
                updateFor(uid) { it.copy(
                    userInfo = userInfo,
                    statusMessage = "Resolving organisations...",
                    primaryOrgId = primaryOrgId
                ) }

                // Resolve org names for display
                
                val orgNamesMap = mutableMapOf<String, String>()
                // Pairs feed the org picker sorted by name, while orgNamesMap carries the same
                // names into the payslip cards.
                val discoveredOrgs = mutableListOf<Pair<String, String>>()

                // Orgs are named one after another, and each unresolved one can cost six Firestore
                // reads.
                for (id in uniqueOrgIds) {
                    val name = resolveOrgName(id, userInfo)
                    discoveredOrgs.add(id to name)
                    orgNamesMap[id] = name
                }

                updateFor(uid) { it.copy(
                    availableOrgs = discoveredOrgs.sortedBy { it.second }
                ) }

                // Enumerate payslips
                refreshPayslips(uid, uniqueOrgIds, orgNamesMap)

            } catch (e: Exception) {
                // Reached by failures the helpers do not catch themselves, such as the users/{uid}
                // read.
                updateFor(uid) { it.copy(
                    status = "Error",
                    statusMessage = "Failed: ${e.localizedMessage ?: "Unknown error"}",
                    isLoading = false
                ) }
            }
        }
    }

    /**
     * Precedence: rolePref for the profile's own orgId, then the first non-blank name field in the
     * first collection that holds a document with one, then a short id preview.
     */
    private suspend fun resolveOrgName(orgId: String, userInfo: PayslipUserInfo): String {
        // The primary org uses rolePref when it is set
        if (userInfo.orgId == orgId && userInfo.rolePref.isNotBlank()) {
            return userInfo.rolePref
        }

        // Check org collections
        val orgCollections = listOf("orgs", "organisations", "organizations", "agencies", "companies", "carehomes")
        val nameFields = listOf("name", "orgName", "title", "displayName", "companyName")

        for (collection in orgCollections) {
            try {
                // A read error in one collection only moves the search on to the next.
                val doc = db.collection(collection).document(orgId).get().await()
                val data = doc.data
                if (data != null) {
                    for (f in nameFields) {
                        val resolvedName = data[f] as? String
                        if (!resolvedName.isNullOrBlank()) return resolvedName
                    }
                }
            } catch (e: Exception) { continue }
        }

        // Example: "abcdef123456" becomes "abcdef12"; ids of eight characters or fewer are
        // returned whole.
        return orgId.take(8) // Return ID preview if no name found
    }

    /**
     * Expects payslips/{orgId}/{uid}/{range}/{file}; only files one folder below uid are read, and
     * files placed directly under uid are not looked at.
     */
    private suspend fun refreshPayslips(uid: String, orgIds: List<String>, orgNameMap: Map<String, String>) {
        updateFor(uid) { it.copy(statusMessage = "Fetching payslips...") }

        val fetchedCards = mutableListOf<PayslipCard>()
        var listError: Exception? = null

        for (orgId in orgIds) {
            // Base path: payslips/{orgId}/{uid}
            val rootRef = storage.reference.child("payslips/$orgId/$uid")

            try {
                // A listing failure here skips this whole org, including any range folders already
                // found in it.
                val listResult = rootRef.listAll().await()

                val prefixes = listResult.prefixes
                for (prefix in prefixes) {
                    val rangeName = prefix.name
                    val filesResult = prefix.listAll().await()
                    
                    val payslipFiles = filesResult.items.mapNotNull {
                        val name = it.name
                        // The extension test ignores case, so "March.PDF" is kept.
                        if (name.lowercase().endsWith(".pdf")) {
                            // A file whose download URL fails is skipped
                            try {
                                PayslipFile(
                                    name = name,
                                    url = it.downloadUrl.await().toString(),
                                    fullPath = it.path
                                )
                            } catch (e: Exception) {
                                null
                            }
                        } else {
                            null
                        }
                    }

                    // A range folder with no PDF that yields a download URL produces no card.
                    if (payslipFiles.isNotEmpty()) {
                        fetchedCards.add(
                            PayslipCard(
                                orgId = orgId,
                                orgName = orgNameMap[orgId] ?: orgId,
                                rangeFolder = rangeName,
                                files = payslipFiles
                            )
                        )
                    }
                }

            } catch (e: Exception) {
                // Other orgs are still listed; with no cards at all the last failure is shown
                listError = e
            }
        }

        // Example: with two orgs, if one listing fails and the other yields cards the status is
        // Ready; if the other yields none, the failure becomes Error.
        val failed = listError?.takeIf { fetchedCards.isEmpty() }
        updateFor(uid) { it.copy(
            allCards = fetchedCards,
            status = if (failed != null) "Error" else if (fetchedCards.isEmpty()) "Empty" else "Ready",
            statusMessage = if (failed != null) "Failed: ${failed.localizedMessage ?: "Unknown error"}"
                else if (fetchedCards.isEmpty()) "No payslips found." else "Payslips loaded successfully.",
            isLoading = false
        ) }
    }
}
