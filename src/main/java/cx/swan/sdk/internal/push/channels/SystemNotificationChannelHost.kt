/*
 * Creates, checks and deletes Android notification channels through the system
 * NotificationManager, and does nothing or reports false below API 26, where channels do not
 * exist. Each public method checks SDK_INT itself before it reaches the O-only private helpers.
 * The lookup and delete paths catch any Throwable, log a warning and return false. Creation builds
 * the channel from a descriptor with public lockscreen visibility, vibration on, and an optional
 * sound taken from a raw resource.
 */
package cx.swan.sdk.internal.push.channels

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ContentResolver
import android.content.Context
import android.content.res.Resources
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import androidx.annotation.RequiresApi
import cx.swan.sdk.internal.SwanLogger

/**
 * Real [NotificationChannelHost] that gates `createNotificationChannel` on
 * `Build.VERSION.SDK_INT >= O`. Holds the application context.
 */
class SystemNotificationChannelHost(
    private val appContext: Context,
) : NotificationChannelHost {

    private companion object {
        private const val TAG = "Swan.ChannelHost"
    }

    /**
     * Returns the SDK level of the running device, not the app's target or minimum level.
     */
    override fun apiLevel(): Int = Build.VERSION.SDK_INT

    override fun channelExists(channelId: String): Boolean {
        // Below O, every id reads as absent, so false here can mean "unsupported" as well as "not
        // found".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        return try {
            lookupChannel(channelId) != null
        } catch (t: Throwable) {
            SwanLogger.w(TAG, "channelExists($channelId) failed: ${t.message}")
            false
        }
    }

    override fun createChannel(descriptor: NotificationChannelDescriptor) {
        // No-op below API 26 — channels do not exist on < 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        createChannelO(descriptor)
    }

    override fun deleteChannel(channelId: String): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        return try {
            // If the notification service is missing or is not a NotificationManager, this returns
            // false without logging anything.
            val mgr = appContext.getSystemService(Context.NOTIFICATION_SERVICE)
                as? NotificationManager
                ?: return false
            mgr.deleteNotificationChannel(channelId)
            // deleteNotificationChannel returns nothing, so true only means the call did not
            // throw, not that a channel with that id existed.
            true
        } catch (t: Throwable) {
            SwanLogger.w(TAG, "deleteChannel($channelId) failed: ${t.message}")
            false
        }
    }

    /**
     * This is reached only after createChannel's SDK check, because NotificationChannel does not
     * exist below O.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createChannelO(descriptor: NotificationChannelDescriptor) {
        // If the manager is unavailable, creation is skipped silently and nothing is logged.
        val mgr = appContext.getSystemService(Context.NOTIFICATION_SERVICE)
            as? NotificationManager
            ?: return
        val channel = NotificationChannel(
            descriptor.id,
            descriptor.name,
            descriptor.importance,
        ).apply {
            // A null description leaves the channel's description unset.
            descriptor.description?.let { description = it }
            // Default lockscreen visibility — PUBLIC.
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            // Enable vibration by default.
            enableVibration(true)

            // ── 소리 채널 — soundResName 가 명시된 경우 setSound ─────────────
            // R.raw 리소스 이름을 앱 패키지 기준으로 해석. 리소스를 찾지 못하면
            // 기본 기기 알림음을 사용(서버 오타 등으로 알림 전달을 막지 않음).
            descriptor.soundResName?.let { resName ->
                val resId = appContext.resources.getIdentifier(
                    resName,
                    "raw",
                    appContext.packageName,
                )
                // getIdentifier returns 0 (ID_NULL) when the app package has no raw resource with
                // this name, and the channel then keeps the default sound.
                if (resId != Resources.ID_NULL) {
                    val soundUri = Uri.parse(
                        "${ContentResolver.SCHEME_ANDROID_RESOURCE}://${appContext.packageName}/$resId",
                    )
                    val attrs = AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build()
                    setSound(soundUri, attrs)
                } else {
                    SwanLogger.w(
                        TAG,
                        "soundResName '$resName' not found under R.raw — falling back to default channel sound",
                    )
                }
            }
        }
        // Android keeps the sound and vibration of a channel id that already exists, so later
        // changes to the descriptor may not apply.
        mgr.createNotificationChannel(channel)
    }

    /**
     * This is reached only through channelExists after its SDK check, and it returns null when the
     * manager is unavailable or the id is unknown.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun lookupChannel(channelId: String): NotificationChannel? {
        val mgr = appContext.getSystemService(Context.NOTIFICATION_SERVICE)
            as? NotificationManager
            ?: return null
        return mgr.getNotificationChannel(channelId)
    }
}
