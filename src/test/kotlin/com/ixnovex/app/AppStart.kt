package com.ixnovex.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.startup.InitializationProvider
import com.ixnovex.app.data.CloudApi
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.CloudStub

/**
 * The start (README): opens the app as Android does, with Robolectric as the host and the stand-in
 * server on this machine, and prints the texts of the first screen. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        CloudStub().use { stub ->
            System.setProperty(CloudApi.BASE_PROPERTY, stub.baseUrl)
            // The Application comes from the manifest; androidx-startup's provider initialises WorkManager.
            Robolectric.setupContentProvider(InitializationProvider::class.java, "com.ixnovex.app.androidx-startup")
            Robolectric.buildActivity(MainActivity::class.java).setup()
            compose.waitForIdle()
            println("First screen:")
            compose.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes().forEach { node ->
                val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty() +
                    listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText))
                println("  " + texts.joinToString(" ").trim())
            }
        }
    }
}
