/*
 * Adapts a per-item content-type function into an index-based lookup over a list.
 */
package com.example.svotimestamp.ui.gallery

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
