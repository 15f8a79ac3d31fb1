/*
 * Builds and posts carousel push notifications and reacts to their prev, next and dismiss actions.
 * display caches the supplied bitmaps under the notification id and saves a JSON state object with
 * NotificationStateManager before posting anything. It then renders either an auto-rotating layout
 * or a manual one. Each later PREV or NEXT arrives through handleAction, which reloads that state,
 * moves currentIndex with wrap-around, saves it, looks the bitmaps up again by imageUrl and
 * re-posts the notification under the same id. DISMISS, wired as the delete intent on every posted
 * notification, clears both the bitmap cache and the saved state for that id.
 */
package cx.swan.sdk.internal.push.templates.carousel

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import cx.swan.sdk.R
import cx.swan.sdk.internal.SwanLogger
import cx.swan.sdk.internal.push.templates.BitmapScaling
import cx.swan.sdk.internal.push.templates.SwanNotificationActionReceiver
import cx.swan.sdk.internal.push.templates.SwanNotificationTemplate
import cx.swan.sdk.internal.push.templates.common.NotificationBitmapCache
import cx.swan.sdk.internal.push.templates.common.NotificationStateManager

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no fields of its own: everything a later action needs is keyed by notification id in
 * NotificationStateManager and NotificationBitmapCache.
 */
class CarouselTemplate : SwanNotificationTemplate {

    companion object {
        private const val TAG = "Swan.Carousel"

        const val TYPE = "carousel"

        const val ACTION_PREV = "PREV"
        const val ACTION_NEXT = "NEXT"
        const val ACTION_CLICK = "CLICK"
        const val ACTION_DISMISS = "DISMISS"

        const val EXTRA_MESSAGE_ID = "messageId"
        const val EXTRA_ITEM_INDEX = "itemIndex"
        const val EXTRA_ITEM_ROUTE = "itemRoute"

        const val MODE_MANUAL = "manual"
        const val MODE_AUTO = "auto"

        const val VARIANT_STANDARD = "standard"
        const val VARIANT_FILMSTRIP = "filmstrip"

        /**
         * Maps any index, negative or past the end, into 0 until size. For example, index -1 with
         * size 3 gives -1 % 3 = -1, then +3 = 2, then % 3 = 2, and index 3 with size 3 gives 0.
         * Size 0 returns 0 instead of dividing by zero.
         */
        internal fun wrapIndex(index: Int, size: Int): Int {
            if (size == 0) return 0
            return ((index % size) + size) % size
        }

        internal fun createActionPendingIntent(
            context: Context,
            notificationId: Int,
            action: String,
            extras: Bundle,
        ): PendingIntent {
            val intent = Intent(context, SwanNotificationActionReceiver::class.java).apply {
                // The action string embeds both the action name and the notification id, so
                // intents for different notifications or actions do not compare equal when the
                // system matches PendingIntents.
                this.action = "cx.swan.sdk.${action}_${notificationId}"
                putExtra("templateType", TYPE)
                putExtra("templateAction", action)
                putExtra("notificationId", notificationId)
                // Caller extras are added last, so a caller key named like templateType or
                // notificationId overrides the value set above.
                putExtras(extras)
            }
            // From API 31 a PendingIntent must declare mutability explicitly, so FLAG_MUTABLE is
            // added only there.
            val flags =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                else
                    PendingIntent.FLAG_UPDATE_CURRENT
            // The request code hashes the id and action joined with no separator; for id 12 and
            // NEXT that is "12NEXT".hashCode(). FLAG_UPDATE_CURRENT replaces the extras of an
            // existing matching PendingIntent.
            return PendingIntent.getBroadcast(
                context.applicationContext,
                "${notificationId}${action}".hashCode(),
                intent,
                flags,
            )
        }
    }

    override fun canHandle(notificationType: String): Boolean = notificationType == TYPE

    /**
     * Build + display a carousel notification. Caller supplies pre-downloaded
     * bitmaps that align 1:1 with [items] — `bitmaps[i]` is the bitmap for
     * `items[i]`, or null when no image is available.
     *
     * [contentIntentForItem] is invoked for the displayed item to produce a
     * content intent. Returning null leaves the notification without a
     * content intent.
     */
    fun display(
        context: Context,
        notificationId: Int,
        title: String,
        body: String,
        channelId: String,
        messageId: String,
        items: List<JSONObject>,
        bitmaps: List<Bitmap?>,
        mode: String,
        variant: String,
        intervalMs: Int,
        defaultRoute: String,
        smallIcon: Int,
        contentIntentForItem: (itemIndex: Int, itemRoute: String) -> PendingIntent?,
    ) {
        // With no items, nothing is cached, saved or posted.
        if (items.isEmpty()) {
            SwanLogger.w(TAG, "No carousel items to display id=$notificationId")
            return
        }

        // These URLs become the cache keys that navigateCarousel uses later, so bitmaps must line
        // up index for index with items.
        val imageUrls = items.map { it.optString("imageUrl", "") }
        NotificationBitmapCache.putAll(notificationId, imageUrls, bitmaps)

        val state = JSONObject().apply {
            // Each item is stored as a serialized string rather than a nested object, which is why
            // navigateCarousel reads entries with getString and re-parses them.
            put("items", JSONArray(items.map { it.toString() }))
            put("currentIndex", 0)
            put("messageId", messageId)
            put("title", title)
            put("body", body)
            put("channelId", channelId)
            put("carouselMode", mode)
            put("carouselVariant", variant)
            put("carouselInterval", intervalMs)
            put("defaultRoute", defaultRoute)
            put("smallIcon", smallIcon)
        }
        // State is saved before the notification is posted, so an action from the posted
        // notification can always find it until DISMISS removes it.
        NotificationStateManager.save(context, notificationId, state)

        // Auto mode is used only when there are at least two items to rotate.
        if (mode == MODE_AUTO && items.size > 1) {
            showAutoCarouselNotification(
                context, notificationId, title, body, channelId, messageId,
                items, bitmaps, intervalMs, defaultRoute, smallIcon, contentIntentForItem,
            )
        } else {
            // Auto-mode with single item degrades to manual rendering — there's
            // nothing to rotate through.
            showManualCarouselNotification(
                context, notificationId, title, body, channelId, messageId,
                items, bitmaps, currentIndex = 0, variant = variant,
                defaultRoute = defaultRoute, smallIcon = smallIcon,
                contentIntentForItem = contentIntentForItem,
            )
        }
    }

    // ────────────────────────────────────────────────────────────────────────
    // Action dispatch
    // ────────────────────────────────────────────────────────────────────────

    override fun handleAction(context: Context, action: String, extras: Bundle) {
        // -1 serves as the marker for a missing id, since getInt returns the default when the key
        // is absent.
        val id = extras.getInt("notificationId", -1)
        if (id == -1) {
            SwanLogger.w(TAG, "handleAction missing notificationId — dropping")
            return
        }
        when (action) {
            ACTION_PREV -> navigateCarousel(context, id, direction = -1)
            ACTION_NEXT -> navigateCarousel(context, id, direction = 1)
            // Reached through the delete intent set on both builders. It drops the cached bitmaps
            // and the saved state, so later navigation for this id finds no state and posts
            // nothing.
            ACTION_DISMISS -> {
                NotificationBitmapCache.clear(id)
                NotificationStateManager.remove(context, id)
            }
            else -> SwanLogger.d(TAG, "handleAction unknown=$action id=$id")
        }
    }

    // ────────────────────────────────────────────────────────────────────────
    // Manual mode — host re-fires notify with a new RemoteViews
    // ────────────────────────────────────────────────────────────────────────

    private fun navigateCarousel(context: Context, notificationId: Int, direction: Int) {
        // No saved state, for example after a dismiss, means there is nothing to re-render.
        val state = NotificationStateManager.get(context, notificationId) ?: run {
            SwanLogger.w(TAG, "navigateCarousel no state id=$notificationId")
            return
        }
        val itemsArray = state.optJSONArray("items") ?: return
        val items = (0 until itemsArray.length()).map {
            JSONObject(itemsArray.getString(it))
        }
        if (items.isEmpty()) return

        val current = state.optInt("currentIndex", 0)
        // Example: with 3 items, NEXT from index 2 gives wrapIndex(3, 3) = 0, and PREV from 0
        // gives 2.
        val next = wrapIndex(current + direction, items.size)
        state.put("currentIndex", next)
        // The new index is saved before rendering, so the next tap moves on from the item now
        // shown.
        NotificationStateManager.save(context, notificationId, state)

        // These fallbacks apply only when a field is absent from the saved state; display always
        // writes every one of them.
        val channelId = state.optString("channelId", "swan_notifications")
        val title = state.optString("title", "")
        val body = state.optString("body", "")
        val messageId = state.optString("messageId", "")
        val variant = state.optString("carouselVariant", VARIANT_STANDARD)
        val defaultRoute = state.optString("defaultRoute", "")
        val smallIcon = state.optInt("smallIcon", android.R.drawable.ic_dialog_info)

        // Rebuilds the bitmap list in item order from the cache, using the same imageUrl keys that
        // display stored.
        val bitmaps = items.map { item ->
            NotificationBitmapCache.get(notificationId, item.optString("imageUrl", ""))
        }

        // The caller's contentIntentForItem from display is not part of the saved state, so
        // re-renders build their content intent with buildContentIntentForReceiver instead.
        showManualCarouselNotification(
            context, notificationId, title, body, channelId, messageId,
            items, bitmaps, currentIndex = next, variant = variant,
            defaultRoute = defaultRoute, smallIcon = smallIcon,
            contentIntentForItem = { idx, route ->
                buildContentIntentForReceiver(context, notificationId, messageId, idx, route)
            },
        )
    }

    private fun showManualCarouselNotification(
        context: Context,
        notificationId: Int,
        title: String,
        body: String,
        channelId: String,
        messageId: String,
        items: List<JSONObject>,
        bitmaps: List<Bitmap?>,
        currentIndex: Int,
        variant: String,
        defaultRoute: String,
        smallIcon: Int,
        contentIntentForItem: (Int, String) -> PendingIntent?,
    ) {
        // currentIndex must already be within items; callers pass either 0 or a wrapIndex result.
        val item = items[currentIndex]
        // An item with an empty or missing route uses defaultRoute.
        val itemRoute = item.optString("route", "").ifEmpty { defaultRoute }

        val expanded: RemoteViews
        val collapsed: RemoteViews
        // The filmstrip layout shows the neighbours on both sides, so a single-item carousel falls
        // back to the standard layout.
        if (variant == VARIANT_FILMSTRIP && items.size > 1) {
            // Example: current 0 of 4 gives prev 3 and next 1. With 2 items, prev and next are
            // both the other item.
            val prevIdx = wrapIndex(currentIndex - 1, items.size)
            val nextIdx = wrapIndex(currentIndex + 1, items.size)

            // Unlike the standard branch, a missing item title here falls back to the notification
            // body.
            val itemTitle = item.optString("title", body)
            val itemBody = item.optString("body", "")

            // Only the three visible bitmaps are scaled: the side images to FILMSTRIP_SIDE_MAX_DIM
            // and the centre to FILMSTRIP_CENTER_MAX_DIM.
            val prevBmp = bitmaps[prevIdx]?.let { BitmapScaling.scaleBitmap(it, BitmapScaling.FILMSTRIP_SIDE_MAX_DIM) }
            val currentBmp = bitmaps[currentIndex]?.let { BitmapScaling.scaleBitmap(it, BitmapScaling.FILMSTRIP_CENTER_MAX_DIM) }
            val nextBmp = bitmaps[nextIdx]?.let { BitmapScaling.scaleBitmap(it, BitmapScaling.FILMSTRIP_SIDE_MAX_DIM) }

            val views = CarouselFilmstripRemoteViews.build(
                context = context,
                notificationId = notificationId,
                title = title,
                itemTitle = itemTitle,
                itemBody = itemBody,
                leftBitmap = prevBmp,
                centerBitmap = currentBmp,
                rightBitmap = nextBmp,
                currentIndex = currentIndex,
                totalItems = items.size,
                messageId = messageId,
                itemRoute = itemRoute,
                centerClickIntent = contentIntentForItem(currentIndex, itemRoute),
            )
            expanded = views.expanded
            collapsed = views.collapsed
        } else {
            // The maximum dimension depends on the item count, and every bitmap is scaled, not
            // just the current one.
            val maxDim = BitmapScaling.maxDimensionForStandardCarousel(items.size)
            val scaledBitmaps = bitmaps.map { b -> b?.let { BitmapScaling.scaleBitmap(it, maxDim) } }

            val itemTitle = item.optString("title", "")
            val itemBody = item.optString("body", "")

            val views = CarouselRemoteViews.build(
                context = context,
                notificationId = notificationId,
                title = title,
                body = body,
                itemTitle = itemTitle,
                itemBody = itemBody,
                bitmaps = scaledBitmaps,
                currentIndex = currentIndex,
                totalItems = items.size,
                messageId = messageId,
                itemRoute = itemRoute,
                imageClickIntent = contentIntentForItem(currentIndex, itemRoute),
            )
            expanded = views.expanded
            collapsed = views.collapsed
        }

        // Padding is applied to the expanded view after it is built and before it is handed to the
        // builder.
        applyPreApi31TextPadding(context, expanded, variant)

        // setOnlyAlertOnce keeps each prev or next re-post under the same id from sounding or
        // vibrating again. The delete intent routes a user swipe to DISMISS.
        val builder = NotificationCompat.Builder(context.applicationContext, channelId)
            .setSmallIcon(smallIcon)
            .setContentTitle(title)
            .setContentText(body)
            .setCustomBigContentView(expanded)
            .setCustomContentView(collapsed)
            .setOngoing(false)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setDeleteIntent(createActionPendingIntent(
                context, notificationId, ACTION_DISMISS, Bundle()
            ))

        // contentIntentForItem is called a second time here, after the call made for the view
        // builder, with the same index and route.
        contentIntentForItem(currentIndex, itemRoute)?.let { builder.setContentIntent(it) }

        // DecoratedCustomViewStyle is set only on API 31 and above. Older versions get the manual
        // padding from applyPreApi31TextPadding instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setStyle(NotificationCompat.DecoratedCustomViewStyle())
        }

        // The same notification id is reused, so this replaces any carousel already showing for
        // it.
        try {
            val nm = context.applicationContext
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(notificationId, builder.build())
        } catch (t: SecurityException) {
            // notify() can throw when posting notifications is not permitted — log and skip.
            SwanLogger.w(TAG, "notify($notificationId) blocked: ${t.message}")
        }
    }

    // ────────────────────────────────────────────────────────────────────────
    // Auto-rotate mode
    // ────────────────────────────────────────────────────────────────────────

    private fun showAutoCarouselNotification(
        context: Context,
        notificationId: Int,
        title: String,
        body: String,
        channelId: String,
        messageId: String,
        items: List<JSONObject>,
        bitmaps: List<Bitmap?>,
        intervalMs: Int,
        defaultRoute: String,
        smallIcon: Int,
        contentIntentForItem: (itemIndex: Int, itemRoute: String) -> PendingIntent?,
    ) {
        // The auto layout uses one route for the whole notification. Unlike manual mode,
        // defaultRoute wins here and the first item's route is used only when defaultRoute is
        // empty. For example, defaultRoute "" with a first route "/a" gives "/a".
        val firstRoute = items.firstOrNull()?.optString("route", "") ?: ""
        val route = defaultRoute.ifEmpty { firstRoute }

        // Every bitmap is scaled to one fixed size, because the auto layout receives all items at
        // once.
        val scaledBitmaps = bitmaps.map { b ->
            b?.let { BitmapScaling.scaleBitmap(it, BitmapScaling.AUTO_CAROUSEL_MAX_DIM) }
        }

        // intervalMs and the whole item list go to the view builder; no state changes here as
        // items rotate.
        val views = CarouselAutoRemoteViews.build(
            context = context,
            notificationId = notificationId,
            title = title,
            body = body,
            items = items,
            bitmaps = scaledBitmaps,
            intervalMs = intervalMs,
            messageId = messageId,
            defaultRoute = route,
            clickIntent = contentIntentForItem(0, route),
        )

        // MODE_AUTO is passed in place of a variant so the padding helper picks the auto layout's
        // view ids.
        applyPreApi31TextPadding(context, views.expanded, MODE_AUTO)

        val builder = NotificationCompat.Builder(context.applicationContext, channelId)
            .setSmallIcon(smallIcon)
            .setContentTitle(title)
            .setContentText(body)
            .setCustomBigContentView(views.expanded)
            .setCustomContentView(views.collapsed)
            .setOngoing(false)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setDeleteIntent(createActionPendingIntent(
                context, notificationId, ACTION_DISMISS, Bundle()
            ))

        // The content intent is always built for index 0 and the shared route, whichever item is
        // on screen.
        contentIntentForItem(0, route)?.let { builder.setContentIntent(it) }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setStyle(NotificationCompat.DecoratedCustomViewStyle())
        }

        // NotificationManager.notify() throws SecurityException when posting
        // notifications is not permitted — swallow it and log.
        try {
            val nm = context.applicationContext
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(notificationId, builder.build())
        } catch (t: SecurityException) {
            SwanLogger.w(TAG, "auto-carousel notify($notificationId) blocked: ${t.message}")
        }
    }

    // ────────────────────────────────────────────────────────────────────────
    // Shared helpers
    // ────────────────────────────────────────────────────────────────────────

    internal fun createActionPendingIntent(
        context: Context,
        notificationId: Int,
        action: String,
        extras: Bundle,
    ): PendingIntent = Companion.createActionPendingIntent(context, notificationId, action, extras)

    /**
     * Does nothing from API 31 on. Otherwise it converts 16dp and 8dp to whole pixels, truncating
     * the result. For example, at density 2.0 these become 32 and 16 px, applied as left and right
     * padding with an 8dp bottom on the header rows.
     */
    private fun applyPreApi31TextPadding(
        context: Context,
        expanded: RemoteViews,
        variantOrMode: String,
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return
        val dm = context.resources.displayMetrics
        val px16 = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 16f, dm
        ).toInt()
        val px8 = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 8f, dm
        ).toInt()
        // The filmstrip and auto branches use their own layout ids; every other value gets the
        // standard carousel ids.
        when (variantOrMode) {
            VARIANT_FILMSTRIP -> {
                expanded.setViewPadding(R.id.swan_filmstrip_title, px16, 0, px16, px8)
                expanded.setViewPadding(R.id.swan_filmstrip_item_title, px16, 0, px16, 0)
                expanded.setViewPadding(R.id.swan_filmstrip_item_body, px16, 0, px16, 0)
                expanded.setViewPadding(R.id.swan_filmstrip_counter, px16, 0, px16, 0)
            }
            MODE_AUTO -> {
                expanded.setViewPadding(R.id.swan_carousel_auto_title, px16, 0, px16, 0)
                expanded.setViewPadding(R.id.swan_carousel_auto_body, px16, 0, px16, 0)
            }
            else -> {
                expanded.setViewPadding(R.id.swan_carousel_header, px16, 0, px16, px8)
                expanded.setViewPadding(R.id.swan_carousel_item_title, px16, 0, px16, 0)
                expanded.setViewPadding(R.id.swan_carousel_item_body, px16, 0, px16, 0)
                expanded.setViewPadding(R.id.swan_carousel_counter, px16, 0, px16, 0)
            }
        }
    }

    /**
     * Build a content intent for the action-receiver path (prev/next re-fires):
     * opens the app's launch activity with the message id and item route.
     */
    private fun buildContentIntentForReceiver(
        context: Context,
        notificationId: Int,
        messageId: String,
        itemIndex: Int,
        itemRoute: String,
    ): PendingIntent? {
        val pm = context.applicationContext.packageManager
        // Without a launchable activity for this package, no content intent is produced and the
        // notification is posted without one.
        val launchIntent = pm.getLaunchIntentForPackage(context.packageName) ?: return null
        // NEW_TASK lets the activity start from the notification outside any existing task.
        // CLEAR_TOP reuses an existing instance of the launch activity instead of stacking
        // another.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        launchIntent.putExtra(EXTRA_MESSAGE_ID, messageId)
        launchIntent.putExtra("route", itemRoute)
        val flags =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                // This intent is immutable where the flag exists (API 23 and above), unlike the
                // mutable broadcast intents used for actions.
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            else
                PendingIntent.FLAG_UPDATE_CURRENT
        // Including the item index and route gives different items distinct PendingIntents. For
        // example, "7:2:/shop".hashCode() differs from the hash for item 3, so FLAG_UPDATE_CURRENT
        // does not overwrite the extras of another item's intent.
        val requestCode = "$notificationId:$itemIndex:$itemRoute".hashCode()
        return PendingIntent.getActivity(
            context.applicationContext, requestCode, launchIntent, flags,
        )
    }
}
