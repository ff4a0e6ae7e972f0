package xyz.raldavex.wallet

/** How many times a payment is re-driven after a stale note is retired. */
private const val MAX_STALE_NOTE_RETRIES = 5
