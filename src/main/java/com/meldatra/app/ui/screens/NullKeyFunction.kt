/*
 * One shared instance serves every caller, and the argument is ignored entirely.
 */
package com.meldatra.app.ui.screens

// Default selector that yields no value for any item.
private object NullKeyFunction : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
