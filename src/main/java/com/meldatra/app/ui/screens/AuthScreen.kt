/*
 * Renders a combined sign-up and sign-in form as one Compose screen whose title, fields and button
 * change with a local register/login toggle. Field text, the picked avatar and the shown error
 * live in remembered state inside AuthScreen, and the button passes them unchanged to onRegister
 * or onLogin along with a callback that writes any error message back into that state. The server
 * address goes upward on every keystroke through onServerUrlChange. InsetFieldRow draws the shared
 * label-plus-field row, and the password row repeats its layout so it can mask and reveal the
 * text.
 */
package com.meldatra.app.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.meldatra.app.ui.icons.CameraSolidIcon
import com.meldatra.app.ui.icons.VChatLogoMark
import com.meldatra.app.viewmodel.VChatViewModel

/**
 * The caller owns the work and the busy flag: onRegister gets name, email, password and avatar URI
 * string, onLogin gets email and password, and each also gets a callback it should invoke with a
 * message to show under the form.
 */
@Composable
fun AuthScreen(
    darkMode: Boolean,
    hasExistingAccount: Boolean,
    serverUrl: String,
    busy: Boolean,
    onServerUrlChange: (String) -> Unit,
    onRegister: (String, String, String, String, (String) -> Unit) -> Unit,
    onLogin: (String, String, (String) -> Unit) -> Unit,
) {
    // Seeded only on first composition, so a later change to hasExistingAccount does not flip the
    // mode; after that only the tab taps change it.
    var isRegister by remember { mutableStateOf(!hasExistingAccount) }
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    // Name, email and password are shared by both modes, so text typed in one tab is still there
    // after switching to the other.
    var password by remember { mutableStateOf("") }
    var showPwd by remember { mutableStateOf(false) }
    var avatarUri by remember { mutableStateOf<Uri?>(null) }
    var errorMsg by remember { mutableStateOf<String?>(null) }
    // A local copy of serverUrl, taken once because remember has no key; later changes to
    // serverUrl do not overwrite what the user typed.
    var serverInput by remember { mutableStateOf(serverUrl) }

    // Palette picked per call from darkMode; ink2 is the same in both modes and serves labels,
    // placeholders and inactive tabs.
    val bgGrouped = if (darkMode) Color.Black else Color(0xFFF2F2F7)
    val surface = if (darkMode) Color(0xFF161618) else Color.White
    val ink1 = if (darkMode) Color(0xFFF5F5F7) else Color(0xFF111111)
    val ink2 = Color(0xFF6E6E73)
    val sep = if (darkMode) Color.White.copy(alpha = 0.11f) else Color(0x243C3C43)

    // A null result, as when the picker is dismissed, leaves any previously chosen avatar in
    // place.
    val photoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri -> if (uri != null) avatarUri = uri }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bgGrouped)
            .statusBarsPadding()
            .padding(horizontal = 20.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header row: logo and app name on the left, the two-option mode switch pushed to the
        // right by SpaceBetween.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                VChatLogoMark(ink1, size = 26.dp)
                Text(
                    "v聊",
                    color = ink1,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Row(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(Color(0x1C767680))
                    .padding(2.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Each pair holds the isRegister value a tab selects and its label; the tab whose
                // value equals isRegister gets the surface background and ink1 text.
                listOf(true to "注册", false to "登录").forEach { (reg, label) ->
                    val active = isRegister == reg
                    Box(
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(if (active) surface else Color.Transparent)
                            .clickable { isRegister = reg; errorMsg = null }
                            .padding(horizontal = 14.dp, vertical = 5.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Text(
                            label,
                            color = if (active) ink1 else ink2,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            }
        }

        // Together with the 1.3f spacer at the end, this splits leftover height 1 : 1.3, placing
        // the form a little above center; with 230dp free, 100dp goes above and 130dp below.
        Spacer(Modifier.weight(1f))

        Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                modifier = Modifier
            ) {
                Text(
                    text = if (isRegister) "创建 v聊 账号" else "登录 v聊",
                    color = ink1,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = if (isRegister) "设置头像与名字，用邮箱即可开始使用" else "输入已注册的邮箱与密码",
                    color = ink2,
                    fontSize = 14.sp
                )
            }

            // The avatar picker is shown only in register mode; in login mode avatarUri stays in
            // state but is never sent.
            if (isRegister) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier
                            .size(68.dp)
                            .clip(CircleShape)
                            .background(surface)
                            .border(0.75.dp, sep, CircleShape)
                            .clickable {
                                // ImageOnly restricts the system picker to images; the chosen URI
                                // comes back through the photoPicker callback above.
                                photoPicker.launch(
                                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                                )
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The circle shows the picked image cropped to fill it, otherwise a camera
                        // icon as the prompt.
                        if (avatarUri != null) {
                            AsyncImage(
                                model = avatarUri,
                                contentDescription = "头像",
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                            )
                        } else {
                            CameraSolidIcon(ink2, 24.dp)
                        }
                    }
                    Column(Modifier, verticalArrangement = Arrangement.Top) {
                        Text(
                            "上传个人头像",
                            color = ink1,
                            fontSize = 14.5.sp,
                            fontWeight = FontWeight.Medium
                        )
                        Text("点击左侧圆圈从相册选择", color = ink2, fontSize = 12.5.sp)
                    }
                }
            }

            // Grouped card of fields; dividers are drawn only between rows, so the name row adds
            // its own divider only when it is present.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(surface),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                if (isRegister) {
                    InsetFieldRow("名字", name, { name = it }, "输入显示名称", ink1, ink2)
                    HorizontalDivider(thickness = 0.5.dp, color = sep)
                }
                InsetFieldRow(
                    "邮箱", email, { email = it }, "name@example.com", ink1, ink2,
                    keyboardType = KeyboardType.Email
                )
                HorizontalDivider(thickness = 0.5.dp, color = sep)
                // Inlines the InsetFieldRow layout with the same height, padding and 56dp label
                // width so the password row lines up with the others, adding masking and a
                // show/hide toggle that InsetFieldRow does not support.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .padding(horizontal = 16.dp),
                    verticalAlignment =
                        Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Text(
                        "密码",
                        color = ink2,
                        fontSize = 14.5.sp,
                        modifier = Modifier.width(56.dp)
                    )
                    Box(Modifier.weight(1f)) {
                        // The placeholder is drawn under the text field in the same Box and only
                        // while the field is empty, so it disappears on the first character.
                        if (password.isEmpty()) {
                            Text("至少 6 位", color = Color(0xFFAEAEB2), fontSize = 15.sp)
                        }
                        BasicTextField(
                            value = password,
                            onValueChange = { password = it },
                            modifier = Modifier.fillMaxWidth(),
                            textStyle = TextStyle(color = ink1, fontSize = 15.sp),
                            singleLine = true,
                            visualTransformation =
                                if (showPwd) VisualTransformation.None
                                else PasswordVisualTransformation(),
                            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                        )
                    }
                    Text(
                        text = if (showPwd) "隐藏" else "显示",
                        color = ink2,
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier
                            .clickable { showPwd = !showPwd }
                            .padding(start = 8.dp)
                    )
                }
            }

            // Server address sits in its own card so it reads as a setting apart from the account
            // fields.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(surface),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                InsetFieldRow(
                    "服务器",
                    serverInput,
                    {
                        serverInput = it
                        // Sent on every keystroke, not on submit, so the caller sees each partial
                        // address as it is typed.
                        onServerUrlChange(it)
                    },
                    VChatViewModel.DEFAULT_SERVER_URL,
                    ink1,
                    ink2,
                    keyboardType = KeyboardType.Uri,
                )
            }

            // Shown only while errorMsg is non-null; it is set only by the callbacks handed to
            // onRegister and onLogin.
            errorMsg?.let { msg ->
                Text(msg, color = Color(0xFFF43F5E), fontSize = 12.5.sp)
            }

            // errorMsg is cleared before each attempt so a stale message does not linger while the
            // new request runs.
            Button(
                onClick = {
                    errorMsg = null
                    if (isRegister) {
                        // Without a picked image the avatar argument is an empty string rather
                        // than null.
                        onRegister(name, email, password, avatarUri?.toString().orEmpty()) {
                            errorMsg = it
                        }
                    } else {
                        onLogin(email, password) { errorMsg = it }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                enabled = !busy,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = ink1,
                    contentColor = if (darkMode) Color.Black else Color.White,
                ),
            ) {
                Text(
                    text = when {
                        busy -> "请稍候…"
                        isRegister -> "注册并进入 v聊"
                        else -> "登录 v聊"
                    },
                    fontSize = 15.5.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }

        }

        Spacer(Modifier.weight(1.3f))
    }
}

/**
 * Label and single-line text field in a fixed 48dp row; the 56dp label width keeps every field's
 * input aligned in one column. The row holds no state: value comes in and edits go out through
 * onChange, so the caller owns the text.
 */
@Composable
private fun InsetFieldRow(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    ink1: Color,
    ink2: Color,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            label,
            color = ink2,
            fontSize = 14.5.sp,
            modifier = Modifier.width(56.dp)
        )
        // weight(1f) gives the field all width left after the label, and the Box lets the
        // placeholder sit under the field.
        Box(Modifier.weight(1f)) {
            if (value.isEmpty()) {
                Text(placeholder, color = Color(0xFFAEAEB2), fontSize = 15.sp)
            }
            BasicTextField(
                value = value,
                onValueChange = onChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = ink1, fontSize = 15.sp),
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
                cursorBrush = SolidColor(Color(0xFF2481CC)),
            )
        }
    }
}
