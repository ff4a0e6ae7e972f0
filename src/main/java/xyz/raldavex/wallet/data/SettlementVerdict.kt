package xyz.raldavex.wallet.data
