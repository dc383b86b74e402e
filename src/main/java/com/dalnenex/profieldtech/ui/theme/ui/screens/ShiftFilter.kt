/*
 * Lists five shift filters, each paired with a fixed label string.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

enum class ShiftFilter(val label: String) {
    ALL("All shifts"),
    MY_ORG("My org"),
    ACCEPTED("Accepted"),
    CLOCKED_IN("Clocked in"),
    COMPLETED("Completed")
}
