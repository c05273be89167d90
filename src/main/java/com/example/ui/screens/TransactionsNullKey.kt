/*
 * A key function that returns null for every item, whatever its argument.
 */
package com.example.ui.screens

object TransactionsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
