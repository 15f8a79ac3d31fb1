/*
 * The launcher Activity is the SDK's current Activity from onCreate until onDestroy. It forwards
 * both its launch intent and each later intent to the SDK.
 */
package cx.swan.example

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import cx.swan.sdk.Swan

/** The example host's launcher Activity: hands the SDK the Activity and forwards its intents. */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Swan.setCurrentActivity(this)
        forward(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // This keeps getIntent in step with the newest intent.
        setIntent(intent)
        forward(intent)
    }

    override fun onDestroy() {
        Swan.setCurrentActivity(null)
        super.onDestroy()
    }

    private fun forward(intent: Intent) {
        // The notification handler sees an intent only when handleDeepLink returns false.
        if (!Swan.handleDeepLink(intent.dataString)) Swan.handleNotificationIntent(intent)
    }
}
