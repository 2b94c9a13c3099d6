/*
 * The list rows of the chats and contacts screens: a chat, a user search result and a contact.
 * Each row is a tap target that hands its item to the view model; in edit mode a chat row also
 * shows its pin, clear and delete actions.
 */
package com.meldatra.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.meldatra.app.model.ChatThread
import com.meldatra.app.model.ChatType
import com.meldatra.app.model.UserSearchItem
import com.meldatra.app.ui.icons.BookmarkFilledIcon
import com.meldatra.app.viewmodel.VChatViewModel

/**
 * A tap anywhere on the row opens the chat. In edit mode, the action texts have their own
 * clickable, and it takes the tap, so pressing pin, clear or delete does not also open the chat.
 */
@Composable
fun chatItem(c: ChatThread, vm: VChatViewModel, sep: Color, editMode: Boolean, ink2: Color, ink1: Color) {
    ListRow(
        sep,
        onClick = { vm.openChat(c.id) },
        avatar = {
            val saved = c.type == ChatType.SAVED
            Avatar(Color(c.colorHex), if (saved) "" else c.name) { if (saved) BookmarkFilledIcon(tint = Color.White, size = 20.dp) }
        }
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the name the remaining width and ellipsizes it, so the pin tag and
            // time are never pushed off the row.
            Text(c.name, color = ink1, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
                overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            if (c.pinned) Text("置顶", color = ink2, fontSize = 11.sp, modifier = Modifier.padding(end = 6.dp))
            Text(c.lastTime, color = ink2, fontSize = 12.sp)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The preview line truncates the same way, leaving room for the unread badge.
            Text(c.lastMessage, color = ink2, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f))
            if (c.unreadCount > 0) {
                Text(
                    c.unreadCount.toString(),
                    color = Color.White,
                    fontSize = 12.sp,
                    modifier = Modifier.clip(CircleShape).background(Color(0xFF2481CC)).padding(horizontal = 7.dp, vertical = 1.dp)
                )
            }
        }
        if (editMode) {
            Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                // The first action's label follows the current pin state, and vm.togglePin flips
                // it.
                Text(if (c.pinned) "取消置顶" else "置顶", color = Color(0xFF2481CC), fontSize = 14.sp,
                    modifier = Modifier.clickable { vm.togglePin(c.id) })
                Text("清空", color = Color(0xFF2481CC), fontSize = 14.sp, modifier = Modifier.clickable { vm.clearMessages(c.id) })
                Text("删除", color = Color(0xFFF43F5E), fontSize = 14.sp, modifier = Modifier.clickable { vm.deleteChat(c.id) })
            }
        }
    }
}

@Composable
fun userItem(u: UserSearchItem, vm: VChatViewModel, sep: Color, ink1: Color, ink2: Color) {
    // A tap starts a chat with this search result. The callback handed to startChatWithUser runs
    // vm.searchUsers(""), which clears the search.
    ListRow(sep, onClick = { vm.startChatWithUser(u) { vm.searchUsers("") } }, avatar = {
        Avatar(Color(0xFF2481CC), u.name) {
            // The image is drawn over the initial letter and fills the circle when it loads. While
            // it loads, or if there is no URL, the letter shows.
            if (u.avatarUrl.isNotBlank()) {
                AsyncImage(model = u.avatarUrl, contentDescription = "头像", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
        }
    }) {
        Text(u.name, color = ink1, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        // The second line falls back to the email when the handle is blank.
        Text(u.handle.ifBlank { u.email }, color = ink2, fontSize = 13.sp)
    }
}

@Composable
fun ContactItem(contact: com.meldatra.app.model.ContactItem, vm: VChatViewModel, sep: Color, ink1: Color, ink2: Color) {
    // The avatar gets empty content, so a contact shows only the coloured circle with its initial.
    ListRow(sep, onClick = OpenContactChatAction(vm, contact), avatar = { Avatar(Color(contact.colorHex), contact.name) {} }) {
        Text(contact.name, color = ink1, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Text(contact.handle.ifBlank { contact.email }, color = ink2, fontSize = 13.sp)
    }
}

/** A tappable row: the avatar on the left, the caller's lines beside it, a divider under both. */
@Composable
private fun ListRow(sep: Color, onClick: () -> Unit, avatar: @Composable () -> Unit, lines: @Composable () -> Unit) {
    // The clickable covers the whole column, including the divider row.
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            avatar()
            Column(Modifier.weight(1f)) { lines() }
        }
        // The 76dp inset is 16dp of row padding plus the 48dp avatar plus the 12dp spacing, so the
        // divider starts under the text column.
        HorizontalDivider(Modifier.padding(start = 76.dp), thickness = 0.5.dp, color = sep)
    }
}

/** A coloured circle with the name's first letter, drawn under whatever `content` puts on top. */
@Composable
private fun Avatar(color: Color, name: String, content: @Composable () -> Unit) {
    // An empty name gives take(1) = "", so no letter is drawn. content comes after the letter and
    // therefore draws on top of it.
    Box(Modifier.size(48.dp).clip(CircleShape).background(color), contentAlignment = Alignment.Center) {
        Text(name.take(1).uppercase(), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        content()
    }
}
