/*
 * Implements the repository with one cold flow; every collector separately receives a single
 * one-item list, then the flow completes.
 */
package com.example.calculadorabar.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class DefaultDataRepository : DataRepository {

    private val data: Flow<List<String>> = flow {
        emit(listOf("Android"))
    }

    override fun getData(): Flow<List<String>> {
        return data
    }
}
