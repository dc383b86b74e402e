package com.dalnenex.profieldtech.ui.theme.ui.screens

/** (title, message) pair for a toast banner. */
data class ToastBanner(val title: String, val message: String)
