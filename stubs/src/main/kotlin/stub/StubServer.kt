/*
 * Stand-in for v聊's chat server, which can't be had here: a small working server on 127.0.0.1
 * that the app's VChatApiClient talks to. It keeps its data in memory (images as files in a
 * temporary folder) and does the real work: accounts with salted PBKDF2 password hashes, signed
 * tokens whose second segment is base64url JSON with "uid", profiles and avatars, user search,
 * chats (private with a peer, group, channel, secret, saved), messages with images and reply
 * previews (image URLs are absolute, on the address the upload came to), and a WebSocket at /ws that pushes new_message and delete_message to every member.
 * OkHttp's MockWebServer carries HTTP and the WebSocket; this dispatcher answers every request.
 *
 * Start: mvn -f stubs/pom.xml compile exec:java -Dport=8080
 */
package stub

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.nio.file.Files
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.concurrent.CountDownLatch
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

class User(val id: Long, val email: String, var name: String, var handle: String = "", var avatarUrl: String = "",
           var salt: ByteArray = ByteArray(0), var hash: ByteArray = ByteArray(0))

class Chat(val id: Long, val type: String, val name: String, val members: MutableSet<Long>, val burnSeconds: Int) {
    val messages = mutableListOf<JSONObject>()
}

class ApiError(val code: Int, message: String) : Exception(message)

class StubServer(private val files: File) : Dispatcher() {
    private val random = SecureRandom()
    private val secret = ByteArray(32).also { random.nextBytes(it) }
    private val users = mutableListOf<User>()
    private val chats = mutableListOf<Chat>()
    private val sockets = mutableMapOf<Long, MutableSet<WebSocket>>()
    private var nextId = 1L
    /** Where the current request was sent, so that stored images get URLs that the app can load as they are. */
    private var origin = ""

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return reply(400, JSONObject().put("error", "bad request"))
        val parts = url.pathSegments.filter { it.isNotEmpty() }
        origin = "http://" + (request.getHeader("Host") ?: "${url.host}:${url.port}")
        if (request.method == "GET" && parts.firstOrNull() == "files") {
            return runCatching { file(parts.getOrElse(1) { "" }) }.getOrElse { reply(404, JSONObject().put("error", "文件不存在")) }
        }
        val route = request.method + " /" + parts.joinToString("/") { if (it.all(Char::isDigit)) "#" else it }
        return try {
            val body = request.body.readUtf8().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
            val ids = parts.mapNotNull { it.toLongOrNull() }
            when (route) {
                "POST /api/auth/register" -> register(body)
                "POST /api/auth/login" -> login(body)
                "GET /ws" -> return openSocket(me(request))
                "POST /api/users/me/avatar" -> me(request).let { u -> u.avatarUrl = saveImage(body.optString("avatar")); ok().put("avatar_url", u.avatarUrl) }
                "PUT /api/users/me" -> updateProfile(me(request), body)
                "GET /api/users/search" -> searchUsers(me(request), url.queryParameter("q").orEmpty())
                "GET /api/chats" -> me(request).let { u -> ok().put("chats", JSONArray(chatsOf(u).map { chatJson(it, u) })) }
                "POST /api/chats" -> createChat(me(request), body)
                "GET /api/chats/#/messages" -> ok().put("messages", JSONArray(memberChat(me(request), ids[0]).messages))
                "POST /api/chats/#/messages" -> me(request).let { u -> sendMessage(u, memberChat(u, ids[0]), body) }
                "DELETE /api/chats/#/messages/#" -> deleteMessage(memberChat(me(request), ids[0]), ids[1])
                else -> throw ApiError(404, "没有这个接口：$route")
            }.let { reply(200, it) }
        } catch (e: ApiError) {
            reply(e.code, JSONObject().put("error", e.message))
        } catch (e: Exception) {
            reply(400, JSONObject().put("error", "请求无效：${e.message}"))
        }
    }

    private fun ok() = JSONObject()

    private fun reply(code: Int, json: JSONObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(json.toString())

    // ── Accounts ─────────────────────────────────────────────────

    private fun register(body: JSONObject): JSONObject {
        val email = body.optString("email").trim().lowercase()
        val password = body.optString("password")
        val name = body.optString("name").trim()
        if (!Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$").matches(email)) throw ApiError(400, "邮箱格式不正确")
        if (password.length < 6) throw ApiError(400, "密码至少 6 位")
        if (name.isEmpty()) throw ApiError(400, "名字不能为空")
        if (users.any { it.email == email }) throw ApiError(409, "该邮箱已存在 (email already exists)")
        val user = User(nextId++, email, name)
        setPassword(user, password)
        body.optString("avatar").takeIf { it.isNotBlank() }?.let { user.avatarUrl = saveImage(it) }
        users.add(user)
        chats.add(Chat(nextId++, "saved", "收藏夹", mutableSetOf(user.id), 0))
        return session(user)
    }

    private fun login(body: JSONObject): JSONObject {
        val user = users.firstOrNull { it.email == body.optString("email").trim().lowercase() }
        if (user == null || !hash(body.optString("password"), user.salt).contentEquals(user.hash)) {
            throw ApiError(401, "邮箱或密码错误")
        }
        return session(user)
    }

    private fun updateProfile(user: User, body: JSONObject): JSONObject {
        val name = body.optString("name").trim()
        if (name.isEmpty()) throw ApiError(400, "名字不能为空")
        val password = body.optString("password")
        if (password.isNotEmpty() && password.length < 6) throw ApiError(400, "新密码至少 6 位")
        user.name = name
        user.handle = body.optString("handle").trim()
        if (password.isNotEmpty()) setPassword(user, password)
        body.optString("avatar").takeIf { it.isNotBlank() }?.let { user.avatarUrl = saveImage(it) }
        return ok().put("user", userJson(user))
    }

    private fun searchUsers(me: User, query: String): JSONObject {
        val q = query.trim().lowercase()
        val found = users.filter { u ->
            u.id != me.id && q.isNotEmpty() && listOf(u.email, u.name, u.handle).any { it.lowercase().contains(q) }
        }
        return ok().put("users", JSONArray(found.map(::userJson)))
    }

    private fun setPassword(user: User, password: String) {
        user.salt = ByteArray(16).also { random.nextBytes(it) }
        user.hash = hash(password, user.salt)
    }

    private fun hash(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, 20_000, 256)).encoded

    private fun userJson(u: User) = JSONObject()
        .put("id", u.id).put("email", u.email).put("name", u.name).put("handle", u.handle).put("avatar_url", u.avatarUrl)

    // ── Tokens ───────────────────────────────────────────────────

    private fun session(user: User) = ok().put("token", token(user.id)).put("user", userJson(user))

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun sign(data: String) =
        b64(Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(data.toByteArray()))

    private fun token(uid: Long): String {
        val head = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." + b64(JSONObject().put("uid", uid).toString().toByteArray())
        return head + "." + sign(head)
    }

    private fun me(request: RecordedRequest): User {
        val token = request.getHeader("Authorization").orEmpty().removePrefix("Bearer ").trim()
        val parts = token.split(".")
        if (parts.size != 3 || sign(parts[0] + "." + parts[1]) != parts[2]) throw ApiError(401, "未登录或登录已失效")
        val uid = JSONObject(String(Base64.getUrlDecoder().decode(parts[1]))).optLong("uid")
        return users.firstOrNull { it.id == uid } ?: throw ApiError(401, "用户不存在")
    }

    // ── Chats and messages ───────────────────────────────────────

    private fun chatsOf(user: User) = chats.filter { user.id in it.members }
        .sortedByDescending { c -> c.messages.lastOrNull()?.optLong("id") ?: c.id }

    private fun memberChat(user: User, chatId: Long) =
        chats.firstOrNull { it.id == chatId && user.id in it.members } ?: throw ApiError(404, "会话不存在")

    /** A private or secret chat is named after the other member, as each side sees it. */
    private fun chatJson(c: Chat, viewer: User): JSONObject {
        val peer = if (c.type == "private" || c.type == "secret") users.firstOrNull { it.id in c.members && it.id != viewer.id } else null
        val last = c.messages.lastOrNull()
        return JSONObject().put("id", c.id).put("type", c.type).put("name", peer?.name ?: c.name)
            .put("secret_burn_seconds", c.burnSeconds)
            .put("last_message", last?.let { if (it.optString("text").isBlank()) "[图片]" else it.optString("text") } ?: "")
            .put("last_time", last?.optString("time") ?: "")
    }

    private fun createChat(me: User, body: JSONObject): JSONObject {
        val type = body.optString("type", "private").trim().lowercase()
        if (type !in setOf("private", "group", "channel", "secret", "saved")) throw ApiError(400, "未知的会话类型：$type")
        if (type == "saved") return ok().put("chat", chatJson(chats.first { it.type == "saved" && me.id in it.members }, me))
        val peerEmail = body.optString("peer_email").trim().lowercase()
        val peer = if (peerEmail.isEmpty()) null
        else users.firstOrNull { it.email == peerEmail } ?: throw ApiError(404, "找不到该邮箱的用户：$peerEmail")
        val members = mutableSetOf(me.id).apply { peer?.let { add(it.id) } }
        if (type == "private" && peer != null) {
            chats.firstOrNull { it.type == "private" && it.members == members }?.let { return ok().put("chat", chatJson(it, me)) }
        }
        val name = body.optString("name").trim().ifEmpty { peer?.name ?: "新对话" }
        val chat = Chat(nextId++, type, name, members, body.optInt("secret_burn_seconds", 0))
        chats.add(chat)
        return ok().put("chat", chatJson(chat, me))
    }

    private fun sendMessage(me: User, chat: Chat, body: JSONObject): JSONObject {
        val text = body.optString("text")
        val image = body.optString("image")
        if (text.isBlank() && image.isBlank()) throw ApiError(400, "消息不能为空")
        val message = JSONObject().put("id", nextId++).put("chat_id", chat.id).put("text", text)
            .put("time", SimpleDateFormat("HH:mm").format(Date()))
            .put("image_url", if (image.isBlank()) "" else saveImage(image))
            .put("reply_preview", body.optString("reply_preview"))
            .put("sender_id", me.id).put("sender_name", me.name)
        chat.messages.add(message)
        push(chat, JSONObject().put("type", "new_message").put("chat_id", chat.id).put("payload", message))
        return ok().put("message", message)
    }

    private fun deleteMessage(chat: Chat, messageId: Long): JSONObject {
        if (!chat.messages.removeIf { it.optLong("id") == messageId }) throw ApiError(404, "消息不存在")
        push(chat, JSONObject().put("type", "delete_message").put("chat_id", chat.id)
            .put("payload", JSONObject().put("chat_id", chat.id).put("message_id", messageId)))
        return ok().put("ok", true)
    }

    // ── Images ───────────────────────────────────────────────────

    private fun saveImage(base64: String): String {
        val bytes = Base64.getMimeDecoder().decode(base64)
        if (bytes.isEmpty()) throw ApiError(400, "图片为空")
        val name = "img_${nextId++}.jpg"
        File(files, name).writeBytes(bytes)
        return "$origin/files/$name"
    }

    private fun file(name: String): MockResponse {
        val f = File(files, name)
        require(name.matches(Regex("img_\\d+\\.jpg")) && f.isFile)
        return MockResponse().setHeader("Content-Type", "image/jpeg").setBody(Buffer().write(f.readBytes()))
    }

    // ── Live socket ──────────────────────────────────────────────

    private fun openSocket(user: User) = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(this@StubServer) {
            sockets.getOrPut(user.id) { mutableSetOf() }.add(webSocket)
            Unit
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = drop(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop(webSocket)

        private fun drop(webSocket: WebSocket) = synchronized(this@StubServer) {
            sockets[user.id]?.remove(webSocket)
            Unit
        }
    })

    private fun push(chat: Chat, event: JSONObject) {
        chat.members.forEach { id -> sockets[id]?.forEach { it.send(event.toString()) } }
    }
}

fun main() {
    val port = System.getProperty("port", "8080").toInt()
    val server = MockWebServer()
    server.dispatcher = StubServer(Files.createTempDirectory("vchat-stub").toFile())
    server.start(InetAddress.getByName("127.0.0.1"), port)
    println("v聊 stub server listening on http://127.0.0.1:$port")
    CountDownLatch(1).await()
}
