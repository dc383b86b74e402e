// Stand-in for Firebase Authentication: in-memory email/password accounts, for running the app here.
// Stand-in-only members for tests: FirebaseAuth.markEmailVerified, setCustomClaims,
// verificationEmailsSent.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

/**
 * Extends Exception directly, whereas Firebase's FirebaseAuthException extends FirebaseException.
 */
open class FirebaseAuthException(val errorCode: String, message: String) : Exception(message)

class AuthResult internal constructor(val user: FirebaseUser?)

class GetTokenResult internal constructor(val token: String?, val claims: Map<String, Any>)

class FirebaseUser internal constructor(private val account: FirebaseAuth.Account) {
    val uid: String get() = account.uid
    val email: String? get() = account.email
    val isEmailVerified: Boolean get() = account.verified

    /**
     * The token is a plain string made from the uid and the clock, not a signed JWT as Firebase
     * returns. claims holds only what setCustomClaims set, without the standard token claims.
     */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> =
        Tasks.forResult(GetTokenResult("standin.${account.uid}.${System.currentTimeMillis()}", HashMap(account.claims)))

    /**
     * No email is sent, unlike Firebase; the call only adds to the count read by
     * verificationEmailsSent.
     */
    fun sendEmailVerification(): Task<Void?> {
        synchronized(account) { account.verificationEmails++ }
        return Tasks.forResult(null)
    }
}

class FirebaseAuth private constructor() {

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    internal class Account(val uid: String, val email: String, val password: String) {
        @Volatile var verified = false
        @Volatile var claims: Map<String, Any> = emptyMap()
        var verificationEmails = 0
        val user = FirebaseUser(this)
    }

    /**
     * Accounts exist only in memory for the life of the process, with no server behind them.
     * Unlike Firebase, no sign-in is kept across restarts.
     */
    private val accounts = LinkedHashMap<String, Account>() // by lower-cased email
    private val listeners = LinkedHashSet<AuthStateListener>()
    @Volatile private var current: Account? = null

    val currentUser: FirebaseUser? get() = current?.user

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = synchronized(this) {
        val key = email.lowercase()
        when {
            key.isEmpty() || password.isEmpty() -> fail("ERROR_INVALID_CREDENTIAL", "Given String is empty or null")
            !key.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) ->
                fail("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
            password.length < 6 ->
                fail("ERROR_WEAK_PASSWORD", "The given password is invalid. [ Password should be at least 6 characters ]")
            key in accounts -> fail("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.")
            else -> {
                val uid = UUID.randomUUID().toString().replace("-", "").take(28)
                signIn(Account(uid, key, password).also { accounts[key] = it })
            }
        }
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = synchronized(this) {
        val key = email.lowercase()
        val account = accounts[key]
        when {
            key.isEmpty() || password.isEmpty() -> fail("ERROR_INVALID_CREDENTIAL", "Given String is empty or null")
            account == null -> fail(
                "ERROR_USER_NOT_FOUND",
                "There is no user record corresponding to this identifier. The user may have been deleted."
            )
            account.password != password ->
                fail("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password.")
            else -> signIn(account)
        }
    }

    fun signOut() {
        synchronized(this) {
            if (current == null) return
            current = null
            notifyListeners()
        }
    }

    fun addAuthStateListener(listener: AuthStateListener) {
        synchronized(this) { listeners.add(listener) }
        post(listener)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        synchronized(this) { listeners.remove(listener) }
    }

    /** Stand-in only: marks the account's email as verified. */
    fun markEmailVerified(uid: String) {
        account(uid).verified = true
    }

    /** Stand-in only: the custom claims that getIdToken(...).claims returns for this account. */
    fun setCustomClaims(uid: String, claims: Map<String, Any>) {
        account(uid).claims = HashMap(claims)
    }

    /** Stand-in only: how many times sendEmailVerification() was called for this account. */
    fun verificationEmailsSent(uid: String): Int = account(uid).let { synchronized(it) { it.verificationEmails } }

    private fun account(uid: String): Account = synchronized(this) {
        accounts.values.firstOrNull { it.uid == uid } ?: throw IllegalArgumentException("No account with uid $uid")
    }

    private fun fail(code: String, message: String): Task<AuthResult> = Tasks.forException(FirebaseAuthException(code, message))

    private fun signIn(account: Account): Task<AuthResult> {
        current = account
        notifyListeners()
        return Tasks.forResult(AuthResult(account.user))
    }

    private fun notifyListeners() = listeners.toList().forEach { post(it) }

    // Listeners run on the main thread, and only while still registered.
    private fun post(listener: AuthStateListener) {
        val run = Runnable { if (synchronized(this) { listener in listeners }) listener.onAuthStateChanged(this) }
        val looper = Looper.getMainLooper()
        if (looper == null) run.run() else Handler(looper).post(run)
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
