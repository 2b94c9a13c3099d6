/*
 * Extension on VChatViewModel that rewrites the matching entry in chats on every tick, replacing
 * it with a copy rather than editing it in place.
 */
package com.meldatra.app.viewmodel

import kotlinx.coroutines.delay

// Runs the self-destruct countdown for a disappearing message. Counts down
// once per second, removing the message at zero. Stops early if the chat or
// the message is no longer present.
suspend fun VChatViewModel.runBurnCountdown(burn: Int, chatId: String, msgId: String) {
    // A zero or negative burn value means the message never expires.
    if (burn <= 0) return
    var left = burn
    while (true) {
        delay(1000)
        left -= 1
        val idx = chats.indexOfFirst { it.id == chatId }
        // Chat no longer exists: nothing left to count down.
        if (idx < 0) return
        // If the message has already been removed, the loop ends without persisting.
        if (chats[idx].messages.none { it.id == msgId }) return
        // With burn = 3, the ticks set burnLeftSeconds to 2 and then 1, and the third tick removes the
        // message.
        chats[idx] = chats[idx].copy(
            messages = if (left <= 0) chats[idx].messages.filterNot { it.id == msgId }
                       else chats[idx].messages.map { if (it.id == msgId) it.copy(burnLeftSeconds = left) else it }
        )
        // persist only at the very end
        if (left <= 0) { persist(); return }
    }
}
