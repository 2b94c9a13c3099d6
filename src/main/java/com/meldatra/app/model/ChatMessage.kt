/*
 * Holds one immutable chat message; every field after time has a default (null, zero, false or
 * empty), so callers set only what applies.
 */
package com.meldatra.app.model

data class ChatMessage(
    val id: String,
    val text: String,
    val time: String,
    val imageUri: String? = null,
    val replyPreview: String? = null,
    val reactions: Map<String, Int> = emptyMap(),
    val burnLeftSeconds: Int = 0,
    val sendFailed: Boolean = false,
    val senderId: Long = 0L,
    val senderName: String = ""
)
