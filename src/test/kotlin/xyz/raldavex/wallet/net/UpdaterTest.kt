package xyz.raldavex.wallet.net

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import xyz.raldavex.wallet.stubs.NodeStandIn

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    @Test
    fun offersTheSignedReleaseAndDownloadsItAgainstItsHash() {
        NodeStandIn.start(tickMs = 100)
        val check = Updater.check(80)
        val release = (check as? Updater.Check.Available ?: throw AssertionError(check)).release
        assertEquals(81L, release.versionCode)
        assertEquals(Updater.Check.UpToDate, Updater.check(81))

        val ctx = RuntimeEnvironment.getApplication()
        val progress = ArrayList<Int>()
        val apk = Updater.download(ctx, release) { progress += it }
        assertEquals(release.sizeBytes, apk.length())
        assertTrue(progress.size > 1 && progress.last() == 100)
        assertThrows(IOException::class.java) { Updater.download(ctx, release.copy(sha256 = "00".repeat(32))) {} }
        assertFalse(apk.exists())
    }
}
