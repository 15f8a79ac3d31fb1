package cx.swan.example

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import androidx.startup.InitializationProvider
import com.google.firebase.messaging.RemoteMessage
import cx.swan.example.ExampleApp.Companion.say
import cx.swan.sdk.R
import cx.swan.sdk.Swan
import cx.swan.sdk.internal.identity.RegistrationState
import cx.swan.sdk.internal.push.fcm.SwanMessagingService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Runs the example host under Robolectric: the Application (from example/AndroidManifest.xml)
 * has started the SDK; this plays the user and FCM. FCM's part is played the way FCM does it:
 * a token handed to onNewToken and a RemoteMessage delivered to the manifest's
 * SwanMessagingService.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        // The system starts the manifest's content providers with the process; Robolectric does
        // not, so the startup provider (ProcessLifecycleOwner's initializer) is started here.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        waitFor("registration") { Swan.registrationState.value !is RegistrationState.Registering }
        say("registration state: ${Swan.registrationState.value}")
        val launcher = Robolectric.buildActivity(MainActivity::class.java).setup()

        Swan.track("productViewed", mapOf("sku" to "SKU-1", "price" to 12.5))
        Swan.screen("Home")
        Swan.flush()
        waitFor("events sent") { Swan.getQueueSize() == 0 }
        say("events sent; queue size ${Swan.getQueueSize()}, session ${Swan.getCurrentSessionId()}")

        // The user signs in: the backend maps the identifier to a CDID.
        val anonymous = Swan.getSwanIdentifier()
        Swan.identify("alice@example.com", mapOf("plan" to "pro"))
        waitFor("login") { Swan.getSwanIdentifier() != anonymous }
        Swan.updateLocation(12.9716, 77.5946, 15.0)
        Swan.enrichProfile(mapOf("name" to "Alice", "tier" to "gold"))
        Swan.flush()
        say("signed in as ${Swan.getSwanIdentifier()}; device info ${Swan.getDeviceInfo()}")

        val fcm = Robolectric.buildService(SwanMessagingService::class.java).create().get()
        fcm.onNewToken("example-fcm-token")
        waitFor("push token") { Swan.getFcmToken() == "example-fcm-token" }

        fcm.onMessageReceived(
            RemoteMessage(
                Bundle().apply {
                    putString("google.message_id", "fcm-example-1")
                    putString("messageId", "comm-example-1")
                    putString("title", "Spring sale")
                    putString("body", "Everything is 20% off today")
                    putString("route", "/sale")
                },
            ),
        )
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        for (n in notifications) {
            say("notification shown on channel ${n.channelId}: ${n.extras.getString("android.title")}")
        }

        // The user taps the notification: its content intent opens the launcher Activity.
        val tap = shadowOf(notifications.last().contentIntent).savedIntent
        say("tap opens ${tap.component?.className} with messageId=${tap.getStringExtra("messageId")}")
        launcher.newIntent(tap)
        settle()

        // The user opens a Swan link from an email.
        launcher.newIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse("exampleapp://product/42?ref=mail&swan_comm_id=comm-email-1&swan_link_id=link-7&swan_medium=email")),
        )
        settle()

        // A carousel push whose images (made by this run) the stub serves.
        val images = File("target/stub/images").apply { mkdirs() }
        val items = listOf(Color.RED, Color.GREEN, Color.BLUE).mapIndexed { i, color ->
            File(images, "item$i.png").outputStream().use {
                Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
                    .compress(Bitmap.CompressFormat.PNG, 100, it)
            }
            """{"imageUrl":"https://click.analytics-vendor.example/static/item$i.png","title":"Item ${i + 1}"}"""
        }
        fcm.onMessageReceived(
            RemoteMessage(
                Bundle().apply {
                    putString("messageId", "comm-example-2")
                    putString("title", "New arrivals")
                    putString("body", "Swipe through")
                    putString("notificationType", "carousel")
                    putString("carouselItems", items.joinToString(",", "[", "]"))
                },
            ),
        )
        val carousel = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .first { it.extras.getString("android.title") == "New arrivals" }
        val expanded = carousel.bigContentView.apply(app, FrameLayout(app))
        say("carousel shown: ${expanded.findViewById<TextView>(R.id.swan_carousel_item_title)?.text} " +
            "(${expanded.findViewById<TextView>(R.id.swan_carousel_counter)?.text})")

        // The user signs out: back to the generated CDID.
        Swan.logout()
        waitFor("logout") { Swan.getSwanIdentifier() == anonymous }
        say("signed out; identifier ${Swan.getSwanIdentifier()}")
    }

    private fun waitFor(what: String, timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    /** Lets the SDK's background sends (acks) finish before the process ends. */
    private fun settle() {
        Thread.sleep(1_500)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
