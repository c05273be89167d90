package com.example.ui.screens

class PacksAndUsageNullKey(
    private val items: List<Any?>
) : (Int) -> Any? {
    // Touches the item so an out-of-range index still fails; no content type is used.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
