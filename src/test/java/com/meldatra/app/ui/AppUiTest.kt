/*
 * Drives MainActivity under Robolectric through the Compose test APIs, with a TestServer answering
 * the app's HTTP requests and its WebSocket, and checks the flows of sign-in, the chat list, new
 * chats, edit mode, the chat room, secret burn timers, contacts and settings. Every test except
 * the first calls signIn, which sets up login and chat-list replies, logs in through the view
 * model and waits for the "Team" row. The helpers wrap node lookups: found settles the UI before
 * counting matches, waitFor and gone hand that check to until, and field picks an editable node by
 * position. tearDown wipes the view model's local data and stops the server after each test.
 */
package com.meldatra.app.ui

import android.app.DownloadManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import com.meldatra.app.MainActivity
import com.meldatra.app.TestServer
import com.meldatra.app.model.ChatType
import com.meldatra.app.until
import com.meldatra.app.viewmodel.TOKEN
import com.meldatra.app.viewmodel.VChatViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * The h891dp qualifier fixes the emulated screen height, so the screen in force when nodes are
 * picked by position (field(n) or the [n] of onAllNodesWithText) follows from it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h891dp")
class AppUiTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val server = TestServer()
    /**
     * A ViewModelProvider on the same activity returns the same instance the UI uses, so the state
     * read here is the state on screen.
     */
    private val vm: VChatViewModel get() = ViewModelProvider(rule.activity)[VChatViewModel::class.java]

    @After fun tearDown() {
        // Runs on the UI thread before the server is stopped, clearing the accounts, chats and
        // settings this test stored.
        rule.runOnUiThread { vm.resetAllLocalData() }
        server.stop()
    }

    private fun text(value: String) = rule.onNodeWithText(value)

    /**
     * waitForIdle first lets pending recomposition land; then it only reports whether any node
     * matches, whereas text(...) asserts that exactly one node carries the text.
     */
    private fun found(value: String): Boolean {
        rule.waitForIdle()
        return rule.onAllNodesWithText(value).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitFor(value: String) = until { found(value) }

    private fun gone(value: String) = until { !found(value) }

    /**
     * Counts every node that accepts text in tree order, so the index depends on the screen shown:
     * on the register form 0, 1 and 2 take name, email and password, while on the chat list 0 is
     * the search field.
     */
    private fun field(index: Int) = rule.onAllNodes(hasSetTextAction())[index]

    /**
     * Advances the main looper's clock by ms and runs the tasks that fall due, which the search
     * delay (300 ms) and the once-a-second burn countdown rely on.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun signIn() {
        // The login reply carries TOKEN and user id 7, so messages from sender 8 count as someone
        // else's.
        server.on("POST /api/auth/login", """{"token":"$TOKEN","user":{"id":7,"email":"me@x.io","name":"Me"}}""")
        // Four chats cover the private, group, secret (5 s burn) and saved types; only Bob has a
        // last_message, and the saved chat has no name.
        server.on("GET /api/chats", """{"chats":[{"id":3,"name":"Bob","type":"private","last_message":"hey"},
            {"id":4,"name":"Team","type":"group"},{"id":5,"name":"S","type":"secret","secret_burn_seconds":5},{"id":1,"type":"saved"}]}""")
        rule.runOnUiThread {
            // The server URL is set before login so that the login request goes to this test
            // server.
            vm.updateServerUrl(server.url)
            vm.login("me@x.io", "secret1")
        }
        // Waits for the view model to report the connection and for the server to hold the socket,
        // because later tests push events through server.socket.
        until { vm.onlineConnected && server.socket != null }
        waitFor("Team")
    }

    @Test fun theSignInScreenShowsErrorsAndLeadsToTheTabs() {
        text("创建 v聊 账号").assertExists()
        rule.onNode(hasSetTextAction() and hasText("10.0.2.2", substring = true)).performTextReplacement(server.url)
        field(0).performTextReplacement("Ann")
        field(1).performTextReplacement("ann@x.io")
        // A 5-character password makes the form show "密码至少 6 位" (at least 6 characters) instead of
        // entering the app.
        field(2).performTextReplacement("12345")
        text("注册并进入 v聊").performClick()
        text("密码至少 6 位").assertExists()

        // Login is answered with 401, and the error field's text is what must appear on screen.
        server.on("POST /api/auth/login", """{"error":"邮箱或密码错误"}""", 401)
        text("登录").performClick()
        // In login mode the fields shift, so index 1 is now the password field.
        field(1).performTextReplacement("wrong1")
        // Two nodes read "登录 v聊"; the second one is clicked to submit.
        rule.onAllNodesWithText("登录 v聊")[1].performClick()
        waitFor("邮箱或密码错误")

        server.on("POST /api/auth/register", """{"token":"$TOKEN","user":{"id":7,"email":"ann@x.io","name":"Ann"}}""")
        server.on("GET /api/chats", """{"chats":[]}""")
        text("注册").performClick()
        field(2).performTextReplacement("secret1")
        text("注册并进入 v聊").performClick()
        // The "联系人" (contacts) tab shows that registration led on to the tabbed screens.
        waitFor("联系人")
        assertEquals(server.url, vm.serverUrl)
        assertEquals("Ann", vm.currentAccount!!.name)
        // The saved chat "收藏夹" is listed even though the server returned no chats.
        text("收藏夹").assertExists()
    }

    @Test fun theChatListFiltersSearchesAndCountsUnread() {
        signIn()
        // The group filter hides the private chat Bob while Team stays.
        text("群组").performClick()
        gone("Bob")
        text("Team").assertExists()
        text("全部").performClick()
        server.on("GET /api/users/search", """{"users":[]}""")
        field(0).performTextReplacement("zzz")
        // The search only runs after the clock has moved 300 ms, ending in the no-match text.
        idleFor(300)
        waitFor("无匹配结果")
        // A pushed message from sender 8 into chat 4 gives Team one unread message and the last
        // text "news".
        server.socket!!.send("""{"type":"new_message","payload":{"chat_id":4,"id":300,"text":"news","sender_id":8}}""")
        // "new" matches Team only through its message text "news", so Bob stays hidden.
        field(0).performTextReplacement("new")
        idleFor(300)
        waitFor("Team")
        gone("Bob")
        field(0).performTextReplacement("")
        // After one incoming message the test expects exactly two nodes reading "1", the unread
        // badges.
        assertEquals(2, rule.onAllNodesWithText("1").fetchSemanticsNodes().size)

        server.on("GET /api/users/search", """{"users":[{"id":8,"email":"carol@x.io","name":"Carol"}]}""")
        server.on("POST /api/chats", """{"chat":{"id":9,"name":"Carol","type":"private"}}""")
        field(0).performTextReplacement("car")
        idleFor(300)
        waitFor("carol@x.io")
        text("carol@x.io").performClick()
        waitFor("@carol@x.io")
        text("消息").assertExists()
        text("返回").performClick()
        waitFor("Team")
        // After coming back, the "用户" (users) section of the search results is no longer shown.
        assertFalse(found("用户"))
    }

    @Test fun theNewChatDialogCreatesAndOpensAChat() {
        signIn()
        text("加").performClick()
        text("创建").performClick()
        text("请输入名称或对方邮箱").assertExists()
        server.on("POST /api/chats", """{"chat":{"id":9,"name":"Crew","type":"channel"}}""")
        // field(1), not field(0), gets the name while the dialog is open.
        field(1).performTextReplacement("Crew")
        rule.onAllNodesWithText("频道")[1].performClick()
        text("创建").performClick()
        waitFor("消息")
        assertEquals("channel", server.body("POST /api/chats").getString("type"))
        text("Crew").assertExists()
    }

    @Test fun editModePinsClearsAndDeletes() {
        signIn()
        // Gives chat 4 a message so that clearing it below has something to remove.
        rule.runOnUiThread { vm.sendMessage("4", "draft") }
        text("编辑").performClick()
        // The second "置顶" (pin) node belongs to Bob's row, as the assert on chat 3 shows.
        rule.onAllNodesWithText("置顶")[1].performClick()
        assertTrue(vm.chats.first { it.id == "3" }.pinned)
        // The third "清空" (clear) node belongs to Team, chat 4, which ends up with no messages.
        rule.onAllNodesWithText("清空")[2].performClick()
        assertTrue(vm.chats.first { it.id == "4" }.messages.isEmpty())
        rule.onAllNodesWithText("删除")[0].performClick()
        // After two clicks on the first "删除" (delete) node, the test expects only chat 3 to be
        // gone.
        rule.onAllNodesWithText("删除")[0].performClick()
        rule.waitForIdle()
        assertEquals(listOf("4", "5", "saved"), vm.chats.map { it.id })
        text("完成").performClick()
        gone("删除")
    }

    @Test fun theChatRoomSendsReactsDeletesResendsAndSavesImages() {
        signIn()
        // The history holds an image message with a relative image_url, used at the end for
        // saving.
        server.on("GET /api/chats/3/messages", """{"messages":[{"id":50,"text":"pic","image_url":"/files/p.jpg","sender_id":8}]}""")
        text("Bob").performClick()
        waitFor("消息")
        server.on("POST /api/chats/3/messages", """{"message":{"id":100,"text":"hello","sender_id":7}}""")
        field(0).performTextReplacement("hello")
        text("发送").performClick()
        // The server's id 100 appearing in the chat shows the sent message was confirmed.
        until { vm.chats.first { it.id == "3" }.messages.any { it.id == "100" } }

        text("hello").performTouchInput { longClick() }
        text("回复消息").performClick()
        text("回复：hello").assertExists()
        server.on("POST /api/chats/3/messages", """{"message":{"id":102,"text":"reply","sender_id":7}}""")
        field(0).performTextReplacement("reply")
        text("发送").performClick()
        until { server.count("POST /api/chats/3/messages") == 2 }
        // The reply's request carries the quoted text as reply_preview.
        assertEquals("hello", server.body("POST /api/chats/3/messages").getString("reply_preview"))
        // Sending closes the reply bar and its cancel control, yet the text "回复：hello" still
        // appears once.
        gone("取消")
        text("回复：hello").assertExists()
        text("hello").performTouchInput { longClick() }
        text("👍").performClick()
        text("👍 1").assertExists()
        text("hello").performTouchInput { longClick() }
        text("👍").performClick()
        // Picking the same emoji twice raises its count from 1 to 2 rather than toggling it off.
        text("👍 2").assertExists()
        server.on("DELETE /api/chats/3/messages/100", "{}")
        text("hello").performTouchInput { longClick() }
        text("复制文本").performClick()
        assertEquals("已复制", ShadowToast.getTextOfLatestToast())
        text("hello").performTouchInput { longClick() }
        text("删除消息").performClick()
        // The message leaves the screen first, and the DELETE request follows.
        gone("hello")
        until { server.count("DELETE /api/chats/3/messages/100") == 1 }

        // A 500 reply leaves the message marked for resending, offering "重新发送"; the next reply
        // succeeds and the mark goes away.
        server.on("POST /api/chats/3/messages", """{"error":"down"}""", 500)
        field(0).performTextReplacement("again")
        text("发送").performClick()
        waitFor("重新发送")
        server.on("POST /api/chats/3/messages", """{"message":{"id":101,"text":"again","sender_id":7}}""")
        text("重新发送").performClick()
        gone("重新发送")

        text("pic").performTouchInput { longClick() }
        text("查看大图").performClick()
        text("保存").performClick()
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast())
        val downloads = rule.activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Relative "/files/p.jpg" is resolved against the server URL before it reaches
        // DownloadManager; the outer shadowOf reads the URI of the first queued request.
        assertEquals(server.url + "/files/p.jpg", shadowOf(shadowOf(downloads).getRequest(0)).uri.toString())
        text("关闭").performClick()
        text("返回").performClick()
        waitFor("Team")
    }

    @Test fun secretMessagesCountDownAndTheBurnLabelCycles() {
        signIn()
        text("S").performClick()
        server.on("POST /api/chats/5/messages", """{"message":{"id":200,"text":"soon gone","sender_id":7}}""")
        field(0).performTextReplacement("soon gone")
        text("发送").performClick()
        until { vm.chats.first { it.id == "5" }.messages.any { it.id == "200" } }
        // With the 5 s burn, one second shows "即焚 4s" and four seconds "即焚 1s"; after five the
        // message is removed.
        idleFor(1000)
        text("即焚 4s").assertExists()
        idleFor(3000)
        text("即焚 1s").assertExists()
        idleFor(1000)
        gone("soon gone")
        // Clicking the burn label moves 5 s on to 10 s, and the chat stays SECRET.
        text("即焚 5s").performClick()
        text("即焚 10s").assertExists()
        assertEquals(ChatType.SECRET, vm.chats.first { it.id == "5" }.type)
    }

    @Test fun contactsAreAddedAndOpenTheirChat() {
        signIn()
        text("联系人").performClick()
        text("暂无联系人，点击右上角「+」添加").assertExists()
        text("加").performClick()
        server.on("POST /api/chats", """{"chat":{"id":9,"name":"Carol","type":"private"}}""")
        field(0).performTextReplacement("Carol")
        // The name goes to field 0 and the email to field 2; the add action leads straight to the
        // new chat's handle.
        field(2).performTextReplacement("carol@x.io")
        text("添加").performClick()
        waitFor("@carol@x.io")
        text("返回").performClick()
        waitFor("Carol")
        text("Carol").performClick()
        waitFor("@carol@x.io")
        // Reopening Carol from the list selects the server chat id 9.
        assertEquals("9", vm.activeChatId)
    }

    @Test fun settingsEditTheProfileSwitchThemeAndSignOut() {
        signIn()
        text("设置").performClick()
        text("me@x.io").assertExists()
        text("编辑").performClick()
        // A blank name is refused, so the "编辑资料" (edit profile) dialog stays open.
        field(0).performTextReplacement(" ")
        text("保存").performClick()
        text("编辑资料").assertExists()
        server.on("PUT /api/users/me", """{"user":{"name":"Neo","handle":"@neo"}}""")
        field(0).performTextReplacement("Neo")
        text("保存").performClick()
        gone("编辑资料")
        waitFor("Neo")
        until { server.count("PUT /api/users/me") == 1 }

        // onNode needs exactly one match, so the dark-mode switch must be the only toggleable node
        // on this screen.
        rule.onNode(isToggleable()).performClick()
        assertTrue(vm.darkMode)
        // The slider is found by its range 10..42 at 28; setting 30 must show "30 dp".
        rule.onNode(androidx.compose.ui.test.hasProgressBarRangeInfo(androidx.compose.ui.semantics.ProgressBarRangeInfo(28f, 10f..42f)))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(30f) }
        text("30 dp").assertExists()
        text("退出登录").performClick()
        waitFor("登录 v聊")
        // Signing out drops the server chats from the view model.
        assertFalse(vm.chats.any { it.id == "3" })
    }

    @Test fun clearingLocalDataReturnsToRegistration() {
        signIn()
        text("设置").performClick()
        text("清空本地数据").performClick()
        waitFor("创建 v聊 账号")
        // Clearing local data removes every stored account, so the registration screen comes back.
        assertTrue(vm.accounts.isEmpty())
    }
}
