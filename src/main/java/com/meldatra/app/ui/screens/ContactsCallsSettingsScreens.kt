/*
 * Renders two screens from one shared VChatViewModel: a contact list with an add action, and a
 * settings page that shows the current account, appearance controls, session actions and a profile
 * edit dialog. Both screens read colors and state from the view model on every recomposition, so
 * flipping vm.darkMode recolors backgrounds and dividers right away. Data flows one way: controls
 * call view-model methods, and the screens redraw from the new state. The edit dialog keeps its
 * own draft values and passes them to the view model only on confirm.
 */
package com.meldatra.app.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.meldatra.app.ui.icons.PlusGlyphIcon
import com.meldatra.app.viewmodel.VChatViewModel

@Composable
fun ContactsScreen(
    vm: VChatViewModel,
    onAddClick: () -> Unit
) {
    val ink1 = MaterialTheme.colorScheme.onBackground
    val ink2 = Color(0xFF8E8E93)
    // SettingsScreen uses the same theme-dependent expression, so dividers match on both screens.
    val sep = if (vm.darkMode) Color.White.copy(alpha = 0.11f) else Color(0x243C3C43)

    Column(
        modifier = Modifier
            .fillMaxSize()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The spacer fills the left slot, so SpaceBetween keeps the title between it and the
            // add button on the right.
            Spacer(modifier = Modifier.width(24.dp))
            Text("联系人", color = ink1, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            // The whole 28 dp box is the tap target, not just the 20 dp glyph inside it.
            Box(
                modifier = Modifier.size(28.dp).clickable(onClick = onAddClick),
                contentAlignment = Alignment.Center
            ) {
                PlusGlyphIcon(Color(0xFF2481CC), 20.dp)
            }
        }
        HorizontalDivider(thickness = 0.5.dp, color = sep)

        // An empty list shows a centered hint in place of the LazyColumn.
        if (vm.contacts.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("暂无联系人，点击右上角「+」添加", color = ink2, fontSize = 14.sp)
            }
        } else {
            // The 110 dp bottom padding lets the last rows scroll up clear of the bottom of the
            // screen.
            LazyColumn(contentPadding = PaddingValues(bottom = 110.dp)) {
                // Rows are keyed by id so each row keeps its state when the list changes; two
                // contacts with the same id would make LazyColumn throw.
                items(vm.contacts, key = { it.id }) { contact ->
                    ContactItem(contact, vm, sep, ink1, ink2)
                }
            }
        }
    }
}

@Composable
fun SettingsScreen(vm: VChatViewModel) {
    // acc may be null, so every read below uses safe calls with fallbacks, and the edit dialog is
    // never shown without an account.
    val acc = vm.currentAccount
    val bgGrouped = if (vm.darkMode) Color(0xFF000000) else Color(0xFFF2F2F7)
    val surface = if (vm.darkMode) Color(0xFF161618) else Color.White
    val ink1 = MaterialTheme.colorScheme.onBackground
    val ink2 = Color(0xFF8E8E93)
    val sep = if (vm.darkMode) Color.White.copy(alpha = 0.11f) else Color(0x243C3C43)
    // This flag lives in remember, so it survives recomposition but resets on a configuration
    // change.
    var showEditDialog by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bgGrouped)
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 32 dp spacer fills the left slot opposite the edit link, which keeps the title
            // in the middle slot.
            Spacer(modifier = Modifier.width(32.dp))
            Text("设置", color = ink1, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Text(
                "编辑",
                color = Color(0xFF2481CC),
                fontSize = 15.sp,
                modifier = Modifier.clickable { showEditDialog = true }
            )
        }

        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                modifier = Modifier.size(82.dp).clip(CircleShape).background(Color(0xFF2481CC)),
                contentAlignment = Alignment.Center
            ) {
                val avatarUri = acc?.avatarUri
                // isNullOrBlank treats null, "" and whitespace-only URIs alike, and all of them
                // fall back to the initial letter.
                if (!avatarUri.isNullOrBlank()) {
                    AsyncImage(
                        model = avatarUri,
                        contentDescription = "头像",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    // For the name "alice" this shows "A". An empty name gives "" rather than the
                    // fallback, because take(1) returns an empty string and not null.
                    Text(
                        acc?.name?.take(1)?.uppercase() ?: "我",
                        color = Color.White,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
            Spacer(modifier = Modifier.height(10.dp))
            Text(acc?.name ?: "未设置名字", color = ink1, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            // A null email still leaves an empty text line in the layout.
            Text(acc?.email ?: "", color = ink2, fontSize = 13.5.sp)
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(surface)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("深色外观", color = ink1, fontSize = 15.sp)
                // The switch holds no state of its own: it moves only after toggleDarkMode changes
                // vm.darkMode and the screen recomposes.
                Switch(
                    checked = vm.darkMode,
                    onCheckedChange = { vm.toggleDarkMode(it) }
                )
            }
            HorizontalDivider(thickness = 0.5.dp, color = sep)

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp)
            ) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("液态玻璃模糊度", color = ink1, fontSize = 14.5.sp)
                    // toInt truncates, so a blur of 17.9 is shown as "17 dp".
                    Text("${vm.glassBlurDp.toInt()} dp", color = ink2, fontSize = 13.sp)
                }
                // The slider keeps the value within 10 to 42 and calls updateGlassBlur on every
                // drag step, not only when the drag ends.
                Slider(
                    value = vm.glassBlurDp,
                    onValueChange = { vm.updateGlassBlur(it) },
                    valueRange = 10f..42f
                )
            }
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(surface)
        ) {
            // clickable comes before padding, so the padded area is part of the tap target.
            Text(
                "退出登录",
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { vm.signOut() }
                    .padding(horizontal = 16.dp, vertical = 13.dp),
                color = Color(0xFF2481CC),
                fontSize = 15.sp
            )
            HorizontalDivider(thickness = 0.5.dp, color = sep)
            // One tap calls resetAllLocalData directly, with no confirmation step in this screen.
            Text(
                "清空本地数据",
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { vm.resetAllLocalData() }
                    .padding(horizontal = 16.dp, vertical = 13.dp),
                color = Color(0xFFF43F5E),
                fontSize = 15.sp
            )
        }
    }

    // The draft state is created inside this branch, so it exists only while the dialog is shown.
    // Closing the dialog discards the drafts, and reopening it seeds them again from the current
    // account.
    if (showEditDialog && acc != null) {
        var name by remember { mutableStateOf(acc.name) }
        var handle by remember { mutableStateOf(acc.handle) }
        // The password draft always starts empty and is passed to updateProfile exactly as typed.
        var newPwd by remember { mutableStateOf("") }
        // The avatar draft starts at the account's current URI and is replaced only when the
        // picker returns an image.
        var avatar by remember { mutableStateOf(acc.avatarUri) }
        // The picker returns null when the user cancels, and the previous avatar draft is then
        // kept.
        val picker = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.PickVisualMedia(),
            onResult = { uri -> if (uri != null) avatar = uri.toString() }
        )

        AlertDialog(
            onDismissRequest = { showEditDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    // The dialog closes only when the profile update reports no error
                    val err = vm.updateProfile(name, handle, avatar, newPwd)
                    if (err == null) showEditDialog = false
                }) { confirmButtonLabel() }
            },
            dismissButton = {
                TextButton(onClick = { showEditDialog = false }) { cancelButtonLabel() }
            },
            title = { editProfileTitle() },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The ImageOnly request limits the system picker to images.
                    TextButton(onClick = {
                        picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    }) { pickAvatarLabel() }
                    OutlinedTextField(value = name, onValueChange = { name = it }, label = { nameFieldLabel() }, singleLine = true)
                    OutlinedTextField(value = handle, onValueChange = { handle = it }, label = { handleFieldLabel() }, singleLine = true)
                    // All three fields are single-line and write straight into their drafts, which
                    // the confirm button reads when it calls updateProfile.
                    OutlinedTextField(value = newPwd, onValueChange = { newPwd = it }, label = { passwordFieldLabel() }, singleLine = true)
                }
            }
        )
    }
}
