package com.example.svotimestamp.ui.gallery

/**
 * Maps every item, including null, to a null key.
 */
object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
