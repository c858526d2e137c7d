/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.example.calculadorabar.ui

object DefaultContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?) = null
}
