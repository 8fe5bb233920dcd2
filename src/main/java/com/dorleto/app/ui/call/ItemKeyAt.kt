package com.dorleto.app.ui.call

// Maps a list index to the key of the item at that index.
class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException. key receives the item, not the
     * index.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
