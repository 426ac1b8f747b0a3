/*
 * Supplies a cold Flow that emits one fixed single-item list, then completes.
 */
package com.example.svotimestamp.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class DefaultDataRepository : DataRepository {
    override val data: Flow<List<String>> = flow { emit(listOf("Android")) }
}
