/*
 * Call outcome with an ok flag; json and error both default to null.
 */
package com.meldatra.app.network

import org.json.JSONObject

data class ApiResult(
    val ok: Boolean,
    val json: JSONObject? = null,
    val error: String? = null
)
