package xyz.raldavex.wallet.ui

/** The onboarding screen's modes: choosing, creating a wallet, importing a phrase. */
enum class Mode { CHOOSE, CREATE, IMPORT }
