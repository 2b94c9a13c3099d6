/*
 * Sends a queued message and reconciles the chat. On success the tempId placeholder is replaced by
 * the server message; otherwise the placeholder is marked failed. Any image is encoded off the
 * main thread first.
 */
package com.meldatra.app.viewmodel

import android.net.Uri
import com.meldatra.app.model.ChatMessage
import com.meldatra.app.network.VChatApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun VChatViewModel.sendAndApply(
    msg: ChatMessage,
    remoteChatId: Long?,
    replyPreview: String?,
    burn: Int,
    chatId: String,
    tempId: String
) {
    val imageBase64 = if (!msg.imageUri.isNullOrBlank()) withContext(Dispatchers.IO) {
        VChatApiClient.compressUriToBase64(getApplication(), Uri.parse(msg.imageUri))
    } else ""
    val res = apiClient.sendMessage(remoteChatId!!, msg.text, imageBase64, replyPreview ?: "")
    val dto = res.json?.optJSONObject("message")
    val index = chats.indexOfFirst { it.id == chatId }
    // The chat is looked up again after the network call; if it was removed meanwhile, nothing is
    // changed or persisted.
    if (index < 0) return
    val c = chats[index]
    if (res.ok && dto != null) {
        // Fields the server omits fall back to the local image and reply preview.
        val serverMessage = parseServerMessage(dto).let { it.copy(imageUri = it.imageUri ?: msg.imageUri, replyPreview = it.replyPreview ?: msg.replyPreview) }
        val list = c.messages.toMutableList()
        val idx = list.indexOfFirst { it.id == tempId }
        // If the placeholder is gone, the server message is appended unless one with its id
        // already exists.
        if (idx >= 0) list[idx] = serverMessage
        else if (list.none { it.id == serverMessage.id }) list.add(serverMessage)
        chats[index] = c.copy(messages = list, lastMessage = previewText(serverMessage), lastTime = serverMessage.time)
        if (burn > 0) startBurnCountdown(chatId, serverMessage.id, burn)
    } else {
        val list = c.messages.map { if (it.id == tempId) it.copy(sendFailed = true) else it }
        chats[index] = c.copy(messages = list)
    }
    persist()
}
