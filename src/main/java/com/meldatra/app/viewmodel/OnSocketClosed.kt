/*
 * Marks the live socket disconnected, then asks for a scheduled reconnect attempt.
 */
package com.meldatra.app.viewmodel

internal fun VChatViewModel.onSocketClosed(gen: Int) {
    // Ignore callbacks from a socket that has since been replaced
    if (gen != wsGeneration) return
    onlineConnected = false
    scheduleReconnect()
}
