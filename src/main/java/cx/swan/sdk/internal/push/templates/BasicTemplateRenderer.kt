package cx.swan.sdk.internal.push.templates

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.app.NotificationCompat
import cx.swan.sdk.internal.SwanLogger
import cx.swan.sdk.internal.push.channels.NotificationSoundResolver
import cx.swan.sdk.internal.push.fcm.PushNotificationSpec

/**
 * Renders an [Notification] from a [PushNotificationSpec] with the "Standard" layout
 * — title / body / optional image (large icon + BigPicture) / optional big-text.
 *
 * - Small icon — app launcher icon when resolvable, generic fallback otherwise
 * - Priority   — [NotificationCompat.PRIORITY_HIGH] (heads-up)
 * - Sound      — `spec.sound` resolution via [NotificationSoundResolver]:
 *     - [NotificationSoundResolver.Sound.Default] → leave the builder's default sound intact
 *     - [NotificationSoundResolver.Sound.Silent]  → call `builder.setSound(null)`
 *     - [NotificationSoundResolver.Sound.Custom]  → resolve `R.raw.<name>` at runtime via
 *                                                  [android.content.res.Resources.getIdentifier].
 *                                                  Missing resource → log warning + fall back to default
 * - Auto-cancel on tap
 * - Content intent (optional) — the caller's launch PendingIntent. The
 *   renderer never creates one itself.
 * - Image (optional) — fetched via [ImageFetcher]; also set as the large icon
 *   and the expanded BigPictureStyle picture
 * - Big-text                 — applied when the body exceeds the 50-char threshold
 */
internal class BasicTemplateRenderer(
    private val imageFetcher: ImageFetcher = ImageFetcher.DEFAULT,
) {

    companion object {
        private const val TAG = "Swan.BasicTemplate"

        /**
         * Maximum dimension (px) applied to a fetched image on either axis.
         * The bitmap is scaled down proportionally; no upscale.
         */
        const val IMAGE_MAX_DIM = 720

        /** Character threshold above which the renderer applies BigText Style. */
        const val BIG_TEXT_THRESHOLD = 50
    }

    fun render(
        context: Context,
        spec: PushNotificationSpec,
        contentIntent: PendingIntent?,
    ): Notification {
        // The builder keeps the application context, not the possibly short-lived context passed
        // in.
        val appContext = context.applicationContext

        // On API 26+ spec.channelId must name an existing channel, or the platform drops the
        // notification.
        val builder = NotificationCompat.Builder(appContext, spec.channelId)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSmallIcon(resolveAppIcon(context))
            .setContentTitle(spec.title)
            .setContentText(spec.body)
            .setAutoCancel(true)

        // With no intent, tapping the notification launches nothing.
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent)
        }

        // Wire sound from PushNotificationSpec through the shared renderer.
        applySoundFromSpec(builder, context, spec)

        // The check is strictly greater, so a 50-char body stays plain and a 51-char body gets
        // BigText.
        if (spec.body.length > BIG_TEXT_THRESHOLD) {
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(spec.body))
        }

        val imageUrl = spec.image
        // A null or blank URL skips the fetch entirely.
        if (!imageUrl.isNullOrBlank()) {
            // render blocks until the fetcher returns. A null result leaves a text-only
            // notification.
            val bitmap = imageFetcher.fetch(imageUrl)
            if (bitmap != null) {
                // For example, 1440x960 with a cap of 720 becomes 720x480, while 600x400 is kept
                // as is.
                val scaled = BitmapScaling.scaleBitmap(bitmap, maxDimension = IMAGE_MAX_DIM)
                // This style replaces any BigTextStyle set above, because the builder holds one
                // style. The null cast picks the Bitmap overload and hides the large icon when
                // expanded, so the image isn't shown twice.
                builder.setLargeIcon(scaled)
                    .setStyle(
                        NotificationCompat.BigPictureStyle()
                            .bigPicture(scaled)
                            .bigLargeIcon(null as Bitmap?)
                    )
            }
        }

        return builder.build()
    }

    // The framework's info drawable is used when the app icon can't be resolved.
    private fun resolveAppIcon(context: Context): Int = try {
        val appInfo = context.applicationInfo
        // An icon of 0 means the application declares no icon.
        if (appInfo.icon != 0) appInfo.icon
        else android.R.drawable.ic_dialog_info
    } catch (_: Throwable) {
        // Any failure reading applicationInfo falls back to the same framework drawable.
        android.R.drawable.ic_dialog_info
    }

    /**
     * Resolve [PushNotificationSpec.sound] into the notification's sound via
     * [NotificationSoundResolver]. Three branches:
     *
     * - Default → leave builder default intact
     * - Silent  → builder.setSound(null)
     * - Custom  → Resources.getIdentifier(name, "raw") lookup. When the
     *   resource ships, setSound(Uri("android.resource://pkg/<resId>")). When it
     *   doesn't, WARN-log the missing name + leave builder default intact.
     */
    private fun applySoundFromSpec(
        builder: NotificationCompat.Builder,
        context: Context,
        spec: PushNotificationSpec,
    ) {
        // On API 26+ the channel's sound governs, so these builder calls only take effect on older
        // releases.
        when (val resolved = NotificationSoundResolver.resolve(spec.sound)) {
            NotificationSoundResolver.Sound.Default -> { /* leave builder default intact */ }
            NotificationSoundResolver.Sound.Silent -> builder.setSound(null)
            is NotificationSoundResolver.Sound.Custom -> {
                val appContext = context.applicationContext
                // getIdentifier returns 0 when no raw resource has that name, and 0 is the
                // not-found value checked below.
                val resId = NotificationSoundResolver.resolveResourceId(resolved.name) { name ->
                    appContext.resources.getIdentifier(name, "raw", appContext.packageName)
                }
                if (resId != 0) {
                    val uri = Uri.parse(
                        "android.resource://${appContext.packageName}/$resId"
                    )
                    builder.setSound(uri)
                    SwanLogger.d(
                        TAG,
                        "custom-notification-sound: applied $uri (resId=$resId)",
                    )
                } else {
                    // Fallback: log + leave builder default sound
                    SwanLogger.w(
                        TAG,
                        "custom-notification-sound: R.raw.${resolved.name} not bundled by host; falling back to default",
                    )
                }
            }
        }
    }
}
