/*
 * Gives the view model the wallet's pending shield value by delegating directly to the wallet.
 */
package xyz.raldavex.wallet

import java.math.BigInteger

internal suspend fun WalletViewModel.pendingShield(): BigInteger = wallet.pendingShieldValue()
