/*
 * Builds the RemoteViews for a filmstrip-style carousel that shows one item between optional
 * neighbour thumbnails. Tapping the left or right thumbnail sends a PREV or NEXT action through
 * CarouselActionIntents. That action carries the current index and route, not the target index, so
 * the receiver must work out the new position. The center image uses the caller's click intent,
 * and a collapsed layout shows the title and the current item's title.
 */
package cx.swan.sdk.internal.push.templates.carousel

import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.RemoteViews
import cx.swan.sdk.R

internal object CarouselFilmstripRemoteViews {

    data class FilmstripViews(val expanded: RemoteViews, val collapsed: RemoteViews)

    fun build(
        context: Context,
        notificationId: Int,
        title: String,
        itemTitle: String,
        itemBody: String,
        leftBitmap: Bitmap?,
        centerBitmap: Bitmap?,
        rightBitmap: Bitmap?,
        currentIndex: Int,
        totalItems: Int,
        messageId: String,
        itemRoute: String,
        centerClickIntent: PendingIntent?,
    ): FilmstripViews {
        val packageName = context.packageName

        val expanded =
            RemoteViews(packageName, R.layout.swan_carousel_filmstrip_expanded).apply {
                setTextViewText(R.id.swan_filmstrip_title, title)
                setTextViewText(R.id.swan_filmstrip_item_title, itemTitle)
                setTextViewText(R.id.swan_filmstrip_item_body, itemBody)
                // The counter is one-based: currentIndex 0 with totalItems 4 shows "1 / 4".
                setTextViewText(R.id.swan_filmstrip_counter, "${currentIndex + 1} / $totalItems")

                // A missing side bitmap hides its thumbnail with INVISIBLE rather than GONE, so
                // the thumbnail still takes up its space in the layout, and no navigation intent
                // is attached to it.
                if (leftBitmap != null) {
                    setImageViewBitmap(R.id.swan_filmstrip_left, leftBitmap)
                    setViewVisibility(R.id.swan_filmstrip_left, View.VISIBLE)
                    setOnClickPendingIntent(
                        R.id.swan_filmstrip_left,
                        CarouselActionIntents.broadcast(
                            context,
                            notificationId,
                            "PREV",
                            messageId,
                            currentIndex,
                            itemRoute,
                        ),
                    )
                } else {
                    setViewVisibility(R.id.swan_filmstrip_left, View.INVISIBLE)
                }

                if (centerBitmap != null) {
                    setImageViewBitmap(R.id.swan_filmstrip_center, centerBitmap)
                    setViewVisibility(R.id.swan_filmstrip_center, View.VISIBLE)
                } else {
                    // Unlike the side thumbnails, the center image becomes GONE when it is absent,
                    // so it gives up its space.
                    setViewVisibility(R.id.swan_filmstrip_center, View.GONE)
                }
                // The center click intent is attached whether or not the center image is visible.
                if (centerClickIntent != null) {
                    setOnClickPendingIntent(R.id.swan_filmstrip_center, centerClickIntent)
                }

                if (rightBitmap != null) {
                    setImageViewBitmap(R.id.swan_filmstrip_right, rightBitmap)
                    setViewVisibility(R.id.swan_filmstrip_right, View.VISIBLE)
                    setOnClickPendingIntent(
                        R.id.swan_filmstrip_right,
                        CarouselActionIntents.broadcast(
                            context,
                            notificationId,
                            "NEXT",
                            messageId,
                            currentIndex,
                            itemRoute,
                        ),
                    )
                } else {
                    setViewVisibility(R.id.swan_filmstrip_right, View.INVISIBLE)
                }
            }

        /**
         * This reuses the collapsed layout of the auto carousel, with the current item's title as
         * the body.
         */
        val collapsed =
            RemoteViews(packageName, R.layout.swan_carousel_collapsed).apply {
                setTextViewText(R.id.swan_carousel_collapsed_title, title)
                setTextViewText(R.id.swan_carousel_collapsed_body, itemTitle)
            }

        return FilmstripViews(expanded, collapsed)
    }
}
