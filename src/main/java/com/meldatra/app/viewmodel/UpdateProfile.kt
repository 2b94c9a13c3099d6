/*
 * Extension on VChatViewModel that reads apiClient and accounts, writes the merged result back
 * under the account's email, and persists only after a successful merge.
 */
package com.meldatra.app.viewmodel

import android.app.Application
import android.net.Uri
import com.meldatra.app.model.UserAccount
import com.meldatra.app.network.VChatApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Syncs the edited profile to the backend, then patches the local account
// with whatever the server returned. Compression of the new avatar runs off
// the main thread.
suspend fun VChatViewModel.runUpdateProfile(
    avatarChanged: Boolean,
    newName: String,
    newHandle: String,
    newPassword: String,
    acc: UserAccount,
    newAvatarUri: String,
) {
    // When the avatar is unchanged, an empty string is sent instead of image data.
    val avatarB64 = if (avatarChanged)
        withContext(Dispatchers.IO) {
            VChatApiClient.compressUriToBase64(getApplication<Application>(), Uri.parse(newAvatarUri))
        }
    else ""
    val res = apiClient.updateProfile(newName.trim(), newHandle.trim(), avatarB64, newPassword)
    val u = res.json?.optJSONObject("user")
    if (res.ok && u != null) {
        // If accounts has no entry for this email, the server response is discarded.
        val cur = accounts[acc.email] ?: return
        // Blank fields in the response keep the current values, and a non-blank avatar_url is
        // resolved through absoluteUrl.
        accounts[acc.email] = cur.copy(
            name      = u.optString("name").ifBlank { cur.name },
            handle    = u.optString("handle").ifBlank { cur.handle },
            avatarUri = u.optString("avatar_url").let { if (it.isNotBlank()) absoluteUrl(it) else cur.avatarUri }
        )
        persist()
    }
}
