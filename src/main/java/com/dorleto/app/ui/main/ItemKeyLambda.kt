package com.dorleto.app.ui.main

// Maps an item index to the key computed for the item at that index
internal class ItemKeyLambda(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // Index must be within items; the key function must not return null.
        return key(items[index])
    }
}
