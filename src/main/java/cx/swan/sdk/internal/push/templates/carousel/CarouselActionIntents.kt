/*
 * Puts the carousel navigation data (message id, item index and item route) into a Bundle and
 * hands it to CarouselTemplate, which builds a PendingIntent for the given notification and
 * action.
 */
package cx.swan.sdk.internal.push.templates.carousel

import android.app.PendingIntent
import android.content.Context
import android.os.Bundle

internal object CarouselActionIntents {

    fun broadcast(
        context: Context,
        notificationId: Int,
        action: String,
        messageId: String,
        itemIndex: Int,
        itemRoute: String,
    ): PendingIntent {
        val extras =
            Bundle().apply {
                putString("messageId", messageId)
                putInt("itemIndex", itemIndex)
                putString("itemRoute", itemRoute)
            }
        return CarouselTemplate.createActionPendingIntent(context, notificationId, action, extras)
    }
}
