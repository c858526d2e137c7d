package com.example.calculadorabar.ui

// Every item gets no content type.
private val DefaultItemKey: (item: Any?) -> Any? = { null }
