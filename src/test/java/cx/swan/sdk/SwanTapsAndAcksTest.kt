/*
 * Checks what happens after a push is shown or a link arrives: notification taps, deep-link
 * routing, and the delivered and clicked acks posted to an ack webhook. Taps and links go in
 * through Swan's handle methods, the opened and deep-link listeners collect the results, and
 * pendingAcks reads the shared-preferences queue where unsent acks are stored. Some tests build
 * NotificationAckService by hand with in-memory stores to control the webhook's reply and call
 * flushPending themselves. tearDown resets Swan and stops the backend after every test.
 */
package cx.swan.sdk

import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import cx.swan.sdk.TestBackend.Companion.initSwan
import cx.swan.sdk.TestBackend.Companion.waitUntil
import cx.swan.sdk.internal.ack.AckEvent
import cx.swan.sdk.internal.ack.DirectAckTransport
import cx.swan.sdk.internal.ack.NotificationAckService
import cx.swan.sdk.internal.ack.PendingAckStore
import cx.swan.sdk.internal.push.fcm.SwanMessagingService
import cx.swan.sdk.internal.routing.DeepLinkOpenedPayload
import cx.swan.sdk.internal.routing.DeepLinkOpenedPayload.Source
import cx.swan.sdk.internal.routing.DeepLinkParser
import cx.swan.sdk.internal.routing.NotificationOpenedPayload
import cx.swan.sdk.internal.storage.CredentialsStore
import cx.swan.sdk.internal.storage.InMemoryKeyValueStore
import cx.swan.sdk.internal.storage.SharedPreferencesKeyValueStore
import cx.swan.sdk.internal.storage.SwanCredentials
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Notification taps, deep links, delivered and click acks. */
@RunWith(RobolectricTestRunner::class)
class SwanTapsAndAcksTest {
    private val backend = TestBackend()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Filled by listen(); each test gets a fresh instance of these lists under JUnit.
     */
    private val opened = mutableListOf<NotificationOpenedPayload>()
    private val deepLinks = mutableListOf<DeepLinkOpenedPayload>()

    @After
    fun tearDown() {
        Swan.resetForTests()
        backend.shutdown()
    }

    /** Acks the SDK could not post (the webhook is not reachable from the tests) wait here. */
    private fun pendingAcks() =
        PendingAckStore(SharedPreferencesKeyValueStore.fromContext(app, "swan_pending_acks")).snapshot()

    private fun listen() {
        Swan.addNotificationOpenedListener { opened += it }
        Swan.addDeepLinkOpenedListener { deepLinks += it }
    }

    @Test
    fun tappingAShownNotificationOpensTheLauncherAndTellsTheOpenedListenersOnce() {
        val launcher = ComponentName(app, Activity::class.java)
        // Registers a launcher activity so the SDK has one to open; the tap intent below must
        // target it.
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
        initSwan(backend)
        listen()
        val push = Bundle().apply {
            putString("messageId", "m-1"); putString("title", "Sale"); putString("body", "20% off")
            putString("route", "/sale"); putString("campaign", "spring")
            putString("keyValuePairs", """{"coupon":"X1","qty":2,"gift":true}""")
        }
        Robolectric.buildService(SwanMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(push))
        // Showing a push does not count as opening it; only the tap below does.
        assertTrue(opened.isEmpty())

        // The contentIntent is a PendingIntent; its shadow gives back the Intent the SDK wrapped,
        // which the test replays as a tap.
        val tap = shadowOf(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
            .contentIntent).savedIntent
        assertEquals(launcher, tap.component)
        assertEquals("m-1", tap.getStringExtra("messageId"))
        Swan.handleNotificationIntent(tap)

        val payload = opened.single()
        assertEquals(listOf("/sale", "Sale", "20% off"), listOf(payload.route, payload.title, payload.body))
        // JSON numbers come back as Long and booleans as Boolean, so "qty":2 is 2L.
        assertEquals(mapOf("coupon" to "X1", "qty" to 2L, "gift" to true), payload.keyValuePairs)
        // Only campaign lands in extras; the message id, title, body, route and keyValuePairs are
        // not repeated there.
        assertEquals(mapOf("campaign" to "spring"), payload.extras)
        assertEquals(Source.PUSH, deepLinks.single().source)
        waitUntil("click ack") { pendingAcks().isNotEmpty() }
        assertEquals(listOf("m-1" to AckEvent.CLICKED), pendingAcks().map { it.commId to it.event })

        // The same tap again within 30 seconds is dropped, with no second ack.
        Swan.handleNotificationIntent(tap)
        Swan.handleNotificationBundle(tap.extras)
        // Gives any background ack time to appear before asserting that none was added.
        Thread.sleep(200)
        assertEquals(1, opened.size)
        assertEquals(1, pendingAcks().size)
    }

    @Test
    fun anOpenedEventWithNoListenerIsReplayedOnceToTheNextListenerAndListenersCanBeRemoved() {
        initSwan(backend)
        // No listener exists yet, so the event is held; defaultRoute becomes its route, "/home".
        Swan.handleNotificationTap(mapOf("defaultRoute" to "/home", "messageId" to "m-2"))
        val first = mutableListOf<NotificationOpenedPayload>()
        val second = mutableListOf<NotificationOpenedPayload>()
        val listener = Swan.addNotificationOpenedListener { first += it }
        Swan.addNotificationOpenedListener { second += it }
        assertEquals(listOf("/home"), first.map { it.route })
        // The held event goes only to the first listener added; the second sees nothing until a
        // new event.
        assertTrue(second.isEmpty())

        Swan.removeNotificationOpenedListener(listener)
        // After removal, only the second listener hears the /cart event, so first stays at one
        // entry.
        Swan.handleNotificationBundle(Bundle().apply { putString("route", "/cart") })
        assertEquals(1, first.size)
        assertEquals(listOf("/cart"), second.map { it.route })
    }

    @Test
    fun aSwanDeepLinkIsRoutedWithItsSourceAndParamsAndAcked() {
        initSwan(backend)
        listen()
        assertTrue(Swan.handleDeepLink("myapp://shop/product?id=42&swan_comm_id=c-1&swan_link_id=l-9&swan_medium=Email"))
        val link = deepLinks.single()
        assertEquals("/shop/product", link.route)
        assertEquals(Source.EMAIL, link.source)
        // Ordinary query params go to keyValuePairs and swan_ params to extras.
        assertEquals(mapOf("id" to "42"), link.keyValuePairs)
        assertEquals(mapOf("swan_comm_id" to "c-1", "swan_link_id" to "l-9", "swan_medium" to "Email"), link.extras)
        waitUntil("click ack") { pendingAcks().isNotEmpty() }
        val ack = pendingAcks().single()
        // The click ack takes swan_comm_id as commId, type "deepLink" and swan_link_id as linkId.
        assertEquals(listOf("c-1", "deepLink", "l-9"), listOf(ack.commId, ack.type, ack.linkId))

        // push maps to PUSH, sms and whatsapp both to SMS, and web to the generic DEEP_LINK
        // source.
        val sources = listOf("push" to Source.PUSH, "sms" to Source.SMS, "whatsapp" to Source.SMS, "web" to Source.DEEP_LINK)
            .mapIndexed { i, (medium, _) ->
                Swan.handleDeepLink("https://shop.example/p?swan_comm_id=s-$i&swan_medium=$medium")
                deepLinks.last().source
            }
        assertEquals(listOf(Source.PUSH, Source.SMS, Source.SMS, Source.DEEP_LINK), sources)
        assertEquals("/p", deepLinks.last().route)
        // A fragment is no part of the path, also when no query comes before it.
        assertEquals("/shop/product", DeepLinkParser.parse("myapp://shop/product#reviews")!!.path)

        // Not Swan links, or no link at all: nobody is told.
        assertFalse(Swan.handleDeepLink("https://shop.example/p?id=1&swan_link_id=l-1"))
        assertFalse(Swan.handleDeepLink(null))
        assertFalse(Swan.handleDeepLink("   "))
        // Five in all: one from the first link and four from the source loop; the three rejected
        // calls add none.
        assertEquals(5, deepLinks.size)
    }

    @Test
    fun aCarouselLinkOpensAsANotificationAndBeforeInitLinksAreRoutedWithoutAck() {
        listen()
        assertTrue(Swan.handleDeepLink("myapp://promo?a=1%202&swan_comm_id=c-2&swan_carousel=1"))
        // The carousel link goes to the opened listener; swan_ params are removed and the decoded
        // space in a=1%202 comes back as a=1+2.
        assertEquals("/promo?a=1+2", opened.single().route)
        assertTrue(Swan.handleDeepLink("myapp://offers?swan_comm_id=c-3"))
        assertEquals("/offers", deepLinks.last().route)
        Thread.sleep(200)
        // Before init both links are routed but no ack is queued.
        assertTrue(pendingAcks().isEmpty())
    }

    @Test
    fun coldStartDeliveredAcksUseTheStoredCredentialsAndAreNotSentTwice() {
        // With no stored credentials there is nothing to ack with, so it returns false.
        assertFalse(Swan.ackPushDeliveredColdStart(app, "m-5"))
        CredentialsStore(app).save(
            SwanCredentials("app-1", "dev-1", "gen-1", "cdid-alice", ackUrl = backend.server.url("/hook").toString()),
        )
        // A blank message id is refused even once credentials exist.
        assertFalse(Swan.ackPushDeliveredColdStart(app, " "))
        assertTrue(Swan.ackPushDeliveredColdStart(app, "m-5"))
        val ack = backend.calls.single { it.path == "/hook" }
        // The device id travels in a header as well as in the body.
        assertEquals("dev-1", ack.deviceIdHeader)
        // CDID is the credentials' fourth field when set; the last test leaves it null and gets
        // gen-1, the generated CDID, instead.
        assertEquals(listOf("m-5", "app-1", "cdid-alice", "delivered", "dev-1"),
            listOf("commId", "appId", "CDID", "event", "deviceId").map { ack.json[it]!!.jsonPrimitive.content })

        // After init the same message is not acked again; another one is posted (and kept on failure).
        initSwan(backend)
        Swan.ackPushDelivered("m-5")
        Swan.ackPushDelivered("m-6")
        waitUntil("delivered ack") { pendingAcks().isNotEmpty() }
        assertEquals(listOf("m-6" to AckEvent.DELIVERED), pendingAcks().map { it.commId to it.event })
    }

    @Test
    fun failedAcksAreKeptAndSentAgainOnTheNextFlush() {
        // In-memory stores keep this test off shared preferences, so the queue starts empty and is
        // read directly.
        val credentials = CredentialsStore(InMemoryKeyValueStore()).apply { save(SwanCredentials("app-1", "dev-1", "gen-1", null)) }
        val store = PendingAckStore(InMemoryKeyValueStore())
        val service = NotificationAckService(
            "app-1", credentials, DirectAckTransport(backend.server.url("/hook").toString()), store,
            CoroutineScope(SupervisorJob() + Dispatchers.IO),
        )
        // A 502 from the webhook makes the click fail, so it is queued rather than dropped.
        backend.other = { MockResponse().setResponseCode(502) }
        // sendClicked returns true even though the post will fail; the ack is accepted and its
        // failure stored.
        assertTrue(service.sendClicked("m-7", type = "push", linkId = "l-1"))
        waitUntil("queued") { service.pendingCount() == 1 }

        backend.other = { TestBackend.json("""{"success":true}""") }
        // flushPending resends the queued click, now answered with success, and empties the queue.
        runBlocking { service.flushPending() }
        assertEquals(0, service.pendingCount())
        val resent = backend.calls.last()
        // The resent body keeps every field of the first try: comm id, event, CDID, type and link
        // id.
        assertEquals(listOf("m-7", "clicked", "gen-1", "push", "l-1"),
            listOf("commId", "event", "CDID", "type", "linkId").map { resent.json[it]!!.jsonPrimitive.content })
        assertEquals("dev-1", resent.deviceIdHeader)
        assertNull(store.snapshot().firstOrNull())
    }
}
