package com.dalnenex.profieldtech.session

/**
 * BLOCKED outlives an auth sign-out; only markAllowed or an explicit signOut moves the state out of it.
 */
enum class AccessState {
    SIGNED_OUT,
    ALLOWED,
    BLOCKED
}
