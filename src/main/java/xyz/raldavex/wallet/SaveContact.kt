/*
 * Stores a contact with a trimmed label and a trimmed, lowercased address.
 */
package xyz.raldavex.wallet

fun saveContact(model: WalletViewModel, label: String, address: String) {
    model.wallet.db.upsertContact(label.trim(), address.trim().lowercase())
}
