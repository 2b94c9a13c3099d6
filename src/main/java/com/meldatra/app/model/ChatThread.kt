/*
 * Holds one conversation with its type, unread count and message list; all fields but id, name and
 * type have defaults, so copy() can change single fields.
 */
package com.meldatra.app.model

data class ChatThread(
    val id: String,
    val name: String,
    val handle: String = "",
    val type: ChatType,
    val colorHex: Long = 0xFF2481CC,
    val pinned: Boolean = false,
    val secretBurnSeconds: Int = 0,
    val unreadCount: Int = 0,
    val messages: List<ChatMessage> = emptyList(),
    val remoteId: String = "",
    val lastMessage: String = "",
    val lastTime: String = ""
)
