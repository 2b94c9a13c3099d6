/*
 * Keeps the whole app state as one JSON string under a single SharedPreferences key, and rebuilds
 * it on start. save turns a PersistedSnapshot into nested JSON: accounts keyed by email, chats
 * that carry their messages and reaction counts, and contacts. load reverses this with lenient opt
 * reads and default values. Any parse error makes load return a default snapshot, so unreadable
 * data gives a fresh state instead of an exception. clear empties the preferences file, after
 * which load also returns defaults.
 */
package com.meldatra.app.data

import android.content.Context
import android.content.SharedPreferences
import com.meldatra.app.model.ChatMessage
import com.meldatra.app.model.ChatThread
import com.meldatra.app.model.ChatType
import com.meldatra.app.model.ContactItem
import com.meldatra.app.model.UserAccount
import org.json.JSONArray
import org.json.JSONObject

class LocalStore(context: Context) {
    /**
     * The file is private to the app, and everything is stored under the single key "snapshot".
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("vchat_local_store_v1", Context.MODE_PRIVATE)

    fun load(): PersistedSnapshot {
        // If nothing has been saved yet, defaults are returned without parsing.
        val raw = prefs.getString("snapshot", null) ?: return PersistedSnapshot()
        return try {
            val root = JSONObject(raw)
            val accountsMap = mutableMapOf<String, UserAccount>()
            val accountsObj = root.optJSONObject("accounts") ?: JSONObject()
            // Each key is the account's email, and the stored email field falls back to that key
            // when it is missing.
            accountsObj.keys().forEach { key ->
                val acc = accountsObj.getJSONObject(key)
                accountsMap[key] = UserAccount(
                    email = acc.optString("email", key),
                    name = acc.optString("name", ""),
                    handle = acc.optString("handle", ""),
                    avatarUri = acc.optString("avatarUri", ""),
                    passwordHash = acc.optString("passwordHash", "")
                )
            }
            val chatsList = mutableListOf<ChatThread>()
            val chatsArr = root.optJSONArray("chats") ?: JSONArray()
            for (i in 0 until chatsArr.length()) {
                val c = chatsArr.getJSONObject(i)
                val msgs = mutableListOf<ChatMessage>()
                val mArr = c.optJSONArray("messages") ?: JSONArray()
                for (j in 0 until mArr.length()) {
                    val m = mArr.getJSONObject(j)
                    val rxMap = mutableMapOf<String, Int>()
                    val rxObj = m.optJSONObject("reactions") ?: JSONObject()
                    // Each reaction key maps to a count, and a value that is not an int reads as
                    // 0.
                    rxObj.keys().forEach { rk -> rxMap[rk] = rxObj.optInt(rk, 0) }
                    msgs.add(ChatMessage(
                        id = m.optString("id"),
                        text = m.optString("text"),
                        time = m.optString("time"),
                        imageUri = m.optString("imageUri").ifBlank { null },
                        replyPreview = m.optString("replyPreview").ifBlank { null },
                        reactions = rxMap,
                        sendFailed = m.optBoolean("sendFailed", false),
                        senderId = m.optLong("senderId", 0L),
                        senderName = m.optString("senderName")
                    ))
                }
                chatsList.add(ChatThread(
                    id = c.optString("id"),
                    name = c.optString("name"),
                    handle = c.optString("handle"),
                    type = runCatching { ChatType.valueOf(c.optString("type")) }.getOrDefault(ChatType.PRIVATE),
                    colorHex = c.optLong("colorHex", 0xFF2481CC),
                    pinned = c.optBoolean("pinned", false),
                    secretBurnSeconds = c.optInt("secretBurnSeconds", 0),
                    unreadCount = c.optInt("unreadCount", 0),
                    messages = msgs,
                    remoteId = c.optString("remoteId"),
                    lastMessage = c.optString("lastMessage"),
                    lastTime = c.optString("lastTime")
                ))
            }
            val contactsList = mutableListOf<ContactItem>()
            val conArr = root.optJSONArray("contacts") ?: JSONArray()
            for (i in 0 until conArr.length()) {
                val u = conArr.getJSONObject(i)
                // Each missing field in a contact gets the same defaults used for chats, so a
                // partial entry still loads.
                contactsList.add(ContactItem(u.optString("id"), u.optString("name"), u.optString("handle"), u.optLong("colorHex", 0xFF2481CC), u.optString("email")))
            }
            PersistedSnapshot(
                darkMode = root.optBoolean("darkMode", false),
                glassBlurDp = root.optDouble("glassBlurDp", 28.0).toFloat(),
                currentUserEmail = root.optString("currentUserEmail", ""),
                accounts = accountsMap,
                chats = chatsList,
                contacts = contactsList,
                authToken = root.optString("authToken", ""),
                serverUrl = root.optString("serverUrl", ""),
                myUserId = root.optLong("myUserId", 0L)
            )
        } catch (e: Exception) {
            PersistedSnapshot()
        }
    }

    /**
     * Every call rebuilds and rewrites the full snapshot, including every message in every chat,
     * so the cost grows with the history.
     */
    fun save(snapshot: PersistedSnapshot) {
        val root = JSONObject()
        root.put("darkMode", snapshot.darkMode)
        root.put("glassBlurDp", snapshot.glassBlurDp)
        root.put("currentUserEmail", snapshot.currentUserEmail)
        root.put("authToken", snapshot.authToken)
        root.put("serverUrl", snapshot.serverUrl)
        root.put("myUserId", snapshot.myUserId)
        val accObj = JSONObject()
        // Accounts are keyed by the map key (the email), so the key and the stored email field
        // agree on save.
        snapshot.accounts.forEach { (email, acc) ->
            accObj.put(email, JSONObject().apply {
                put("email", acc.email)
                put("name", acc.name)
                put("handle", acc.handle)
                put("avatarUri", acc.avatarUri)
                put("passwordHash", acc.passwordHash)
            })
        }
        root.put("accounts", accObj)
        val chatsArr = JSONArray()
        snapshot.chats.forEach { c ->
            val mArr = JSONArray()
            c.messages.forEach { m ->
                val rxObj = JSONObject()
                m.reactions.forEach { (k, v) -> rxObj.put(k, v) }
                mArr.put(JSONObject().apply {
                    put("id", m.id)
                    put("text", m.text)
                    put("time", m.time)
                    // A null is written as an empty string, which load maps back to null.
                    put("imageUri", m.imageUri ?: "")
                    put("replyPreview", m.replyPreview ?: "")
                    put("reactions", rxObj)
                    put("sendFailed", m.sendFailed)
                    put("senderId", m.senderId)
                    put("senderName", m.senderName)
                })
            }
            chatsArr.put(JSONObject().apply {
                put("id", c.id)
                put("name", c.name)
                put("handle", c.handle)
                // The enum name is stored so that ChatType.valueOf can read it back.
                put("type", c.type.name)
                put("colorHex", c.colorHex)
                put("pinned", c.pinned)
                put("secretBurnSeconds", c.secretBurnSeconds)
                put("unreadCount", c.unreadCount)
                put("remoteId", c.remoteId)
                put("lastMessage", c.lastMessage)
                put("lastTime", c.lastTime)
                put("messages", mArr)
            })
        }
        root.put("chats", chatsArr)
        val conArr = JSONArray()
        snapshot.contacts.forEach { u ->
            conArr.put(JSONObject().apply {
                put("id", u.id)
                put("name", u.name)
                put("handle", u.handle)
                put("colorHex", u.colorHex)
                put("email", u.email)
            })
        }
        root.put("contacts", conArr)
        // apply() updates the in-memory preferences at once and writes to disk later, so a load
        // right after this sees the new value.
        prefs.edit().putString("snapshot", root.toString()).apply()
    }

    fun clear() {
        // This removes every key in this preferences file, not only "snapshot".
        prefs.edit().clear().apply()
    }
}
