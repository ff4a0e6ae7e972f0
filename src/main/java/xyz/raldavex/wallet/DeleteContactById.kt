package xyz.raldavex.wallet

/** Remove a contact. */
internal fun WalletViewModel.deleteContactById(id: Long) { wallet.db.deleteContact(id) }
