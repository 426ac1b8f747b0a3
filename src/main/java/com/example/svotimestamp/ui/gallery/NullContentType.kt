package com.example.svotimestamp.ui.gallery

/**
 * Maps every item, including null, to a null content type.
 */
object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
