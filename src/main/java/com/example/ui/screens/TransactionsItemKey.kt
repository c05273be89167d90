/*
 * Maps an index to its key by applying key to items[index].
 */
package com.example.ui.screens

class TransactionsItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
