/*
 * The dialogs opened from the chats and contacts screens' + buttons, and the labels of the
 * settings screen's edit-profile dialog.
 */
package com.meldatra.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meldatra.app.model.ChatType
import com.meldatra.app.viewmodel.VChatViewModel

/** New chat: name, type and peer email go to vm.createChat, which also opens the new chat. */
@Composable
fun NewChatDialog(vm: VChatViewModel, onDismiss: () -> Unit) {
    // The state is remembered inside the dialog. Because Tabs removes the dialog on dismiss, every
    // opening starts with empty fields, PRIVATE selected and no error.
    var name by remember { mutableStateOf("") }
    var peerEmail by remember { mutableStateOf("") }
    var type by remember { mutableStateOf(ChatType.PRIVATE) }
    var error by remember { mutableStateOf<String?>(null) }
    // Each pair is a chat type and its chip label, shown as chips in this order.
    val types = listOf(ChatType.PRIVATE to "私聊", ChatType.GROUP to "群组", ChatType.CHANNEL to "频道", ChatType.SECRET to "私密")
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                error = null
                vm.createChat(name, type, peerEmail) { err -> if (err == null) onDismiss() else error = err }
            }) { Text("创建") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { cancelButtonLabel() } },
        title = { Text("新建对话") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("名称") }, singleLine = true)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Only one chip can be selected at a time, because all of them read the single
                    // type state.
                    types.forEach { (t, label) ->
                        FilterChip(selected = type == t, onClick = { type = t }, label = { Text(label) })
                    }
                }
                OutlinedTextField(value = peerEmail, onValueChange = { peerEmail = it }, label = { Text("对方邮箱") }, singleLine = true)
                // The error is drawn in red beneath the email field only while it is non-null.
                error?.let { Text(it, color = Color(0xFFF43F5E), fontSize = 12.5.sp) }
            }
        }
    )
}

/** Add contact: name, handle and email go to vm.addContact. */
@Composable
fun AddContactDialog(vm: VChatViewModel, onDismiss: () -> Unit) {
    // Confirm is enabled only with a non-blank name; handle and email may stay empty. The dialog
    // closes right after vm.addContact without waiting for any result.
    var name by remember { mutableStateOf("") }
    var handle by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { vm.addContact(name, handle, email); onDismiss() }, enabled = name.isNotBlank()) { Text("添加") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { cancelButtonLabel() } },
        title = { Text("添加联系人") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { nameFieldLabel() }, singleLine = true)
                OutlinedTextField(value = handle, onValueChange = { handle = it }, label = { handleFieldLabel() }, singleLine = true)
                OutlinedTextField(value = email, onValueChange = { email = it }, label = { Text("邮箱") }, singleLine = true)
            }
        }
    )
}

/**
 * These label composables fill dialog slot lambdas. The cancel label is shared by both dialogs
 * here, so editing a string changes every dialog that uses it.
 */
@Composable fun confirmButtonLabel() = Text("保存")
@Composable fun cancelButtonLabel() = Text("取消")
@Composable fun editProfileTitle() = Text("编辑资料")
@Composable fun pickAvatarLabel() = Text("更换头像")
@Composable fun nameFieldLabel() = Text("名字")
@Composable fun handleFieldLabel() = Text("用户名")
@Composable fun passwordFieldLabel() = Text("新密码（留空不改）")
