/*
 * Defines the three bottom navigation tabs, each with its display label.
 */
package com.meldatra.app.model

enum class BottomNavTab(val label: String) {
    CHATS("聊天"),
    CONTACTS("联系人"),
    SETTINGS("设置")
}
