/*
 * The app's whole UI: the sign-in screen while no one is signed in, else the open chat room or the
 * three tabs above a glass bottom bar. Everything reads the one VChatViewModel, and each control
 * calls it; coming back to the foreground resyncs and reconnects through vm.onAppForeground.
 */
package com.meldatra.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import com.meldatra.app.model.BottomNavTab
import com.meldatra.app.ui.screens.AddContactDialog
import com.meldatra.app.ui.screens.AuthScreen
import com.meldatra.app.ui.screens.ChatRoomScreen
import com.meldatra.app.ui.screens.ChatsScreen
import com.meldatra.app.ui.screens.ContactsScreen
import com.meldatra.app.ui.screens.NewChatDialog
import com.meldatra.app.ui.screens.SettingsScreen
import com.meldatra.app.viewmodel.VChatViewModel

@Composable
fun VChatRoot(vm: VChatViewModel = viewModel()) {
    // LifecycleEventEffect delivers ON_START on first composition once the activity is started,
    // and again on every return from the background, so vm.onAppForeground also runs at launch.
    LifecycleEventEffect(Lifecycle.Event.ON_START) { vm.onAppForeground() }
    // Both schemes share one primary colour and differ only in background, black or white; every
    // other role keeps the Material default for that mode.
    val colors = if (vm.darkMode) darkColorScheme(primary = Color(0xFF2481CC), background = Color.Black)
    else lightColorScheme(primary = Color(0xFF2481CC), background = Color.White)
    MaterialTheme(colorScheme = colors) {
        // The open chat is looked up again on every recomposition. If activeChatId is null or
        // names a chat that is no longer in vm.chats, chat is null and the tabs are shown.
        val chat = vm.chats.firstOrNull { it.id == vm.activeChatId }
        when {
            // The signed-out check comes first, so a leftover activeChatId cannot show a chat room
            // without an account. The view model reports an error string or null, and only a
            // non-null error reaches showError. On success this branch stops matching once
            // currentAccount is set.
            vm.currentAccount == null -> AuthScreen(
                darkMode = vm.darkMode,
                hasExistingAccount = vm.accounts.isNotEmpty(),
                serverUrl = vm.serverUrl,
                busy = vm.authBusy,
                onServerUrlChange = vm::updateServerUrl,
                onRegister = { name, email, password, avatar, showError ->
                    vm.register(name, email, password, avatar) { err -> err?.let(showError) }
                },
                onLogin = { email, password, showError -> vm.login(email, password) { err -> err?.let(showError) } },
            )
            chat != null -> {
                // BackHandler is composed only while a chat is open. System back then closes the
                // chat and returns to the tabs; on the tabs, back falls through to the activity's
                // default handling.
                BackHandler { vm.closeChat() }
                // Each callback captures chat.id from this composition, so sends, reactions,
                // deletes and resends go to the chat that is on screen.
                ChatRoomScreen(
                    chat = chat,
                    darkMode = vm.darkMode,
                    myUserId = vm.myUserId,
                    onBack = vm::closeChat,
                    onSend = { text, image, reply -> vm.sendMessage(chat.id, text, image, reply) },
                    onReact = { msgId, emoji -> vm.addReaction(chat.id, msgId, emoji) },
                    onDeleteMsg = { msgId -> vm.deleteMessage(chat.id, msgId) },
                    onCycleBurn = { vm.cycleBurnTimer(chat.id) },
                    onResend = { msgId -> vm.resendMessage(chat.id, msgId) },
                )
            }
            else -> Tabs(vm)
        }
    }
}

/**
 * The two dialog flags are remembered here, not in the view model. They reset to false whenever
 * Tabs leaves composition, for example when a chat opens or the user signs out.
 */
@Composable
private fun Tabs(vm: VChatViewModel) {
    var showNewChat by remember { mutableStateOf(false) }
    var showAddContact by remember { mutableStateOf(false) }
    // The outer box paints the background under the system bars too. Only the inner box is padded
    // below the status bar. The bottom bar overlays the content rather than reserving space, so
    // each screen's last rows sit beneath it.
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Box(Modifier.fillMaxSize().statusBarsPadding()) {
            // Because this when covers BottomNavTab, a new entry needs a branch here. It also
            // appears in the bar on its own, since the bar iterates the entries.
            when (vm.activeTab) {
                // The trailing lambda is the screen's + action; it only raises the flag that
                // composes NewChatDialog below.
                BottomNavTab.CHATS -> ChatsScreen(vm) { showNewChat = true }
                BottomNavTab.CONTACTS -> ContactsScreen(vm) { showAddContact = true }
                BottomNavTab.SETTINGS -> SettingsScreen(vm)
            }
        }
        // The bar is drawn after the content box, so it sits on top and takes its taps.
        GlassBottomBar(vm, Modifier.align(Alignment.BottomCenter))
    }
    // The dialogs are siblings of the Box, not children, because an AlertDialog opens in its own
    // window. Each gets a dismiss lambda that clears its flag, which removes the dialog and its
    // field state.
    if (showNewChat) NewChatDialog(vm) { showNewChat = false }
    if (showAddContact) AddContactDialog(vm) { showAddContact = false }
}

/**
 * The tab bar floats over the screen's last rows on a translucent pane; its highlight is blurred
 * by the user's glass setting, vm.glassBlurDp.
 */
@Composable
private fun GlassBottomBar(vm: VChatViewModel, modifier: Modifier) {
    // The 0xCC alpha is 204 of 255, about 80% opaque, so content scrolled under the bar shows
    // faintly through the pane.
    val pane = if (vm.darkMode) Color(0xCC1E1E22) else Color(0xCCF7F7FA)
    // Grey ink for inactive tab labels; the active tab uses the theme's primary colour.
    val ink2 = Color(0xFF8E8E93)
    // Padding comes before clip, so the rounded pane is inset 24dp from the sides and sits 10dp
    // above the navigation bar. Clip comes before background, so both the pane and the highlight
    // are cut to the 28dp corners.
    Box(
        modifier
            .navigationBarsPadding()
            .padding(horizontal = 24.dp, vertical = 10.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(28.dp))
            .background(pane)
    ) {
        // matchParentSize sizes the highlight to the bar without changing how the bar is measured.
        // The gradient runs from 55% white at the top to transparent. Unbounded lets the blur
        // spread past the box, but the outer clip still cuts it to the rounded pane. On Android
        // versions before 12, Compose's blur has no effect, so there the highlight is a sharp
        // gradient.
        Box(
            Modifier
                .matchParentSize()
                .blur(vm.glassBlurDp.dp, BlurredEdgeTreatment.Unbounded)
                .background(Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.55f), Color.Transparent)))
        )
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
            // The total is read once for the whole row and used only by the CHATS tab.
            val unread = vm.totalUnread()
            // One item per BottomNavTab entry, in declaration order. A tap writes vm.activeTab
            // directly, and Tabs reads that value to switch screens.
            BottomNavTab.entries.forEach { tab ->
                val active = vm.activeTab == tab
                // clip comes before clickable, so the ripple is rounded. padding comes after
                // clickable, so the whole padded area takes the tap.
                Column(
                    Modifier.clip(RoundedCornerShape(18.dp)).clickable { vm.activeTab = tab }.padding(horizontal = 14.dp, vertical = 4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(tab.label, color = if (active) Color(0xFF2481CC) else ink2, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        // The badge shows the raw count with no cap: 3 unread shows "3", and 0
                        // hides the badge.
                        if (tab == BottomNavTab.CHATS && unread > 0) {
                            Text(
                                unread.toString(),
                                color = Color.White,
                                fontSize = 11.sp,
                                modifier = Modifier.clip(CircleShape).background(Color(0xFFF43F5E)).padding(horizontal = 6.dp)
                            )
                        }
                    }
                }
            }
        }
    }
}
