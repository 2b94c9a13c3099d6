/*
 * Holds one account; email, name and passwordHash are required, others default empty.
 */
package com.meldatra.app.model

data class UserAccount(
    val email: String,
    val name: String,
    val handle: String = "",
    val avatarUri: String = "",
    val passwordHash: String
)
