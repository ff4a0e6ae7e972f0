/*
 * Handles the installer's status broadcast: a pending-user-action status starts the confirmation
 * activity it carries, while success, cancellation and any other status set
 * Updater.installOutcome, clearing it on success and otherwise storing a user-facing message.
 */
package xyz.raldavex.wallet.net

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log

/**
 * Receives the PackageInstaller result for the self-update and launches Android's
 * confirmation screen when it asks for the user's approval.
 */
class UpdateReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // A missing status extra reads as -1, so it ends in the else branch.
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                // Without an attached confirmation intent, nothing happens and installOutcome
                // keeps its value.
                if (confirm != null) {
                    // A receiver's context is not an activity, so the screen must start in a new
                    // task.
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    ctx.startActivity(confirm)
                }
            }
            PackageInstaller.STATUS_SUCCESS -> {
                Log.i("SigilUpdate", "update installed")
                Updater.installOutcome.value = null
            }
            PackageInstaller.STATUS_FAILURE_ABORTED -> {
                Log.w("SigilUpdate", "install cancelled")
                Updater.installOutcome.value = "The install was cancelled before it finished."
            }
            else -> {
                val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                Log.w("SigilUpdate", "install status=$status $msg")
                // For example, status 1 with message "x" gives "(status 1: x)", and a null message
                // leaves just "(status 1)".
                Updater.installOutcome.value =
                    "Android did not install the update (status $status${msg?.let { ": $it" } ?: ""})."
            }
        }
    }
}
