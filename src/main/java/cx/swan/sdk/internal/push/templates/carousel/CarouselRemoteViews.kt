package cx.swan.sdk.internal.push.templates.carousel

import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.RemoteViews
import cx.swan.sdk.R

/**
 * Builds the expanded (big picture) and collapsed (teaser) [RemoteViews] for a
 * carousel push notification using a pre-built ViewFlipper layout.
 *
 * The ViewFlipper is rebuilt with all bitmaps on each update because
 * RemoteViews cannot incrementally mutate a flipper's children -- the full
 * view hierarchy must be re-inflated and the target child shown via
 * `showNext()` calls.
 */
internal object CarouselRemoteViews {

  /** Result holder for a carousel notification's two views. */
  data class CarouselViews(
    val expanded: RemoteViews,
    val collapsed: RemoteViews
  )

  /**
   * Build expanded and collapsed views for a carousel notification.
   *
   * @param context Context for [RemoteViews] construction.
   * @param notificationId The notification ID (used in action intents).
   * @param title Notification-level title.
   * @param body Notification-level body.
   * @param itemTitle Title of the currently-visible carousel item.
   * @param itemBody Body of the currently-visible carousel item.
   * @param bitmaps Decoded bitmaps for the carousel items (null entries leave the image empty).
   * @param currentIndex Zero-based index of the currently-visible item.
   * @param totalItems Total number of items in the carousel.
   * @param messageId Message ID for action tracking.
   * @param itemRoute Route of the currently-visible item for action tracking.
   * @param imageClickIntent PendingIntent set on the image area, or null for none.
   * @return A [CarouselViews] with expanded and collapsed [RemoteViews].
   */
  fun build(
    context: Context,
    notificationId: Int,
    title: String,
    body: String,
    itemTitle: String,
    itemBody: String,
    bitmaps: List<Bitmap?>,
    currentIndex: Int,
    totalItems: Int,
    messageId: String,
    itemRoute: String,
    imageClickIntent: PendingIntent?
  ): CarouselViews {
    /**
     * Every RemoteViews here, child views included, takes this package so its layout IDs resolve
     * against this app's resources.
     */
    val pkg = context.packageName

    // --- Expanded view ---
    val expanded = RemoteViews(pkg, R.layout.swan_carousel_expanded)

    // Notification-level title and subtitle.
    expanded.setTextViewText(R.id.swan_carousel_title, title)
    expanded.setTextViewText(R.id.swan_carousel_body, body)

    // Item-level title and text (card details below the image).
    expanded.setTextViewText(R.id.swan_carousel_item_title, itemTitle)
    expanded.setTextViewText(R.id.swan_carousel_item_body, itemBody)

    // Counter (e.g. "1 / 5").
    expanded.setTextViewText(R.id.swan_carousel_counter, "${currentIndex + 1} / $totalItems")

    // Rebuild the ViewFlipper with all bitmaps, then show the current item.
    expanded.removeAllViews(R.id.swan_carousel_center)

    /**
     * One flipper child per bitmap, in list order, so child position equals item index. A null
     * bitmap still adds a child, just with no image, so later indices keep their position.
     */
    val childLayout = R.layout.swan_carousel_flipper_item
    for (bitmap in bitmaps) {
      val childView = RemoteViews(pkg, childLayout)
      if (bitmap != null) {
        childView.setImageViewBitmap(R.id.swan_carousel_flipper_image, bitmap)
      }
      expanded.addView(R.id.swan_carousel_center, childView)
    }

    // Show the current item without animation.
    for (i in 0 until currentIndex) {
      expanded.showNext(R.id.swan_carousel_center)
    }

    // Navigation buttons are only shown when there is more than one item.
    if (totalItems > 1) {
      expanded.setViewVisibility(R.id.swan_carousel_btn_prev, View.VISIBLE)
      expanded.setViewVisibility(R.id.swan_carousel_btn_next, View.VISIBLE)

      // PREV and NEXT carry the same currentIndex and itemRoute. Only the action string tells them
      // apart.
      expanded.setOnClickPendingIntent(
        R.id.swan_carousel_btn_prev,
        CarouselActionIntents.broadcast(
          context, notificationId, "PREV", messageId, currentIndex, itemRoute
        )
      )
      expanded.setOnClickPendingIntent(
        R.id.swan_carousel_btn_next,
        CarouselActionIntents.broadcast(
          context, notificationId, "NEXT", messageId, currentIndex, itemRoute
        )
      )
    } else {
      expanded.setViewVisibility(R.id.swan_carousel_btn_prev, View.GONE)
      expanded.setViewVisibility(R.id.swan_carousel_btn_next, View.GONE)
    }

    // Image click is only set when a PendingIntent is provided.
    if (imageClickIntent != null) {
      // The click target is the whole flipper container, not a single child image.
      expanded.setOnClickPendingIntent(R.id.swan_carousel_center, imageClickIntent)
    }

    // --- Collapsed view ---
    val collapsed = RemoteViews(pkg, R.layout.swan_carousel_collapsed)
    collapsed.setTextViewText(R.id.swan_carousel_collapsed_title, title)
    /**
     * An empty itemTitle falls back to the notification body.
     */
    collapsed.setTextViewText(
      R.id.swan_carousel_collapsed_body,
      itemTitle.ifEmpty { body }
    )

    return CarouselViews(expanded, collapsed)
  }
}
