package com.example.svotimestamp

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app (README: `mvn -B test -Dtest=RunApp`) on Robolectric, its host here, with the
 * stand-in backend from stubs/: prints the texts of the screen MainActivity shows and saves a
 * picture of it as target/app-screen.png. With -Dapp.user and -Dapp.password it signs in first.
 * Not part of the test suite (surefire excludes it).
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class RunApp {
    @get:Rule(order = 0)
    val backend = StubBackendRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        val user = System.getProperty("app.user")
        if (user != null) {
            rule.onNodeWithText("User ID").performTextInput(user)
            rule.onNodeWithText("Password").performTextInput(System.getProperty("app.password", ""))
            rule.onNodeWithText("Masuk").performClick()
            // Done when the button is back (refused) or the sign-in screen is gone.
            rule.waitUntil(10_000) {
                rule.onAllNodesWithText("Masuk").fetchSemanticsNodes().isNotEmpty() ||
                    rule.onAllNodesWithText("Masuk untuk melanjutkan").fetchSemanticsNodes().isEmpty()
            }
        }
        rule.waitForIdle()
        println("=== Screen texts ===")
        printTexts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        val out = File("target/app-screen.png")
        val root = rule.activity.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { root.draw(Canvas(shot)) }
        out.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== Screenshot: ${out.absolutePath} ===")
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) println(it.text) }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("[$it]") }
        node.children.forEach { printTexts(it) }
    }
}
