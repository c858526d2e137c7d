/*
 * Turns an index into a content type by looking up that item and passing it to contentType.
 */
package com.example.calculadorabar.ui

class ItemContentTypeProvider(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
