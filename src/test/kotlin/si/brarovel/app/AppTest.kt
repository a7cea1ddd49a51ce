package si.brarovel.app

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import si.brarovel.app.core.api.Session
import si.brarovel.app.core.storage.SecureStore
import si.brarovel.stub.StubKeyStore
import si.brarovel.stub.StubServer

/**
 * Runs the app as a device would (BraroVelApp, then MainActivity) against the stub server, which
 * is shared by all tests and re-seeded before each one.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    val server: StubServer get() = StubServer.shared

    @Before fun reseed() {
        server.reset()
        // The session is a process-wide object: the previous test's user must not show first
        // (the new app's store holds no token yet, so this signs out without a call).
        runBlocking { Session.restore() }
    }

    /** Stores a token for [email] as an earlier sign-in would, so that the start restores it. */
    fun signedIn(email: String) =
        SecureStore.set("accessToken", server.issueToken(server.userByEmail(email)!!.id))

    fun start(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { compose.waitForIdle() }

    /** Waits until a node with [text] shows (the app's calls to the stub run off the main thread). */
    fun await(text: String, substring: Boolean = false, timeout: Long = 10_000): SemanticsNodeInteraction {
        compose.waitUntil(timeout) {
            compose.onAllNodes(hasText(text, substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
        return compose.onAllNodes(hasText(text, substring), useUnmergedTree = true)[0]
    }

    /** Every text on the screen, top to bottom. */
    fun texts(): List<String> = collect(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())

    private fun collect(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap { collect(it) }

    companion object {
        const val ADMIN = "admin@brarovel.si"
        const val STAFF = "ekipa@brarovel.si"
        const val CUSTOMER = "stranka@brarovel.si"

        @BeforeClass @JvmStatic fun pointAtStub() {
            StubKeyStore.install()
            System.setProperty("brarovel.apiUrl", StubServer.shared.baseUrl)
        }
    }
}
