/*
 * Declares a Flow of string lists for consumers to collect from implementations.
 */
package com.example.svotimestamp.data

import kotlinx.coroutines.flow.Flow

interface DataRepository {
    val data: Flow<List<String>>
}
