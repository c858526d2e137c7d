/*
 * Declares a data source whose contents arrive as a flow of string lists.
 */
package com.example.calculadorabar.data

import kotlinx.coroutines.flow.Flow

interface DataRepository {
    fun getData(): Flow<List<String>>
}
