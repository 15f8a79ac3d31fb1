/*
 * Turns a notification action broadcast into a call on a registered template. It reads the
 * template type and action from the intent extras, asks SwanTemplateRegistry for a template
 * matching that type, and passes it the context, action and full extras. A broadcast missing
 * either extra, or naming a type with no registered template, is logged and dropped.
 */
package cx.swan.sdk.internal.push.templates

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import cx.swan.sdk.internal.SwanLogger

/**
 * Global receiver for all Swan notification template actions.
 *
 * Individual template classes should NOT register their own
 * [android.content.BroadcastReceiver]s. Instead, they rely on this
 * single receiver which routes actions via
 * [SwanNotificationTemplate.handleAction].
 */
internal class SwanNotificationActionReceiver : BroadcastReceiver() {

    /**
     * Extra keys read from the incoming intent; whoever builds the action intent must use these
     * same strings.
     */
    companion object {
        private const val TAG = "Swan.ActionReceiver"
        const val EXTRA_TEMPLATE_TYPE = "templateType"
        const val EXTRA_TEMPLATE_ACTION = "templateAction"
        const val EXTRA_NOTIFICATION_ID = "notificationId"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val templateType = intent.getStringExtra(EXTRA_TEMPLATE_TYPE)
        val action = intent.getStringExtra(EXTRA_TEMPLATE_ACTION)
        if (templateType == null || action == null) {
            SwanLogger.w(TAG, "Missing templateType or templateAction in intent extras")
            return
        }
        SwanLogger.d(TAG, "Received action=$action templateType=$templateType")

        // Runs on every broadcast, before the lookup.
        SwanTemplateRegistry.ensureDefaults()
        val template = SwanTemplateRegistry.findTemplate(templateType)
        if (template == null) {
            SwanLogger.w(TAG, "No template registered for type=$templateType")
            return
        }

        // handleAction needs a non-null Bundle, so an intent without extras gets Bundle.EMPTY; the
        // bundle passed on still contains the routing extras.
        val bundle = intent.extras ?: Bundle.EMPTY
        template.handleAction(context, action, bundle)
    }
}
