package xyz.raldavex.wallet.net

/**
 * Debug-only backend override. The release build ships null.
 */
internal fun debugOverrideBase(): String? = null
