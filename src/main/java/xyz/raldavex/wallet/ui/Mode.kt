package xyz.raldavex.wallet.ui

/**
 * Private to this file, so no other file can refer to these states.
 */
private enum class Mode { CHOOSE, CREATE, IMPORT }
