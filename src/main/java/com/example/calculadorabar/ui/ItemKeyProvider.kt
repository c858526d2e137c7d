package com.example.calculadorabar.ui

/**
 * Turns an item-based key lambda into the index-based form. An out-of-range index throws; key must
 * never return null.
 */
class ItemKeyProvider(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
