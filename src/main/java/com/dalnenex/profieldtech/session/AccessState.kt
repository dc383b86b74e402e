package com.dalnenex.profieldtech.session

/**
 * BLOCKED outlives sign-out; only markAllowed moves the state out of it.
 */
enum class AccessState {
    SIGNED_OUT,
    ALLOWED,
    BLOCKED
}
