package cx.swan.sdk.internal.push.fcm

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import cx.swan.sdk.internal.SwanLogger
import cx.swan.sdk.internal.push.templates.BasicTemplateRenderer
import cx.swan.sdk.internal.push.templates.CarouselPayload
import cx.swan.sdk.internal.push.templates.CarouselPayloadParser
import cx.swan.sdk.internal.push.templates.CarouselVariant
import cx.swan.sdk.internal.push.templates.ImageFetcher
import cx.swan.sdk.internal.push.templates.NotificationTemplate
import cx.swan.sdk.internal.push.templates.carousel.CarouselTemplate
import org.json.JSONObject

/**
 * Turns a parsed [PushNotificationSpec] into an Android [Notification] and,
 * on request, posts it via [NotificationManagerCompat].
 *
 * The basic-notification pipeline lives in [BasicTemplateRenderer]. This
 * class is a thin façade that:
 *
 *  1. Builds the content [PendingIntent] from `messageId` / `route`.
 *  2. Delegates rendering to [BasicTemplateRenderer.render].
 *  3. Posts via [NotificationManagerCompat].
 *
 * Carousel payloads are handed to [CarouselTemplate] instead.
 */
internal class PushNotificationBuilder(
    private val notificationManager: NotificationManagerCompat,
    private val imageFetcher: ImageFetcher = ImageFetcher.DEFAULT,
    private val basicRenderer: BasicTemplateRenderer =
        BasicTemplateRenderer(imageFetcher),
    /** Renders carousel payloads; replaceable through the constructor. */
    private val carouselTemplate: CarouselTemplate = CarouselTemplate(),
) {

    /**
     * Holds the application context, so the manager does not keep a shorter-lived context alive.
     */
    constructor(context: Context) : this(
        NotificationManagerCompat.from(context.applicationContext),
    )

    /** Build the [Notification] without posting it. */
    fun build(
        context: Context,
        spec: PushNotificationSpec,
        rawData: Map<String, String>,
    ): Notification {
        // build always renders the basic template, even for carousel payloads.
        val pendingIntent = buildContentIntent(context, rawData, spec.messageId)
        return basicRenderer.render(context, spec, pendingIntent)
    }

    /**
     * Build the notification AND post it via [NotificationManagerCompat].
     * Returns the notification id used so callers can cancel later.
     *
     * Carousel payloads with at least one item are routed to
     * [CarouselTemplate]; the notification id is returned either way.
     */
    fun show(
        context: Context,
        spec: PushNotificationSpec,
        rawData: Map<String, String>,
    ): Int {
        // Computed once and reused for logging, posting and the return value. With a null or blank
        // messageId a second call would give a different id.
        val notificationId = notificationId(spec.messageId)
        val carouselPayload =
            CarouselPayloadParser.parseIfCarousel(rawData)

        // One-line trace of which template the payload dispatched to
        // (logger tag is `Swan.PushBuilder`).
        val templateLabel = when {
            carouselPayload != null && carouselPayload.items.isNotEmpty() ->
                "carousel(${carouselPayload.mode.name},${carouselPayload.items.size}-items)"
            else -> "basic"
        }
        SwanLogger.d(
            TAG,
            "show: template=$templateLabel, " +
                "notificationId=$notificationId, channelId=${spec.channelId}, " +
                "messageId=${spec.messageId}, " +
                "hasImage=${spec.image != null}",
        )

        // Only a carousel with items takes this path. An empty carousel falls through to the basic
        // render below.
        if (carouselPayload != null && carouselPayload.items.isNotEmpty()) {
            renderCarousel(
                context = context,
                notificationId = notificationId,
                spec = spec,
                rawData = rawData,
                payload = carouselPayload,
            )
            return notificationId
        }
        if (carouselPayload != null) {
            // Defensive: parser returned CAROUSEL but no items. Fall
            // through to basic so the user still sees something.
            SwanLogger.w(
                TAG,
                "carousel payload had no items — falling back to basic render",
            )
        }
        val notification = basicRenderer.render(
            context = context,
            spec = spec,
            contentIntent = buildContentIntent(context, rawData, spec.messageId),
        )
        // If POST_NOTIFICATIONS is denied, the notification is dropped with a warning and the id
        // is still returned.
        try {
            notificationManager.notify(notificationId, notification)
            SwanLogger.d(
                TAG,
                "show: basic notification posted (id=$notificationId)",
            )
        } catch (t: SecurityException) {
            SwanLogger.w(
                TAG,
                "notify($notificationId) blocked by missing POST_NOTIFICATIONS: ${t.message}",
            )
        }
        return notificationId
    }

    /**
     * Carousel render path. Loads each item's image via [ImageFetcher],
     * then delegates to [CarouselTemplate.display].
     */
    private fun renderCarousel(
        context: Context,
        notificationId: Int,
        spec: PushNotificationSpec,
        rawData: Map<String, String>,
        payload: CarouselPayload,
    ) {
        // display gets an empty string for a null id. The intent factory still receives the
        // nullable spec.messageId.
        val messageId = spec.messageId.orEmpty()

        // Serialise payload items as JSONObject list.
        val payloadItems = payload.items.map { item ->
            JSONObject().apply {
                put("imageUrl", item.imageUrl)
                put("title", item.title)
                put("body", item.body)
                put("route", item.route)
            }
        }
        // Pre-load images synchronously. Blank image URLs → null bitmap.
        val preloadedImages = payload.items.map { item ->
            if (item.imageUrl.isBlank()) null
            else imageFetcher.fetch(item.imageUrl)
        }
        // Any mode other than CAROUSEL_AUTO is treated as "manual".
        val mode = if (payload.mode == NotificationTemplate.CAROUSEL_AUTO) "auto" else "manual"
        // Any variant other than FILMSTRIP is treated as "standard".
        val variant = if (payload.variant == CarouselVariant.FILMSTRIP)
            "filmstrip" else "standard"
        val appIcon = resolveAppIcon(context)

        // The factory is called with each item's index and route, so each item opens its own deep
        // link.
        carouselTemplate.display(
            context = context,
            notificationId = notificationId,
            title = spec.title,
            body = spec.body,
            channelId = spec.channelId,
            messageId = messageId,
            items = payloadItems,
            bitmaps = preloadedImages,
            mode = mode,
            variant = variant,
            intervalMs = payload.intervalMs,
            defaultRoute = payload.defaultRoute,
            smallIcon = appIcon,
            contentIntentForItem = { index, route ->
                buildContentIntent(
                    context = context,
                    rawData = rawData,
                    messageId = spec.messageId,
                    route = route,
                    itemIndex = index,
                )
            },
        )
    }

    /**
     * Build the content [PendingIntent] around the app's launch intent;
     * returns null when the package has no launch intent.
     *
     * [route] overrides the `route` key in [rawData] so a carousel item
     * with its own `route` deep-links to the right screen; absent → falls
     * back to message-level `rawData["route"]` for the request code.
     *
     * [itemIndex] is mixed into the request code so each carousel item
     * gets a distinct PendingIntent.
     */
    private fun buildContentIntent(
        context: Context,
        rawData: Map<String, String>,
        messageId: String?,
        route: String? = null,
        itemIndex: Int = 0,
    ): PendingIntent? {
        val pm = context.applicationContext.packageManager
        // With no launch intent the notification is built with a null content intent.
        val launchIntent =
            pm.getLaunchIntentForPackage(context.packageName) ?: return null

        // With CLEAR_TOP plus SINGLE_TOP, an existing instance of the launch activity is reused
        // and activities above it are cleared. The activity gets the extras through onNewIntent.
        launchIntent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_CLEAR_TOP,
        )

        val extras = computeIntentExtras(rawData, messageId, route)
        for ((key, value) in extras) {
            launchIntent.putExtra(key, value)
        }

        val flags = pendingIntentFlags(Build.VERSION.SDK_INT)
        // Same fallback as the extras: an item route wins, then the message-level route.
        val effectiveRoute = route ?: rawData["route"].orEmpty()
        // Each distinct messageId, route and item index gives its own request code. For example
        // "m1:home:0" and "m1:home:1" differ, so FLAG_UPDATE_CURRENT does not overwrite another
        // carousel item's extras. The same triple reuses one PendingIntent and updates its extras.
        val requestCode = if (messageId != null) {
            "$messageId:$effectiveRoute:$itemIndex".hashCode()
        } else {
            // Without a messageId the code depends on this Intent instance, and mixing in
            // itemIndex keeps carousel items apart.
            System.identityHashCode(launchIntent) xor itemIndex
        }
        return PendingIntent.getActivity(
            context.applicationContext,
            requestCode,
            launchIntent,
            flags,
        )
    }

    /**
     * Fetch the app's small-icon resource id for the carousel notification.
     * Falls back to a system icon when the app has none or the lookup throws.
     */
    private fun resolveAppIcon(context: Context): Int {
        return try {
            val icon = context.applicationInfo.icon
            // An icon value of 0 means the application declares no icon.
            if (icon != 0) icon else android.R.drawable.ic_dialog_info
        } catch (t: Throwable) {
            // Catch here so a missing icon never crashes carousel display.
            android.R.drawable.ic_dialog_info
        }
    }

    /** Notification id for a message; defers to [idFromMessageId]. */
    internal fun notificationId(messageId: String?): Int = idFromMessageId(messageId)

    companion object {
        private const val TAG = "Swan.PushBuilder"

        /**
         * Notification id from a messageId. When [messageId] is null or blank,
         * falls back to a millis-based id so unrelated messages still render.
         */
        internal fun idFromMessageId(messageId: String?): Int {
            // Long.toInt keeps only the low 32 bits of the millis, so the id can be negative. Two
            // calls in the same millisecond get the same id and the second replaces the first.
            if (messageId.isNullOrBlank()) return System.currentTimeMillis().toInt()
            // A repeated messageId gives the same id, so a re-delivered message replaces its
            // earlier notification instead of stacking a second one.
            return messageId.hashCode()
        }

        /**
         * Compute the data extras to stamp onto the launch [Intent].
         *
         * All [rawData] keys are copied verbatim so screens can deep-link with
         * custom params. A non-null [route] overrides `route`; [messageId] is
         * added only when [rawData] has no `messageId` key.
         */
        internal fun computeIntentExtras(
            rawData: Map<String, String>,
            messageId: String?,
            route: String?,
        ): Map<String, String> {
            // Sized for rawData plus the two possible additions. The linked map keeps rawData's
            // key order.
            val extras = LinkedHashMap<String, String>(rawData.size + 2)
            // Raw payload first so explicit overrides below take precedence.
            for ((k, v) in rawData) extras[k] = v
            // Applied after the copy, so an item route replaces rawData's route.
            if (route != null) {
                extras["route"] = route
            }
            // A messageId already in rawData is kept as is and is not replaced by the parameter.
            if (messageId != null && !rawData.containsKey("messageId")) {
                extras["messageId"] = messageId
            }
            return extras
        }

        /**
         * `FLAG_UPDATE_CURRENT`, plus `FLAG_MUTABLE` on API 31 (S) and above,
         * where a mutability flag is required. [apiLevel] is passed explicitly
         * so it can be varied in tests.
         */
        @JvmStatic
        internal fun pendingIntentFlags(apiLevel: Int): Int {
            val base = PendingIntent.FLAG_UPDATE_CURRENT
            // On S and above, FLAG_MUTABLE is added next to FLAG_UPDATE_CURRENT.
            return if (apiLevel >= Build.VERSION_CODES.S) {
                base or PendingIntent.FLAG_MUTABLE
            } else {
                base
            }
        }
    }
}
