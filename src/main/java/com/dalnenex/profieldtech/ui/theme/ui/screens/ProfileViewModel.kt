/*
 * Holds the signed-in user's profile in a StateFlow and keeps it in step with Firestore and
 * Firebase Storage. An auth listener loads the profile on sign-in by reading the users document,
 * then the pendingRegistrations document if users is missing, and then the uploaded document
 * types. Edits stay in memory through updateProfileLocal until a save method sends only its own
 * fields. Saves and image or proof uploads write to both collections and then reload. Document
 * submission and review loading update state directly without a reload.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class ProfileViewModel : ViewModel() {

    private val db = FirebaseFirestore.getInstance()
    private val storage = FirebaseStorage.getInstance()
    private val auth = FirebaseAuth.getInstance()

    /**
     * Single source of UI state; every method changes it by copying, and the UI reads it only
     * through the read-only uiState.
     */
    private val _uiState = MutableStateFlow(ProfileUiState())
    val uiState: StateFlow<ProfileUiState> = _uiState

    /**
     * Read live from FirebaseAuth on each access, so it is null once signed out; every write
     * method returns early in that case.
     */
    val uid: String? get() = auth.currentUser?.uid

    /**
     * Kept so that onCleared can unregister the same listener instance it added.
     */
    private var authListener: FirebaseAuth.AuthStateListener? = null

    init {
        // reload profile whenever the auth state changes; onCleared removes the listener
        authListener = FirebaseAuth.AuthStateListener { fireAuth ->
            val user = fireAuth.currentUser
            // FirebaseAuth calls the listener once on registration and again on each sign-in or
            // sign-out, so the first load starts here.
            if (user != null) {
                viewModelScope.launch {
                    loadProfile(user.uid, user.email)
                }
            } else {
                // Signed out: the spinner stops and a message is shown, but the last loaded
                // profile stays in state.
                _uiState.value = _uiState.value.copy(isLoading = false, errorMessage = "Not logged in")
            }
        }.also { auth.addAuthStateListener(it) }
    }

    override fun onCleared() {
        super.onCleared()
        // Unregistering stops auth changes from reaching a ViewModel whose scope is already
        // cancelled.
        authListener?.let { auth.removeAuthStateListener(it) }
    }

    fun refresh() {
        val currentUid = uid ?: return
        viewModelScope.launch {
            loadProfile(currentUid, auth.currentUser?.email)
        }
    }

    /**
     * Clears any earlier error and sets isLoading, then fills profile and uploadedDocTypes in a
     * single update when all reads succeed.
     */
    private suspend fun loadProfile(uid: String, authEmail: String?) {
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        try {
            // The users document takes priority; pendingRegistrations is read only when users does
            // not exist.
            val usersSnap = db.collection("users").document(uid).get().await()
            var data: MediaHubProfile? = null

            if (usersSnap.exists()) {
                data = usersSnap.toObject(MediaHubProfile::class.java)
            } else {
                val pendSnap = db.collection("pendingRegistrations").document(uid).get().await()
                if (pendSnap.exists()) {
                    data = pendSnap.toObject(MediaHubProfile::class.java)
                }
            }

            // Example: with neither document present, the empty profile is used and its email is
            // filled from the auth account.
            var profile = data ?: MediaHubProfile.empty

            // fallback defaults
            if (profile.email.isNullOrEmpty()) profile = profile.copy(email = authEmail)
            // Null lists become empty lists, so the save methods and the UI can map over them
            // without null checks.
            profile = profile.copy(
                essentialSkills = profile.essentialSkills ?: emptyList(),
                certifications = profile.certifications ?: emptyList(),
                rightToWorkProofs = profile.rightToWorkProofs ?: emptyList(),
                rightToStayProofs = profile.rightToStayProofs ?: emptyList(),
                addresses = profile.addresses ?: emptyList()
            )

            // load uploaded doc types from subcollection
            val docsSnap = db.collection("pendingRegistrations").document(uid)
                .collection("documents").get().await()
            // Documents with no docType string are dropped, and the set merges repeated
            // submissions of the same type into one entry.
            val uploaded = docsSnap.documents.mapNotNull { it.getString("docType") }.toSet()

            _uiState.update { it.copy(
                profile = profile,
                isLoading = false,
                uploadedDocTypes = uploaded
            ) }
        } catch (e: Exception) {
            // If any read fails, the earlier profile stays in place and the exception message is
            // shown.
            _uiState.update { it.copy(isLoading = false, errorMessage = e.message) }
        }
    }

    /**
     * Both merge writes start before either is awaited, so they run at once. Merge changes only
     * the keys in data and leaves other fields of each document as they are.
     */
    private fun updateBothCollections(data: Map<String, Any?>) {
        val currentUid = uid ?: return
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val usersTask = db.collection("users").document(currentUid)
                    .set(data, SetOptions.merge())
                val pendingTask = db.collection("pendingRegistrations").document(currentUid)
                    .set(data, SetOptions.merge())

                usersTask.await()
                pendingTask.await()

                // Reloading pulls in server values, such as the resolved timestamp, and clears the
                // isLoading flag the caller set.
                loadProfile(currentUid, auth.currentUser?.email)
            } catch (e: Exception) {
                // The reload does not run after a failure, so the loading flag is cleared here.
                _uiState.update { it.copy(isLoading = false, errorMessage = "Save failed: ${e.message}") }
            }
        }
    }

    // Update local fields
    fun updateProfileLocal(updater: (MediaHubProfile) -> MediaHubProfile) {
        // Changes only memory; nothing is persisted until one of the save methods runs.
        val current = _uiState.value.profile
        _uiState.value = _uiState.value.copy(profile = updater(current))
    }

    fun saveBasics() {
        val p = _uiState.value.profile
        _uiState.value = _uiState.value.copy(isLoading = true)
        val data = mapOf(
            "firstName" to (p.firstName ?: ""),
            "lastName" to (p.lastName ?: ""),
            "email" to (p.email ?: "").lowercase(),
            "phone" to (p.phone ?: ""),
            "country" to (p.country ?: ""),
            "address" to (p.address ?: ""),
            "dateOfBirth" to (p.dateOfBirth ?: ""),
            "rolePref" to (p.rolePref ?: ""),
            "lastUpdatedAt" to FieldValue.serverTimestamp()
        )
        updateBothCollections(data)
    }

    fun saveBio() {
        _uiState.value = _uiState.value.copy(isLoading = true)
        // Only bio and lastUpdatedAt are sent, so other edits not yet saved stay local.
        val data = mapOf("bio" to (_uiState.value.profile.bio ?: ""), "lastUpdatedAt" to FieldValue.serverTimestamp())
        updateBothCollections(data)
    }

    fun saveSkills() {
        _uiState.value = _uiState.value.copy(isLoading = true)
        // The whole list is written; a merge replaces an array field as a whole, so items removed
        // locally disappear from the stored list too.
        val data = mapOf("essentialSkills" to _uiState.value.profile.essentialSkills, "lastUpdatedAt" to FieldValue.serverTimestamp())
        updateBothCollections(data)
    }

    fun saveCerts() {
        _uiState.value = _uiState.value.copy(isLoading = true)
        val data = mapOf("certifications" to _uiState.value.profile.certifications, "lastUpdatedAt" to FieldValue.serverTimestamp())
        updateBothCollections(data)
    }

    fun saveAddresses() {
        _uiState.value = _uiState.value.copy(isLoading = true)
        // Each address becomes a map with its null entries removed, so an address with no line2 is
        // stored without that key.
        val addrMaps = _uiState.value.profile.addresses.map { a ->
            mapOf(
                "id" to a.id,
                "line1" to a.line1,
                "line2" to a.line2,
                "city" to a.city,
                "region" to a.region,
                "country" to a.country,
                "postcode" to a.postcode,
                "startDate" to a.startDate,
                "endDate" to a.endDate,
                "isCurrent" to a.isCurrent
            ).filterValues { it != null }
        }
        val data = mapOf("addresses" to addrMaps, "lastUpdatedAt" to FieldValue.serverTimestamp())
        updateBothCollections(data)
    }

    fun uploadImage(uri: Uri, kind: String) {
        val uidSafe = uid ?: return
        _uiState.value = _uiState.value.copy(isLoading = true)
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // The path depends only on kind, so a new upload overwrites the previous file. Any
                // kind other than "profile" is saved to coverPicURL.
                val ref = storage.reference.child("profiles/$uidSafe/$kind.jpg")
                ref.putFile(uri).await()
                val downloadUrl = ref.downloadUrl.await().toString()
                val field = if (kind == "profile") "profilePicURL" else "coverPicURL"
                // updateBothCollections starts its own coroutine and handles its own errors. This
                // write carries no lastUpdatedAt.
                updateBothCollections(mapOf(field to downloadUrl))
            } catch (e: Exception) {
                _uiState.update { it.copy(isLoading = false, errorMessage = "Upload failed: ${e.message}") }
            }
        }
    }

    fun uploadProof(uris: List<Uri>, target: String) {
        val uidSafe = uid ?: return
        // An empty list returns before isLoading is set, so the UI never shows a spinner for it.
        if (uris.isEmpty()) return
        _uiState.value = _uiState.value.copy(isLoading = true)
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Any target except rightToWorkProofs uploads into the rightToStay folder, yet the
                // Firestore field written is named by target itself.
                val folder = if (target == "rightToWorkProofs") "rightToWork" else "rightToStay"
                val uploaded = mutableListOf<ProofFile>()
                for (uri in uris) {
                    // A millisecond time plus a random UUID gives each file in one batch its own
                    // name, even within the same millisecond.
                    val filename = "img_${System.currentTimeMillis()}_${UUID.randomUUID()}.jpg"
                    val path = "proofs/$folder/$uidSafe/$filename"
                    val ref = storage.reference.child(path)
                    ref.putFile(uri).await()
                    val url = ref.downloadUrl.await().toString()
                    uploaded.add(ProofFile(name = filename, url = url, path = path, uploadedAt = Date()))
                }
                // The existing list is read from state after the uploads finish. New files are
                // appended, and the full list is written back.
                val existing = if (target == "rightToWorkProofs") _uiState.value.profile.rightToWorkProofs else _uiState.value.profile.rightToStayProofs
                val merged = existing + uploaded
                // A proof without an uploadedAt gets the current time when it is written back.
                val mapList = merged.map { pf -> mapOf("name" to pf.name, "url" to pf.url, "path" to pf.path, "uploadedAt" to (pf.uploadedAt ?: Date())) }
                updateBothCollections(mapOf(target to mapList))
            } catch (e: Exception) {
                _uiState.update { it.copy(isLoading = false, errorMessage = "Proof upload failed") }
            }
        }
    }

    /**
     * The caller's fields plus fixed metadata; the fixed keys overwrite caller keys with the same
     * names.
     */
    fun submitRegistrationDoc(docType: RegistrationDocType, fields: Map<String, Any?>, fileUri: Uri?) {
        val uidSafe = uid ?: return
        _uiState.value = _uiState.value.copy(isLoading = true)
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val final = fields.toMutableMap()
                final["docType"] = docType.rawValue
                final["name"] = docType.displayName
                final["status"] = "submitted"
                final["isExpired"] = false
                final["createdAt"] = FieldValue.serverTimestamp()

                if (fileUri != null) {
                    // The name comes from the current time and the URI's last path segment, or
                    // "doc" if it has none.
                    val filename = "${System.currentTimeMillis()}_${fileUri.lastPathSegment ?: "doc"}"
                    val path = "pendingDocs/$uidSafe/${docType.rawValue}/$filename"
                    val ref = storage.reference.child(path)
                    ref.putFile(fileUri).await()
                    val url = ref.downloadUrl.await().toString()
                    final["file"] = mapOf("name" to filename, "url" to url, "path" to path, "uploadedAt" to FieldValue.serverTimestamp())
                }

                // Clean map
                val cleaned = final.filterValues { it != null }
                // add creates a new document with its own ID on every call, so submitting the same
                // type twice stores two documents.
                db.collection("pendingRegistrations").document(uidSafe).collection("documents").add(cleaned).await()

                _uiState.update { it.copy(
                    isLoading = false,
                    uploadedDocTypes = it.uploadedDocTypes + docType.rawValue,
                    successMessage = "${docType.displayName} uploaded successfully!"
                ) }
            } catch (e: Exception) {
                _uiState.update { it.copy(isLoading = false, errorMessage = "Doc submission failed: ${e.message}") }
            }
        }
    }

    fun loadReviews() {
        val uidSafe = uid ?: return
        // Old reviews are cleared first, so a failed load shows no stale list.
        _uiState.value = _uiState.value.copy(isReviewsLoading = true, reviewsError = null, reviews = emptyList())
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Searches every subcollection named reviews. Firestore needs a collection-group
                // index for this filter and ordering, and without it the query fails into the
                // catch.
                val snap = db.collectionGroup("reviews")
                    .whereEqualTo("reviewedUid", uidSafe)
                    .orderBy("createdAt", Query.Direction.DESCENDING)
                    .get().await()

                val reviews = snap.documents.map { doc ->
                    val m = doc.data ?: emptyMap()
                    MediaHubReview(
                        id = doc.id,
                        stars = (m["stars"] as? Long)?.toInt(),
                        comment = m["comment"] as? String,
                        createdByName = m["createdByName"] as? String,
                        createdByEmail = m["createdByEmail"] as? String,
                        createdAt = (m["createdAt"] as? Timestamp)?.toDate(),
                        source = m["source"] as? String
                    )
                }

                _uiState.update { it.copy(reviews = reviews, isReviewsLoading = false, reviewsError = null) }
            } catch (e: Exception) {
                _uiState.update { it.copy(isReviewsLoading = false, reviewsError = e.message ?: "Failed to load reviews") }
            }
        }
    }

    /**
     * The UI calls these after showing a message, so the same message is not shown again.
     */
    fun clearError() { _uiState.value = _uiState.value.copy(errorMessage = null) }
    fun clearSuccess() { _uiState.value = _uiState.value.copy(successMessage = null) }
}
