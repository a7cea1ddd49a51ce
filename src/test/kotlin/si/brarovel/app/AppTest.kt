@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package si.brarovel.app

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Delay
import kotlinx.coroutines.DisposableHandle
import org.robolectric.shadows.ShadowLooper
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import si.brarovel.app.core.AppUpdater
import si.brarovel.app.core.api.Session
import si.brarovel.app.core.push.PushRouter
import si.brarovel.app.core.storage.SecureStore
import si.brarovel.stub.StubKeyStore
import si.brarovel.stub.StubServer

/**
 * Runs the app as a device would (BraroVelApp, then MainActivity) against the stub server, which
 * is shared by all tests and re-seeded before each one.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose: ComposeTestRule = MainThreadRule(createEmptyComposeRule(effectContext = MainThread))
    val server: StubServer get() = StubServer.shared

    @Before fun reseed() {
        server.reset()
        MainThread.clock = (compose as MainThreadRule).clock
        // Robolectric creates content providers only when asked for one, so what FirebaseInitProvider
        // does at a device's start is done here.
        ApplicationProvider.getApplicationContext<Application>().let {
            if (FirebaseApp.getApps(it).isEmpty()) FirebaseApp.initializeApp(it)
        }
        // The app's singletons outlive a test (Robolectric reuses its class loader): start signed
        // out, with no push target left over.
        runBlocking { Session.signOut() }
        PushRouter.apply {
            inquiryID = null; mailTarget = null; chatTarget = null; approvalTarget = null
            bookingTarget = null; marketingTarget = null; updateUrl = null
        }
        @Suppress("UNCHECKED_CAST")
        (AppUpdater::class.java.getDeclaredField("state\$delegate").apply { isAccessible = true }
            .get(AppUpdater) as MutableState<AppUpdater.State>).value = AppUpdater.State.Idle
    }

    /** Stores a token for [email] as an earlier sign-in would, so that the start restores it. */
    fun signedIn(email: String) =
        SecureStore.set("accessToken", server.issueToken(server.userByEmail(email)!!.id))

    fun start(intent: Intent? = null): ActivityScenario<MainActivity> =
        (if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch<MainActivity>(intent))
            .also { scenarios += it; compose.waitForIdle() }

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    /** An activity left open would keep its screen (and a spinner on it) in the next test's way. */
    @After fun closeApp() = scenarios.forEach { runCatching { it.close() } }

    /** Waits until a node with [text] shows (the app's calls to the stub run off the main thread). */
    fun await(text: String, substring: Boolean = false, timeout: Long = 10_000): SemanticsNodeInteraction {
        try {
            compose.waitUntil(timeout) {
                compose.onAllNodes(hasText(text, substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
            }
        } catch (e: ComposeTimeoutException) {
            throw AssertionError("\"$text\" did not show; the screen shows ${texts()}", e)
        }
        return compose.onAllNodes(hasText(text, substring), useUnmergedTree = true)[0]
    }

    /** Every text on the screen, top to bottom (a dialog or sheet after the window under it). */
    fun texts(): List<String> =
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { collect(it) }

    private fun collect(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap { collect(it) }

    /** The color that the text of [node] is laid out in. */
    fun textColor(node: SemanticsNodeInteraction): Color =
        mutableListOf<TextLayoutResult>().also { node.fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(it) }
            .first().layoutInput.style.color

    companion object {
        const val ADMIN = StubServer.ADMIN_EMAIL
        const val STAFF = StubServer.STAFF_EMAIL
        const val CUSTOMER = StubServer.CUSTOMER_EMAIL

        @BeforeClass @JvmStatic fun pointAtStub() {
            StubKeyStore.install()
            System.setProperty("brarovel.apiUrl", StubServer.shared.baseUrl)
        }
    }
}

/**
 * Resumes the app's coroutines on the main thread, as a device does; the rule's own dispatcher
 * would go on on whichever thread finished a call, beside the main thread's layout. Delays keep
 * the rule's test clock.
 */
private object MainThread : CoroutineDispatcher(), Delay {
    lateinit var clock: Delay

    override fun isDispatchNeeded(context: CoroutineContext) = Looper.myLooper() != Looper.getMainLooper()
    override fun dispatch(context: CoroutineContext, block: Runnable) {
        Handler(Looper.getMainLooper()).post(block)
    }
    override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) =
        clock.scheduleResumeAfterDelay(timeMillis, continuation)
    override fun invokeOnTimeout(timeMillis: Long, block: Runnable, context: CoroutineContext): DisposableHandle =
        clock.invokeOnTimeout(timeMillis, block, context)
}

/** Runs what is due on the main thread while a test waits. */
private class MainThreadRule(private val rule: ComposeTestRule) : ComposeTestRule by rule {
    /** The dispatcher behind the rule's test clock. */
    val clock: Delay
        get() = rule.javaClass.getDeclaredField("environment").apply { isAccessible = true }.get(rule).let { env ->
            Class.forName("androidx.compose.ui.test.AndroidComposeUiTestEnvironment").getDeclaredField("testCoroutineDispatcher")
                .apply { isAccessible = true }.get(env) as Delay
        }

    override fun waitUntil(timeoutMillis: Long, condition: () -> Boolean) =
        rule.waitUntil(timeoutMillis) { ShadowLooper.idleMainLooper(); condition() }
}
