package com.dorleto.app.ui.call

// Maps a list index to the content type of the item at that index.
class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException. A null result means the item has no
     * content type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
