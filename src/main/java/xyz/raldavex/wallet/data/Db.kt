package xyz.raldavex.wallet.data

import java.util.concurrent.ConcurrentHashMap

private const val OPEN_CACHE_MAX = 200_000
internal val openCache = ConcurrentHashMap<String, String>()

internal val COINS_DDL = """
    CREATE TABLE IF NOT EXISTS coins (
      id INTEGER PRIMARY KEY AUTOINCREMENT,
      wallet TEXT NOT NULL,
      direction TEXT NOT NULL,     -- out | in
      uri TEXT NOT NULL,           -- sealed sigil:coin?… (the bearer key)
      amount TEXT,                 -- glyphs, advisory
      counterparty TEXT,
      status TEXT NOT NULL,        -- out: minted|given   in: held|claimed|spent_elsewhere
      txid TEXT,
      created_at INTEGER NOT NULL,
      updated_at INTEGER NOT NULL
    )""".trimIndent()

internal val SHIELDED_KEYS_DDL = """
    CREATE TABLE IF NOT EXISTS shielded_keys (
      wallet TEXT PRIMARY KEY,
      pk_shield TEXT NOT NULL,
      pk_encrypt TEXT NOT NULL,
      learned_at INTEGER NOT NULL
    )""".trimIndent()
