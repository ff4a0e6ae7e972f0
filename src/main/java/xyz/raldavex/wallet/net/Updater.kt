package xyz.raldavex.wallet.net

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import xyz.raldavex.wallet.core.SigilCore

/**
 * The in-app updater.
 *
 * A release is a signed manifest, its signature, and the APK the manifest names.
 * [SigilCore.verifyManifest] checks the manifest before one field of it is read; the APK is then
 * checked against the manifest's SHA-256 before it may be installed.
 */
object Updater {

    const val MANIFEST_URL = "https://wallet-releases.example/downloads/sigil-wallet-latest.json"
    const val SIGNATURE_URL = "https://wallet-releases.example/downloads/sigil-wallet-latest.json.sig2"

    private const val USER_AGENT = "SigilWallet-Android/1.13.8"
    private const val CONNECT_MS = 12_000
    private const val READ_MS = 60_000

    // The APK is read to a digest as it arrives rather than buffered, so the cap only has to stop
    // a lying server.
    private const val MAX_APK_BYTES = 200L * 1024 * 1024

    /** The installer's reported outcome, as text for the UI. */
    val installOutcome = MutableStateFlow<String?>(null)

    /** The release facts read from a verified manifest. */
    data class Release(
        val versionName: String,
        val versionCode: Long,
        val url: String,
        val sha256: String,
        val sizeBytes: Long,
        val notes: String,
        val minSdk: Int
    )

    /**
     * What [check] found. "No update" and "could not look" are kept apart so a settings screen can
     * say different things.
     */
    sealed class Check {
        data object UpToDate : Check()
        data class Available(val release: Release) : Check()
        data class Failed(val reason: String) : Check()
    }

    /** Fetch and classify. Never throws; an unverifiable manifest is [Check.Failed], never an offer. */
    fun check(currentVersionCode: Long): Check {
        return try {
            val manifest = fetchText(MANIFEST_URL, 256 * 1024)
            // Trimmed so a trailing newline in the signature file is not passed to verification.
            val signature = fetchText(SIGNATURE_URL, 4 * 1024).trim()

            // Signature first, and on this exact text. Nothing below may read a field out of the
            // manifest until this has returned.
            SigilCore.verifyManifest(manifest, signature)

            // Parsed only after verification has returned, from the same string that was verified.
            val root = JSONObject(manifest)
            val versionName = root.getString("version")
            val versionCode = root.getLong("versionCode")
            val url = root.getString("url")
            // Lowercased so it compares equal to the lowercase hex built after the download.
            val sha256 = root.getString("sha256").lowercase()
            // Optional; 0 means unknown, and the download falls back to Content-Length.
            val sizeBytes = root.optLong("size", 0L)
            val notes = root.optString("notes", "")
            // Defaults to 26 when absent.
            val minSdk = root.optInt("minSdk", 26)

            val release = Release(versionName, versionCode, url, sha256, sizeBytes, notes, minSdk)

            // An equal version code counts as up to date. This is checked before minSdk, so an
            // older or current release never reports as an incompatible update.
            if (versionCode <= currentVersionCode) return Check.UpToDate
            if (Build.VERSION.SDK_INT < minSdk) {
                // Newer, but this device cannot install it.
                return Check.Failed("update $versionName needs Android API $minSdk")
            }
            // Only act on download URLs on the known release hosts.
            if (!url.startsWith("https://wallet-releases.example/") && !url.startsWith("https://mirror-downloads.example/")) {
                // Each prefix ends in "/", so a host that only begins with a release host's name
                // does not match.
                return Check.Failed("update points somewhere unexpected: $url")
            }
            Check.Available(release)
        } catch (e: Exception) {
            Check.Failed(e.message ?: e.javaClass.simpleName)
        }
    }

    /**
     * Download the release APK and verify it against the signed digest before anything may install
     * it. [onProgress] is called with 0..100 when the size is known, otherwise not at all.
     *
     * Throws on any mismatch, and a mismatched file is deleted before throwing.
     */
    fun download(ctx: Context, release: Release, onProgress: (Int) -> Unit): File {
        val dir = File(ctx.cacheDir, "updates").apply { mkdirs() }
        val out = File(dir, "sigil-wallet-${release.versionName}.apk")
        // A full APK left behind by an earlier failed run is not evidence of this one.
        out.delete()

        val conn = (URL(release.url).openConnection() as HttpURLConnection).apply {
            connectTimeout = CONNECT_MS
            readTimeout = READ_MS
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", USER_AGENT)
        }
        try {
            if (conn.responseCode != 200) throw IOException("download returned HTTP ${conn.responseCode}")

            // The declared size is only honest if it agrees with the body, so count what actually
            // arrives and stop the moment it crosses a bound. The bound is ours, not the header's.
            val declared = if (release.sizeBytes > 0) release.sizeBytes
                           else conn.contentLengthLong
            // Content-Length can be -1 when the server omits it. Then only the running count below
            // bounds the download, at 200 MiB (209,715,200 bytes).
            if (declared > MAX_APK_BYTES) throw IOException("refusing a ${declared / 1024 / 1024} MB download")

            val digest = MessageDigest.getInstance("SHA-256")
            var read = 0L
            conn.inputStream.use { input ->
                out.outputStream().use { sink ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        read += n
                        // The count is checked before the chunk is hashed or written, so the
                        // oversized chunk never reaches the digest or the file.
                        if (read > MAX_APK_BYTES) throw IOException("download exceeded its declared size")
                        digest.update(buf, 0, n)
                        sink.write(buf, 0, n)
                        // Progress is bytes read over the declared size, e.g. 50 MB of a 200 MB
                        // release gives 25. It is clamped to 0..100 because the body can run past
                        // the declared figure, and it is skipped when no size is known (0 or -1).
                        if (declared > 0) onProgress(((read * 100L) / declared).toInt().coerceIn(0, 100))
                    }
                }
            }

            // Two lowercase hex digits per byte give 64 characters for SHA-256, matching the
            // lowercased manifest value.
            val hex = digest.digest().joinToString("") { "%02x".format(it) }
            if (hex != release.sha256) {
                out.delete()
                throw IOException("downloaded file does not match the signed hash")
            }
            return out
        } finally {
            conn.disconnect()
        }
    }

    /** Hand a verified APK to the system installer through [PackageInstaller]. */
    fun install(ctx: Context, apk: File) {
        val installer = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(ctx.packageName)
        }
        // The session id is also the PendingIntent request code, so each session gets its own
        // broadcast.
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            session.openWrite("sigil-wallet", 0, apk.length()).use { out ->
                apk.inputStream().use { input -> input.copyTo(out) }
                // The bytes are flushed to storage before commit asks the system to read them.
                session.fsync(out)
            }
            // From API 31 the installer needs a mutable PendingIntent to add its status extras.
            val intent = PendingIntent.getBroadcast(
                ctx, sessionId,
                Intent(ctx, UpdateReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or
                    if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
            )
            session.commit(intent.intentSender)
        }
    }

    /** Whether the user has allowed this app to install packages. */
    fun canInstall(ctx: Context): Boolean = ctx.packageManager.canRequestPackageInstalls()

    // -- internals ---------------------------------------------------------------------------

    /** Fetch a small text resource, refusing anything larger than [cap] bytes. */
    private fun fetchText(url: String, cap: Int): String {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = CONNECT_MS
            readTimeout = READ_MS
            setRequestProperty("Accept", "*/*")
            setRequestProperty("User-Agent", USER_AGENT)
        }
        try {
            if (conn.responseCode != 200) throw IOException("HTTP ${conn.responseCode} for $url")
            val body = conn.inputStream.use { it.readBytes(cap) }
            return body.toString(Charsets.UTF_8)
        } finally {
            conn.disconnect()
        }
    }

    /** Read a stream to EOF, throwing if it is larger than [cap]. */
    private fun InputStream.readBytes(cap: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8 * 1024)
        while (true) {
            val n = read(buf)
            if (n < 0) break
            // Checked before writing, so a body of exactly cap bytes is accepted and the buffer
            // never holds more.
            if (out.size() + n > cap) throw IOException("response larger than $cap bytes")
            out.write(buf, 0, n)
        }
        return out.toByteArray()
    }
}
