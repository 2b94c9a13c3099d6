/*
 * Keeps the chat app's screen state as Compose state and links it to a local snapshot store, an
 * HTTP client and a WebSocket. The init block restores the saved snapshot first. When both a token
 * and an email were saved, it then syncs chats and opens the socket. Each mutation replaces a
 * ChatThread in `chats` with a modified copy and then calls persist(), which writes the whole
 * snapshot again. Sent messages appear at once under a temporary id. That id is later swapped for
 * the server's message, either from the HTTP reply or from the WebSocket echo. Socket callbacks
 * are filtered by a generation counter, and reconnects use a capped backoff.
 */
package com.meldatra.app.viewmodel

import android.app.Application
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.meldatra.app.data.LocalStore
import com.meldatra.app.data.PersistedSnapshot
import com.meldatra.app.model.BottomNavTab
import com.meldatra.app.model.ChatMessage
import com.meldatra.app.model.ChatThread
import com.meldatra.app.model.ChatType
import com.meldatra.app.model.ContactItem
import com.meldatra.app.model.UserAccount
import com.meldatra.app.model.UserSearchItem
import com.meldatra.app.network.VChatApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class VChatViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * All persistence goes through this store. load() runs once in init, save() runs in persist(),
     * and clear() runs in resetAllLocalData().
     */
    private val store = LocalStore(application.applicationContext)

    // ── Navigation ────────────────────────────────────────────────
    var activeTab by mutableStateOf(BottomNavTab.CHATS)
    var activeFolder by mutableStateOf("ALL")
    /**
     * Null means no chat is open. appendIncomingMessage compares this with the chat id to decide
     * whether to raise the unread count.
     */
    var activeChatId by mutableStateOf<String?>(null)

    // ── Settings ──────────────────────────────────────────────────
    var darkMode by mutableStateOf(false)
    /**
     * The default of 28 is also what resetAllLocalData restores.
     */
    var glassBlurDp by mutableFloatStateOf(28f)

    // ── Auth ──────────────────────────────────────────────────────
    var currentUserEmail by mutableStateOf("")
    /**
     * Most network entry points push this value into apiClient before their request, so an edited
     * URL takes effect on the next call.
     */
    var serverUrl by mutableStateOf(DEFAULT_SERVER_URL)
    /**
     * Set true only by onOpen of the current socket generation. It is set false by that
     * generation's onClose and by stopWebSocket, and onAppForeground reads it to decide whether to
     * reconnect.
     */
    var onlineConnected by mutableStateOf(false)
    /**
     * Blocks a second register/login while one is in flight. It is cleared as soon as the response
     * arrives, before the result is handled.
     */
    var authBusy by mutableStateOf(false)
    /**
     * Zero or less means unknown. It is filled from the server's user id, or from the token by
     * ensureMyUserId.
     */
    var myUserId by mutableStateOf(0L)

    // ── User search ───────────────────────────────────────────────
    var userSearchResults by mutableStateOf<List<UserSearchItem>>(emptyList())
    var searching by mutableStateOf(false)

    // ── Data ──────────────────────────────────────────────────────
    internal val apiClient = VChatApiClient()
    /**
     * A blank token makes the model work locally: createChat stays local, and sync, search and
     * socket calls return early.
     */
    internal var authToken = ""
    private var searchJob: Job? = null
    /**
     * Keyed by the email the server returned, or by the lowercased input email. This is a plain
     * map, so changes here do not trigger recomposition.
     */
    val accounts = mutableMapOf<String, UserAccount>()
    /**
     * Elements are replaced, never mutated, so Compose sees each change. Code that finds an index
     * before a suspension point looks the chat up again afterwards, because the list may have
     * changed.
     */
    val chats = mutableStateListOf<ChatThread>()
    val contacts = mutableStateListOf<ContactItem>()

    /**
     * Colors are picked by list size modulo the palette size. For example, with 7 chats the new
     * thread gets index 7 % 6 = 1.
     */
    private val avatarPalette = listOf(
        0xFF2481CC, 0xFF2E9E5B, 0xFFD97706, 0xFF7C3AED, 0xFFDC2626, 0xFF0D9488
    )

    /**
     * The base URL and token must reach apiClient before ensureMyUserId and any network call.
     * Restoring the saved chat when the snapshot has none means the list is never empty after
     * init.
     */
    init {
        val snap = store.load()
        darkMode = snap.darkMode
        glassBlurDp = snap.glassBlurDp
        currentUserEmail = snap.currentUserEmail
        serverUrl = snap.serverUrl.ifBlank { DEFAULT_SERVER_URL }
        apiClient.setBaseUrl(serverUrl)
        authToken = snap.authToken
        apiClient.setAuthToken(authToken)
        myUserId = snap.myUserId
        accounts.putAll(snap.accounts)
        if (snap.chats.isEmpty()) chats.add(defaultSavedChat()) else chats.addAll(snap.chats)
        contacts.addAll(snap.contacts)
        // This may persist right away when the uid is recovered from the token.
        ensureMyUserId()
        // Both values are required, so a stored token without a current email stays offline until
        // login.
        if (authToken.isNotBlank() && currentUserEmail.isNotBlank()) {
            syncRemoteChats()
            startWebSocket()
        }
    }

    /**
     * Null when no one is signed in, or when the email has no stored account.
     */
    val currentAccount: UserAccount?
        get() = accounts[currentUserEmail]

    /** myUserId 缺失时，从 JWT 解析 uid 兜底 */
    private fun ensureMyUserId() {
        // Runs only when the id is missing and a token exists, so a valid stored id is never
        // overwritten.
        if (myUserId <= 0L && authToken.isNotBlank()) {
            val uid = decodeUidFromToken(authToken)
            if (uid > 0) {
                myUserId = uid
                persist()
            }
        }
    }

    /**
     * Takes the second dot-separated segment of the token, pads it, Base64-decodes it, parses it
     * as JSON and reads "uid". Any failure at any step gives 0.
     */
    private fun decodeUidFromToken(token: String): Long {
        return try {
            val parts = token.split(".")
            if (parts.size < 2 || parts[1].isBlank()) return 0L
            var seg = parts[1]
            // Pads to a multiple of 4. For example, a 10-character segment gets two '=' to reach
            // 12.
            while (seg.length % 4 != 0) seg += "="
            val raw = try {
                Base64.decode(seg, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
            } catch (_: Exception) {
                // Fallback for decoders that reject the URL-safe flags: it maps '-' and '_' to the
                // standard alphabet and decodes again.
                Base64.decode(seg.replace('-', '+').replace('_', '/'), Base64.DEFAULT)
            }
            JSONObject(String(raw)).optLong("uid", 0L)
        } catch (_: Exception) {
            0L
        }
    }

    /**
     * The id "saved" has special handling: deleteChat refuses it, and server chats of type SAVED
     * are mapped onto it.
     */
    private fun defaultSavedChat() = ChatThread(
        id = "saved", name = "收藏夹", handle = "Saved Messages",
        type = ChatType.SAVED, colorHex = 0xFF2481CC, pinned = true
    )

    /**
     * Writes the full snapshot on every call. toMap()/toList() hand the store fixed copies rather
     * than the live collections.
     */
    internal fun persist() {
        store.save(
            PersistedSnapshot(
                darkMode = darkMode,
                glassBlurDp = glassBlurDp,
                currentUserEmail = currentUserEmail,
                accounts = accounts.toMap(),
                chats = chats.toList(),
                contacts = contacts.toList(),
                authToken = authToken,
                serverUrl = serverUrl,
                myUserId = myUserId
            )
        )
    }

    /**
     * Each digest byte becomes two lowercase hex digits, so the result is always 64 characters.
     */
    private fun sha256(input: String): String =
        MessageDigest.getInstance("SHA-256").digest(input.toByteArray())
            .joinToString("") { "%02x".format(it) }

    /**
     * Hours and minutes only, with no date. Messages on different days can show the same time.
     */
    private fun nowTime() =
        SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())

    /**
     * Text takes priority. The image placeholder is used only when there is an image and the text
     * is blank.
     */
    internal fun previewText(msg: ChatMessage): String =
        if (!msg.imageUri.isNullOrBlank() && msg.text.isBlank()) "[图片]" else msg.text

    /**
     * Returns absolute http(s) paths as they are. Relative paths are joined to the client's base
     * URL, then serverUrl, then the default, with exactly one slash. For example, "img/a.png" and
     * "/img/a.png" both end up as base + "/img/a.png".
     */
    internal fun absoluteUrl(path: String): String {
        val p = path.trim()
        if (p.isEmpty()) return ""
        if (p.startsWith("http://") || p.startsWith("https://")) return p
        // Trailing slashes are trimmed here, so the join never produces a double slash.
        val base = (apiClient.getBaseUrl().ifBlank { serverUrl }).trim().trimEnd('/')
        val host = base.ifBlank { DEFAULT_SERVER_URL }
        return if (p.startsWith("/")) "$host$p" else "$host/$p"
    }

    // ── Auth ──────────────────────────────────────────────────────

    fun register(name: String, email: String, password: String, avatarUri: String, onResult: (String?) -> Unit = {}) {
        // Checks run in order: name, email format, then password length. Each failure reports
        // through onResult and stops.
        val cleanName = name.trim()
        val cleanEmail = email.trim().lowercase(Locale.getDefault())
        if (cleanName.isEmpty()) { onResult("请输入你的名字"); return }
        if (!Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$").matches(cleanEmail)) { onResult("请输入有效的邮箱地址"); return }
        if (password.length < 6) { onResult("密码至少 6 位"); return }
        // A busy call returns without calling onResult.
        if (authBusy) return
        authBusy = true
        apiClient.setBaseUrl(serverUrl)
        viewModelScope.launch {
            val res = apiClient.register(cleanEmail, password, cleanName, "")
            authBusy = false
            val json = res.json
            if (res.ok && json != null) {
                var avatar: String = avatarUri
                val token = json.optString("token")
                val userJson = json.optJSONObject("user")
                // The avatar upload needs the auth token, so it is only tried when the server
                // returned one.
                if (token.isNotEmpty()) {
                    apiClient.setAuthToken(token)
                    authToken = token
                    // 有头像就直接上传，失败就重试一次
                    if (avatarUri.isNotBlank()) {
                        // The picked image's data is uploaded, encoded off the main thread.
                        val avatarB64 = withContext(Dispatchers.IO) {
                            VChatApiClient.compressUriToBase64(getApplication(), Uri.parse(avatarUri))
                        }
                        // Uses the returned avatar_url, or keeps the local URI when the upload
                        // succeeds without a URL.
                        val avatarRes = apiClient.uploadAvatar(avatarB64)
                        if (avatarRes.ok) {
                            avatar = avatarRes.json?.optString("avatar_url").orEmpty().ifBlank { avatarUri }
                        } else {
                            // 重试一次
                            val retry = apiClient.uploadAvatar(avatarB64)
                            // After a second failure the local URI is kept as the avatar.
                            avatar = if (retry.ok) retry.json?.optString("avatar_url").orEmpty().ifBlank { avatarUri } else avatarUri
                        }
                    }
                }
                // onAuthSuccess prefers an avatar_url inside the user JSON over the avatar passed
                // here.
                onAuthSuccess(token, userJson, cleanEmail, cleanName, avatar, password)
                onResult(null)
            } else {
                val err = res.error ?: "注册失败"
                // The error text is matched by substring. A duplicate-email error becomes a
                // contact entry plus a message instead of a plain failure.
                if (err.contains("exist", ignoreCase = true) || err.contains("already", ignoreCase = true) || err.contains("存在")) {
                    addContact(cleanName, "", cleanEmail)
                    onResult("邮箱已注册，已添加到联系人")
                } else {
                    onResult(err)
                }
            }
        }
    }

    fun login(email: String, password: String, onResult: (String?) -> Unit = {}) {
        val cleanEmail = email.trim().lowercase(Locale.getDefault())
        if (!Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$").matches(cleanEmail)) { onResult("请输入有效的邮箱地址"); return }
        if (password.isBlank()) { onResult("请输入密码"); return }
        if (authBusy) return
        authBusy = true
        apiClient.setBaseUrl(serverUrl)
        viewModelScope.launch {
            val res = apiClient.login(cleanEmail, password)
            authBusy = false
            val json = res.json
            if (res.ok && json != null) {
                val token = json.optString("token")
                // Login has no name input, so the email stands in as the fallback name.
                onAuthSuccess(token, json.optJSONObject("user"), cleanEmail, cleanEmail, "", password)
                onResult(null)
            } else {
                onResult(res.error ?: "登录失败，请检查邮箱与密码")
            }
        }
    }

    /**
     * Applies a successful auth: it stores the token, builds the account from the server user (or
     * the fallbacks), and makes it current. It persists before starting network work, so a restart
     * restores the session even if sync fails.
     */
    internal fun onAuthSuccess(
        token: String,
        user: JSONObject?,
        fallbackEmail: String,
        fallbackName: String,
        fallbackAvatar: String,
        password: String
    ) {
        authToken = token
        apiClient.setAuthToken(token)
        // A null user, or one without "id", gives 0, which ensureMyUserId then tries to fill from
        // the token.
        myUserId = user?.optLong("id") ?: 0L
        val email = user?.optString("email")?.takeIf { it.isNotBlank() } ?: fallbackEmail
        val name = user?.optString("name")?.takeIf { it.isNotBlank() } ?: fallbackName
        val handle = user?.optString("handle").orEmpty()
        val avatarUrl = user?.optString("avatar_url").orEmpty()
        // A server avatar path is made absolute. Without one, the caller's local or uploaded value
        // is used.
        val avatar = if (avatarUrl.isNotBlank()) absoluteUrl(avatarUrl) else fallbackAvatar
        // Only a SHA-256 hex digest of the password is kept locally.
        accounts[email] = UserAccount(email, name, handle, avatar, sha256(password))
        currentUserEmail = email
        ensureMyUserId()
        persist()
        syncRemoteChats()
        startWebSocket()
    }

    /** 修改昵称/handle/头像/密码（已登录时异步同步远端） */
    fun updateProfile(newName: String, newHandle: String, newAvatarUri: String, newPassword: String): String? {
        val acc = currentAccount ?: return "未登录"
        if (newName.isBlank()) return "名字不能为空"
        // An empty new password means "keep the old hash". A non-empty one must be at least 6
        // characters.
        if (newPassword.isNotEmpty() && newPassword.length < 6) return "新密码至少 6 位"
        // Computed before the account is overwritten, since the comparison needs the old avatar.
        val avatarChanged = newAvatarUri.isNotBlank() && newAvatarUri != acc.avatarUri
        accounts[acc.email] = acc.copy(
            name = newName.trim(),
            handle = newHandle.trim(),
            avatarUri = newAvatarUri,
            passwordHash = if (newPassword.isNotEmpty()) sha256(newPassword) else acc.passwordHash
        )
        persist()

        if (authToken.isNotBlank()) {
            viewModelScope.launch { runUpdateProfile(avatarChanged, newName, newHandle, newPassword, acc, newAvatarUri) }
        }
        return null
    }

    /**
     * The socket is stopped first, so no reconnect is scheduled for the old session. Accounts and
     * contacts are kept. Chats are reduced to a fresh saved chat.
     */
    fun signOut() {
        stopWebSocket()
        authToken = ""
        apiClient.setAuthToken("")
        myUserId = 0L
        currentUserEmail = ""
        activeChatId = null
        searchJob?.cancel()
        searching = false
        userSearchResults = emptyList()
        chats.clear()
        chats.add(defaultSavedChat())
        persist()
    }

    // ── Chat management ───────────────────────────────────────────

    /**
     * 创建会话：已登录时经服务端创建（可附对方邮箱），未登录时仅在本地创建。
     */
    fun createChat(name: String, type: ChatType, peerEmail: String = "", onResult: (String?) -> Unit = {}) {
        val cleanName = name.trim()
        val cleanPeer = peerEmail.trim().lowercase(Locale.getDefault())
        if (cleanName.isEmpty() && cleanPeer.isEmpty()) { onResult("请输入名称或对方邮箱"); return }
        if (cleanPeer.isNotEmpty() && !Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$").matches(cleanPeer)) {
            onResult("请输入有效的对方邮箱"); return
        }
        // Secret chats start with a 10-second burn timer. Other types use 0.
        val burn = if (type == ChatType.SECRET) 10 else 0
        // Without a token, the chat is created locally only and has no remoteId, so its messages
        // never reach the server.
        if (authToken.isBlank()) {
            addLocalChat(cleanName, type, burn)
            onResult(null)
            return
        }
        apiClient.setBaseUrl(serverUrl)
        viewModelScope.launch {
            val res = apiClient.createChat(cleanName, serverChatType(type), cleanPeer, burn)
            val c = res.json?.optJSONObject("chat")
            if (res.ok && c != null) {
                val remoteId = c.optLong("id").toString()
                val ctype = parseChatType(c.optString("type", serverChatType(type)))
                // The server's saved chat is stored under the built-in "saved" id, so it merges
                // with the local entry instead of duplicating it.
                val localId = if (ctype == ChatType.SAVED) {
                    "saved"
                } else {
                    remoteId
                }
                val threadName = c.optString("name").ifBlank { cleanName }
                val handle = if (cleanPeer.isNotBlank()) "@$cleanPeer" else ""
                val color = avatarPalette[chats.size % avatarPalette.size]
                val thread = ChatThread(
                    id = localId,
                    name = threadName,
                    handle = handle,
                    type = ctype,
                    colorHex = color,
                    pinned = ctype == ChatType.SAVED,
                    secretBurnSeconds = c.optInt("secret_burn_seconds", burn),
                    remoteId = remoteId,
                    lastTime = c.optString("last_time")
                )
                // When the id already exists, the thread is replaced but its loaded messages are
                // kept.
                val existIdx = chats.indexOfFirst { it.id == thread.id }
                if (existIdx >= 0) chats[existIdx] = thread.copy(messages = chats[existIdx].messages)
                else chats.add(0, thread)
                activeChatId = thread.id
                persist()
                onResult(null)
            } else {
                onResult(res.error ?: "创建会话失败")
            }
        }
    }

    private fun addLocalChat(name: String, type: ChatType, burn: Int) {
        val id = "c_${System.currentTimeMillis()}"
        val thread = ChatThread(
            id = id,
            name = name.ifBlank { "新对话" },
            handle = "@${name.ifBlank { "chat" }.replace(" ", "_").lowercase(Locale.getDefault())}",
            type = type,
            colorHex = avatarPalette[chats.size % avatarPalette.size],
            secretBurnSeconds = burn
        )
        chats.add(0, thread)
        activeChatId = thread.id
        persist()
    }

    /**
     * The enum name in lowercase, e.g. SECRET becomes "secret".
     */
    private fun serverChatType(type: ChatType): String = type.name.lowercase(Locale.getDefault())

    /**
     * Case and spacing are ignored, e.g. " Secret " becomes SECRET. Unknown values fall back to
     * PRIVATE.
     */
    private fun parseChatType(raw: String): ChatType {
        val value = raw.trim().lowercase(Locale.getDefault())
        if (value == "saved") return ChatType.SAVED
        return runCatching { ChatType.valueOf(value.uppercase(Locale.getDefault())) }.getOrDefault(ChatType.PRIVATE)
    }

    /**
     * activeChatId is set even when the id is not found. The snapshot is saved only when the
     * unread count actually changes. Remote messages are then reloaded for chats with a numeric
     * remoteId.
     */
    fun openChat(chatId: String) {
        activeChatId = chatId
        val idx = chats.indexOfFirst { it.id == chatId }
        if (idx < 0) return
        if (chats[idx].unreadCount != 0) {
            chats[idx] = chats[idx].copy(unreadCount = 0)
            persist()
        }
        loadRemoteMessages(chatId)
    }

    fun closeChat() { activeChatId = null }

    /**
     * Removes the chat locally only. No server call is made.
     */
    fun deleteChat(chatId: String) {
        if (chatId == "saved") return
        chats.removeAll { it.id == chatId }
        if (activeChatId == chatId) activeChatId = null
        persist()
    }

    fun togglePin(chatId: String) {
        val idx = chats.indexOfFirst { it.id == chatId }
        if (idx >= 0) {
            chats[idx] = chats[idx].copy(pinned = !chats[idx].pinned)
            persist()
        }
    }

    fun clearMessages(chatId: String) {
        val idx = chats.indexOfFirst { it.id == chatId }
        if (idx >= 0) {
            chats[idx] = chats[idx].copy(messages = emptyList())
            persist()
        }
    }

    /**
     * Cycles 0→5→10→30→0. A value outside the list, e.g. 15, has indexOf -1, so it moves to index
     * 0 and becomes 0. The change is local only.
     */
    fun cycleBurnTimer(chatId: String) {
        val idx = chats.indexOfFirst { it.id == chatId }
        if (idx < 0) return
        val opts = listOf(0, 5, 10, 30)
        val cur = chats[idx].secretBurnSeconds
        val next = opts[(opts.indexOf(cur) + 1) % opts.size]
        chats[idx] = chats[idx].copy(secretBurnSeconds = next)
        persist()
    }

    // ── Messages ──────────────────────────────────────────────────

    companion object {
        /** 乐观消息 ID 前缀，WS 到达时用于匹配并替换 */
        private const val TEMP_MSG_PREFIX = "tmp_"
        const val DEFAULT_SERVER_URL = "http://10.0.2.2:8080"
        /**
         * After this many scheduled attempts, reconnecting stops until startWebSocket resets the
         * counter.
         */
        private const val MAX_WS_RETRY = 5
    }

    /**
     * Blank text is allowed when an image is attached. The burn value applies only in SECRET
     * chats.
     */
    fun sendMessage(chatId: String, text: String, imageUri: String? = null, replyPreview: String? = null) {
        val cleanText = text.trim()
        if (cleanText.isEmpty() && imageUri.isNullOrBlank()) return
        val idx = chats.indexOfFirst { it.id == chatId }
        if (idx < 0) return
        val chat = chats[idx]
        val burn = if (chat.type == ChatType.SECRET) chat.secretBurnSeconds else 0

        // 乐观写入本地，tmp_ 前缀让 WS new_message 到达时识别并替换为确认 id
        val tempId = "$TEMP_MSG_PREFIX${System.currentTimeMillis()}"
        // The temp id comes from the current milliseconds. The sender fields come from the
        // signed-in user, so the bubble shows as outgoing right away.
        val msg = ChatMessage(
            id = tempId,
            text = cleanText,
            time = nowTime(),
            imageUri = imageUri?.takeIf { it.isNotBlank() },
            replyPreview = replyPreview,
            burnLeftSeconds = burn,
            senderId = myUserId,
            senderName = currentAccount?.name.orEmpty()
        )
        // The optimistic copy is saved before the request, so it survives even if the app stops
        // mid-send.
        chats[idx] = chat.copy(
            messages = chat.messages + msg,
            lastMessage = previewText(msg),
            lastTime = msg.time
        )
        persist()
        // The countdown is tied to the temp id.
        if (burn > 0) startBurnCountdown(chatId, tempId, burn)

        val remoteChatId = chat.remoteId.toLongOrNull()
        // Chats without a numeric remoteId (local or offline ones) keep the message only locally.
        if (remoteChatId == null) return
        viewModelScope.launch { sendAndApply(msg, remoteChatId, replyPreview, burn, chatId, tempId) }
    }

    /** 重试发送失败的消息（sendFailed） */
    fun resendMessage(chatId: String, msgId: String) {
        // The failed entry is removed and the content goes through sendMessage again. It gets a
        // new temp id, moves to the end, and takes its burn from the chat's current setting.
        val idx = chats.indexOfFirst { it.id == chatId }
        if (idx < 0) return
        val msg = chats[idx].messages.firstOrNull { it.id == msgId } ?: return
        // 移除原失败消息，重新走 sendMessage 流程
        chats[idx] = chats[idx].copy(
            messages = chats[idx].messages.filterNot { it.id == msgId }
        )
        persist()
        sendMessage(chatId, msg.text, msg.imageUri, msg.replyPreview)
    }

    /**
     * Each second it lowers the message's burnLeftSeconds and writes it to the list without
     * persisting. For example, burn 5 means five 1 s ticks, then deletion. It stops quietly if the
     * chat disappears.
     */
    internal fun startBurnCountdown(chatId: String, msgId: String, burn: Int) {
        viewModelScope.launch {
            var rem = burn
            while (rem > 0) {
                delay(1000L)
                rem--
                val i = chats.indexOfFirst { it.id == chatId }
                if (i < 0) return@launch
                chats[i] = chats[i].copy(
                    messages = chats[i].messages.map { m ->
                        if (m.id == msgId) m.copy(burnLeftSeconds = rem) else m
                    }
                )
            }
            // deleteMessage persists the removal, and also deletes on the server when both ids are
            // numeric.
            deleteMessage(chatId, msgId)
        }
    }

    /**
     * Every call adds one to that emoji's count. Nothing toggles or removes it, and the change
     * stays local.
     */
    fun addReaction(chatId: String, msgId: String, emoji: String) {
        val idx = chats.indexOfFirst { it.id == chatId }
        if (idx < 0) return
        val updated = chats[idx].messages.map { m ->
            if (m.id != msgId) return@map m
            val map = m.reactions.toMutableMap()
            map[emoji] = (map[emoji] ?: 0) + 1
            m.copy(reactions = map)
        }
        chats[idx] = chats[idx].copy(messages = updated)
        persist()
    }

    /**
     * Removes the message locally. The server delete is sent only when both the chat's remoteId
     * and the message id parse as numbers, so temporary ids stay local. The server result is not
     * checked.
     */
    fun deleteMessage(chatId: String, msgId: String) {
        val idx = chats.indexOfFirst { it.id == chatId }
        if (idx < 0) return
        chats[idx] = chats[idx].copy(
            messages = chats[idx].messages.filterNot { it.id == msgId }
        )
        persist()
        val remoteChatId = chats[idx].remoteId.toLongOrNull()
        val remoteMsgId = msgId.toLongOrNull()
        if (remoteChatId != null && remoteMsgId != null) {
            viewModelScope.launch { apiClient.deleteMessage(remoteChatId, remoteMsgId) }
        }
    }

    // ── Contacts ──────────────────────────────────────────────────

    fun addContact(name: String, handle: String, email: String = "") {
        if (name.isBlank()) return
        val cleanEmail = email.trim().lowercase(Locale.getDefault())
        val cleanHandle = handle.trim().let { if (it.isNotEmpty() && !it.startsWith("@")) "@$it" else it }
            .ifBlank { if (cleanEmail.isNotEmpty()) "@$cleanEmail" else "" }
        contacts.add(
            0,
            ContactItem(
                id = "u_${System.currentTimeMillis()}",
                name = name.trim(),
                handle = cleanHandle,
                colorHex = avatarPalette[contacts.size % avatarPalette.size],
                email = cleanEmail
            )
        )
        persist()
        if (cleanEmail.isNotEmpty() && authToken.isNotBlank()) {
            // userId is 0 because only the email is known. startChatWithUser uses the email to
            // find or create the private chat.
            startChatWithUser(UserSearchItem(id = 0L, email = cleanEmail, name = name.trim(), handle = cleanHandle))
        }
    }

    fun openOrCreateContactChat(contact: ContactItem) {
        // Only the name is compared, so two contacts with the same name open the same chat. A new
        // chat has no remoteId and stays local.
        val existing = chats.firstOrNull { it.name == contact.name && it.type == ChatType.PRIVATE }
        if (existing != null) {
            openChat(existing.id)
        } else {
            val thread = ChatThread(
                id = "c_${System.currentTimeMillis()}",
                name = contact.name,
                handle = contact.handle,
                type = ChatType.PRIVATE,
                colorHex = contact.colorHex
            )
            chats.add(0, thread)
            activeChatId = thread.id
            persist()
        }
    }

    // ── User search ───────────────────────────────────────────────

    /**
     * 搜索用户：300ms 防抖，并取消上一次未完成的搜索；
     * 无 token 或失败时清空结果列表。
     */
    fun searchUsers(q: String) {
        // Each call cancels the previous job, so only the last query typed within 300 ms reaches
        // the server.
        val clean = q.trim()
        searchJob?.cancel()
        if (clean.isEmpty()) {
            userSearchResults = emptyList()
            searching = false
            return
        }
        // Cancelling during the delay drops the whole job, results included.
        searchJob = viewModelScope.launch {
            searching = true
            delay(300)
            if (authToken.isBlank()) {
                userSearchResults = emptyList()
                searching = false
                return@launch
            }
            apiClient.setBaseUrl(serverUrl)
            val res = apiClient.searchUsers(clean)
            val json = res.json
            val arr = json?.optJSONArray("users")
            // Entries that are not objects are skipped. A missing name falls back to the email,
            // and a blank avatar stays blank.
            userSearchResults = if (res.ok && arr != null) {
                (0 until arr.length()).mapNotNull { i ->
                    val u = arr.optJSONObject(i) ?: return@mapNotNull null
                    UserSearchItem(
                        id = u.optLong("id"),
                        email = u.optString("email"),
                        name = u.optString("name").ifBlank { u.optString("email") },
                        handle = u.optString("handle"),
                        avatarUrl = u.optString("avatar_url").let { p -> if (p.isBlank()) "" else absoluteUrl(p) }
                    )
                }
            } else emptyList()
            searching = false
        }
    }

    /**
     * First looks for a local private chat whose handle equals "@" + the lowercased email,
     * ignoring case. Otherwise it asks the server. onOpened runs only when a chat is actually
     * opened, and nothing happens while offline.
     */
    fun startChatWithUser(item: UserSearchItem, onOpened: () -> Unit = {}) {
        if (item.email.isBlank()) return
        val tag = "@${item.email.lowercase(Locale.getDefault())}"
        val local = chats.firstOrNull { it.type == ChatType.PRIVATE && it.handle.equals(tag, true) }
        if (local != null) { openChat(local.id); onOpened(); return }
        if (authToken.isBlank()) return
        apiClient.setBaseUrl(serverUrl)
        viewModelScope.launch {
            val res = apiClient.createChat(item.name.ifBlank { item.email }, "private", item.email, 0)
            val c = res.json?.optJSONObject("chat")
            if (c != null && res.ok) {
                val remoteId = c.optLong("id").toString()
                val thread = ChatThread(
                    id = remoteId,
                    name = c.optString("name").ifBlank { item.name },
                    handle = tag,
                    type = parseChatType(c.optString("type", "private")),
                    colorHex = avatarPalette[chats.size % avatarPalette.size],
                    remoteId = remoteId,
                    lastTime = c.optString("last_time")
                )
                // Matches on id or remoteId, so a chat already synced under its remote id is
                // updated instead of added again.
                val existIdx = chats.indexOfFirst { it.id == thread.id || it.remoteId == remoteId }
                if (existIdx >= 0) chats[existIdx] = thread.copy(messages = chats[existIdx].messages)
                else chats.add(0, thread)
                persist()
                // openChat then clears unread and loads the chat's remote messages.
                openChat(thread.id)
                onOpened()
            }
        }
    }

    // ── Settings ──────────────────────────────────────────────────

    fun toggleDarkMode(enabled: Boolean) { darkMode = enabled; persist() }
    fun updateGlassBlur(dp: Float) { glassBlurDp = dp; persist() }

    /**
     * Clears the store first, then resets memory without persisting. The next persist writes a
     * fresh snapshot. serverUrl is left as it is in memory.
     */
    fun resetAllLocalData() {
        stopWebSocket()
        store.clear()
        authToken = ""
        apiClient.setAuthToken("")
        myUserId = 0L
        accounts.clear()
        chats.clear()
        chats.add(defaultSavedChat())
        contacts.clear()
        currentUserEmail = ""
        activeChatId = null
        darkMode = false
        glassBlurDp = 28f
    }

    /**
     * The open socket is not reconnected. The new URL is used by later requests and connections.
     */
    fun updateServerUrl(url: String) {
        serverUrl = url.trim()
        apiClient.setBaseUrl(serverUrl)
        persist()
    }

    fun syncRemoteChats() {
        viewModelScope.launch { syncRemoteChatsNow() }
    }

    /** 应用回到前台：刷新会话列表，未连接时恢复实时连接 */
    fun onAppForeground() {
        if (authToken.isBlank()) return
        syncRemoteChats()
        if (!onlineConnected) startWebSocket()
    }

    /**
     * Rebuilds the list in the server's order. From each matching old entry it carries over
     * handle, color, pin, unread count and messages. Local-only chats without a remoteId are
     * appended after. The built-in saved chat remains only if the server lists a saved chat or the
     * merged result is empty.
     */
    private suspend fun syncRemoteChatsNow() {
        if (authToken.isBlank()) return
        val token = authToken
        apiClient.setBaseUrl(serverUrl)
        val res = apiClient.listChats()
        // A reply that comes after sign-out or another sign-in is dropped.
        if (!res.ok || authToken != token) return
        val arr = res.json?.optJSONArray("chats") ?: return
        val existing = chats.toList()
        val merged = mutableListOf<ChatThread>()
        for (i in 0 until arr.length()) {
            val c = arr.optJSONObject(i) ?: continue
            // A missing id gives "0", because optLong defaults to 0.
            val remoteId = c.optLong("id").toString()
            val ctype = parseChatType(c.optString("type", "private"))
            val localId = if (ctype == ChatType.SAVED) "saved" else remoteId
            val old = existing.firstOrNull { it.id == localId || it.remoteId == remoteId }
            merged.add(
                ChatThread(
                    id = localId,
                    name = c.optString("name").ifBlank { old?.name ?: "对话" },
                    handle = old?.handle ?: "",
                    type = ctype,
                    colorHex = old?.colorHex ?: avatarPalette[i % avatarPalette.size],
                    pinned = ctype == ChatType.SAVED || (old?.pinned ?: false),
                    secretBurnSeconds = c.optInt("secret_burn_seconds", 0),
                    unreadCount = old?.unreadCount ?: 0,
                    messages = old?.messages ?: emptyList(),
                    remoteId = remoteId,
                    lastMessage = c.optString("last_message").ifBlank { old?.lastMessage ?: "" },
                    lastTime = c.optString("last_time").ifBlank { old?.lastTime ?: "" }
                )
            )
        }
        // 保留仅本地存在的会话（离线创建的对话，不含收藏夹）
        val kept = existing.filter { e ->
            e.remoteId.isBlank() && e.id != "saved" && merged.none { it.id == e.id }
        }
        merged.addAll(kept)
        chats.clear()
        if (merged.isEmpty()) chats.add(defaultSavedChat()) else chats.addAll(merged)
        persist()
    }

    /**
     * Prefers a remoteId match. Otherwise it falls back to the local id, since synced chats use
     * the remote id as their id.
     */
    private fun indexOfChatByRemote(remoteId: String): Int {
        val i = chats.indexOfFirst { it.remoteId == remoteId }
        if (i >= 0) return i
        return chats.indexOfFirst { it.id == remoteId }
    }

    /**
     * Replaces the chat's messages with the server list, plus any unconfirmed local ones. The
     * preview and time come from the last message, and stay as they were when the merged list is
     * empty.
     */
    private fun loadRemoteMessages(chatId: String) {
        val idx = chats.indexOfFirst { it.id == chatId }
        if (idx < 0) return
        val remoteChatId = chats[idx].remoteId.toLongOrNull() ?: return
        viewModelScope.launch {
            val res = apiClient.listMessages(remoteChatId)
            if (!res.ok) return@launch
            val arr = res.json?.optJSONArray("messages") ?: return@launch
            val remoteMsgs = (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let { parseServerMessage(it) }
            }
            val cur = chats.indexOfFirst { it.id == chatId }
            if (cur < 0) return@launch
            val curChat = chats[cur]
            // 保留本地未确认消息：失败 + 仍在发送中(tmp_ 前缀)
            val pending = curChat.messages.filter { m ->
                m.sendFailed ||
                    (m.id.startsWith(TEMP_MSG_PREFIX) && remoteMsgs.none { r -> r.id == m.id })
            }
            // Pending messages are placed after the server messages, so unsent bubbles stay at the
            // bottom.
            val all = remoteMsgs + pending
            chats[cur] = curChat.copy(
                messages = all,
                lastMessage = all.lastOrNull()?.let { previewText(it) } ?: curChat.lastMessage,
                lastTime = all.lastOrNull()?.time ?: curChat.lastTime
            )
            persist()
        }
    }

    /**
     * A missing id gives "0" and a missing time uses the current time. Image paths are made
     * absolute, and blank image or reply fields become null.
     */
    internal fun parseServerMessage(o: JSONObject): ChatMessage {
        val image = o.optString("image_url").let { if (it.isBlank()) null else absoluteUrl(it) }
        return ChatMessage(
            id = o.optLong("id").toString(),
            text = o.optString("text"),
            time = o.optString("time").ifBlank { nowTime() },
            imageUri = image,
            replyPreview = o.optString("reply_preview").takeIf { it.isNotBlank() },
            senderId = o.optLong("sender_id", 0),
            senderName = o.optString("sender_name")
        )
    }

    // ── Online WebSocket ──────────────────────────────────────────

    /** 用户意图：应保持连接（断网后可重连） */
    internal var keepSocket = false

    /**
     * Holds at most one pending reconnect. scheduleReconnect and onOpen check and cancel it.
     */
    private var reconnectJob: Job? = null
    /**
     * Counts scheduled reconnects since the last successful open. It also sets the backoff
     * exponent.
     */
    internal var wsRetry = 0

    /** 连接代次，避免旧 socket 的 onClose 把新连接标离线 */
    @Volatile
    internal var wsGeneration = 0

    /**
     * Sets keepSocket and resets the retry count, then pushes the URL and token again before
     * connecting. It does nothing without a token.
     */
    fun startWebSocket() {
        if (authToken.isBlank()) return
        keepSocket = true
        wsRetry = 0
        apiClient.setBaseUrl(serverUrl)
        apiClient.setAuthToken(authToken)
        connectSocket()
    }

    /**
     * Each connection takes a new generation number. Callbacks from older sockets compare it and
     * do nothing. A reconnect started by reconnectJob does not cancel that job, because the job
     * itself is making the call.
     */
    internal fun connectSocket(fromReconnect: Boolean = false) {
        val generation = ++wsGeneration
        if (!fromReconnect) {
            reconnectJob?.cancel()
            reconnectJob = null
        }
        apiClient.connectWebSocket(
            onEvent = handler@{ evt ->
                if (generation != wsGeneration) return@handler
                handleWsEvent(evt)
            },
            onOpen = {
                viewModelScope.launch {
                    if (generation != wsGeneration) return@launch
                    onlineConnected = true
                    wsRetry = 0
                    reconnectJob?.cancel()
                    reconnectJob = null
                    // After each (re)connect, the chat list is synced to pick up anything missed
                    // while offline.
                    syncRemoteChatsNow()
                }
            },
            onClose = {
                viewModelScope.launch {
                    if (generation != wsGeneration) return@launch
                    onlineConnected = false
                    // A reconnect is scheduled only if the user still wants the socket, so signOut
                    // and reset do not reconnect.
                    if (keepSocket) scheduleReconnect()
                }
            }
        )
    }

    /**
     * Delay is 2000 ms shifted by the retry count, capped at 8000 ms. Retry 0 waits 2 s, retry 1
     * waits 4 s, and retries 2 to 4 wait 8 s. After 5 attempts it stops.
     */
    internal fun scheduleReconnect() {
        if (!keepSocket || authToken.isBlank()) return
        if (wsRetry >= MAX_WS_RETRY) return
        if (reconnectJob?.isActive == true) return
        val delayMs = (2000L shl wsRetry).coerceAtMost(8000L)
        wsRetry++
        reconnectJob = viewModelScope.launch {
            delay(delayMs)
            // These are checked again after the delay, in case sign-out happened while waiting.
            if (keepSocket && authToken.isNotBlank()) connectSocket(fromReconnect = true)
        }
    }

    /**
     * Raising the generation makes any in-flight onOpen/onClose/event callbacks of the old socket
     * do nothing.
     */
    private fun stopWebSocket() {
        keepSocket = false
        reconnectJob?.cancel()
        reconnectJob = null
        wsGeneration++
        wsRetry = 0
        onlineConnected = false
        apiClient.disconnectWebSocket()
    }

    /**
     * Only "new_message" and "delete_message" are handled. Other types are ignored. List changes
     * are launched on viewModelScope.
     */
    private fun handleWsEvent(evt: JSONObject) {
        when (evt.optString("type")) {
            "new_message" -> {
                val payload = evt.optJSONObject("payload") ?: return
                // The chat id is read from the payload first, then from the top level.
                // delete_message below checks these in the opposite order.
                val remoteChatId = payload.optString("chat_id").ifBlank {
                    evt.optString("chat_id")
                }
                if (remoteChatId.isBlank()) return
                val msg = parseServerMessage(payload)
                viewModelScope.launch {
                    // For an unknown chat it syncs once and looks again. If the chat is still
                    // missing, the message is dropped.
                    var idx = indexOfChatByRemote(remoteChatId)
                    if (idx < 0) {
                        syncRemoteChatsNow()
                        idx = indexOfChatByRemote(remoteChatId)
                    }
                    if (idx < 0) return@launch
                    appendIncomingMessage(idx, msg)
                }
            }
            "delete_message" -> {
                val remoteChatId = evt.optString("chat_id").ifBlank {
                    evt.optJSONObject("payload")?.optString("chat_id").orEmpty()
                }
                // The message id is read from "message_id", falling back to "id" inside the
                // payload.
                val msgId = evt.optJSONObject("payload")?.optString("message_id").orEmpty().ifBlank {
                    evt.optJSONObject("payload")?.optString("id").orEmpty()
                }
                if (remoteChatId.isBlank() || msgId.isBlank()) return
                viewModelScope.launch {
                    val idx = indexOfChatByRemote(remoteChatId)
                    if (idx < 0) return@launch
                    chats[idx] = chats[idx].copy(
                        messages = chats[idx].messages.filterNot { it.id == msgId }
                    )
                    persist()
                }
            }
        }
    }

    /**
     * Ignores an id that is already present. Otherwise it replaces the first non-failed temp
     * message with the same text and reply preview, or else appends. Unread rises only when the
     * chat is not the open one.
     */
    private fun appendIncomingMessage(idx: Int, msg: ChatMessage) {
        val chat = chats[idx]
        if (chat.messages.any { it.id == msg.id }) return
        // 合并乐观消息：用确认消息替换匹配的 tmp_ 条目，避免本地闪现重复
        val tempIdx = chat.messages.indexOfFirst { m ->
            m.id.startsWith(TEMP_MSG_PREFIX) && !m.sendFailed &&
                m.text == msg.text && (m.replyPreview ?: "") == (msg.replyPreview ?: "")
        }
        val newMessages = if (tempIdx >= 0) {
            chat.messages.toMutableList().also { it[tempIdx] = msg }
        } else {
            chat.messages + msg
        }
        val viewing = activeChatId == chat.id
        chats[idx] = chat.copy(
            unreadCount = if (viewing) chat.unreadCount else chat.unreadCount + 1,
            messages = newMessages,
            lastMessage = previewText(msg),
            lastTime = msg.time
        )
        persist()
    }

    /**
     * Stops the socket when the model is destroyed, so no reconnect outlives it.
     */
    override fun onCleared() {
        super.onCleared()
        stopWebSocket()
    }

    /**
     * Sum of per-chat unread counts. It is 0 when every chat is read.
     */
    fun totalUnread(): Int = chats.sumOf { it.unreadCount }
}
