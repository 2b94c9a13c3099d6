/*
 * Holds everything LocalStore saves and restores as one value. Its defaults match load's
 * fallbacks, so missing keys read the same as an empty snapshot.
 */
package com.meldatra.app.data

import com.meldatra.app.model.ChatThread
import com.meldatra.app.model.ContactItem
import com.meldatra.app.model.UserAccount

data class PersistedSnapshot(
    val darkMode: Boolean = false,
    val glassBlurDp: Float = 28f,
    val currentUserEmail: String = "",
    val accounts: Map<String, UserAccount> = emptyMap(),
    val chats: List<ChatThread> = emptyList(),
    val contacts: List<ContactItem> = emptyList(),
    val authToken: String = "",
    val serverUrl: String = "",
    val myUserId: Long = 0L
)
