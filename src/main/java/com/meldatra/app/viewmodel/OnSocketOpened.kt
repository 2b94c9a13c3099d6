/*
 * Marks the live socket as connected and clears the reconnect retry count.
 */
package com.meldatra.app.viewmodel

internal fun VChatViewModel.onSocketOpened(gen: Int) {
    // Ignore callbacks from a socket that has since been replaced
    if (gen != wsGeneration) return
    onlineConnected = true
    wsRetry = 0
}
