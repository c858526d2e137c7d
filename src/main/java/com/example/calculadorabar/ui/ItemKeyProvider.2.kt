package com.example.calculadorabar.ui

private class ItemKeyProvider(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>
) : (index: Int) -> Any {
    /**
     * An index outside items throws; key must never return null.
     */
    override fun invoke(index: Int) = key(items[index])
}
