/*
 * View-model state for a compliance screen covering a staff position, a list of compliance
 * documents and editable certification rows with issue and expiry dates, backed by Firestore and
 * Firebase Storage. onAppear must run first: it stores the signed-in uid that every load and save
 * reads, and each of them returns early while it is null. Loading reads the profile from
 * pendingRegistrations, or from users if that document does not exist, then the documents
 * subcollection, and fills the state from both. Position and certification saves write one map to
 * both collections, while document updates write only to the documents subcollection, optionally
 * after uploading a replacement file. Each area reports its outcome through its own pair of error
 * and success strings.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.storage.FirebaseStorage
import java.time.LocalDate
import java.util.UUID

/**
 * Every field is Compose state, so lists are replaced with new lists rather than changed in place,
 * which lets readers recompose.
 */
internal class PTComplianceVM {

    // MARK: Published state
    var isLoading by mutableStateOf(true)

    var positionInput by mutableStateOf("")
    /**
     * The saved or loaded value shown to the user, kept apart from positionInput, which the user
     * edits; it changes only on load or after a successful save.
     */
    var positionCurrent by mutableStateOf("Not set yet.")
    var positionError by mutableStateOf<String?>(null)
    var positionSuccess by mutableStateOf<String?>(null)
    var isSavingPosition by mutableStateOf(false)

    var docs by mutableStateOf<List<PTComplianceDoc>>(emptyList())
    var docsError by mutableStateOf<String?>(null)
    var docsSuccess by mutableStateOf<String?>(null)

    var certRows by mutableStateOf<List<PTComplianceCertRowModel>>(emptyList())
    var certError by mutableStateOf<String?>(null)
    var certSuccess by mutableStateOf<String?>(null)
    var isSavingCerts by mutableStateOf(false)

    // MARK: Internals
    private val db = FirebaseFirestore.getInstance()
    private val storage = FirebaseStorage.getInstance()
    /**
     * Set only by onAppear.
     */
    private var uid: String? = null
    /**
     * Keys of certificationsMeta believed to be stored; saveCerts uses them to delete entries
     * whose rows were removed or cleared.
     */
    private var storedMetaNames: Set<String> = emptySet()

    fun onAppear() {
        val user = FirebaseAuth.getInstance().currentUser ?: run {
            isLoading = false
            docsError = "Not signed in."
            return
        }
        uid = user.uid
        loadAll()
    }

    // MARK: Loads
    private fun loadAll() {
        val u = uid ?: return
        isLoading = true
        docsError = null
        certError = null

        // The documents query runs only after the profile arrives, so certRows and storedMetaNames
        // are set only if both reads succeed; if the documents read fails they keep their previous
        // values.
        fetchProfileData(u, onOk = { data ->
            // Position
            val existingPos = (data["staffPosition"] as? String)
                ?: (data["position"] as? String)
                ?: (data["jobTitle"] as? String)
                ?: ""
            if (existingPos.trim().isNotEmpty()) {
                // The first value that is a String wins even when blank: with staffPosition "" and
                // jobTitle "Nurse", existingPos is "" and the position shows as not set.
                positionInput = existingPos
                positionCurrent = existingPos
            } else {
                positionCurrent = "Not set yet."
            }

            // Docs
            db.collection("pendingRegistrations")
                .document(u).collection("documents")
                .orderBy("docType", Query.Direction.ASCENDING)
                .get()
                .addOnSuccessListener { snap ->
                    docs = snap.documents.map { ds ->
                        PTComplianceDoc.from(ds.id, ds.data ?: emptyMap())
                    }
                    // Certs
                    val baseCerts = (data["certifications"] as? List<*>)?.filterIsInstance<String>() ?: emptyList()
                    val metaAny = (data["certificationsMeta"] as? Map<*, *>) ?: emptyMap<Any, Any>()
                    certRows = buildInitialCertRows(baseCerts, metaAny)
                    // Keys are taken untrimmed here, while buildInitialCertRows trims the names it
                    // shows.
                    storedMetaNames = metaAny.keys.filterIsInstance<String>().toSet()
                    isLoading = false
                }
                .addOnFailureListener { e ->
                    docsError = "Error loading data: ${e.localizedMessage}"
                    isLoading = false
                }

        }, onFail = { e ->
            docsError = "Error loading data: ${e.localizedMessage}"
            isLoading = false
        })
    }

    /**
     * A pendingRegistrations document that exists is used even if it lacks the wanted fields;
     * users is read only when it is absent.
     */
    private fun fetchProfileData(
        uid: String,
        onOk: (Map<String, Any?>) -> Unit,
        onFail: (Exception) -> Unit
    ) {
        db.collection("pendingRegistrations").document(uid).get()
            .addOnSuccessListener { pending ->
                if (pending.exists()) {
                    onOk(pending.data ?: emptyMap())
                } else {
                    db.collection("users").document(uid).get()
                        .addOnSuccessListener { d -> onOk(d.data ?: emptyMap()) }
                        .addOnFailureListener { e -> onFail(e) }
                }
            }
            .addOnFailureListener { e -> onFail(e) }
    }

    /**
     * Row names are the trimmed union of the list and the meta keys, deduplicated and sorted:
     * ["CPR ", "First Aid"] with meta key "CPR" gives ["CPR", "First Aid"].
     */
    private fun buildInitialCertRows(baseCerts: List<String>, metaAny: Map<*, *>): List<PTComplianceCertRowModel> {
        val names = baseCerts
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toMutableSet()
            .union(metaAny.keys.filterIsInstance<String>().map { it.trim() }.filter { it.isNotEmpty() })
            .sorted()

        return names.map { nm ->
            val m = metaAny[nm] as? Map<*, *>
            val issue = (m?.get("issueDate") as? String) ?: ""
            val exp = (m?.get("expiryDate") as? String) ?: ""
            // Ids are random on every load, so they identify rows only within this session.
            PTComplianceCertRowModel(
                id = UUID.randomUUID().toString(),
                name = nm,
                issueDate = issue,
                expiryDate = exp
            )
        }
    }

    // MARK: Cert rows
    fun addCertRow() {
        // The blank row is allowed; saveCerts drops rows whose trimmed name is empty.
        certRows = certRows + PTComplianceCertRowModel(UUID.randomUUID().toString(), "", "", "")
    }

    fun removeCertRow(id: String) {
        certRows = certRows.filterNot { it.id == id }
    }

    fun updateCertRow(updated: PTComplianceCertRowModel) {
        certRows = certRows.map { r -> if (r.id == updated.id) updated else r }
    }

    // MARK: Saves
    fun savePosition() {
        positionError = null
        positionSuccess = null
        val value = positionInput.trim()
        if (value.isEmpty()) {
            positionError = "Please enter your position (e.g. Carer, Nurse, Support Worker)."
            return
        }
        // With no uid this returns after clearing the messages and before setting
        // isSavingPosition, so no spinner is left on.
        val u = uid ?: return
        isSavingPosition = true

        val data = hashMapOf<String, Any?>(
            "staffPosition" to value,
            "staffPositionUpdatedAt" to FieldValue.serverTimestamp()
        )

        updateBothCollections(u, data, onOk = {
            positionSuccess = "Position saved."
            positionCurrent = value
            isSavingPosition = false
        }, onFail = { e ->
            positionError = "Failed to save position: ${e.localizedMessage}"
            isSavingPosition = false
        })
    }

    /**
     * Builds one merge payload with the name list, a meta map of dates per name, and delete
     * markers for meta keys no longer present, then writes it to both collections.
     */
    fun saveCerts() {
        certError = null
        certSuccess = null
        val u = uid ?: return

        // Rows with blank names are dropped silently; the error below appears only when none are
        // left.
        val cleaned = certRows
            .map { it.copy(name = it.name.trim()) }
            .filter { it.name.isNotEmpty() }

        if (cleaned.isEmpty()) {
            certError = "Please give each certification a name."
            return
        }

        isSavingCerts = true

        val now = LocalDate.now()
        val names = cleaned.map { it.name }
        val meta = HashMap<String, Any>()

        // With duplicate names, the later row's dates replace the earlier one's in meta, while
        // names keeps both.
        for (r in cleaned) {
            val issue = r.issueDate.takeIf { it.isNotBlank() }
            val exp = r.expiryDate.takeIf { it.isNotBlank() }
            // A row with neither date gets no meta entry, and if its name was stored before, the
            // step below deletes that entry.
            if (issue == null && exp == null) continue

            // isExpired is fixed at save time against today's date and is not recomputed on load.
            val expired = exp?.let { PTComplianceHelpers.isPast(it, now) } ?: false
            meta[r.name] = hashMapOf(
                "issueDate" to (issue ?: ""),
                "expiryDate" to (exp ?: ""),
                "isExpired" to expired
            )
        }

        // The write merges into the stored map, so entries no longer present are deleted explicitly.
        (storedMetaNames - meta.keys).forEach { meta[it] = FieldValue.delete() }
        val payload = hashMapOf<String, Any?>(
            "certifications" to names,
            "certificationsMeta" to meta,
            "certsUpdatedAt" to FieldValue.serverTimestamp()
        )

        // Delete markers are left out of the new set: stored {A, B} with only A dated sends {A:
        // dates, B: delete} and leaves storedMetaNames as {A}.
        updateBothCollections(u, payload, onOk = {
            certSuccess = "Certification dates saved."
            storedMetaNames = meta.filterValues { it !is FieldValue }.keys
            isSavingCerts = false
        }, onFail = { e ->
            certError = "Failed to save certifications: ${e.localizedMessage}"
            isSavingCerts = false
        })
    }

    // MARK: Documents update
    fun updateDocument(
        doc: PTComplianceDoc,
        newExpiryDate: String?,
        pickedFileUri: Uri?
    ) {
        docsError = null
        docsSuccess = null
        val u = uid ?: return

        // A blank expiry counts as absent, so at least a non-blank date or a picked file is
        // required.
        val hasExpiry = !newExpiryDate.isNullOrBlank()
        val hasFile = pickedFileUri != null

        if (!hasExpiry && !hasFile) {
            docsError = "Set a new expiry date or choose a replacement file before updating."
            return
        }

        val updates = hashMapOf<String, Any?>(
            "updatedAt" to FieldValue.serverTimestamp()
        )

        if (hasExpiry) {
            // The !! holds because hasExpiry already ruled out null.
            val exp = newExpiryDate!!.trim()
            updates["expiryDate"] = exp
            updates["isExpired"] = PTComplianceHelpers.isPast(exp)
        }

        // The file is uploaded first so its metadata goes into the same merge write; if the upload
        // fails the document is not written at all.
        if (pickedFileUri != null) {
            uploadFile(u, doc.docType, pickedFileUri, onOk = { up ->
                updates["file"] = hashMapOf(
                    "path" to up.path,
                    "url" to up.url,
                    "size" to up.size,
                    "contentType" to (up.contentType ?: ""),
                    "name" to up.name
                )
                db.collection("pendingRegistrations").document(u)
                    .collection("documents").document(doc.id)
                    .set(updates, com.google.firebase.firestore.SetOptions.merge())
                    .addOnSuccessListener {
                        docsSuccess = "Document updated."
                        // Reloads only the document list, leaving position and certification state
                        // untouched.
                        reloadDocsOnly()
                    }
                    .addOnFailureListener { e ->
                        docsError = "Failed to update document: ${e.localizedMessage}"
                    }
            }, onFail = { e ->
                docsError = "Failed to upload file: ${e.localizedMessage}"
            })
        } else {
            db.collection("pendingRegistrations").document(u)
                .collection("documents").document(doc.id)
                .set(updates, com.google.firebase.firestore.SetOptions.merge())
                .addOnSuccessListener {
                    docsSuccess = "Document updated."
                    reloadDocsOnly()
                }
                .addOnFailureListener { e ->
                    docsError = "Failed to update document: ${e.localizedMessage}"
                }
        }
    }

    /**
     * Same query and mapping as the documents part of loadAll.
     */
    private fun reloadDocsOnly() {
        val u = uid ?: return
        db.collection("pendingRegistrations")
            .document(u).collection("documents")
            .orderBy("docType", Query.Direction.ASCENDING)
            .get()
            .addOnSuccessListener { snap ->
                docs = snap.documents.map { ds -> PTComplianceDoc.from(ds.id, ds.data ?: emptyMap()) }
            }
            .addOnFailureListener { e ->
                docsError = "Could not reload documents: ${e.localizedMessage}"
            }
    }

    // MARK: Utilities
    private fun updateBothCollections(
        uid: String,
        data: Map<String, Any?>,
        onOk: () -> Unit,
        onFail: (Exception) -> Unit
    ) {
        // The users write starts only after pendingRegistrations succeeds; if it then fails, the
        // first write stays in place and onFail still runs. Merge keeps fields not in data, and a
        // FieldValue.delete value inside a nested map removes that key.
        db.collection("pendingRegistrations").document(uid)
            .set(data, com.google.firebase.firestore.SetOptions.merge())
            .addOnSuccessListener {
                db.collection("users").document(uid)
                    .set(data, com.google.firebase.firestore.SetOptions.merge())
                    .addOnSuccessListener { onOk() }
                    .addOnFailureListener { e -> onFail(e) }
            }
            .addOnFailureListener { e -> onFail(e) }
    }

    private fun uploadFile(
        uid: String,
        docType: String?,
        uri: Uri,
        onOk: (UploadResult) -> Unit,
        onFail: (Exception) -> Unit
    ) {
        // A null or blank docType falls back to "document" as the folder name.
        val dt = docType?.takeIf { it.isNotBlank() } ?: "document"
        val name = "file_${System.currentTimeMillis()}"
        // currentTimeMillis is read twice, so the two timestamps in the path can differ.
        val path = "pendingDocs/$uid/$dt/${System.currentTimeMillis()}_$name"

        val ref = storage.reference.child(path)
        val task = ref.putFile(uri)

        task.addOnSuccessListener {
            // The download URL is requested only after the upload finishes; size and contentType
            // are set to fixed values here, so the stored file map has size 0 and contentType "".
            ref.downloadUrl.addOnSuccessListener { d ->
                onOk(
                    UploadResult(
                        path = path,
                        url = d.toString(),
                        size = 0,
                        contentType = null,
                        name = name
                    )
                )
            }.addOnFailureListener { e -> onFail(e) }
        }.addOnFailureListener { e -> onFail(e) }
    }

    private data class UploadResult(
        val path: String,
        val url: String,
        val size: Int,
        val contentType: String?,
        val name: String
    )
}
