/*
 * A zero-argument callback that marks one file as selected by writing it into shared Compose
 * state.
 */
package com.example.svotimestamp.ui.gallery

import androidx.compose.runtime.MutableState
import java.io.File

internal class SelectFileAction(
    private val file: File,
    private val selectedFile: MutableState<File?>,
) : () -> Unit {

    override fun invoke() {
        selectedFile.value = file
    }
}
