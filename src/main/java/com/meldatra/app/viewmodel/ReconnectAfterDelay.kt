/*
 * After waiting, reconnects only while keepSocket holds and a token is present.
 */
package com.meldatra.app.viewmodel

import kotlinx.coroutines.delay

internal suspend fun VChatViewModel.reconnectAfterDelay(waitMs: Long) {
    delay(waitMs)
    if (keepSocket && !authToken.isBlank()) connectSocket(true)
}
