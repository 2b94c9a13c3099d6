/*
 * Looks up the item at an index and returns the content type chosen for it.
 */
package com.meldatra.app.ui.screens

private class ContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
