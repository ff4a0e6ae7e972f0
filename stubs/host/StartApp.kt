// The host's part of the start command: it plays the device and the finger. It launches MainActivity under
// Robolectric as the launcher does, with the stand-ins, and takes one action a line on standard input.
package xyz.raldavex.wallet

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES as NAMES
import android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS as RESULTS
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.IntentCompat
import androidx.lifecycle.Lifecycle.State.RESUMED
import androidx.lifecycle.Lifecycle.State.STARTED
import keystore.AndroidKeyStoreStandIn
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller
import xyz.raldavex.wallet.data.Amount
import xyz.raldavex.wallet.net.UpdateReceiver
import xyz.raldavex.wallet.stubs.NodeStandIn
import java.io.File
import java.math.BigInteger
import java.time.Duration
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [StartApp.HeldSession::class])
class StartApp {
    @get:Rule val compose = composeRule()
    private val app get() = RuntimeEnvironment.getApplication()
    private val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName("xyz.raldavex.wallet", MainActivity::class.java.name)
    private lateinit var activity: ActivityController<MainActivity>
    /** The system's permission request that waits for the user's answer. */
    private var asking: Intent? = null

    /** The installer's session: a commit is held until the `install` action gives its outcome. */
    @Implements(PackageInstaller.Session::class)
    class HeldSession : ShadowPackageInstaller.ShadowSession() {
        @Implementation
        override fun commit(statusReceiver: IntentSender) {
            committed = statusReceiver
            println("installer: an install was committed")
        }
    }

    @Test
    fun run() {
        // The device's Keystore and the node with its release host, as the phone would find them.
        AndroidKeyStoreStandIn.install()
        NodeStandIn.start(versionCode = Integer.getInteger("sigil.versionCode", 81),
            genesis = System.getProperty("sigil.genesis")?.let { File(it) })
        // The manifest's receiver, which this device does not register by itself: the installer's outcome goes to it.
        app.registerReceiver(UpdateReceiver(), IntentFilter(), Context.RECEIVER_NOT_EXPORTED)
        // A phone that reads NFC tags (TagStandIn).
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val peer = PeerPhone(activity.get())
        println("ready: tap TEXT | type LABEL = TEXT | scroll TEXT | wait MS | show | shot FILE | home | launch | " +
            "relaunch | open URI | clip TEXT | fund ADDRESS AMOUNT | allow [installs] | deny [installs] | " +
            "install STATUS [MESSAGE] | peer request [AMOUNT] | peer coin AMOUNT | tag [COIN] | quit")
        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            val cmd = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "").trim()
            val state = activity.get().lifecycle.currentState
            runCatching {
                when (cmd) {
                    "tap" -> top(((hasText(arg) or hasContentDescription(arg)) and hasClickAction()) or
                        (isToggleable() and beside(arg))).apply { runCatching { performScrollTo() } }.performClick()
                    "type" -> top(hasSetTextAction() and hasText(arg.substringBefore(" = ")))
                        .performTextReplacement(arg.substringAfter(" = ", ""))
                    "scroll" -> compose.onAllNodes(hasScrollAction()).run {
                        fetchSemanticsNodes().indices.firstNotNullOfOrNull { i ->
                            runCatching { get(i).performScrollToNode(hasText(arg, substring = true)) }.getOrNull()
                        } ?: error("no list on screen holds $arg")
                    }
                    "wait" -> settle(arg.toLongOrNull() ?: 1000L)
                    "show" -> compose.onAllNodes(isRoot()).fetchSemanticsNodes().sortedBy { window(it) }
                        .forEach { printTexts(it) }
                    "shot" -> shot(File(arg))
                    "home" -> if (state.isAtLeast(RESUMED)) activity.pause().stop()
                    "launch" -> if (!state.isAtLeast(STARTED)) activity.restart().resume()
                    "relaunch" -> {
                        activity.apply { if (state.isAtLeast(RESUMED)) pause().stop() }.destroy()
                        activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
                    }
                    "open" -> deliver(Intent(Intent.ACTION_VIEW, Uri.parse(arg)))
                    "clip" -> app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", arg))
                    "fund" -> NodeStandIn.fund(arg.substringBefore(' '),
                        Amount.parse(arg.substringAfter(' ')) ?: error("not an amount"), BigInteger.ZERO)
                    "allow", "deny" -> answer(cmd == "allow", arg)
                    "install" -> installed(arg.substringBefore(' '), arg.substringAfter(' ', "").ifEmpty { null })
                    "peer" -> peer.act(arg)
                    "tag" -> TagStandIn.hold(activity.get(), arg)
                    "quit" -> return
                    else -> error("unknown action $cmd")
                }
                settle(0)
                println("ok: $line")
            }.onFailure { println("failed: $line: ${it.message?.lineSequence()?.first()}") }
            handedOver()
        }
    }

    /**
     * Lets [ms] of real time pass, and the device's with it: the clock, the main looper's scheduled work and
     * Compose's frame clock move on by the same time, while the app's background work lands on the main thread.
     */
    private fun settle(ms: Long) {
        val start = System.currentTimeMillis()
        val device = SystemClock.uptimeMillis()
        val frames = compose.mainClock.currentTime
        do {
            val passed = (System.currentTimeMillis() - start).coerceAtMost(ms)
            shadowOf(Looper.getMainLooper())
                .idleFor(Duration.ofMillis((device + passed - SystemClock.uptimeMillis()).coerceAtLeast(0)))
            compose.mainClock.advanceTimeBy((frames + passed - compose.mainClock.currentTime).coerceAtLeast(0))
            compose.waitForIdle()
            if (passed < ms) Thread.sleep(50)
        } while (passed < ms)
    }

    /** Where several nodes match, the first in the topmost window, as a finger finds it. */
    private fun top(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).run {
        get(fetchSemanticsNodes().withIndex().maxByOrNull { window(it.value) }?.index ?: error("nothing on screen is ${matcher.description}"))
    }

    /** A node in the row of the text [label], as a checkbox or switch sits beside its label. */
    private fun beside(label: String) = SemanticsMatcher("beside $label") { n ->
        val y = n.positionInRoot.y
        n.parent?.children.orEmpty().any {
            hasText(label).matches(it) && it.positionInRoot.y < y + n.size.height && y < it.positionInRoot.y + it.size.height
        }
    }

    /** The z-order of the window that holds [node]. */
    private fun window(node: SemanticsNode) =
        WindowManagerGlobal.getInstance().windowViews.indexOf((node.root as? ViewRootForTest)?.view?.rootView)

    /** The activity's window and every window over it (a dialog over its dimmed screen), as a PNG. */
    private fun shot(file: File) {
        val views = WindowManagerGlobal.getInstance().windowViews
        val base = activity.get().window.decorView
        val bmp = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        for (v in views.drop(views.indexOf(base))) {
            val lp = v.layoutParams as? WindowManager.LayoutParams
            if (v !== base && lp != null && lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(Color.argb((lp.dimAmount * 255).toInt(), 0, 0, 0))
            }
            val at = IntArray(2).also { v.getLocationOnScreen(it) }
            canvas.save(); canvas.translate(at[0].toFloat(), at[1].toFloat()); v.draw(canvas); canvas.restore()
        }
        file.apply { absoluteFile.parentFile?.mkdirs() }.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** A link or intent for this app, brought to the running activity as Android does for a singleTop one. */
    private fun deliver(intent: Intent) {
        val state = activity.get().lifecycle.currentState
        activity.apply { if (state.isAtLeast(RESUMED)) pause() else if (!state.isAtLeast(STARTED)) restart() }
            .newIntent(intent).resume()
    }

    /** Answers the system's pending permission request ([allow] or not), or sets "install unknown apps" for `installs`. */
    private fun answer(allow: Boolean, what: String) {
        if (what == "installs") return shadowOf(app.packageManager).setCanRequestPackageInstalls(allow)
        val req = asking ?: error("no permission request is waiting")
        val perms = req.getStringArrayExtra(NAMES)!!
        if (allow) shadowOf(app).grantPermissions(*perms) else shadowOf(app).denyPermissions(*perms)
        val results = IntArray(perms.size) { if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        shadowOf(activity.get()).receiveResult(req, Activity.RESULT_OK, Intent()
            .putExtra(NAMES, perms).putExtra(RESULTS, results))
        asking = null
    }

    /** Gives the committed install its outcome as PackageInstaller would: [status] is `success` or a `failure…` one. */
    private fun installed(status: String, message: String?) {
        val code = PackageInstaller::class.java.getField("STATUS_" + status.uppercase()).getInt(null)
        (committed ?: error("no install is waiting")).sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, code)
            .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, app.packageName)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message), null, null)
        committed = null
    }

    /** Prints what the app handed to the system since the last action: started intents, permission requests. */
    private fun handedOver() {
        while (true) {
            val i = shadowOf(app).nextStartedActivity ?: break
            when {
                i.component?.className == MainActivity::class.java.name -> { deliver(i); settle(0) }
                i.action == PackageManager.ACTION_REQUEST_PERMISSIONS -> {
                    asking = i
                    println("asks: ${i.getStringArrayExtra(NAMES)?.joinToString()} (allow | deny)")
                }
                else -> println("started: ${describe(i)}")
            }
        }
    }

    /** An intent's action, type, data and title, then those of the intent it wraps (a chooser's); its text on lines of its own. */
    private fun describe(i: Intent): String {
        val inner = IntentCompat.getParcelableExtra(i, Intent.EXTRA_INTENT, Intent::class.java)
        return listOfNotNull(i.action, i.type, i.dataString, i.getCharSequenceExtra(Intent.EXTRA_TITLE)?.let { "\"$it\"" })
            .joinToString(" ") + (inner?.let { " > " + describe(it) }
                ?: i.getCharSequenceExtra(Intent.EXTRA_TEXT)?.lines()?.joinToString("") { "\n  $it" }.orEmpty())
    }

    private fun printTexts(node: SemanticsNode) {
        val c = node.config
        val texts = (c.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(c.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[$it]" },
                c.getOrNull(SemanticsProperties.ToggleableState)?.let { "(${it.name.lowercase()})" }) +
            c.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "($it)" })
        if (texts.isNotEmpty()) println("  " + texts.joinToString(" "))
        node.children.forEach { printTexts(it) }
    }

    companion object {
        private var committed: IntentSender? = null

        @JvmStatic
        fun main(args: Array<String>) {
            exitProcess(if (JUnitCore.runClasses(StartApp::class.java).wasSuccessful()) 0 else 1)
        }
    }
}
