/*
 * Turns an (index, item) key function into an index-only one via items[index].
 */
package com.example.ui.screens

class PacksAndUsageItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
