package xyz.raldavex.wallet.ui

/** What the user is configuring: adding a PIN, changing it, or removing it. */
enum class PinSetupMode { SET, CHANGE, REMOVE }
