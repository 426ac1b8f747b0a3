package com.example.svotimestamp.network

import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.svotimestamp.MainActivity
import com.example.svotimestamp.StubBackendRule
import com.example.svotimestamp.model.TimestampPreferences
import com.example.svotimestamp.ui.login.LoginScreen
import org.junit.Assert.assertEquals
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

    // The camera screen that follows a sign-in in MainActivity is not on this branch yet, so the
    // login screen is hosted alone here.
    @Test
    fun signInStoresSessionAndTheBackendsLists() {
        var signedIn = false
        rule.runOnUiThread { rule.activity.setContent { LoginScreen(onLoginSuccess = { signedIn = true }) } }
        signIn("svo001", "rahasia123")
        rule.waitUntil(5000) { signedIn }
        val ctx = rule.activity
        assertEquals("svo001", SvoApiClient.getLoggedInUserId(ctx))
        assertEquals(listOf("STUB-001", "STUB-002"), TimestampPreferences.loadStorePresets(ctx).map { it.code })
        assertEquals(listOf("STUB-TPL"), TimestampPreferences.loadWatermarkTemplates(ctx).map { it.templateCode })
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
