/*
 * Collects a user id and password and, on submit, runs the login call in a coroutine tied to this
 * screen. On success it calls the success callback; on failure it shows the returned message under
 * the fields. A loading flag is set before the call and cleared after it. While it is set, the
 * button is disabled and shows a spinner, so a second request cannot start before the first
 * returns.
 */
package com.example.svotimestamp.ui.login

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.svotimestamp.network.SvoApiClient
import kotlinx.coroutines.launch

/**
 * Sign-in: user id and password go to the backend, which stores the session on success.
 */
@Composable
fun LoginScreen(onLoginSuccess: () -> Unit) {
    val context = LocalContext.current
    // Coroutines launched from this scope are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    var userId by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }
    // Null hides the error line; it is cleared when a request starts and set again by a refused
    // submit or a failed login.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Light text on the dark background.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = Color.White,
        unfocusedTextColor = Color.White,
        unfocusedLabelColor = Color(0xFF94A3B8)
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0F172A))
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("SVO Timestamp", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text("Masuk untuk melanjutkan", color = Color(0xFF94A3B8), fontSize = 13.sp)
        Spacer(Modifier.height(20.dp))
        OutlinedTextField(
            value = userId,
            onValueChange = { userId = it },
            label = { Text("User ID") },
            singleLine = true,
            colors = fieldColors,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            colors = fieldColors,
            modifier = Modifier.fillMaxWidth()
        )
        errorMessage?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = Color(0xFFF87171), fontSize = 13.sp)
        }
        Spacer(Modifier.height(16.dp))
        Button(
            onClick = {
                // An empty field is refused here, before any request goes out.
                if (userId.isBlank() || password.isBlank()) {
                    errorMessage = "User ID dan password wajib diisi"
                    return@Button
                }
                isLoading = true
                errorMessage = null
                scope.launch {
                    // Only the user id is trimmed; the password goes as typed, spaces included. A
                    // password of only spaces never gets here, because the blank check above
                    // refuses it.
                    val result = SvoApiClient.login(context, userId.trim(), password)
                    // Cleared before the result is examined, so the button comes back whether the
                    // login succeeded or failed.
                    isLoading = false
                    if (result.success) onLoginSuccess() else errorMessage = result.message
                }
            },
            enabled = !isLoading,
            modifier = Modifier.fillMaxWidth().height(48.dp)
        ) {
            // The spinner replaces the label while loading, and the fixed 48 dp height keeps the
            // button the same size in both states.
            if (isLoading) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
            } else {
                Text("Masuk", fontWeight = FontWeight.Bold)
            }
        }
    }
}
