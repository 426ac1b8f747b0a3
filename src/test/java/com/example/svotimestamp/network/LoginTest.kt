package com.example.svotimestamp.network

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.svotimestamp.MainActivity
import com.example.svotimestamp.StubBackendRule
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LoginTest {
    @get:Rule(order = 0)
    val backend = StubBackendRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun signIn(user: String, password: String) {
        if (user.isNotEmpty()) rule.onNodeWithText("User ID").performTextInput(user)
        if (password.isNotEmpty()) rule.onNodeWithText("Password").performTextInput(password)
        rule.onNodeWithText("Masuk").performClick()
    }

    @Test
    fun emptyFieldAndWrongPasswordStayOnLoginWithAMessage() {
        signIn("svo001", "")
        rule.onNodeWithText("User ID dan password wajib diisi").assertExists()
        rule.onNodeWithText("Password").performTextInput("salah")
        rule.onNodeWithText("Masuk").performClick()
        rule.waitUntil(5000) { rule.onAllNodesWithText("User ID atau password salah").fetchSemanticsNodes().isNotEmpty() }
        assertFalse(SvoApiClient.isLoggedIn(rule.activity))
    }
}
