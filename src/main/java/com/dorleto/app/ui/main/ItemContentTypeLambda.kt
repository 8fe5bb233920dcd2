package com.dorleto.app.ui.main

// Maps an item index to the content type computed for the item at that index
internal class ItemContentTypeLambda(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Index must be within items; unlike the key, a null content type is allowed.
        return contentType(items[index])
    }
}
