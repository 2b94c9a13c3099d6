/*
 * One user search result; handle and avatarUrl default to empty strings.
 */
package com.meldatra.app.model

data class UserSearchItem(
    val id: Long,
    val email: String,
    val name: String,
    val handle: String = "",
    val avatarUrl: String = ""
)
