/*
 * Turns an index into that item's key; an out-of-range index throws.
 */
package com.meldatra.app.ui.screens

private class KeyedItemAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
