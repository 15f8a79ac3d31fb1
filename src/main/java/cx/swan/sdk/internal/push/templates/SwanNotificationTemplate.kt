package cx.swan.sdk.internal.push.templates

import android.content.Context
import android.os.Bundle

/**
 * A rich notification template that the Swan SDK can render on Android.
 *
 * Each template encapsulates:
 *  - Detection: whether this template applies to a given notification type
 *  - Action handling: what happens when the user taps a button
 *
 * Templates don't register their own BroadcastReceivers. Instead the SDK's
 * single [SwanNotificationActionReceiver] routes all template actions to
 * the matching template's [handleAction] method.
 */
interface SwanNotificationTemplate {

    /** Whether this template handles the given notification type. */
    fun canHandle(notificationType: String): Boolean

    /**
     * Called when a user taps an action button on this template's
     * notification.
     *
     * @param context Context the action broadcast was received in.
     * @param action The action identifier.
     * @param extras The intent extras from the action broadcast.
     */
    fun handleAction(context: Context, action: String, extras: Bundle)
}
