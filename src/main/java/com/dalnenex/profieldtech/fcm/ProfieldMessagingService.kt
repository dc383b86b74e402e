package com.dalnenex.profieldtech.fcm

import android.content.Context
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService

/**
 * Keeps the install's messaging token on users/{uid} as "fcmToken", so the backend can reach the
 * signed-in user. Nothing is written while signed out.
 */
class ProfieldMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        saveToken(token)
    }

    companion object {

        /**
         * Fetches the current token and stores it. The write is not awaited, and a failed token
         * fetch is ignored; the next login or token refresh tries again.
         */
        @Suppress("UNUSED_PARAMETER")
        fun syncAfterLogin(context: Context) {
            if (FirebaseAuth.getInstance().currentUser == null) return
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token -> saveToken(token) }
        }

        // The uid is read when the token arrives, so a sign-out in between skips the write. Merge
        // keeps the rest of the user document.
        private fun saveToken(token: String) {
            val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
            FirebaseFirestore.getInstance().collection("users").document(uid)
                .set(mapOf("fcmToken" to token), SetOptions.merge())
        }
    }
}
