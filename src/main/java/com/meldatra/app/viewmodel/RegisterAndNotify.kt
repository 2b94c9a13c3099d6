/*
 * Registers an account and reports the outcome through onResult: null after onAuthSuccess has run,
 * or an error message on failure. Any chosen avatar is encoded off the main thread before the
 * request.
 */
package com.meldatra.app.viewmodel

import android.net.Uri
import com.meldatra.app.network.VChatApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun VChatViewModel.registerAndNotify(
    avatarUri: String,
    cleanName: String,
    cleanEmail: String,
    password: String,
    onResult: (String?) -> Unit
) {
    val avatarB64 = if (avatarUri.isNotBlank()) withContext(Dispatchers.IO) {
        VChatApiClient.compressUriToBase64(getApplication(), Uri.parse(avatarUri))
    } else ""
    val res = apiClient.register(cleanEmail, password, cleanName, avatarB64)
    // authBusy is cleared before both branches, so success and failure alike end the busy state.
    authBusy = false
    if (res.ok && res.json != null) {
        val token = res.json.optString("token")
        onAuthSuccess(token, res.json.optJSONObject("user"), cleanEmail, cleanName, avatarUri, password)
        onResult(null)
    } else {
        onResult(res.error ?: "注册失败，请稍后重试")
    }
}
