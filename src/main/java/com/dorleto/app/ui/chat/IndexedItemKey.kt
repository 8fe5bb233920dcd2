/*
 * Turns an (index, item) key function into an index-only lookup.
 */
package com.dorleto.app.ui.chat

class IndexedItemKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
