package xyz.raldavex.wallet.ui

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import java.util.concurrent.atomic.AtomicInteger
import xyz.raldavex.wallet.MainActivity
import xyz.raldavex.wallet.R

/** The system notification for an incoming payment, on a channel of its own; tapping it opens the app. */
object PaymentNotice {
    private const val CHANNEL = "payments"
    private val ids = AtomicInteger()

    /** From Android 13 (API 33) a notification needs the POST_NOTIFICATIONS permission, asked for at run time. */
    fun permitted(ctx: Context): Boolean = Build.VERSION.SDK_INT < 33 ||
        ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    /** Posts [title] with [text]; nothing without the permission. */
    fun show(ctx: Context, title: String, text: String) {
        if (!permitted(ctx)) return
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "Incoming payments", NotificationManager.IMPORTANCE_DEFAULT))
        val open = PendingIntent.getActivity(
            ctx, 0, Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        nm.notify(
            ids.incrementAndGet(),
            Notification.Builder(ctx, CHANNEL).setSmallIcon(R.drawable.ic_launcher_fg).setContentTitle(title)
                .setContentText(text).setContentIntent(open).setAutoCancel(true).build(),
        )
    }
}
