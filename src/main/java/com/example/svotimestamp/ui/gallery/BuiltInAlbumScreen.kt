/*
 * Shows the JPEGs from the album folder in a three-column grid, or one photo at a time in a full
 * view. A single nullable selection state chooses between the two: grid cells receive the state
 * itself, and the top bar's back, share and delete actions read it. When no file is selected, the
 * body shows the grid, or an empty notice if there are no files. The file list is read from disk
 * when the screen first composes and again only after a delete, and a picked outside image goes
 * straight to the caller as a URI.
 */
package com.example.svotimestamp.ui.gallery

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.svotimestamp.R
import com.example.svotimestamp.engine.TimestampRenderer
import com.example.svotimestamp.ui.customstamp.shareImageFile
import java.io.File

/**
 * The grid of stamped photos in the app's album folder.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BuiltInAlbumScreen(
    onBack: () -> Unit,
    onImportExternalToStudio: (Uri?) -> Unit
) {
    val context = LocalContext.current
    // Read once under remember, so photos saved while the screen stays composed appear only after
    // a delete relists the folder or the screen is entered again.
    val albumFiles = remember { mutableStateOf(listAlbumFiles(context)) }
    // Null means the grid is showing and a file means the full view of that file; the grid gets
    // the state object so a cell can set it.
    val selectedFile = remember { mutableStateOf<File?>(null) }
    // Held here so that coming back from the full view finds the grid scrolled where it was.
    val gridState = rememberLazyGridState()

    // A cancelled pick still reaches the caller, as null.
    val importPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri -> onImportExternalToStudio(uri) }

    // Read once per composition into a local, so the share and delete lambdas below capture a
    // non-null file after the null check.
    val opened = selectedFile.value
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = opened?.name ?: "Album SVO Timestamp",
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        fontSize = if (opened != null) 14.sp else 20.sp,
                        maxLines = 1
                    )
                },
                navigationIcon = {
                    // From the full view, back returns to the grid rather than leaving the album.
                    IconButton(onClick = { if (opened != null) selectedFile.value = null else onBack() }) {
                        Icon(imageVector = Icons.Rounded.ArrowBack, contentDescription = "Kembali", tint = Color.White)
                    }
                },
                actions = {
                    if (opened != null) {
                        IconButton(onClick = { shareImageFile(context, opened) }) {
                            Image(painterResource(R.drawable.ic_action_share), "Bagikan Foto", Modifier.size(24.dp))
                        }
                        // Clearing the selection returns to the grid, and the folder is listed
                        // again rather than the file being dropped from the list, so the grid
                        // follows what is on disk.
                        IconButton(onClick = {
                            opened.delete()
                            selectedFile.value = null
                            albumFiles.value = listAlbumFiles(context)
                        }) {
                            Image(painterResource(R.drawable.ic_action_delete), "Hapus Foto", Modifier.size(24.dp))
                        }
                    } else {
                        // The MIME filter limits the system picker to images.
                        IconButton(onClick = { importPicker.launch("image/*") }) {
                            Image(painterResource(R.drawable.ic_action_upload), "Impor Foto ke Studio", Modifier.size(24.dp))
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF0F172A))
            )
        }
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF0B0F19))
                .padding(innerPadding),
            contentAlignment = Alignment.Center
        ) {
            // Order matters: an open file wins over everything, and the empty notice appears only
            // when nothing is open.
            when {
                opened != null -> AlbumFullView(opened)
                albumFiles.value.isEmpty() -> AlbumEmptyState()
                else -> AlbumGrid(albumFiles.value, selectedFile, gridState)
            }
        }
    }
}

// Newest first by modification time; only the JPEGs the renderer writes are listed.
private fun listAlbumFiles(context: Context): List<File> =
    TimestampRenderer.albumDir(context)
        .listFiles { f -> f.isFile && f.extension.lowercase() in setOf("jpg", "jpeg") }
        .orEmpty()
        .sortedByDescending { it.lastModified() }

/**
 * Fixed three columns with 4 dp gaps and padding, and every item spans one column, so ten files
 * fill three full rows and one cell of a fourth.
 */
@Composable
private fun AlbumGrid(files: List<File>, selectedFile: MutableState<File?>, gridState: LazyGridState) {
    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        state = gridState,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // The path is the key, so a deleted photo's neighbours keep their loaded thumbnails.
        items(
            count = files.size,
            key = ItemKeyAt({ (it as File).absolutePath }, files),
            span = ItemSpanAt({ _, _ -> GridItemSpan(1) }, files),
            contentType = ItemContentTypeAt(NullContentType, files)
        ) { index ->
            AlbumCell(files[index], selectedFile)
        }
    }
}

/**
 * A square tile that stays empty until its bitmap state is set. The state is remembered per file,
 * so a slot reused for a different file starts again from null instead of showing the previous
 * thumbnail.
 */
@Composable
private fun AlbumCell(file: File, selectedFile: MutableState<File?>) {
    val thumb = remember(file) { mutableStateOf<Bitmap?>(null) }
    // Keyed on the file: a new file cancels the running block and starts one for the new file and
    // its fresh state.
    LaunchedEffect(file, block = ThumbLoader(file, thumb))
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .background(Color(0xFF1E293B))
            .clickable(onClick = SelectFileAction(file, selectedFile)),
        contentAlignment = Alignment.Center
    ) {
        val bmp = thumb.value
        // Until a bitmap arrives, the cell is only the dark square background.
        if (bmp != null) {
            Image(
                bitmap = bmp.asImageBitmap(),
                contentDescription = file.name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
    }
}

/**
 * Shows the whole photo scaled to fit, uncropped, with a spinner in its place until the bitmap
 * state holds a value; that state is remembered per file, so opening another photo shows the
 * spinner again.
 */
@Composable
private fun AlbumFullView(file: File) {
    val fullBitmap = remember(file) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(file, block = FullBitmapLoader(file, fullBitmap))
    val bmp = fullBitmap.value
    if (bmp != null) {
        Image(
            bitmap = bmp.asImageBitmap(),
            contentDescription = "Foto Penuh ${file.name}",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit
        )
    } else {
        CircularProgressIndicator(color = Color.White)
    }
}

@Composable
private fun AlbumEmptyState() {
    Column(
        modifier = Modifier.padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A null description marks the icon as decorative, so accessibility services skip it and
        // read only the two lines of text.
        Image(painterResource(R.drawable.ic_menu_gallery), null, Modifier.size(56.dp))
        Spacer(Modifier.height(10.dp))
        Text("Belum ada foto tersimpan", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text("Foto yang diambil dengan kamera SVO Timestamp akan muncul di sini", color = Color(0xFF94A3B8), fontSize = 11.sp)
    }
}
