/*
 * Holds one contacts row as Db.contacts() reads it back.
 */
package xyz.raldavex.wallet.data

data class Contact(val id: Long, val label: String, val address: String, val note: String?)
