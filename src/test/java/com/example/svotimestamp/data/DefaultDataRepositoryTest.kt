/*
 * Collects the repository's data flow to its end and checks that it emits exactly one list,
 * holding the single string "Android".
 */
package com.example.svotimestamp.data

import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class DefaultDataRepositoryTest {
    @Test
    fun dataEmitsAndroidOnce() = runBlocking {
        assertEquals(listOf(listOf("Android")), DefaultDataRepository().data.toList())
    }
}
