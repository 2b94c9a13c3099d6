/*
 * Renders the chat list screen: a top bar, a search field, folder tabs, and one lazy list that
 * shows user search results above the filtered chats. Only the query text and edit mode are local
 * state. Chats, the active folder, the searching flag and the user results all come from
 * VChatViewModel. Each edit to the query both refilters the chats here and calls vm.searchUsers,
 * so the local filter and the user search always run on the same text. Tapping a folder tab writes
 * vm.activeFolder, and the next recomposition filters again.
 */
package com.meldatra.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meldatra.app.ui.icons.PlusGlyphIcon
import com.meldatra.app.ui.icons.VChatLogoMark
import com.meldatra.app.viewmodel.VChatViewModel

// ════════════════════════════════════════════════════════════════
//  Chats List Screen
// ════════════════════════════════════════════════════════════════
@Composable
fun ChatsScreen(vm: VChatViewModel, onOpenNewChat: () -> Unit) {
    // Both values are remembered only while this screen stays in composition, so leaving it clears
    // the search and edit mode; the active folder survives because it lives in the view model.
    var query    by remember { mutableStateOf("") }
    var editMode by remember { mutableStateOf(false) }

    val ink1 = MaterialTheme.colorScheme.onBackground
    val ink2 = Color(0xFF8E8E93)
    // The separator colour follows vm.darkMode rather than the Material colour scheme, so it must
    // be kept in step by hand if the theme logic changes.
    val sep  = if (vm.darkMode) Color.White.copy(alpha = 0.11f) else Color(0x243C3C43)

    // Each key is compared against c.type.name, so apart from ALL it must match a chat type's enum
    // name exactly; the second value is display text only.
    val folders = listOf(
        "ALL"     to "全部",
        "PRIVATE" to "私聊",
        "GROUP"   to "群组",
        "CHANNEL" to "频道",
        "SECRET"  to "私密"
    )

    // The filter runs on every recomposition, and a chat must pass both the folder and the query
    // test. For example, with folder GROUP and query "ab", a group chat named "Lab" is kept but a
    // private chat named "Lab" is dropped. Sorting by the Boolean pinned puts true first, and
    // because the sort is stable, the existing order is kept within the pinned and unpinned
    // groups.
    val filtered = vm.chats.filter { c ->
        val matchFolder = vm.activeFolder == "ALL" || c.type.name == vm.activeFolder
        // A blank query, including one of only spaces, matches every chat. Otherwise the name or
        // the last message's text is searched; a chat with no messages or with null text can match
        // by name only.
        val matchQuery  = query.isBlank() ||
            c.name.contains(query, ignoreCase = true) ||
            c.messages.lastOrNull()?.text?.contains(query, ignoreCase = true) == true
        matchFolder && matchQuery
    }.sortedByDescending { it.pinned }

    Column(Modifier.fillMaxSize()) {

        // ── Top bar ──────────────────────────────────────────────
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The label flips between done and edit, and the flag is passed to every chatItem
            // below.
            Text(
                if (editMode) "完成" else "编辑",
                color    = Color(0xFF2481CC),
                fontSize = 15.sp,
                modifier = Modifier.clickable { editMode = !editMode }
            )
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                VChatLogoMark(color = ink1, size = 19.dp)
                Text("v聊", color = ink1, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            }
            // This only calls onOpenNewChat; what opens is left to the caller.
            Box(Modifier.size(28.dp).clickable { onOpenNewChat() }, Alignment.Center) {
                PlusGlyphIcon(color = Color(0xFF2481CC), size = 20.dp)
            }
        }

        // ── Search bar ───────────────────────────────────────────
        Box(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp)
                .height(36.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0x1C767680))
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // The hint is drawn under the field in the same Box and shows only while the query is
            // empty. A query of spaces hides the hint but still counts as blank for filtering.
            if (query.isEmpty()) Text("搜索", color = ink2, fontSize = 15.sp)
            // searchUsers is called on every change, including the change that clears the field to
            // empty.
            BasicTextField(
                value         = query,
                onValueChange = { query = it
                    // Search users as the query changes
                    vm.searchUsers(it)
                },
                modifier      = Modifier.fillMaxWidth(),
                textStyle     = TextStyle(color = ink1, fontSize = 15.sp),
                singleLine    = true
            )
        }

        // Progress indicator below the search bar while a user search is running
        if (vm.searching) {
            // A thin bar with a transparent track, shown only while vm.searching is true.
            LinearProgressIndicator(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp)
                    .height(2.dp),
                color      = Color(0xFF2481CC),
                trackColor = Color.Transparent
            )
        }

        // ── Folder tabs ──────────────────────────────────────────
        LazyRow(
            modifier            = Modifier.fillMaxWidth().padding(top = 6.dp),
            contentPadding      = PaddingValues(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            // Each Pair is destructured into the folder key and its label.
            items(folders) { (key, label) ->
                val active = vm.activeFolder == key
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier.clickable { vm.activeFolder = key }
                ) {
                    Text(label, color = if (active) ink1 else ink2, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(6.dp))
                    // The underline is visible only under the active tab; inactive tabs keep a
                    // transparent box of the same size, so the layout does not shift.
                    Box(Modifier.width(30.dp).height(2.5.dp).background(if (active) ink2 else Color.Transparent))
                }
            }
        }
        // The separator colour here is the same as the one passed to the list rows.
        HorizontalDivider(thickness = 0.5.dp, color = sep)

        // ── Chat list, preceded by user search results or a
        //    "No matching results" placeholder
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 110.dp)) {
            // Unified section — shows both user results (if any)
            // and chat matches in a single scrollable list.
            if (vm.userSearchResults.isNotEmpty()) {
                // "用户" section header
                item(key = "user_section_header") {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("用户", color = ink2, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }
                // LazyColumn needs unique keys, so the key joins id and email; two results with
                // the same id and email would clash.
                items(vm.userSearchResults, key = { "user_${it.id}_${it.email}" }) { u ->
                    userItem(u = u, vm = vm, sep = sep, ink1 = ink1, ink2 = ink2)
                }
                // "最近" section divider
                item(key = "user_section_divider") {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Both rules have weight 1f, so they split the space left over and keep
                        // the label centred.
                        Box(Modifier.weight(1f).height(0.5.dp).background(sep))
                        Text("最近", color = ink2, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                             modifier = Modifier.padding(horizontal = 8.dp))
                        Box(Modifier.weight(1f).height(0.5.dp).background(sep))
                    }
                }
            } else if (query.isNotBlank() && !vm.searching) {
                // No user results and not loading — show placeholder
                item(key = "user_section_empty") {
                    // This depends only on the user results being empty after a finished search
                    // with a non-blank query. Chats that match the filter are still listed below
                    // it.
                    Box(Modifier.fillMaxWidth().padding(vertical = 16.dp), contentAlignment = Alignment.Center) {
                        Text("无匹配结果", color = ink2, fontSize = 14.sp)
                    }
                }
            }

            // Chat list items
            items(filtered, key = { it.id }) { c ->
                chatItem(c = c, vm = vm, sep = sep, editMode = editMode, ink2 = ink2, ink1 = ink1)
            }
        }
    }
}
