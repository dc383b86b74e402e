/*
 * Enumerates the two task tab values, DAY and UPCOMING, whose ordinals follow this declaration
 * order.
 */
package com.dalnenex.profieldtech.ui.theme.ui.screens

enum class TasksTab { DAY, UPCOMING }
