/*
 * Drives incoming pushes through the real messaging service and checks what Robolectric's
 * notification manager ends up holding. deliver wraps data pairs in a RemoteMessage and idles the
 * main looper so posted work runs. expanded inflates a notification's big content view so carousel
 * text and images can be read back. press sends the action broadcast a carousel button would send,
 * and the tests then re-read the single posted notification. tearDown clears Swan, the stored
 * carousel state and the backend, since all three outlive a test.
 */
package cx.swan.sdk

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewFlipper
import com.google.firebase.messaging.RemoteMessage
import cx.swan.sdk.TestBackend.Companion.initSwan
import cx.swan.sdk.internal.push.fcm.SwanMessagingService
import cx.swan.sdk.internal.push.templates.SwanNotificationActionReceiver
import cx.swan.sdk.internal.push.templates.common.NotificationStateManager
import java.io.ByteArrayOutputStream
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Receiving and showing pushes, carousel buttons, channels and the badge. */
@RunWith(RobolectricTestRunner::class)
class SwanNotificationsTest {
    /**
     * The backend serves an 80x40 blue PNG for any /img path and an empty JSON object for
     * everything else, so image fetches succeed and other calls get a harmless reply.
     */
    private val backend = TestBackend().apply {
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        other = { call ->
            if (call.path.startsWith("/img")) MockResponse().setBody(Buffer().write(png)) else TestBackend.json("{}")
        }
    }
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)!!

    @After
    fun tearDown() {
        Swan.resetForTests()
        NotificationStateManager.clearAll(app)
        backend.shutdown()
    }

    /**
     * Absolute URL on the mock server, so fetched images are recorded in backend.calls.
     */
    private fun image(n: Int) = backend.server.url("/img/$n.png").toString()

    /** FCM's part: a RemoteMessage delivered to the manifest's messaging service. */
    private fun deliver(vararg data: Pair<String, String>) {
        // Every data value goes in as a string, since a RemoteMessage's data map only holds
        // strings.
        val bundle = Bundle().apply { putString("google.message_id", "fcm-1"); data.forEach { putString(it.first, it.second) } }
        Robolectric.buildService(SwanMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(bundle))
        // Idling the main looper lets anything the service posted to it run before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun posted(): List<Notification> = shadowOf(manager).allNotifications

    /**
     * bigContentView is a RemoteViews; applying it into a FrameLayout parent inflates the expanded
     * layout so its views can be found by id.
     */
    private fun expanded(n: Notification): View = n.bigContentView.apply(app, FrameLayout(app))

    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    private fun carousel(mode: String, variant: String = "standard", vararg extra: Pair<String, String>) {
        // Builds a three-item JSON array; item n has image /img/n.png, title "Item n", body "Body
        // n" and route /item/n.
        val items = (1..3).joinToString(",", "[", "]") {
            """{"imageUrl":"${image(it)}","title":"Item $it","body":"Body $it","route":"/item/$it"}"""
        }
        deliver("messageId" to "car-1", "title" to "Deals", "body" to "Swipe", "notificationType" to "carousel",
            "carouselMode" to mode, "carouselVariant" to variant, "carouselItems" to items, *extra)
    }

    /**
     * The default id is the hash of the carousel's message id, matching how the basic-push test
     * finds a notification under "m-1".hashCode().
     */
    private fun press(action: String?, id: Int = "car-1".hashCode()) {
        val intent = Intent(app, SwanNotificationActionReceiver::class.java).putExtra("notificationId", id)
        // With a null action the intent carries only the notification id, which the receiver is
        // expected to drop.
        if (action != null) intent.putExtra("templateType", "carousel").putExtra("templateAction", action)
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aBasicPushIsShownOnItsChannelAndHeardByTheReceivedListener() {
        initSwan(backend)
        val received = mutableListOf<PushNotificationReceivedPayload>()
        Swan.addPushNotificationReceivedListener { received += it }
        val long = "Everything in the store is twenty percent off until midnight tonight."
        deliver("messageId" to "m-1", "title" to "Sale", "body" to long, "route" to "/sale", "channelId" to "swan_promotional")

        val n = posted().single()
        assertEquals("swan_promotional", n.channelId)
        assertEquals("Sale", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(long, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(long, n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        assertEquals(listOf("m-1"), received.map { it.messageId })
        assertEquals("Sale", received.single().title)
        // Finds a notification with no tag under id "m-1".hashCode(), so the message id's hash is
        // the id it was posted under.
        assertEquals("m-1".hashCode(), shadowOf(manager).getNotification(null, "m-1".hashCode())?.let { "m-1".hashCode() })
    }

    @Test
    fun aBigPicturePushShowsTheFetchedImage() {
        initSwan(backend)
        deliver("messageId" to "m-2", "title" to "Look", "body" to "New arrivals", "image" to image(9))
        val n = posted().single()
        val picture = n.extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap::class.java)
        assertNotNull(picture)
        assertEquals(80, picture!!.width)
        // Only /img/9.png was fetched, so the picture came from the image field and nothing else
        // was loaded.
        assertEquals(listOf("/img/9.png"), backend.calls.filter { it.path.startsWith("/img") }.map { it.path })
    }

    @Test
    fun aManualCarouselMovesWithItsButtonsAndIsClearedOnDismiss() {
        initSwan(backend)
        carousel("manual")
        var view = expanded(posted().single())
        assertEquals("1 / 3", view.text(R.id.swan_carousel_counter))
        assertEquals("Item 1", view.text(R.id.swan_carousel_item_title))
        assertEquals("Deals", view.text(R.id.swan_carousel_title))
        assertEquals(3, view.findViewById<ViewFlipper>(R.id.swan_carousel_center)!!.childCount)
        // Next is visible on the first of three items, so there is somewhere to move forward to.
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.swan_carousel_btn_next)!!.visibility)

        press("NEXT")
        view = expanded(posted().single())
        assertEquals("2 / 3", view.text(R.id.swan_carousel_counter))
        assertEquals("Body 2", view.text(R.id.swan_carousel_item_body))
        // From item 2, PREV goes to 1 and a second PREV wraps to 3, which the counter below shows
        // as "3 / 3".
        press("PREV")
        press("PREV")
        assertEquals("3 / 3", expanded(posted().single()).text(R.id.swan_carousel_counter))

        // A broadcast without its extras is dropped.
        press(null)
        assertEquals("3 / 3", expanded(posted().single()).text(R.id.swan_carousel_counter))

        press("DISMISS")
        // DISMISS drops the stored state for this id, so the NEXT that follows finds nothing to
        // advance and the counter stays at 3.
        assertNull(NotificationStateManager.get(app, "car-1".hashCode()))
        press("NEXT")
        assertEquals("3 / 3", expanded(posted().single()).text(R.id.swan_carousel_counter))
    }

    @Test
    fun autoAndFilmstripCarouselsRenderTheirLayouts() {
        initSwan(backend)
        // The auto mode takes an interval in milliseconds as a string, like every other data
        // value.
        carousel("auto", extra = arrayOf("carouselInterval" to "2500"))
        val auto = expanded(posted().single())
        assertEquals("Deals", auto.text(R.id.swan_carousel_auto_title))
        val flipper = auto.findViewById<ViewFlipper>(R.id.swan_carousel_flipper)!!
        assertEquals(3, flipper.childCount)
        assertEquals("Item 2", flipper.getChildAt(1).findViewById<TextView>(R.id.swan_carousel_auto_flipper_title)!!.text.toString())

        // Cancelling first leaves posted().single() holding only the filmstrip notification.
        manager.cancelAll()
        carousel("manual", variant = "filmstrip")
        val film = expanded(posted().single())
        assertEquals("1 / 3", film.text(R.id.swan_filmstrip_counter))
        assertEquals("Item 1", film.text(R.id.swan_filmstrip_item_title))
        for (id in listOf(R.id.swan_filmstrip_left, R.id.swan_filmstrip_center, R.id.swan_filmstrip_right)) {
            // All three filmstrip slots, left, centre and right, must show a fetched image.
            assertNotNull(film.findViewById<ImageView>(id)!!.drawable)
        }
        press("NEXT")
        assertEquals("Item 2", expanded(posted().single()).text(R.id.swan_filmstrip_item_title))
    }

    @Test
    fun silentEmptyAndDisabledPushesShowNothing() {
        initSwan(backend)
        val received = mutableListOf<PushNotificationReceivedPayload>()
        Swan.addPushNotificationReceivedListener { received += it }
        // Silent pushes and pushes with neither title nor body are not posted, nor passed to the
        // received listener.
        deliver("messageId" to "s-1", "silent" to "true", "title" to "Hidden")
        deliver("messageId" to "e-1", "campaign" to "x")
        assertTrue(posted().isEmpty())
        assertTrue(received.isEmpty())

        Swan.resetForTests()
        // With push turned off in the config, even a push with a title is not posted.
        initSwan(backend, SwanConfig.Builder().setPushNotificationsEnabled(false).build())
        deliver("messageId" to "d-1", "title" to "Nope")
        assertTrue(posted().isEmpty())
    }

    @Test
    fun aPushThatArrivesBeforeInitIsStillShown() {
        // No init has run, yet the push is posted and the default swan_notifications channel
        // exists by then.
        deliver("messageId" to "cold-1", "title" to "Welcome back")
        assertEquals("Welcome back", posted().single().extras.getString(Notification.EXTRA_TITLE))
        assertNotNull(manager.getNotificationChannel("swan_notifications"))
    }

    @Test
    fun predefinedChannelsExistAndCustomOnesCanBeMadeAndDeleted() {
        // Channel creation returns null before init.
        assertNull(Swan.createNotificationChannel("early", "Early"))
        initSwan(backend)
        assertEquals("swan_notifications", Swan.notificationChannelId)
        // Android's IMPORTANCE_HIGH is 4 and IMPORTANCE_DEFAULT is 3, so transactional, alerts and
        // the default channel are high, promotional and general default.
        assertEquals(
            listOf(4, 4, 3, 3, 4),
            listOf("swan_transactional", "swan_alerts", "swan_promotional", "swan_general", "swan_notifications")
                .map { manager.getNotificationChannel(it)!!.importance },
        )

        assertEquals("news", Swan.createNotificationChannel("news", "News", NotificationManager.IMPORTANCE_LOW, "Daily news", "chime"))
        val news = manager.getNotificationChannel("news")!!
        assertEquals(listOf<Any?>("News", NotificationManager.IMPORTANCE_LOW, "Daily news"),
            listOf(news.name, news.importance, news.description))
        assertTrue(Swan.deleteNotificationChannel("news"))
        assertNull(manager.getNotificationChannel("news"))
        // Deleting a predefined channel returns false and the channel stays.
        assertFalse(Swan.deleteNotificationChannel("swan_alerts"))
        assertNotNull(manager.getNotificationChannel("swan_alerts"))
    }

    @Test
    fun theBadgeCountIsStoredAndNeverNegative() {
        // Before init the count is not stored: the call returns false and the count reads 0.
        assertFalse(Swan.setBadgeCount(3))
        assertEquals(0, Swan.getBadgeCount())
        initSwan(backend)
        assertTrue(Swan.setBadgeCount(5))
        assertEquals(5, Swan.getBadgeCount())
        // A negative count is stored as 0.
        Swan.setBadgeCount(-2)
        assertEquals(0, Swan.getBadgeCount())
    }
}
