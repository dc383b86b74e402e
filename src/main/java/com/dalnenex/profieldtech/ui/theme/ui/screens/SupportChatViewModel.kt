/*
 * Drives a support chat screen for the signed-in Firebase user and exposes the results as Compose
 * state. It watches auth, reads the admin claim, loads the user's profile, makes sure a chat
 * document exists under supportChats/{uid}, then streams that chat's messages. Each auth change
 * resets all state and restarts this chain. The token and profile callbacks compare profile.uid
 * with the uid they started for, so a late reply for an earlier account is ignored. Sending writes
 * the message first and, only if that succeeds, merges a summary into the parent chat document.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.SetOptions
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/* =================================================
   VIEWMODEL
================================================= */
class SupportChatViewModel : ViewModel() {

    private val db = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()

    /**
     * Both registrations are kept so they can be removed. msgsListener is replaced or removed on
     * every account change and in onCleared.
     */
    private var authListener: FirebaseAuth.AuthStateListener? = null
    private var msgsListener: ListenerRegistration? = null

    var profile by mutableStateOf(SupportUserProfile())
        private set

    var messages by mutableStateOf<List<SupportChatMessage>>(emptyList())
        private set

    var inputText by mutableStateOf("")
        private set

    var isReady by mutableStateOf(false)
        private set

    /**
     * Starts as true, so the screen shows loading until the first auth pass settles. A signed-out
     * user ends it at once in handleAuth.
     */
    var isLoading by mutableStateOf(true)
        private set

    var errorText by mutableStateOf<String?>(null)
        private set

    init {
        observeAuth()
    }

    /**
     * Removing both listeners stops Firestore and auth callbacks from writing state into a
     * ViewModel that is being discarded.
     */
    override fun onCleared() {
        super.onCleared()
        authListener?.let { auth.removeAuthStateListener(it) }
        msgsListener?.remove()
        msgsListener = null
    }

    private fun observeAuth() {
        authListener = FirebaseAuth.AuthStateListener { a ->
            handleAuth(a.currentUser)
        }.also { auth.addAuthStateListener(it) }

        // The current user is also handled directly. handleAuth resets everything first, so
        // running it more than once for the same user only restarts the chain.
        handleAuth(auth.currentUser)
    }

    private fun handleAuth(user: FirebaseUser?) {
        // The old message listener is removed and state is cleared before the new profile is set,
        // so one account's messages never show under another.
        msgsListener?.remove()
        msgsListener = null
        messages = emptyList()
        inputText = ""
        errorText = null
        isReady = false
        isLoading = true

        if (user == null) {
            profile = SupportUserProfile()
            isLoading = false
            return
        }

        val uid = user.uid
        val email = user.email.orEmpty()

        // A fresh profile, so nothing of a previous account carries over to this one.
        profile = SupportUserProfile(
            uid = uid,
            email = email
        )

        user.getIdToken(false)
            .addOnSuccessListener { token ->
                // A reply for an account that has since signed out or switched is dropped.
                if (profile.uid != uid) return@addOnSuccessListener
                // Only the Boolean true counts as admin. A missing claim or the string "true"
                // gives false.
                val isAdmin = token.claims["admin"] == true
                profile = profile.copy(isAdmin = isAdmin)

                // Admins stop here: no chat document or message listener is set up and isReady
                // stays false. sendMessage also refuses to write for them.
                if (isAdmin) {
                    isReady = false
                    isLoading = false
                } else {
                    loadProfileThenListen(uid)
                }
            }
            .addOnFailureListener {
                if (profile.uid != uid) return@addOnFailureListener
                // If the token fetch fails, the user is treated as a non-admin and the chain
                // continues.
                profile = profile.copy(isAdmin = false)
                loadProfileThenListen(uid)
            }
    }

    private fun loadProfileThenListen(uid: String) {
        db.collection("users").document(uid).get()
            .addOnSuccessListener { d ->
                if (profile.uid != uid) return@addOnSuccessListener
                val data = d.data.orEmpty()

                // The role falls back from role to roleSlug to "User". A field holding a
                // non-String value is skipped just like a missing one.
                val role = data["role"] as? String
                    ?: data["roleSlug"] as? String
                    ?: "User"

                val name = data["name"] as? String
                    ?: data["fullName"] as? String
                    ?: if (profile.email.isNotEmpty()) {
                        profile.email.substringBefore("@", "User")
                    } else {
                        "User"
                    }

                profile = profile.copy(
                    role = role.ifBlank { "User" },
                    name = name.ifBlank {
                        if (profile.email.isNotEmpty()) {
                            profile.email.substringBefore("@", "User")
                        } else {
                            "User"
                        }
                    }
                )

                ensureChatDocThenListen()
            }
            .addOnFailureListener {
                if (profile.uid != uid) return@addOnFailureListener
                // If the read fails, the role is forced to "User". The name falls back to the
                // profile's current name if it is not blank, otherwise to the email prefix.
                profile = profile.copy(
                    role = "User",
                    name = if (profile.name.isNotBlank()) {
                        profile.name
                    } else if (profile.email.isNotEmpty()) {
                        profile.email.substringBefore("@", "User")
                    } else {
                        "User"
                    }
                )

                ensureChatDocThenListen()
            }
    }

    private fun ensureChatDocThenListen() {
        val uid = profile.uid
        if (uid.isBlank()) {
            isLoading = false
            return
        }

        val ref = db.collection("supportChats").document(uid)

        // The chat document is created only when it is missing, with the owner fields captured at
        // that moment. An existing document is left as is. These callbacks do not recheck the uid.
        ref.get()
            .addOnSuccessListener { snap ->
                if (!snap.exists()) {
                    ref.set(
                        mapOf(
                            "ownerUid" to uid,
                            "ownerName" to profile.name,
                            "ownerEmail" to profile.email,
                            "ownerRole" to profile.role,
                            "createdAt" to FieldValue.serverTimestamp(),
                            "lastAt" to FieldValue.serverTimestamp(),
                            "lastMessage" to "Chat created"
                        )
                    ).addOnSuccessListener {
                        // Listening starts only after creation succeeds. On failure the error is
                        // shown and loading ends without a listener.
                        listenMessages()
                    }.addOnFailureListener {
                        errorText = "Failed to set up chat: ${it.localizedMessage}"
                        isLoading = false
                    }
                } else {
                    listenMessages()
                }
            }
            .addOnFailureListener {
                errorText = "Failed to set up chat: ${it.localizedMessage}"
                isLoading = false
            }
    }

    private fun listenMessages() {
        msgsListener?.remove()

        val uid = profile.uid
        if (uid.isBlank()) {
            isLoading = false
            return
        }

        // Results are sorted by createdAt in ascending order and capped at 500. Once a chat holds
        // more, the newest messages beyond the first 500 are left out.
        val ref = db.collection("supportChats")
            .document(uid)
            .collection("messages")
            .orderBy("createdAt")
            .limit(500)

        msgsListener = ref.addSnapshotListener { snap, err ->
            if (err != null) {
                // On a listener error the previous message list stays shown and loading ends.
                errorText = "⚠️ ${err.localizedMessage}"
                isLoading = false
                return@addSnapshotListener
            }

            // A null snapshot is treated as no documents, which gives an empty list.
            val docs = snap?.documents.orEmpty()

            // Every snapshot rebuilds the whole list. A missing text or senderUid becomes "" and a
            // missing createdAt becomes null. Without a senderName, the sender is labelled "Me"
            // when the senderUid matches the profile, otherwise "Admin".
            messages = docs.map { d ->
                val data = d.data.orEmpty()

                SupportChatMessage(
                    id = d.id,
                    text = data["text"] as? String ?: "",
                    senderUid = data["senderUid"] as? String ?: "",
                    senderName = data["senderName"] as? String
                        ?: if ((data["senderUid"] as? String ?: "") == profile.uid) "Me" else "Admin",
                    createdAt = (data["createdAt"] as? Timestamp)?.toDate()
                )
            }

            // isReady turns true only after the first snapshot that arrives without an error.
            isReady = true
            isLoading = false
        }
    }

    fun setInput(text: String) {
        inputText = text
    }

    fun clearError() {
        errorText = null
    }

    fun sendMessage() {
        val text = inputText.trim()
        val uid = profile.uid

        if (text.isEmpty() || uid.isBlank() || profile.isAdmin) {
            return
        }

        // The input is cleared before the write finishes. If the write fails, only errorText
        // reports it.
        inputText = ""

        val chatRef = db.collection("supportChats").document(uid)
        val msgRef = chatRef.collection("messages").document()

        msgRef.set(
            mapOf(
                "text" to text,
                "senderUid" to uid,
                "senderName" to if (profile.name.isNotBlank()) {
                    profile.name
                } else {
                    profile.email.ifBlank { "User" }
                },
                "createdAt" to FieldValue.serverTimestamp()
            )
        ).addOnFailureListener {
            errorText = "Send failed: ${it.localizedMessage}"
        }.addOnSuccessListener {
            // The summary is merged only after the message write succeeds. The merge keeps
            // ownerUid and createdAt, and stores at most 120 characters. A 300-character message
            // is saved in full, but lastMessage holds only its first 120 characters.
            chatRef.set(
                mapOf(
                    "ownerName" to profile.name,
                    "ownerEmail" to profile.email,
                    "ownerRole" to profile.role,
                    "lastMessage" to text.take(120),
                    "lastAt" to FieldValue.serverTimestamp()
                ),
                SetOptions.merge()
            ).addOnFailureListener {
                errorText = "Chat summary update failed: ${it.localizedMessage}"
            }
        }
    }

    fun deleteMessage(message: SupportChatMessage) {
        // Only the user's own messages can be deleted, and only inside their own chat. The message
        // disappears from the screen when the snapshot listener sees the deletion.
        if (message.senderUid != profile.uid) {
            return
        }

        db.collection("supportChats")
            .document(profile.uid)
            .collection("messages")
            .document(message.id)
            .delete()
            .addOnFailureListener {
                errorText = "Delete failed: ${it.localizedMessage}"
            }
    }

    fun formattedTime(date: Date?): String {
        // A null date gives an empty string. Otherwise the output is 24-hour time, then the day
        // and abbreviated month in the device locale.
        if (date == null) return ""
        val sdf = SimpleDateFormat("HH:mm · dd MMM", Locale.getDefault())
        return sdf.format(date)
    }
}
