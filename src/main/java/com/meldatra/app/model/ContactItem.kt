/*
 * Holds one contact; only id and name must be supplied.
 */
package com.meldatra.app.model

data class ContactItem(
    val id: String,
    val name: String,
    val handle: String = "",
    val colorHex: Long = 0xFF2481CC,
    val email: String = ""
)
