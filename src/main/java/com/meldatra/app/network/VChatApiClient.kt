/*
 * Talks to the chat server: JSON over HTTP for accounts, chats and messages, and one WebSocket for
 * live events. The base URL and the token are read on every call, so a changed server address or a
 * new sign-in applies to the next request. Every call runs on Dispatchers.IO and never throws: a
 * network failure or an error status comes back as ApiResult(ok = false) with the server's
 * "error" text when it sent one.
 */
package com.meldatra.app.network

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/**
 * A single OkHttp client serves both the REST calls and the socket, so they share its connection
 * pool and timeouts. socket holds the one live WebSocket that disconnectWebSocket closes.
 */
class VChatApiClient {
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Both fields are volatile because the setters run on the caller's thread while call() reads
     * them on IO threads. A new value is therefore seen by the next request.
     */
    @Volatile private var baseUrl = ""
    @Volatile private var authToken = ""
    private var socket: WebSocket? = null

    fun setBaseUrl(url: String) { baseUrl = url.trim().trimEnd('/') }
    fun getBaseUrl(): String = baseUrl
    fun setAuthToken(token: String) { authToken = token }

    /**
     * The JSON keys are the server's field names. The avatar is a Base64 string and may be empty,
     * as the tests send it.
     */
    suspend fun register(email: String, password: String, name: String, avatarBase64: String) =
        call("POST", "/api/auth/register", JSONObject().put("email", email).put("password", password).put("name", name).put("avatar", avatarBase64))

    suspend fun login(email: String, password: String) =
        call("POST", "/api/auth/login", JSONObject().put("email", email).put("password", password))

    suspend fun uploadAvatar(avatarBase64: String) =
        call("POST", "/api/users/me/avatar", JSONObject().put("avatar", avatarBase64))

    /**
     * All four fields are sent on every update, including an empty password or avatar. How blanks
     * are treated is left to the server.
     */
    suspend fun updateProfile(name: String, handle: String, avatarBase64: String, password: String) =
        call("PUT", "/api/users/me", JSONObject().put("name", name).put("handle", handle).put("avatar", avatarBase64).put("password", password))

    /**
     * URLEncoder uses form encoding, so a space becomes "+"; "a b" is sent as q=a+b.
     */
    suspend fun searchUsers(query: String) =
        call("GET", "/api/users/search?q=" + URLEncoder.encode(query, "UTF-8"))

    suspend fun listChats() = call("GET", "/api/chats")

    suspend fun createChat(name: String, type: String, peerEmail: String, burnSeconds: Int) =
        call("POST", "/api/chats", JSONObject().put("name", name).put("type", type).put("peer_email", peerEmail).put("secret_burn_seconds", burnSeconds))

    suspend fun listMessages(chatId: Long) = call("GET", "/api/chats/$chatId/messages")

    suspend fun sendMessage(chatId: Long, text: String, imageBase64: String, replyPreview: String) =
        call("POST", "/api/chats/$chatId/messages", JSONObject().put("text", text).put("image", imageBase64).put("reply_preview", replyPreview))

    suspend fun deleteMessage(chatId: Long, messageId: Long) = call("DELETE", "/api/chats/$chatId/messages/$messageId")

    /**
     * The URL is plain concatenation. An unparsable base makes Request.Builder.url throw
     * IllegalArgumentException, and the catch turns that, like any network failure, into ok =
     * false. GET and DELETE pass a null body. POST and PUT must pass one, because OkHttp rejects a
     * null body for them.
     */
    private suspend fun call(method: String, path: String, body: JSONObject? = null): ApiResult = withContext(Dispatchers.IO) {
        try {
            val request = authorized(Request.Builder().url(baseUrl + path))
                .method(method, body?.toString()?.toRequestBody(JSON))
                .build()
            // use closes the response once toResult has read the body.
            http.newCall(request).execute().use { response -> toResult(response) }
        } catch (e: Exception) {
            // The error falls back to the exception's class name when there is no message, so it
            // is never blank here.
            ApiResult(ok = false, error = "无法连接服务器：" + (e.message ?: e.javaClass.simpleName))
        }
    }

    /**
     * With a blank token, no Authorization header is sent; this applies to sign-in before any
     * token is set.
     */
    private fun authorized(builder: Request.Builder): Request.Builder =
        if (authToken.isBlank()) builder else builder.header("Authorization", "Bearer $authToken")

    /**
     * The body is read once. An empty or non-JSON body gives json null. A success always carries a
     * JSONObject, empty if parsing failed. A failure uses the server's non-blank "error" text,
     * else the status: a 409 with {"error":"email already exists"} yields that text, and a 500
     * with HTML yields the status message with 500.
     */
    private fun toResult(response: Response): ApiResult {
        val json = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrNull()
        return if (response.isSuccessful) ApiResult(ok = true, json = json ?: JSONObject())
        else ApiResult(ok = false, json = json, error = json?.optString("error")?.ifBlank { null } ?: "服务器错误 ${response.code}")
    }

    /**
     * Opens the live socket at <base>/ws with the token, closing any earlier one first. onClose runs
     * once, whether the socket closes or fails, and also when the address cannot be used.
     */
    fun connectWebSocket(onEvent: (JSONObject) -> Unit, onOpen: () -> Unit, onClose: () -> Unit) {
        // At most one socket is held. The old socket's own listener still calls its own onClose
        // when that close completes.
        disconnectWebSocket()
        // A blank base gives "/ws", which Request.Builder.url rejects. onClose then runs
        // synchronously on the caller's thread, and no socket is created.
        val request = try {
            authorized(Request.Builder().url("$baseUrl/ws")).build()
        } catch (e: IllegalArgumentException) {
            onClose()
            return
        }
        val opened = onOpen
        val closed = onClose
        // The listener methods run on OkHttp's threads, so onEvent, onOpen and onClose are called
        // off the main thread.
        socket = http.newWebSocket(request, object : WebSocketListener() {
            // Each listener has its own flag, so a reconnect starts fresh, and this socket's
            // onClose fires only once.
            private var finished = false

            override fun onOpen(webSocket: WebSocket, response: Response) = opened()

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Text frames that are not a JSON object are dropped without notice. Binary frames
                // are not handled.
                runCatching { JSONObject(text) }.getOrNull()?.let(onEvent)
            }

            // Answering the peer's close with the same code completes the closing handshake, after
            // which OkHttp calls onClosed.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(code, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = finish()

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = finish()

            // Synchronized makes the check-and-set atomic, so a close and a failure racing each
            // other still produce a single closed() call.
            @Synchronized private fun finish() {
                if (!finished) { finished = true; closed() }
            }
        })
    }

    /**
     * 1000 is the normal-closure code. onClose arrives later from the listener, not during this
     * call. Clearing the field makes a second call do nothing.
     */
    fun disconnectWebSocket() {
        socket?.close(1000, null)
        socket = null
    }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
        private const val MAX_IMAGE_SIDE = 1280

        /**
         * Reads a picked image through the ContentResolver, scales it so that its longer side is at
         * most 1280 px, and returns it as Base64 JPEG; an unreadable image gives "".
         */
        fun compressUriToBase64(context: Context, uri: Uri): String = try {
            // This first decode reads only the image's size, not its pixels. If the stream cannot
            // be opened or read, the size stays non-positive and the loop below stops at once with
            // sample 1.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            var sample = 1
            // sample becomes the largest power of two that still leaves the longer side at 1280 or
            // more. For 3000×1000: 3000/2 = 1500 ≥ 1280 gives sample 2, and 3000/4 = 750 stops the
            // loop. The image then decodes at about 1500×500.
            while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_IMAGE_SIDE) sample *= 2
            val options = BitmapFactory.Options().apply { inSampleSize = sample }
            val decoded = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
            if (decoded == null) "" else {
                // Only images still over 1280 are scaled, never enlarged. For 1500×500, scale =
                // 1280/1500 ≈ 0.853, which gives 1280×426 after truncation. coerceAtLeast(1) keeps
                // a very thin image from reaching a zero side.
                val scale = MAX_IMAGE_SIDE.toFloat() / maxOf(decoded.width, decoded.height)
                val bitmap = if (scale < 1f) Bitmap.createScaledBitmap(decoded, (decoded.width * scale).toInt().coerceAtLeast(1), (decoded.height * scale).toInt().coerceAtLeast(1), true) else decoded
                val out = ByteArrayOutputStream()
                // The output is always JPEG at quality 80, whatever the source format, so any
                // transparency is lost. NO_WRAP keeps the Base64 on one line with no newlines
                // inside the JSON string.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
                Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
            }
        } catch (e: Exception) {
            ""
        }
    }
}
