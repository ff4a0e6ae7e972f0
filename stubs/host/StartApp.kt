// The host's part of the start command: it plays the device and the finger. It launches MainActivity under
// Robolectric as the launcher does, with the stand-ins, and takes one action a line on standard input.
package xyz.raldavex.wallet

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import keystore.AndroidKeyStoreStandIn
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import xyz.raldavex.wallet.stubs.NodeStandIn
import java.io.File
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun run() {
        // The device's Keystore and the node with its release host, as the phone would find them.
        AndroidKeyStoreStandIn.install()
        NodeStandIn.start(genesis = System.getProperty("sigil.genesis")?.let { File(it) })
        // A phone that reads NFC tags (TagStandIn).
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("xyz.raldavex.wallet", MainActivity::class.java.name)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val peer = PeerPhone(activity)
        println("ready: tap TEXT | type LABEL = TEXT | wait MS | show | shot FILE | quit")
        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            val cmd = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "").trim()
            runCatching {
                when (cmd) {
                    "tap" -> compose.onAllNodes(hasText(arg) and hasClickAction()).onFirst()
                        .apply { runCatching { performScrollTo() } }.performClick()
                    "type" -> compose.onAllNodes(hasSetTextAction() and hasText(arg.substringBefore(" = ")))
                        .onFirst().performTextReplacement(arg.substringAfter(" = ", ""))
                    "wait" -> settle(arg.toLongOrNull() ?: 1000L)
                    "show" -> compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { printTexts(it) }
                    "shot" -> {
                        val view = activity.window.decorView
                        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                        view.draw(Canvas(bmp))
                        File(arg).apply { absoluteFile.parentFile?.mkdirs() }.outputStream()
                            .use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    }
                    "peer" -> peer.act(arg)
                    "tag" -> TagStandIn.hold(activity, arg)
                    "quit" -> return
                    else -> error("unknown action $cmd")
                }
                settle(0)
                println("ok: $line")
            }.onFailure { println("failed: $line: ${it.message?.lineSequence()?.first()}") }
        }
    }

    /** Lets the app's background work land on the main thread for [ms] of real time. */
    private fun settle(ms: Long) {
        val until = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            if (ms > 0) Thread.sleep(50)
        } while (System.currentTimeMillis() < until)
    }

    private fun printTexts(node: SemanticsNode) {
        val c = node.config
        val texts = (c.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(c.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[$it]" }) +
            c.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "($it)" })
        if (texts.isNotEmpty()) println("  " + texts.joinToString(" "))
        node.children.forEach { printTexts(it) }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            exitProcess(if (JUnitCore.runClasses(StartApp::class.java).wasSuccessful()) 0 else 1)
        }
    }
}
