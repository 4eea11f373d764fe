/*
 * UI and model tests of the Agents tab under Robolectric against a StandInHost. They cover
 * grouping agents by state, replying from a list row, opening an agent's pane, and keeping a
 * failed reply's text. They also check the order AppModel gives in agentConversations. Each test
 * starts from freshInstall and pairs through launchPaired or storePaired.
 */
package dev.renbeza.mobile

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import dev.renbeza.stub.StandInHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h891dp")
class AgentsTest {
    @get:Rule val ui = createEmptyComposeRule()
    private val host = StandInHost().start()

    @Before fun install() = freshInstall()

    @After fun stop() = host.close()

    /**
     * Collects every Text value from each root's unmerged tree, depth-first, so the result follows
     * the screen's tree order.
     */
    private fun texts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.children.forEach(::walk)
        }
        ui.onAllNodes(isRoot()).fetchSemanticsNodes(false).forEach(::walk)
        return out
    }

    @Test fun theAgentsTabGroupsTheAgentsAndSendsReplies() {
        val scenario = launchPaired(host)
        ui.tap("Agents")
        ui.waitFor("Login form")
        // Filtering texts to these strings keeps their relative on-screen order, so the assert
        // checks both the headings and which agents sit under each.
        val order = listOf("Needs you", "Upgrade dependencies", "Design the schema", "Working", "Fix the build", "Idle", "Login form")
        assertEquals(order, texts().filter { it in order })
        // Reply buttons follow list order, so index 2 is the third agent row, the one for
        // conv-work.
        ui.onAllNodes(hasContentDescription("Reply"))[2].performClick()
        ui.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("ship it")
        ui.tap("Send")
        ui.waitUntil("the reply", 15_000) { "input conv-work: ship it (submitted)" in host.received }
        ui.onAllNodes(hasContentDescription("Reply"))[0].performClick()
        // Tapping a numbered choice sends the bare number with no "(submitted)" suffix.
        ui.tap("1")
        ui.waitUntil("the choice", 15_000) { "input conv-perm: 1" in host.received }
        // "Upgrade dependencies" now shows after the Working heading, so answering moved it out of
        // Needs you.
        ui.waitUntil("the list to refresh", 15_000) { texts().indexOf("Upgrade dependencies") > texts().indexOf("Working") }
        ui.tap("Spaces")
        ui.tap("Switch workspace")
        ui.tap("Side projects")
        ui.tap("Agents")
        ui.waitFor("No agents")
        scenario.close()
    }

    @Test fun anAgentOpensAtItsPaneAndFailuresStayInView() {
        val scenario = launchPaired(host)
        ui.tap("Agents")
        ui.tap("Design the schema")
        ui.waitFor("Answer 1")
        ui.tap("Back")
        ui.waitFor("Login form")
        // The host stops after the list has loaded, so the next reply fails to connect.
        host.close()
        ui.onAllNodes(hasContentDescription("Reply"))[2].performClick()
        // Send stays disabled while the field is empty.
        ui.onNode(hasContentDescription("Send")).assertIsNotEnabled()
        ui.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("hello")
        ui.tap("Send")
        ui.waitFor("Failed to connect")
        // The reply text survives the failure.
        ui.onAllNodes(hasSetTextAction()).onFirst().assert(hasText("hello"))
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // waitFor counts in seconds, so this allows 20 seconds.
        ui.waitFor("Retry", 20)
        scenario.close()
    }

    @Test fun agentConversationsAreTheWorkspacesBlockedFirstThenMostRecent() {
        val model = AppModel(RuntimeEnvironment.getApplication())
        model.addHost(storePaired(host))
        // until runs the main looper, where the model's refresh results are delivered.
        until { model.conversations.size == 4 }
        // Blocked conversations come first; two are blocked.
        assertEquals(listOf("conv-perm", "conv-ask", "conv-work", "conv-idle"), model.agentConversations.map { it.id })
        assertEquals(2, model.blockedCount)
        // After conv-idle is marked blocked and the model refreshes, it leads the list.
        host.setActivity("conv-idle", "blocked")
        model.refreshAsync()
        until { model.agentConversations.first().id == "conv-idle" }
        assertEquals(listOf("conv-idle", "conv-perm", "conv-ask", "conv-work"), model.agentConversations.map { it.id })
        model.selectWorkspace("ws-2")
        until { model.listing != null }
        // The other workspace has no conversations, so both the list and the count are empty.
        assertEquals(emptyList<String>(), model.agentConversations.map { it.id })
        assertEquals(0, model.blockedCount)
    }
}
