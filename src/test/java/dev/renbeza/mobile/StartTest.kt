/*
 * Checks that MainActivity, launched by the rule with no host paired, opens on the tour and that
 * its Get started button can be scrolled into view.
 */
package dev.renbeza.mobile

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test fun aFreshInstallStartsOnTheTour() {
        app.onNodeWithText("Agents in tabs on your PC").assertIsDisplayed()
        app.onNodeWithText("Get started").performScrollTo().assertIsDisplayed()
    }
}
