/*
 * Holds the signed-in Firebase user id, an access state and a block message as StateFlows for
 * screens to observe. The auth listener registered in init keeps the uid current and drops the
 * state to SIGNED_OUT on sign-out. markAllowed and markBlocked set the state and message together.
 * signOut clears both, and onCleared unregisters the listener.
 */
package com.dalnenex.profieldtech.session

import android.content.Context

import androidx.lifecycle.ViewModel

import com.dalnenex.profieldtech.fcm.ProfieldMessagingService
import com.google.firebase.auth.FirebaseAuth

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class SessionViewModel : ViewModel() {

    private val auth = FirebaseAuth.getInstance()

    private val _uid = MutableStateFlow<String?>(auth.currentUser?.uid)
    val uid: StateFlow<String?> = _uid

    private val _accessState = MutableStateFlow(AccessState.SIGNED_OUT)
    val accessState: StateFlow<AccessState> = _accessState

    private val _blockedMessage = MutableStateFlow<String?>(null)
    val blockedMessage: StateFlow<String?> = _blockedMessage

    // A blocked state survives sign-out so the block message stays visible.
    private val listener = FirebaseAuth.AuthStateListener { firebaseAuth ->
        _uid.value = firebaseAuth.currentUser?.uid

        if (firebaseAuth.currentUser == null && _accessState.value != AccessState.BLOCKED) {
            _accessState.value = AccessState.SIGNED_OUT
        }
    }

    init {
        auth.addAuthStateListener(listener)
    }

    fun refreshCurrentUser() {
        _uid.value = auth.currentUser?.uid
    }

    fun markAllowed(context: Context? = null) {
        _blockedMessage.value = null
        _accessState.value = AccessState.ALLOWED

        // With no context, the state still becomes ALLOWED but the messaging sync is skipped.
        context?.let { ProfieldMessagingService.syncAfterLogin(it) }
    }

    fun markBlocked(message: String) {
        _blockedMessage.value = message
        _accessState.value = AccessState.BLOCKED
    }

    fun signOut() {
        try {
            auth.signOut()
        } catch (e: Exception) {
        }
        // Runs even when auth.signOut throws, so uid shows whatever user Firebase still reports.
        refreshCurrentUser()

        // An explicit sign-out also leaves BLOCKED, so the blocked message's button leads back to
        // the login form.
        _blockedMessage.value = null
        _accessState.value = AccessState.SIGNED_OUT
    }

    override fun onCleared() {
        super.onCleared()
        // Without this, the listener would keep writing into this ViewModel's flows after it is
        // cleared.
        auth.removeAuthStateListener(listener)
    }
}
