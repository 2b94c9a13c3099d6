/*
 * Lists the conversation kinds a ChatThread's type field can take.
 */
package com.meldatra.app.model

enum class ChatType {
    SAVED,
    PRIVATE,
    GROUP,
    CHANNEL,
    SECRET
}
