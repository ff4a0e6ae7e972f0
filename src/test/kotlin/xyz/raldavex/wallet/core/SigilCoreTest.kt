/*
 * Checks three SigilCore services: phrase generation against the bundled word list, manifest
 * signature checks, and the miner's start, duty change and stop.
 */
package xyz.raldavex.wallet.core

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import xyz.raldavex.wallet.data.PhraseCheck
import xyz.raldavex.wallet.stubs.CoreStandIn

@RunWith(RobolectricTestRunner::class)
class SigilCoreTest {
    @Test
    fun generatesTwelveWordsOfTheBundledList() {
        // The bundled list is read from assets and passed in as JSON text.
        val json = RuntimeEnvironment.getApplication().assets.open("wordlist.json").bufferedReader().use { it.readText() }
        val list = JSONArray(json).let { a -> (0 until a.length()).map { a.getString(it) }.toSet() }
        val phrase = SigilCore.generatePhrase(json)
        val words = phrase.split(" ")
        assertEquals(12, words.size)
        assertTrue(list.containsAll(words))
        assertFalse(PhraseCheck.isShort(phrase))
        // Two calls give different phrases.
        assertNotEquals(phrase, SigilCore.generatePhrase(json))
    }

    @Test
    fun verifiesOnlyAManifestSignedWithTheReleaseKey() {
        val manifest = """{"version":"1.14.0","versionCode":114,"url":"https://wallet-releases.example/downloads/a.apk"}"""
        val sig = CoreStandIn.signManifest(manifest)
        SigilCore.verifyManifest(manifest, sig)
        // Any change to the signed text makes the check throw SecurityException.
        assertThrows(SecurityException::class.java) { SigilCore.verifyManifest(manifest.replace("114", "115"), sig) }
        // A signature not made for this manifest also throws, though not necessarily
        // SecurityException.
        assertThrows(Exception::class.java) { SigilCore.verifyManifest(manifest, "00".repeat(64)) }
    }

    @Test
    fun minesAtTheGivenDutyUntilStopped() {
        // Starts two threads at duty 50; after 300 ms of work the duty is lowered to 20.
        SigilCore.mineStart("https://primary-node.example/v1", "sgl1miner", 2, 50)
        Thread.sleep(300)
        SigilCore.mineSetDuty(20)
        val s = SigilCore.mineStats()
        assertTrue(s.running)
        assertEquals(2, s.threads)
        assertEquals(20, s.duty)
        // The stats show the new duty at once, along with work already done.
        assertTrue(s.attempts > 0 && s.hps > 0)
        SigilCore.mineStop()
        val stopped = SigilCore.mineStats()
        assertFalse(stopped.running)
        // After mineStop the attempt count no longer grows.
        Thread.sleep(200)
        assertEquals(stopped.attempts, SigilCore.mineStats().attempts)
    }
}
