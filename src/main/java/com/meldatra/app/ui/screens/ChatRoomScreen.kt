/*
 * Renders one chat thread as a full-screen conversation: a header, a scrolling list of message
 * bubbles, an optional reply banner and a composer row. The screen keeps no messages of its own:
 * it reads `chat`, and every send, react, delete, resend or burn change goes out through the
 * callbacks so the caller can supply an updated thread. Local state covers only the draft text,
 * the message being replied to, the message whose action dialog is open and the image shown
 * full-screen. A long press on a bubble opens the action dialog, and tapping an image opens the
 * viewer overlay, which can hand remote URLs to `saveImage`.
 */
package com.meldatra.app.ui.screens

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.meldatra.app.model.ChatMessage
import com.meldatra.app.model.ChatThread
import com.meldatra.app.model.ChatType
import com.meldatra.app.ui.icons.BackChevronIcon
import com.meldatra.app.ui.icons.BookmarkFilledIcon
import com.meldatra.app.ui.icons.PaperPlaneSendIcon
import com.meldatra.app.ui.icons.PlusGlyphIcon

@Composable
fun ChatRoomScreen(
    chat: ChatThread,
    darkMode: Boolean,
    myUserId: Long,
    onBack: () -> Unit,
    onSend: (String, String?, String?) -> Unit,
    onReact: (String, String) -> Unit,
    onDeleteMsg: (String) -> Unit,
    onCycleBurn: () -> Unit,
    onResend: (String) -> Unit = {},
) {
    // Draft text for the composer; cleared only after a successful tap on the send button.
    var input by remember { mutableStateOf("") }
    // Message chosen through the action dialog's reply entry; only its `text` is forwarded to
    // `onSend`, and it is reset after every send, image or text.
    var replyingTo by remember { mutableStateOf<ChatMessage?>(null) }
    // Non-null while the action dialog is open; every dialog action sets it back to null, which
    // closes the dialog.
    var selectedMsg by remember { mutableStateOf<ChatMessage?>(null) }
    // URI or URL shown in the full-screen viewer; set from a bubble image tap or the dialog's
    // view-image entry.
    var viewerImage by remember { mutableStateOf<String?>(null) }
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    val listState = rememberLazyListState()

    // Keyed on the message count, so this runs on first composition and whenever a message is
    // added or removed, but not when an existing message is edited in place.
    LaunchedEffect(chat.messages.size) {
        // Guards the empty thread, where `lastIndex` is -1 and there is nothing to scroll to.
        if (chat.messages.isNotEmpty()) {
            listState.animateScrollToItem(chat.messages.lastIndex)
        }
    }

    val chatBg = if (darkMode) Color(0xFF0B0B0D) else Color(0xFFEBEBF0)
    val surface = if (darkMode) Color(0xD91E1E22) else Color(0xD9FFFFFF)
    val ink1 = MaterialTheme.colorScheme.onBackground
    val ink2 = Color(0xFF8E8E93)

    // `onSend` takes text, image URI and reply text in that order. A picked image is sent as its
    // own message with empty text, and a cancelled pick yields a null URI, so nothing is sent.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        uri?.let {
            // If the replied-to message has no text, an empty string is passed here rather than
            // null.
            onSend("", it.toString(), replyingTo?.text)
            replyingTo = null
        }
    }

    // The insets are applied in this order so that the composer rides above the keyboard. The
    // message list takes all remaining height through `weight(1f)`.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(chatBg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding(),
    ) {
        // Header. Secret chat shows burn control; saved messages use a bookmark mark.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 6.dp)
                .clip(RoundedCornerShape(22.dp))
                .background(surface)
                .padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier.size(34.dp).clickable { onBack() },
                contentAlignment = Alignment.Center,
            ) {
                BackChevronIcon(tint = Color(0xFF2481CC), size = 22.dp)
            }
            Box(
                modifier = Modifier.size(36.dp).clip(CircleShape).background(Color(chat.colorHex)),
                contentAlignment = Alignment.Center,
            ) {
                if (chat.type == ChatType.SAVED) {
                    BookmarkFilledIcon(tint = Color.White, size = 15.dp)
                } else {
                    // Avatar letter is the first character of the name, upper-cased; an empty name
                    // leaves the circle blank.
                    Text(chat.name.take(1).uppercase(), color = Color.White, fontWeight = FontWeight.SemiBold)
                }
            }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(chat.name, color = ink1, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    when (chat.type) {
                        ChatType.SAVED -> "本地持久化收藏夹"
                        ChatType.SECRET -> "端到端加密对话"
                        ChatType.GROUP -> "群组"
                        ChatType.CHANNEL -> "频道"
                        // Private chats show the handle as the subtitle and fall back to a fixed
                        // label when the handle is blank.
                        ChatType.PRIVATE -> chat.handle.ifBlank { "私聊" }
                    },
                    color = ink2,
                    fontSize = 11.5.sp,
                )
            }
            if (chat.type == ChatType.SECRET) {
                // A positive value is shown in seconds, so 10 gives a label ending in "10s"; zero
                // or a negative value shows the off label. Tapping only calls `onCycleBurn`, and
                // the caller chooses the next value.
                val burnLabel = if (chat.secretBurnSeconds > 0) "即焚 ${chat.secretBurnSeconds}s" else "即焚 关"
                Text(
                    burnLabel,
                    Modifier
                        .clip(CircleShape)
                        .background(Color(0x182481CC))
                        .clickable { onCycleBurn() }
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    color = Color(0xFF2481CC),
                    fontSize = 11.5.sp,
                )
            }
        }

        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Hide messages that have neither text nor an image.
            items(chat.messages.filter { it.text.isNotBlank() || !it.imageUri.isNullOrBlank() }, key = { it.id }) { msg ->
                val mine = msg.senderId == 0L || msg.senderId == myUserId
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
                ) {
                    Column(
                        modifier = Modifier
                            .clip(RoundedCornerShape(16.dp))
                            .background(if (mine) Color(0xFF2481CC) else if (darkMode) Color(0xFF1E1E22) else Color.White)
                            .pointerInput(msg) { detectTapGestures(onLongPress = { selectedMsg = msg }) }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                    ) {
                        // An image is drawn above the text, so one bubble can hold both.
                        if (!msg.imageUri.isNullOrBlank()) {
                            AsyncImage(
                                model = msg.imageUri,
                                contentDescription = null,
                                modifier = Modifier.size(180.dp).clip(RoundedCornerShape(12.dp)).clickable { viewerImage = msg.imageUri },
                                contentScale = ContentScale.Crop,
                            )
                        }
                        if (!msg.replyPreview.isNullOrBlank()) {
                            Text("回复：" + msg.replyPreview, color = if (mine) Color(0xCCFFFFFF) else ink2, fontSize = 12.5.sp)
                        }
                        if (msg.text.isNotBlank()) {
                            Text(msg.text, color = if (mine) Color.White else ink1, fontSize = 15.sp)
                        }
                        if (msg.burnLeftSeconds > 0) {
                            Text("即焚 ${msg.burnLeftSeconds}s", color = if (mine) Color(0xCCFFFFFF) else ink2, fontSize = 11.sp)
                        }
                    }
                    if (msg.reactions.isNotEmpty()) {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            msg.reactions.forEach { (emoji, count) ->
                                Text("$emoji $count", Modifier.clip(CircleShape).background(surface).padding(horizontal = 8.dp, vertical = 2.dp), color = ink1, fontSize = 12.sp)
                            }
                        }
                    }
                    // Resend appears only under the local user's failed messages; `onResend`
                    // receives the id, and the caller is expected to clear `sendFailed`.
                    if (msg.sendFailed && mine) {
                        Text("重新发送", modifier = Modifier.clickable { onResend(msg.id) }, color = ink2, fontSize = 11.5.sp)
                    }
                }
            }
        }

        replyingTo?.let { reply ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 4.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(surface)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // An image-only message is labelled with a placeholder in the banner, although the
                // reply text actually sent for it is empty.
                Text("回复：" + (reply.text.ifBlank { "[图片]" }), color = ink2, fontSize = 12.5.sp)
                Text("取消", modifier = Modifier.clickable { replyingTo = null }, color = Color(0xFF2481CC), fontSize = 12.sp)
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier.size(40.dp).clip(CircleShape).background(surface).clickable {
                    // Restricts the system photo picker to images; the result arrives in the
                    // `photoPicker` callback above.
                    photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                },
                contentAlignment = Alignment.Center,
            ) { PlusGlyphIcon(color = ink2, size = 19.dp) }
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(22.dp))
                    .background(surface)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The placeholder is drawn under the text field and disappears as soon as the
                // draft has any character, including whitespace.
                if (input.isEmpty()) Text("消息", color = ink2, fontSize = 15.sp)
                BasicTextField(
                    value = input,
                    onValueChange = { input = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = ink1, fontSize = 15.sp),
                )
            }
            Box(
                modifier = Modifier.size(40.dp).clip(CircleShape)
                    .background(if (input.isBlank()) Color(0x662481CC) else Color(0xFF2481CC))
                    .clickable {
                        // Blank drafts such as "   " are ignored, and the button is drawn faded
                        // for them. Non-blank drafts are sent untrimmed, so "  hi " goes out with
                        // its spaces.
                        if (input.isNotBlank()) {
                            onSend(input, null, replyingTo?.text)
                            input = ""
                            replyingTo = null
                        }
                    },
                contentAlignment = Alignment.Center,
            ) { PaperPlaneSendIcon(tint = Color.White, size = 18.dp) }
        }
    }

    // Message actions menu
    selectedMsg?.let { m ->
        AlertDialog(
            onDismissRequest = { selectedMsg = null },
            confirmButton = { TextButton(onClick = { selectedMsg = null }) { Text("好的") } },
            title = { Text("消息操作") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Each emoji sends `onReact(messageId, emoji)` and closes the dialog. The
                    // confirm button and dismissal only close it, without any other action.
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        listOf("👍", "❤️", "😂", "😮", "🙏").forEach { emoji ->
                            Text(emoji, fontSize = 22.sp, modifier = Modifier.clickable { onReact(m.id, emoji); selectedMsg = null })
                        }
                    }
                    Text("回复消息", modifier = Modifier.clickable { replyingTo = m; selectedMsg = null }, color = Color(0xFF2481CC))
                    // Entries are offered only when they apply: view for messages with an image,
                    // copy for messages with text.
                    if (!m.imageUri.isNullOrBlank()) {
                        Text("查看大图", modifier = Modifier.clickable { viewerImage = m.imageUri; selectedMsg = null }, color = Color(0xFF2481CC))
                    }
                    if (m.text.isNotBlank()) {
                        // Copies only the text; an image URI is never put on the clipboard.
                        Text("复制文本", modifier = Modifier.clickable { clipboard.setText(AnnotatedString(m.text)); Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show(); selectedMsg = null }, color = Color(0xFF2481CC))
                    }
                    if (m.sendFailed && (m.senderId == 0L || m.senderId == myUserId)) {
                        Text("重新发送", modifier = Modifier.clickable { onResend(m.id); selectedMsg = null }, color = Color(0xFF2481CC))
                    }
                    // Deletion happens straight from the callback, with no second confirmation.
                    Text("删除消息", modifier = Modifier.clickable { onDeleteMsg(m.id); selectedMsg = null }, color = Color(0xFFF43F5E))
                }
            },
        )
    }

    // Fullscreen image viewer (black background, pinch to zoom + save)
    viewerImage?.let { img ->
        ImageViewerOverlay(img) { viewerImage = null }
    }
}

/**
 * Fullscreen image viewer shown in a dialog, supporting pinch-to-zoom / pan
 * via graphicsLayer, plus save and close buttons.
 */
@Composable
private fun ImageViewerOverlay(url: String, onClose: () -> Unit) {
    // `scale` and `offset` are remembered inside the overlay, so each opening starts at scale 1
    // and no offset, since the overlay leaves composition when `viewerImage` becomes null.
    val ctx = LocalContext.current
    val scale = remember { mutableFloatStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    // Back presses close the viewer through the same `onClose` used by the dialog's own dismissal
    // and the close button.
    androidx.activity.compose.BackHandler { onClose() }
    // `usePlatformDefaultWidth = false` lets the dialog fill the whole screen instead of the
    // default dialog width.
    androidx.compose.ui.window.Dialog(
        onDismissRequest = onClose,
        properties = androidx.compose.ui.window.DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Box(
            modifier = Modifier.fillMaxSize().background(Color.Black),
            contentAlignment = Alignment.TopStart,
        ) {
            AsyncImage(
                model = url,
                contentDescription = "查看大图",
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer(scaleX = scale.floatValue, scaleY = scale.floatValue, translationX = offset.value.x, translationY = offset.value.y)
                    .pointerInput(Unit) {
                        // Keyed on `Unit`, the detector is never restarted; it still sees current
                        // values because it writes through the state holders.
                        detectImageViewerGestures(scale, offset)
                    },
                contentScale = ContentScale.Fit,
            )
            Row(
                modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Text("保存", modifier = Modifier.clip(CircleShape).background(Color(0x80000000)).clickable { saveImage(ctx, url) }.padding(horizontal = 14.dp, vertical = 7.dp), color = Color.White, fontSize = 13.sp)
                Text("关闭", modifier = Modifier.clip(CircleShape).background(Color(0x80000000)).clickable { onClose() }.padding(horizontal = 14.dp, vertical = 7.dp), color = Color.White, fontSize = 13.sp)
            }
        }
    }
}

/**
 * Hands a remote image to the system `DownloadManager` and reports the result in a short toast.
 */
private fun saveImage(ctx: android.content.Context, url: String) {
    // Save via DownloadManager; only remote http(s) URLs are downloaded.
    if (!url.startsWith("http")) {
        Toast.makeText(ctx, "本地图片无需保存", Toast.LENGTH_SHORT).show()
        return
    }
    try {
        // The millisecond timestamp keeps names distinct across saves, for example
        // vchat_1700000000000.jpg, unless two saves fall in the same millisecond.
        val name = "vchat_" + System.currentTimeMillis() + ".jpg"
        val req = android.app.DownloadManager.Request(Uri.parse(url))
            .setTitle(name)
            .setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(android.os.Environment.DIRECTORY_PICTURES, name)
        val dm = ctx.getSystemService(android.content.Context.DOWNLOAD_SERVICE) as android.app.DownloadManager
        dm.enqueue(req)
        // This toast appears as soon as the request is queued, before any bytes arrive, so a
        // download that later fails still shows success here.
        Toast.makeText(ctx, "已保存到相册", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        // Covers failures from parsing, the request builder or `enqueue`; a null exception message
        // is joined as the text "null".
        Toast.makeText(ctx, "保存失败：" + e.message, Toast.LENGTH_SHORT).show()
    }
}
