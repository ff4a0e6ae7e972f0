package xyz.raldavex.wallet.data

// Lifecycle of an activity entry (SIGNED -> SUBMITTED -> CONFIRMED, or FAILED).
// parse() matches names case-insensitively and falls back to FAILED for anything unknown.
enum class ActivityState { SIGNED, SUBMITTED, CONFIRMED, FAILED;
    /**
     * A null argument matches no name, so it also yields FAILED.
     */
    companion object { fun parse(s: String?): ActivityState = entries.firstOrNull { it.name.equals(s, true) } ?: FAILED }
}
