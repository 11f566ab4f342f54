package com.dalvitro.evomessenger

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import com.dalvitro.evomessenger.design.Copy
import com.dalvitro.stubs.keystore.AndroidKeyStoreStandIn
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app starts as its launcher opens it and reaches the login screen. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun device() = AndroidKeyStoreStandIn.install()

    @Test fun startsOnTheLoginScreen() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // waitUntil fails the test if the unreachable-server text has not appeared within ten
            // seconds.
            compose.waitUntil(10_000) {
                compose.onAllNodesWithText(Copy.t("common.login.error.unreachable")).fetchSemanticsNodes().isNotEmpty()
            }
            compose.onNodeWithText(Copy.t("app.title")).assertExists()
        }
    }
}
