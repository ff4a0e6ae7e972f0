// The compose rule of the tests and the start command, with the composition's work on the main thread as on a phone:
// what a worker resumes there (a flow that a screen collects, set from IO) is queued and handed to the main looper,
// so no frame is drawn on a worker. The rule takes its virtual clock from the dispatcher's scheduler, so this is a
// TestDispatcher, whose constructor kotlinx-coroutines-test keeps internal: hence the suppression.
@file:Suppress("INVISIBLE_REFERENCE")
@file:OptIn(ExperimentalTestApi::class)
package xyz.raldavex.wallet

import android.os.Handler
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Runnable
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestDispatcher

fun composeRule() = createEmptyComposeRule(MainThreadDispatcher())

private class MainThreadDispatcher : TestDispatcher() {
    private val queue = StandardTestDispatcher(name = "composition")
    private val main = Handler(Looper.getMainLooper())
    override val scheduler get() = queue.scheduler

    /** Queues [block] on the scheduler, which the rule's clock also runs, and has the main looper run what is due. */
    override fun dispatch(context: CoroutineContext, block: Runnable) {
        queue.dispatch(context, block)
        main.post(scheduler::runCurrent)
    }
}
