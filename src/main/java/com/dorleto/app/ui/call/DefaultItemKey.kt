/*
 * Item-key function that returns null for every item passed.
 */
package com.dorleto.app.ui.call

object DefaultItemKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
