/*
 * These are end-to-end tests through the public Swan facade against a TestBackend that records
 * every call. After initSwan, the tests expect device id dev-1 and generated CDID gen-1. They
 * check that event context is captured at track time, the batch's path, header and body shape,
 * sends triggered by queue size, name validation, holding events until registration, the
 * foreground appLaunched event, and the ordering of events before profile enrichment on flush.
 * They also check the resend when the network returns. tearDown resets the Swan singleton so that
 * each test starts uninitialised.
 */
package cx.swan.sdk

import android.content.Context
import android.net.ConnectivityManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import cx.swan.sdk.TestBackend.Companion.initSwan
import cx.swan.sdk.TestBackend.Companion.waitUntil
import cx.swan.sdk.internal.identity.RegistrationState
import cx.swan.sdk.internal.telemetry.TelemetryEvent
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** Tracking events, the event context, flushing and read-outs. */
@RunWith(RobolectricTestRunner::class)
class SwanEventsTest {
    private val backend = TestBackend()

    @After
    fun tearDown() {
        // The singleton is reset before the backend stops, so no SDK state or work carries into
        // the next test.
        Swan.resetForTests()
        backend.shutdown()
    }

    /**
     * The !! makes an event without a data object fail with a NullPointerException.
     */
    private fun JsonObject.data(): JsonObject = this["data"]!!.jsonObject

    /**
     * This gives null for an absent key. Values are read as text, so the number 1 compares as "1".
     */
    private fun JsonObject.dataOf(key: String): String? = data()[key]?.jsonPrimitive?.content

    @Test
    fun trackedEventsReachTheBackendWithTheContextSetBeforeThem() {
        initSwan(backend)
        // This event is tracked before any context setter, and its country is expected to be null.
        // Setters affect only events tracked after them.
        Swan.track("productViewed", mapOf("sku" to "A-1", "price" to 9.5))
        Swan.setCountry("IN")
        Swan.setCurrency("INR")
        Swan.setBusinessUnit("retail")
        Swan.setCurrentScreenName("Cart")
        Swan.track("jsonEvent", JsonObject(mapOf("n" to JsonPrimitive(1))))
        Swan.customEvent("custom")
        // The screen name argument wins over a "screenName" property ("Old"), while other
        // properties such as x are kept.
        Swan.screen("Home", mapOf("screenName" to "Old", "x" to 1))
        Swan.flushBlockingForTests()

        val events = backend.events()
        // The events reach the backend in the order they were tracked.
        assertEquals(listOf("productViewed", "jsonEvent", "custom", "screen"), events.map { it["name"]!!.jsonPrimitive.content })
        val first = events[0]
        assertEquals("A-1", first.dataOf("sku"))
        assertEquals("dev-1", first.dataOf("deviceId"))
        // While no one is logged in, userId is the generated CDID.
        assertEquals("gen-1", first["userId"]!!.jsonPrimitive.content)
        assertEquals(null, first.dataOf("country"))
        val later = events[1]
        assertEquals(listOf("IN", "INR", "retail", "Cart", "1"),
            listOf("country", "currency", "businessUnit", "currentScreenName", "n").map { later.dataOf(it) })
        assertEquals("Home", events[3].dataOf("screenName"))
        assertEquals("1", events[3].dataOf("x"))
        // The appId travels as a query parameter, and the path carries an /api prefix.
        assertEquals("/api/v2/trackEvent?appId=app-1", backend.callsTo("/v2/trackEvent")[0].path)
        assertEquals("dev-1", backend.callsTo("/v2/trackEvent")[0].deviceIdHeader)
        // The batch is flagged as a batch, not as debug traffic.
        val batch = backend.callsTo("/v2/trackEvent")[0].json
        // The body has exactly these three keys, with isBatch true. A login sends false, as
        // SwanIdentityTest shows.
        assertEquals(setOf("common", "events", "isBatch"), batch.keys)
        assertEquals(JsonPrimitive(true), batch["isBatch"])
        assertEquals(0, Swan.getQueueSize())
    }

    @Test
    fun everyStandardEventHelperTracksItsOwnName() {
        initSwan(backend)
        // Each pair holds the event name expected on the wire and the helper that should send it.
        val helpers = listOf<Pair<String, () -> Unit>>(
            "appLaunched" to { SwanEvents.appLaunched() }, "appUpdated" to { SwanEvents.appUpdated() },
            "accountDeletion" to { SwanEvents.accountDeletion() }, "forgotPassword" to { SwanEvents.forgotPassword() },
            "screen" to { SwanEvents.screen() }, "search" to { SwanEvents.search() }, "share" to { SwanEvents.share() },
            "productViewed" to { SwanEvents.productViewed() }, "productClicked" to { SwanEvents.productClicked() },
            "productListViewed" to { SwanEvents.productListViewed() },
            "productRatedOrReviewed" to { SwanEvents.productRatedOrReviewed() },
            "productReview" to { SwanEvents.productReview() },
            "productQuantitySelected" to { SwanEvents.productQuantitySelected() },
            "productAddedToaddTocart" to { SwanEvents.productAddedToAddTocart() },
            "productRemovedFromAddToCart" to { SwanEvents.productRemovedFromAddToCart() },
            "clearCart" to { SwanEvents.clearCart() }, "cartViewed" to { SwanEvents.cartViewed() },
            "selectCategory" to { SwanEvents.selectCategory() },
            "categoryViewedPage" to { SwanEvents.categoryViewedPage() },
            "productAddedToWishlist" to { SwanEvents.productAddedToWishlist() },
            "productRemovedFromWishlist" to { SwanEvents.productRemovedFromWishlist() },
            "wishlistProductAddedToCart" to { SwanEvents.wishlistProductAddedToCart() },
            "offerAvailed" to { SwanEvents.offerAvailed() }, "checkoutStarted" to { SwanEvents.checkoutStarted() },
            "checkoutCompleted" to { SwanEvents.checkoutCompleted() },
            "checkoutCanceled" to { SwanEvents.checkoutCanceled() },
            "paymentInfoEntered" to { SwanEvents.paymentInfoEntered() },
            "orderCompleted" to { SwanEvents.orderCompleted() }, "orderRefunded" to { SwanEvents.orderRefunded() },
            "orderCancelled" to { SwanEvents.orderCancelled() },
            "orderExperianceRating" to { SwanEvents.orderExperianceRating() },
            "purchased" to { SwanEvents.purchased() }, "shipped" to { SwanEvents.shipped() },
        )
        helpers.forEach { it.second() }
        // There are 33 helpers and a size threshold of 10, so three full batches (30 events) go
        // out on their own, leaving 3 queued, which is below 10.
        waitUntil("size-threshold flushes") { Swan.getQueueSize() < 10 }
        Swan.flushBlockingForTests()
        waitUntil("all events") { backend.events().size == helpers.size }
        // The names are compared sorted because batches may arrive in any order.
        assertEquals(helpers.map { it.first }.sorted(), backend.eventNames().sorted())
    }

    @Test
    fun aFullBatchIsSentAtOnceWithoutAFlushCall() {
        initSwan(backend)
        // Ten tracked events fill a batch and trigger a send with no flush call.
        repeat(10) { Swan.track("e$it") }
        waitUntil("batch") { backend.events().size == 10 }
        assertEquals(0, Swan.getQueueSize())
    }

    @Test
    fun emptyAndReservedNamesAreRejected() {
        initSwan(backend)
        assertThrows(IllegalArgumentException::class.java) { Swan.track("") }
        // "PUSH_SUBSCRIBE" is refused like an empty name, and neither refused call queues
        // anything.
        assertThrows(IllegalArgumentException::class.java) { Swan.track("PUSH_SUBSCRIBE") }
        assertEquals(0, Swan.getQueueSize())
    }

    @Test
    fun eventsTrackedBeforeRegistrationAreHeldAndSentOnceRegistered() {
        // The 1 s body delay keeps registration in flight while the event is tracked.
        backend.register = {
            TestBackend.json("""{"success":true,"message":"ok","deviceId":"dev-1","generatedCDID":"gen-1"}""")
                .setBodyDelay(1_000, TimeUnit.MILLISECONDS)
        }
        // initWithBaseUrl returns while registration is still running, which the next assertion
        // relies on.
        Swan.initWithBaseUrl(RuntimeEnvironment.getApplication(), "app-1", backend.baseUrl)
        Swan.track("early", mapOf("a" to 1))
        assertEquals(RegistrationState.Registering, Swan.registrationState.value)
        // An event held before registration is not counted in the queue size. It shows up as 1
        // only after promotion.
        assertEquals(0, Swan.getQueueSize())

        waitUntil("registration") { Swan.isReady() }
        waitUntil("promotion") { Swan.getQueueSize() == 1 }
        Swan.flushBlockingForTests()
        val early = backend.events().single()
        assertEquals("early", early["name"]!!.jsonPrimitive.content)
        // The held event is sent carrying the device id that registration returned.
        assertEquals("dev-1", early.dataOf("deviceId"))
        assertEquals("1", early.dataOf("a"))
    }

    @Test
    fun appLaunchedIsTrackedWhenTheProcessComesToTheForeground() {
        initSwan(backend)
        // Idling the main looper first lets work the SDK posted there during init run before the
        // simulated ON_START.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).handleLifecycleEvent(Lifecycle.Event.ON_START)
        Swan.flushBlockingForTests()
        // Coming to the foreground produced exactly one appLaunched.
        assertEquals(listOf("appLaunched"), backend.eventNames())
    }

    @Test
    fun flushSendsEventsThenEnrichmentsAndTheSessionIsKept() {
        initSwan(backend)
        Swan.track("viewed")
        Swan.enrichProfile(mapOf("tier" to "gold"))
        // Only the tracked event counts in the queue size. The enrichment is held apart from it.
        assertEquals(1, Swan.getQueueSize())
        val session = Swan.getCurrentSessionId()
        assertNotNull(session)

        Swan.flush()
        waitUntil("enrichment") { backend.callsTo("/v2/customer/enrich-profile").isNotEmpty() }
        // Register, then events, then enrichment: a flush sends queued events before posting
        // enrichments.
        assertEquals(listOf("/api/v2/device/register", "/api/v2/trackEvent", "/api/v2/customer/enrich-profile"),
            backend.calls.map { it.path.substringBefore('?') })
        assertEquals(0, Swan.getQueueSize())
        assertEquals(session, backend.events().single().dataOf("sessionId"))
        // The sent event carries the current session id, and the flush does not start a new
        // session.
        assertEquals(session, Swan.getCurrentSessionId())
    }

    @Test
    fun queuedEventsAreFlushedWhenTheNetworkComesBack() {
        initSwan(backend)
        val changes = mutableListOf<Boolean>()
        Swan.addNetworkStateChangedListener { e: TelemetryEvent.NetworkStateChanged -> changes += e.isOnline }
        Swan.track("queued")
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork!!
        val callback = shadowOf(cm).networkCallbacks.single()
        // The shadow is put fully offline before onLost, so nothing can be sent while the network
        // is down.
        shadowOf(cm).setDefaultNetworkActive(false)
        shadowOf(cm).setActiveNetworkInfo(null)
        callback.onLost(network)
        assertTrue(backend.events().isEmpty())

        // Only the onAvailable callback runs here, with no flush call, yet the queued event is
        // sent and the last reported state is online.
        callback.onAvailable(network)
        waitUntil("flush on reconnect") { backend.events().isNotEmpty() }
        assertEquals(true, changes.last())
        assertEquals("queued", backend.eventNames().single())
    }
}
