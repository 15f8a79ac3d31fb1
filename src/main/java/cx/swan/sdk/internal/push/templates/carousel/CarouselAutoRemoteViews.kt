/*
 * Builds the two RemoteViews for an auto-advancing carousel notification. The expanded layout's
 * flipper shows one slide per item that has an image and rotates every intervalMs. The collapsed
 * layout shows the title and a one-line summary. Items and bitmaps are paired by index, so
 * bitmaps[i] must belong to items[i].
 */
package cx.swan.sdk.internal.push.templates.carousel

import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.widget.RemoteViews
import cx.swan.sdk.R
import cx.swan.sdk.internal.push.templates.BitmapScaling
import org.json.JSONObject

internal object CarouselAutoRemoteViews {

    data class AutoCarouselViews(val expanded: RemoteViews, val collapsed: RemoteViews)

    fun build(
        context: Context,
        notificationId: Int,
        title: String,
        body: String,
        items: List<JSONObject>,
        bitmaps: List<Bitmap?>,
        intervalMs: Int,
        messageId: String,
        defaultRoute: String,
        clickIntent: PendingIntent?,
    ): AutoCarouselViews {
        val packageName = context.packageName

        val expanded =
            RemoteViews(packageName, R.layout.swan_carousel_auto_expanded).apply {
                setTextViewText(R.id.swan_carousel_auto_title, title)
                setTextViewText(R.id.swan_carousel_auto_body, body)
                setInt(R.id.swan_carousel_flipper, "setFlipInterval", intervalMs)

                // Empties the flipper of any children from the inflated layout, so only the slides
                // added below are shown.
                removeAllViews(R.id.swan_carousel_flipper)
                // At most five slides; items without a loaded bitmap are skipped
                val slideCount = minOf(items.size, minOf(bitmaps.size, BitmapScaling.MAX_FLIPPER_IMAGES))
                for (i in 0 until slideCount) {
                    val bitmap = bitmaps[i] ?: continue
                    val item = items[i]
                    val slide = RemoteViews(packageName, R.layout.swan_carousel_auto_flipper_item).apply {
                        setImageViewBitmap(R.id.swan_carousel_auto_flipper_image, bitmap)
                        setTextViewText(R.id.swan_carousel_auto_flipper_title, item.optString("title", ""))
                        setTextViewText(R.id.swan_carousel_auto_flipper_body, item.optString("body", ""))
                    }
                    addView(R.id.swan_carousel_flipper, slide)
                }

                // One intent covers taps anywhere on the flipper, rather than one intent per
                // slide.
                if (clickIntent != null) {
                    setOnClickPendingIntent(R.id.swan_carousel_flipper, clickIntent)
                }
            }

        /**
         * The collapsed body shows the first item's title, or the notification body when there are
         * no items or that title is empty.
         */
        val firstTitle = items.firstOrNull()?.optString("title", "") ?: ""
        val collapsed =
            RemoteViews(packageName, R.layout.swan_carousel_collapsed).apply {
                setTextViewText(R.id.swan_carousel_collapsed_title, title)
                setTextViewText(R.id.swan_carousel_collapsed_body, firstTitle.ifEmpty { body })
            }

        return AutoCarouselViews(expanded, collapsed)
    }
}
