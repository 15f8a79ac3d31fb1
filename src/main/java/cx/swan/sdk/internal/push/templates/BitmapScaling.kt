package cx.swan.sdk.internal.push.templates

import android.graphics.Bitmap
import android.os.Build
import kotlin.jvm.JvmStatic

/**
 * Bitmap scaling helpers shared by every rich template.
 *
 * [scaledDimensions] computes the target dimensions without touching a real
 * [Bitmap], so they can be checked on a plain JVM.
 */
object BitmapScaling {

    /**
     * Max bitmap dimension per item count for the standard Carousel layout,
     * plus the cap used on API 34+.
     */
    const val MAX_DIM_LE_2_ITEMS: Int = 500
    const val MAX_DIM_LE_4_ITEMS: Int = 400
    const val MAX_DIM_GE_5_ITEMS: Int = 300
    const val MAX_DIM_API_34_PLUS: Int = 720

    /**
     * Pick the max per-item bitmap dimension for a standard Carousel given
     * [itemCount] and the running [sdkInt]. API 34+ returns a higher cap.
     */
    @JvmStatic
    fun maxDimensionForStandardCarousel(itemCount: Int, sdkInt: Int = Build.VERSION.SDK_INT): Int {
        // On API 34+ (sdkInt > 33) itemCount is ignored.
        if (sdkInt > 33) return MAX_DIM_API_34_PLUS
        return when {
            // A zero or negative count also takes the largest cap.
            itemCount <= 2 -> MAX_DIM_LE_2_ITEMS
            itemCount <= 4 -> MAX_DIM_LE_4_ITEMS
            else -> MAX_DIM_GE_5_ITEMS
        }
    }

    /**
     * Scale [bitmap] so neither dimension exceeds [maxDimension], preserving
     * aspect ratio and honouring the “no upscale” rule — an original already
     * within [maxDimension] returns the input unchanged.
     */
    @JvmStatic
    fun scaleBitmap(bitmap: Bitmap, maxDimension: Int): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        // The same instance is returned, not a copy, so recycling the result recycles the input.
        if (width <= maxDimension && height <= maxDimension) return bitmap
        val (newWidth, newHeight) = scaledDimensions(width, height, maxDimension)
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, /* filter = */ true)
    }

    /**
     * Compute the `(width, height)` pair that results from
     * [scaleBitmap] without allocating a real [Bitmap]. No upscale:
     * dimensions smaller than or equal to [maxDimension] are returned as-is.
     */
    internal fun scaledDimensions(width: Int, height: Int, maxDimension: Int): Pair<Int, Int> {
        // This matches the check in scaleBitmap, so both agree on when no scaling happens.
        if (width <= maxDimension && height <= maxDimension) return width to height
        // The smaller ratio makes both axes fit. For example, 1000x400 with a cap of 500 gives
        // min(0.5, 1.25) = 0.5, which yields 500x200.
        val ratio = minOf(
            maxDimension.toFloat() / width.toFloat(),
            maxDimension.toFloat() / height.toFloat(),
        )
        // toInt truncates. coerceAtLeast(1) keeps extreme ratios from giving 0: 10000x1 with a cap
        // of 720 gives 720x0.072, which becomes 720x1.
        val newWidth = (width * ratio).toInt().coerceAtLeast(1)
        val newHeight = (height * ratio).toInt().coerceAtLeast(1)
        return newWidth to newHeight
    }

    /** Auto-Carousel per-panel cap. */
    const val AUTO_CAROUSEL_MAX_DIM: Int = 400

    /** Maximum number of flipper images. */
    const val MAX_FLIPPER_IMAGES: Int = 5

    /**
     * Auto-Filmstrip side-panel cap. Side panels render smaller than center;
     * center panel uses [FILMSTRIP_CENTER_MAX_DIM].
     */
    const val FILMSTRIP_SIDE_MAX_DIM: Int = 200

    /** Auto-Filmstrip center-panel cap. */
    const val FILMSTRIP_CENTER_MAX_DIM: Int = 400
}
