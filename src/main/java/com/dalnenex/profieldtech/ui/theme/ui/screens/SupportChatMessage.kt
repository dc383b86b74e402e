package com.dalnenex.profieldtech.ui.theme.ui.screens

import java.util.Date

/* =================================================
   FIRESTORE MODELS
================================================= */
data class SupportChatMessage(
    val id: String,
    val text: String,
    val senderUid: String,
    val senderName: String,
    val createdAt: Date?
)
